/*
 * Modal SWT dialog that edits a single name. The caller sets the starting text with setTitle.
 * open() then builds a label and text box above OK and Cancel in a two-column grid placed straight
 * on the shell, centres it over the parent and blocks until the shell is disposed. OK stores the
 * typed text back into title and sets result, so a non-null return means getTitle() holds the new
 * name.
 */
package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChannelRenameDialog extends Dialog {

	public ChannelRenameDialog(Shell parent, int style) {
		super (parent, style);
	}

	
	public ChannelRenameDialog(Shell parent) {
		this(parent, 0);
	}

	
	
	Object result = null;
	
	private String title = "";
     
    
    private Text nameText = null;

    
	/**
	 * The grid sits directly on the shell, so the label and text box fill the first row and the
	 * two buttons fill the second row's two columns, each centred in its cell.
	 */
	protected void createControl(Shell shell) {
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		shell.setLayout(gridLayout);
		
        Label nameLabel = new Label(shell, SWT.NONE);
        nameLabel.setText(RssReader.getResourceString("ChannelDialog.label.name"));
        
        GridData data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        nameLabel.setLayoutData(data);
        
        nameText = new Text(shell, SWT.BORDER);
        
        // Skipping null avoids the exception Text.setText throws on it, leaving the box empty.
        if(title != null) {
        	nameText.setText(title);
        }
        
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.widthHint = 200;
        
        nameText.setLayoutData(data);
        
        
        Button okButton = new Button(shell, SWT.NONE);
        okButton.setText(RssReader.getResourceString("ChannelRenameDialog.button.ok"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        
        okButton.setLayoutData(data);
        
        okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				perform(e);
			}
			public void widgetSelected(SelectionEvent e) {
				perform(e);
			}
			// The text is read before dispose(), because a disposed Text throws on access. result
			// is set after dispose but still before open() returns, since this runs inside
			// readAndDispatch.
			private void perform(SelectionEvent e) {
				title = nameText.getText();
				
				((Button)e.getSource()).getShell().dispose();
				// a non-null result tells open() the dialog was confirmed
				result = new Object();
			}
        	
        });
        
        
        Button cancelButton = new Button(shell, SWT.NONE);
        cancelButton.setText(RssReader.getResourceString("ChannelRenameDialog.button.cancel"));
        
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        
        cancelButton.setLayoutData(data);
        cancelButton.addSelectionListener(new SelectionListener() {
			// Closing without OK leaves title and result as they were, so open() returns null
			// unless result was already set.
			public void widgetDefaultSelected(SelectionEvent e) {
				((Button)e.getSource()).getShell().dispose();
			}
			public void widgetSelected(SelectionEvent e) {
				((Button)e.getSource()).getShell().dispose();
			}
        });
        
	}
	
	public Object open() {
		Shell parent = getParent();
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setSize(300, 300);
		
		createControl(shell);
		
		shell.pack();
		
		Point parentLocation = parent.getLocation();
		// Centres on the parent by adding half the size difference to the parent origin. For
		// example, a 600x400 parent at (0, 0) and a 260x80 shell place the shell at (170, 160).
		shell.setLocation(parentLocation.x + (parent.getSize().x - shell.getSize().x)/2, parentLocation.y + (parent.getSize().y - shell.getSize().y)/2);
		
		shell.open();
		
		
		Display display = parent.getDisplay();
		
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch())   display.sleep();
		}
		
		return this.result;
	}


	public Object getResult() {
		return result;
	}


	public void setResult(Object result) {
		this.result = result;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}
	
}
