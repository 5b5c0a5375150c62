/*
 * Puts the system, channel and browse tabs in one tab folder, with OK and Cancel below, in a
 * modal, resizable shell that runs its own event loop. OK has each tab save before the
 * Configuration singleton is saved, so the stored settings include all three tabs. result then
 * becomes a non-null marker. Cancel and the close box dispose the shell without saving, so open()
 * returns null.
 */
package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * The settings: a system, a channel and a browse tab. OK saves each tab into Configuration and
 * writes config.xml; Cancel leaves everything as it was.
 */
public class ConfigDialog extends Dialog {
	/**
	 * Non-null only after OK; open() resets it on each run.
	 */
	Object result = null;

	private SystemConfigTab systemTab = null;
	private ChannelConfigTab channelTab = null;
	private BrowseConfigTab browseTab = null;

	public ConfigDialog(Shell parent, int style) {
		super(parent, style);
	}

	public ConfigDialog(Shell parent) {
		this(parent, SWT.NULL);
	}

	protected void createControl(Shell shell) {
		shell.setLayout(new GridLayout());
		TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Each tab is built on the same folder and kept in a field, so OK can call save on it.
		systemTab = new SystemConfigTab(tabFolder);
		channelTab = new ChannelConfigTab(tabFolder);
		browseTab = new BrowseConfigTab(tabFolder);

		Composite buttons = new Composite(shell, SWT.NONE);
		// Two columns of equal width, so OK and Cancel get the same width.
		buttons.setLayout(new GridLayout(2, true));
		// HORIZONTAL_ALIGN_END places the button row at the right edge.
		buttons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Button okButton = new Button(buttons, SWT.PUSH);
		okButton.setText(RssReader.getResourceString("Dialog.button.ok"));
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				systemTab.save();
				channelTab.save();
				browseTab.save();
				// Must run after the three tab saves; if it ran first, it would store the values
				// from before those saves.
				Configuration.getInstance().save();
				// Set before dispose; the loop in open() sees the value once the handler returns.
				result = new Object();
				((Button) event.getSource()).getShell().dispose();
			}
		});
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				((Button) event.getSource()).getShell().dispose();
			}
		});
		// Enter triggers OK, which saves the settings.
		shell.setDefaultButton(okButton);
	}

	public Object open() {
		Shell parent = getParent();
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(RssReader.getResourceString("menu.Config.Config.text"));
		createControl(shell);
		// Reset after the controls are built and before the loop, so only this run's OK counts.
		result = null;
		shell.pack();
		Point pt = parent.getLocation();
		// Centres the dialog on the parent window.
		shell.setLocation(pt.x + (parent.getSize().x - shell.getSize().x) / 2,
				pt.y + (parent.getSize().y - shell.getSize().y) / 2);
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
}
