/*
 * Modal SWT dialog that edits four channel-group settings: a name, an interval and a maximum count
 * held as raw strings, and a prompt flag. Callers preload values through the setters and call
 * open(). open() builds the widgets from those fields, centres the shell over its parent and
 * blocks in an event loop until the shell is disposed. OK copies the widget contents back into the
 * same fields and sets result, so a non-null return means the getters hold the edited values.
 * Cancel only disposes the shell.
 */
package com.galrotec.ui;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChannelGroupDialog extends Dialog {

	public ChannelGroupDialog(Shell parent, int style) {
		super (parent, style);
	}

	
	public ChannelGroupDialog(Shell parent) {
		this(parent, 0);
	}

	
	
	/**
	 * Package-visible and never cleared by open(), so after one confirmed open() a later cancelled
	 * open() still returns non-null.
	 */
	Object result = null;
	
	/**
	 * Preloaded values shown in the widgets and overwritten on OK; interval and maxNum stay as
	 * typed text with no validation in this class.
	 */
	private String title = "";
    private String interval = "";
    private String maxNum = "";
    private boolean needPrompt = true;
    
    private Text nameText = null;
    private Text intervalText = null;
    private Text maxNumText = null;
    private Button needPromptBtn = null;
    
	/**
	 * Puts each label and field pair on its own row of a two-column grid, then adds a button row
	 * spanning both columns. The fields are read only here, at build time, so setters called after
	 * open() starts do not change the widgets.
	 */
	protected void createControl(Shell parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		
        Label nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setText(RssReader.getResourceString("ChannelDialog.label.name"));
        
        GridData data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        nameLabel.setLayoutData(data);
        
        nameText = new Text(composite, SWT.BORDER);
        
        // Text.setText rejects null, so a field set to null leaves the box empty instead of
        // failing.
        if(title != null) {
        	nameText.setText(title);
        }
        
        data = new GridData();
        data.widthHint = 200;
        data.horizontalAlignment = GridData.FILL;
        nameText.setLayoutData(data);
        
        Label intervalLabel = new Label(composite, SWT.NONE);
        intervalLabel.setText(RssReader.getResourceString("ChannelDialog.label.interval"));
        
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        intervalLabel.setLayoutData(data);
        
        intervalText = new Text(composite, SWT.BORDER);
        
        data = new GridData();
        data.widthHint = 40;
        
        if(interval != null) {
        	intervalText.setText(interval);
        }
        
        intervalText.setLayoutData(data);
        
        Label maxNumLabel = new Label(composite, SWT.NONE);
        maxNumLabel.setText(RssReader.getResourceString("ChannelDialog.label.maxNum"));
        
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        maxNumLabel.setLayoutData(data);
        
        maxNumText = new Text(composite, SWT.BORDER);
        
        if(maxNum != null) {
        	maxNumText.setText(maxNum);
        }
        
        data = new GridData();
        data.widthHint = 40;
        
        maxNumText.setLayoutData(data);
        
        Label needPromptLabel = new Label(composite, SWT.NONE);
        needPromptLabel.setText(RssReader.getResourceString("ChannelDialog.label.needPrompt"));
        
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        needPromptLabel.setLayoutData(data);
        
        needPromptBtn = new Button(composite, SWT.CHECK);
        needPromptBtn.setSelection(needPrompt);
        data = new GridData();
        						
        needPromptBtn.setLayoutData(data);
        
        
        // horizontalSpan 2 puts the buttons on their own row below the checkbox. With pack false,
        // RowLayout gives both buttons the size of the larger one, and justify spreads them across
        // the row.
        Composite buttonPanel = new Composite(composite, SWT.NONE);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 2;
        buttonPanel.setLayoutData(data);
        
        RowLayout rowlayout = new RowLayout();
        rowlayout.justify = true;
        rowlayout.pack = false;
        buttonPanel.setLayout(rowlayout);
        
        
        Button okButton = new Button(buttonPanel, SWT.NONE);
        okButton.setText(RssReader.getResourceString("ChannelDialog.button.ok"));
        okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				perform(e);
			}
			public void widgetSelected(SelectionEvent e) {
				perform(e);
			}
			// The widgets must be read before dispose(), because disposed SWT widgets throw on
			// access. Setting result after dispose still reaches open() in time, because this runs
			// inside readAndDispatch and the loop checks isDisposed only after that call returns.
			private void perform(SelectionEvent e) {
				title = nameText.getText();
				interval = intervalText.getText();
				maxNum = maxNumText.getText();
				needPrompt = needPromptBtn.getSelection();
				((Button)e.getSource()).getShell().dispose();
				// a non-null result tells open() the dialog was confirmed
				result = new Object();
			}
        	
        });
        
        
        Button cancelButton = new Button(buttonPanel, SWT.NONE);
        cancelButton.setText(RssReader.getResourceString("ChannelDialog.button.cancel"));
        cancelButton.addSelectionListener(new SelectionListener() {
			// Cancel leaves every field and result untouched, so open() returns whatever result
			// already held.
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
		
		shell.setLayout(new FillLayout());
		
		createControl(shell);
		
		// pack() resizes the shell to its preferred size, replacing the 300x300 set above.
		shell.pack();
		
		Point parentLocation = parent.getLocation();
		// Centres the shell on the parent. For example, a parent at (100, 50) sized 800x600 and a
		// packed shell of 300x150 give x = 100 + 250 = 350 and y = 50 + 225 = 275.
		shell.setLocation(parentLocation.x + (parent.getSize().x - shell.getSize().x)/2, parentLocation.y + (parent.getSize().y - shell.getSize().y)/2);
		
		shell.open();
		
		
		Display display = parent.getDisplay();
		
		// A nested event loop makes open() block until OK, Cancel or the window close disposes the
		// shell.
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch())   display.sleep();
		}
		
		return this.result;
	}


	public String getInterval() {
		return interval;
	}


	public void setInterval(String interval) {
		this.interval = interval;
	}


	public String getMaxNum() {
		return maxNum;
	}


	public void setMaxNum(String maxNum) {
		this.maxNum = maxNum;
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


	public boolean isNeedPrompt() {
		return needPrompt;
	}


	public void setNeedPrompt(boolean needPrompt) {
		this.needPrompt = needPrompt;
	}
	
}
