/*
 * Builds the form inside a FillLayout shell: an account group with user name and password, then
 * subject and a multi-line text area, then Send and Cancel. Send logs in and posts through the
 * GoogleGroupsService singleton inside the button handler on the UI thread, so the window waits
 * for both calls. Each failure shows an error box and leaves the dialog open, fields intact, for
 * another try. Only a successful post sets result and closes the window; Cancel and the close box
 * make open() return null.
 */
package com.galrotec.ui;

import com.galrotec.web.service.GoogleGroupsService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user send a comment (subject and text) to the program's discussion group. Posting
 * there needs a signed-in Google account, so the dialog asks for its user name and password too.
 */
public class CommentsDialog extends Dialog {
	/**
	 * Stays null unless the post succeeds; it then holds the subject text.
	 */
	Object result = null;
	/**
	 * createControl creates these text fields, and the Send handler reads them.
	 */
	private Text usernameText = null;
	private Text passwordText = null;
	private Text subjectText = null;
	private Text contentText = null;

	public CommentsDialog(Shell parent, int style) {
		super(parent, style);
	}

	public CommentsDialog(Shell parent) {
		this(parent, SWT.NULL);
	}

	protected void createControl(Shell parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout());

		Group accountGroup = new Group(composite, SWT.NULL);
		accountGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		accountGroup.setText(RssReader.getResourceString("CommentsDialog.label.account"));
		GridLayout accountLayout = new GridLayout();
		accountLayout.numColumns = 2;
		accountGroup.setLayout(accountLayout);
		// Fields in the two-column account group sit beside their labels. The subject and content
		// use the one-column composite, so their labels sit above them.
		usernameText = field(accountGroup, "SyncServerDialog.label.username", SWT.BORDER);
		// SWT.PASSWORD masks the characters typed.
		passwordText = field(accountGroup, "SyncServerDialog.label.password", SWT.BORDER | SWT.PASSWORD);
		subjectText = field(composite, "CommentsDialog.label.subject", SWT.BORDER);
		contentText = field(composite, "CommentsDialog.label.content", SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		// Replaces the FILL_HORIZONTAL data that field set, so the text area grows in both
		// directions; 400 by 200 is its preferred size.
		GridData contentData = new GridData(GridData.FILL_BOTH);
		contentData.widthHint = 400;
		contentData.heightHint = 200;
		contentText.setLayoutData(contentData);

		Composite buttonPanel = new Composite(composite, SWT.NULL);
		buttonPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		RowLayout rowlayout = new RowLayout();
		// justify spreads the buttons across the row, and pack false gives them equal size.
		rowlayout.justify = true;
		rowlayout.pack = false;
		buttonPanel.setLayout(rowlayout);

		Button sendButton = new Button(buttonPanel, SWT.NULL);
		sendButton.setText(RssReader.getResourceString("CommentsDialog.button.send"));
		// Both the default-selection event and the click route to perform, so either one sends.
		sendButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				perform(event);
			}

			public void widgetSelected(SelectionEvent event) {
				perform(event);
			}

			private void perform(SelectionEvent event) {
				Shell shell = ((Button) event.getSource()).getShell();
				GoogleGroupsService service = GoogleGroupsService.getInstance();
				// pasteArticle posts through the session that login opens.
				if (!service.login(usernameText.getText(), passwordText.getText())) {
					// A failed login stops here: pasteArticle is not called.
					message(shell, SWT.ICON_ERROR, "SyncServerDialog.msg.loginFail");
				} else if (!service.pasteArticle(subjectText.getText(), contentText.getText())) {
					// A failed post also keeps the dialog open, so the user can press Send again.
					message(shell, SWT.ICON_ERROR, "CommentsDialog.msg.sendFail");
				} else {
					message(shell, SWT.ICON_INFORMATION, "CommentsDialog.msg.sent");
					// The subject is read before dispose, which would destroy subjectText.
					result = subjectText.getText();
					// Disposing ends the loop in open(), which then returns the subject.
					shell.dispose();
				}
			}
		});

		Button cancelButton = new Button(buttonPanel, SWT.NULL);
		cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));
		cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				((Button) event.getSource()).getShell().dispose();
			}

			public void widgetSelected(SelectionEvent event) {
				((Button) event.getSource()).getShell().dispose();
			}
		});
	}

	/** a label with the text of the key, and after it the field */
	private Text field(Composite parent, String key, int style) {
		// The label is created first, so in a two-column parent the label and its field share a
		// row.
		Label label = new Label(parent, SWT.NULL);
		label.setText(RssReader.getResourceString(key));
		Text text = new Text(parent, style);
		// Each field fills its cell horizontally; a caller may replace this layout data
		// afterwards.
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	private void message(Shell shell, int icon, String key) {
		// Blocks until the user presses OK, since a MessageBox opens modally.
		MessageBox msg = new MessageBox(shell, icon | SWT.OK);
		msg.setText(RssReader.getResourceString("CommentsDialog.title"));
		msg.setMessage(RssReader.getResourceString(key));
		msg.open();
	}

	/**
	 * Blocks until the comment is sent or the dialog is closed; returns the sent subject, or null.
	 */
	public Object open() {
		Shell parent = getParent();
		// RESIZE lets the user enlarge the window, and the text area grows with it.
		Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.RESIZE);
		shell.setText(RssReader.getResourceString("CommentsDialog.title"));
		// FillLayout makes the single top composite fill the whole shell.
		shell.setLayout(new FillLayout());
		createControl(shell);
		shell.pack();

		Point point = parent.getLocation();
		// Centres the dialog on the parent: half the difference in sizes is added to the parent's
		// position.
		shell.setLocation(point.x + (parent.getSize().x - shell.getSize().x) / 2,
				point.y + (parent.getSize().y - shell.getSize().y) / 2);
		shell.open();
		Display display = parent.getDisplay();
		// Returns only once Send succeeds or Cancel or the close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
}
