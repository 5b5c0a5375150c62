/*
 * Shows a modal two-column form with one address field and Next and Cancel buttons, and runs its
 * own event loop until the shell is disposed. Next trims the text into url and sets result; Cancel
 * and the close box only dispose the shell. open() resets result, so each call reports only that
 * run's outcome. url is kept between runs and prefills the field.
 */
package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * First step of adding a channel: asks for the feed address. open() returns null on Cancel and a
 * non-null marker on Next; getURL() gives the address typed.
 */
public class ChannelAddURLDialog extends Dialog {
	/**
	 * Only Next sets this, to a fresh Object whose identity carries no data.
	 */
	Object result = null;

	/**
	 * Survives between open() calls and becomes the field's starting text.
	 */
	private String url = "";

	private Text urlText = null;

	public ChannelAddURLDialog(Shell parent, int style) {
		super(parent, style);
	}

	public ChannelAddURLDialog(Shell parent) {
		this(parent, SWT.NULL);
	}

	protected void createControl(Shell shell) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		shell.setLayout(gridLayout);

		Label urlLabel = new Label(shell, SWT.NULL);
		urlLabel.setText(RssReader.getResourceString("ChannelDialog.lable.url"));
		GridData data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		urlLabel.setLayoutData(data);

		urlText = new Text(shell, SWT.BORDER);
		data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		// The width hint gives the field room for long addresses.
		data.widthHint = 350;
		urlText.setLayoutData(data);
		urlText.setText(url);

		Button nextButton = new Button(shell, SWT.NULL);
		nextButton.setText(RssReader.getResourceString("ChannelAddURLDialog.button.next"));
		data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		nextButton.setLayoutData(data);
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The text is read before dispose, because the Text widget is destroyed with its
				// shell.
				url = urlText.getText().trim();
				((Button) event.getSource()).getShell().dispose();
				// Setting this after dispose still works: open() checks isDisposed only after this
				// handler returns.
				result = new Object();
			}
		});
		// Pressing Enter in the field triggers Next.
		shell.setDefaultButton(nextButton);

		Button cancelButton = new Button(shell, SWT.NULL);
		cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));
		data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		cancelButton.setLayoutData(data);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				((Button) event.getSource()).getShell().dispose();
			}
		});
	}

	public Object open() {
		Shell parent = this.getParent();
		Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.BORDER);
		shell.setText(this.getText());
		createControl(shell);
		// Cleared before the loop so that a previous Next doesn't carry into this run.
		result = null;
		shell.pack();
		Point point = parent.getLocation();
		// Centres the dialog on the parent. Example: a parent at x 100 that is 800 wide and a
		// dialog 400 wide give x = 100 + (800 - 400) / 2 = 300.
		shell.setLocation(point.x + (parent.getSize().x - shell.getSize().x) / 2,
				point.y + (parent.getSize().y - shell.getSize().y) / 2);
		shell.open();
		Display display = parent.getDisplay();
		// Modal loop. It ends only when a button or the close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	public Object getResult() {
		return result;
	}

	public String getURL() {
		return url;
	}
}
