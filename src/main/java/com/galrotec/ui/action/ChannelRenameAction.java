/*
 * Renames the selected channel or group. A rename dialog is prefilled with the current title. If
 * the dialog returns a result, the new title is written to the Channel and its tree item is
 * redrawn. Nothing happens without a selection and a source view.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelRenameDialog;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.widgets.TreeItem;

public class ChannelRenameAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("treeview.popup.rename");
	}
	

	
	public String getId() {
		return "treeview.popup.rename";
	}

	public void actionFired() {
		ChannelTreeView treeview = null;
		TreeItem item = null;
		Channel channel = null;
		if (context.get("selectedItem") != null && context.get("source") != null) {
			item = (TreeItem)context.get("selectedItem");
			channel = (Channel)item.getData();
			treeview = (ChannelTreeView)context.get("source");
			ChannelRenameDialog channelDlg = new ChannelRenameDialog(treeview.getTree().getShell());
			channelDlg.setText(RssReader.getResourceString("ChannelRenameDialog.title"));
			// The dialog starts with the current title so the user edits it rather than retyping
			// it.
			channelDlg.setTitle(channel.getTitle());
			
			channelDlg.open();
			// A null result means the rename was dropped, and the channel stays unchanged.
			if (channelDlg.getResult() != null) {
				channel.setTitle(channelDlg.getTitle());
				// The Channel is changed before the item is redrawn, so the item shows the new
				// title.
				treeview.updateTreeItem(item);
				
			}
			
		}
	}
	
	/**
	 * Enabled only while a tree item is selected.
	 */
	public boolean isEnabled() {
		return context.get("selectedItem") != null;
	}

}
