/*
 * Opens a login dialog owned by the shell of the table view given as the action's source.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.BaiDuLoginDialog;
import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.SWT;

public class LoginBaiDuTieAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("tableview.tool.login");
	}
	
	public String getId() {
		return "tableview.tool.login";
	}

	public void actionFired() {
		ChannelTableView tableview;
		// The source must be a ChannelTableView; there is no null check, so a missing source fails
		// on the next line.
		tableview = (ChannelTableView)context.get("source");
		
		BaiDuLoginDialog dialog = new BaiDuLoginDialog(tableview.getTable().getShell(), SWT.NONE);
		
		// The dialog's result is not read; the action only shows it.
		dialog.open();
	}
	
}
