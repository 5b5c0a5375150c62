/*
 * Modal SWT dialog that collects a verification code, a subject, a picture URL, post content and
 * an include-subject flag. The code field sits next to an image loaded in an embedded browser.
 * Callers preset values through the setters before open(). createControl copies those values into
 * widgets, and open() builds the shell, centres it over the parent and runs its own event loop
 * until the shell is disposed. performOK, reached from the OK button or from Enter in the code
 * field, copies widget text back into the string fields and sets result. After open() returns a
 * non-null result, the getters hold the edited values; cancel or closing the window leaves result
 * null.
 */
package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BaiDuTieDialog extends Dialog {
	/**
	 * Static, so the checkbox state confirmed in one dialog becomes the initial state of every
	 * later instance in the same class loader.
	 */
	private static boolean isIncludeSubject = true;
	/**
	 * Stays null unless performOK runs, and open() returns it, so a non-null value is the only
	 * signal that the user confirmed.
	 */
	Object result = null;
	Shell shell = null;
    Button isIncludeSubjectBt = null;
	Text subject = null;
	Text picUrlText = null;
    private Text comments = null;
    private Browser imageBrowser = null;
    private Text verifyCode = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private String imageLink = null;
    private String code = null;

    private String subjectStr = null;
    private String contentStr = null;
    private String picUrl = "http://";

    public BaiDuTieDialog(Shell parent, int style) {
        super(parent, style);
    }

    public BaiDuTieDialog(Shell parent) {
        this(parent, 0);
    }

    /**
     * Each preset value is read only here, when the widgets are created, so the setters must be
     * called before open(); later setter calls do not update visible controls.
     */
    public void createControl(final Shell shell) {
        RowLayout rowLayout = new RowLayout();
        rowLayout.type = SWT.VERTICAL;
        rowLayout.fill = true;
        shell.setLayout(rowLayout);
        
        Composite include = new Composite(shell, SWT.NONE);      
        include.setLayoutData(new RowData());
        include.setLayout(new GridLayout(2,false));
        Label includeLabel = new Label(include, SWT.NONE);
        includeLabel.setLayoutData(new GridData());
        includeLabel.setText(RssReader.getResourceString("BaiDuTieDialog.include.label"));
        isIncludeSubjectBt = new Button(include, SWT.CHECK);
        isIncludeSubjectBt.setSelection(isIncludeSubject);

        Composite verifyComp = new Composite(shell, SWT.NONE);
        RowData rowdataForVerifyComp = new RowData();
        // Gives a fixed 70-pixel height to the row holding the label, the image browser and the
        // code field.
        rowdataForVerifyComp.height = 70;
        verifyComp.setLayoutData(rowdataForVerifyComp);
        verifyComp.setLayout(new GridLayout(3,false));
        Label verifyLabel = new Label(verifyComp, SWT.NONE);
        verifyLabel.setLayoutData(new GridData());
        verifyLabel.setText(RssReader.getResourceString("BaiDuTieDialog.verify.label"));
        imageBrowser = new Browser(verifyComp, SWT.NONE);
        GridData browserData = new GridData(GridData.FILL_HORIZONTAL);
        imageBrowser.setLayoutData(browserData);
        // The browser loads the image address directly; with no link set it stays empty.
        if (imageLink != null) {
            imageBrowser.setUrl(imageLink);
        }
        verifyCode = new Text(verifyComp, SWT.BORDER);
        GridData codeData = new GridData();
        codeData.widthHint = 50;
        verifyCode.setLayoutData(codeData);
        if (code != null) {
            verifyCode.setText(code);
        }

        Label subjectLabel = new Label(shell, SWT.NONE);
        subjectLabel.setText(RssReader.getResourceString("BaiDuTieDialog.subject.label"));
        subject = new Text(shell, SWT.BORDER);
        if (subjectStr != null) {
            subject.setText(subjectStr);
        }

        Label picUrlLabel = new Label(shell, SWT.NONE);
        picUrlLabel.setText(RssReader.getResourceString("BaiDuTieDialog.pic.label"));
        picUrlText = new Text(shell, SWT.BORDER);
        if (picUrl != null) {
            picUrlText.setText(picUrl);
        }
        
        Label contentLabel = new Label(shell, SWT.NONE);
        contentLabel.setText(RssReader.getResourceString("BaiDuTieDialog.content.label"));
        comments = new Text(shell, SWT.MULTI|SWT.BORDER|SWT.WRAP|SWT.H_SCROLL|SWT.V_SCROLL);
        if (contentStr != null) {
            comments.setText(contentStr);
        }
        // Sets the 400 by 300 preferred size of the content area; because fill is on for the
        // vertical layout, the other rows are stretched to the widest control's width.
        RowData rowdata = new RowData();
        rowdata.width = 400;
        rowdata.height = 300;
        comments.setLayoutData(rowdata);

        Composite composite = new Composite(shell, SWT.NONE);
        RowLayout btnRowLayout = new RowLayout();
        btnRowLayout.fill = true;
        btnRowLayout.justify = true;
        btnRowLayout.pack = false;
        composite.setLayout(btnRowLayout);
        
        okButton = new Button(composite, SWT.PUSH);
        okButton.setText(RssReader.getResourceString("Dialog.button.ok"));
        cancelButton = new Button(composite, SWT.PUSH);
        cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));

        okButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                performOK();
            }

            public void widgetSelected(SelectionEvent e) {
                performOK();
            }
        });

        // Cancel only disposes the shell, so result stays null, the string fields keep their
        // preset values, and open() returns null.
        cancelButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                ((Button) e.getSource()).getShell().dispose();
            }

            public void widgetSelected(SelectionEvent e) {
                ((Button) e.getSource()).getShell().dispose();
            }
        });
    }

    /**
     * Blocks the caller: the readAndDispatch/sleep loop keeps processing events until performOK or
     * cancel disposes the shell, then returns result.
     */
    public Object open() {
        Shell parent = getParent();
        shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.CLOSE|SWT.APPLICATION_MODAL);
        shell.setText(getText());
        createControl(shell);
        shell.layout(true);
        // Packing after createControl sizes the shell to its children, and the centring below
        // depends on that size.
        shell.pack();
        
        verifyCode.setFocus();
        // Pressing Enter in the code field confirms the dialog the same way the OK button does.
        verifyCode.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					performOK();
				}
			}
			public void keyReleased(KeyEvent e) {
				
			}
        });
        
        // Centres the dialog over the parent; for example, a parent at x=100 with width 800 and a
        // dialog 420 wide gives x = 100 + (800-420)/2 = 290, and a dialog larger than the parent
        // gets a negative offset.
        Point parentLocation = parent.getLocation();
        shell.setLocation(parentLocation.x+(parent.getSize().x-shell.getSize().x)/2, 
                          parentLocation.y+(parent.getSize().y-shell.getSize().y)/2);
        shell.open();

        Display display = parent.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    public String getText() {
        return RssReader.getResourceString("BaiDuTieDialog.title");
    }

    protected void performOK() {
        code = verifyCode.getText();
        subjectStr = subject.getText();
        if ((picUrlText.getText() != null) && (picUrlText.getText().toLowerCase().startsWith("http://") || picUrlText.getText().toLowerCase().startsWith("https://"))) {
            picUrl = picUrlText.getText();
        }
        // Writes the static flag, so this choice carries over to the next dialog.
        isIncludeSubject = isIncludeSubjectBt.getSelection();
        contentStr = comments.getText();
        result = new Object();
        shell.dispose();
    }



    public void setImageLink(String link) {
        imageLink = link;
    }
    
    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getSubject() {
        return subjectStr;
    }

    public String getContent() {
        return contentStr;
    }

    public void setSubject(String subject) {
        this.subjectStr = subject;
    }

    public void setContent(String content) {
        this.contentStr = content;
    }

    /**
     * Returns the static flag, which reflects the most recently confirmed dialog of this class.
     */
    public boolean isIncludeSubject() {
        return isIncludeSubject;
    }
    
    public void setPicUrl(String url) {
        this.picUrl = url;
    }

    public String getPicUrl() {
        return picUrl;
    }


}
