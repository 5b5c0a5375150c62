/*
 * Popup action that asks for a name and adds a new channel group to a ChannelTreeView. It reads
 * the view from the context key "source" and the selected tree item from the key "selectedItem".
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelRenameDialog;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.widgets.TreeItem;

public class ChannelGroupAddAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("treeview.popup.addChannelGroup");
	}

	public String getId() {
		return "treeview.popup.addChannelGroup";
	}

	public void actionFired() {
		ChannelTreeView treeview=null;
		TreeItem parentItem = null;
		if (context.get("source")!=null){
			parentItem = (TreeItem)context.get("selectedItem");
			treeview = (ChannelTreeView)context.get("source");
	    	ChannelRenameDialog channelDlg=new ChannelRenameDialog(treeview.getTree().getShell());
			channelDlg.setText(RssReader.getResourceString("ChannelGroupAddDialog.title"));
			channelDlg.open();
			// A non-null result means the name dialog was confirmed. The new group goes under the
			// selected folder, or under the parent of a selected item that is not a folder.
			if (channelDlg.getResult()!=null){
				Channel channel = new Channel();
				channel.setTitle(channelDlg.getTitle());
				if (parentItem!=null){
					Channel parentChannel = (Channel)parentItem.getData();
					if (parentChannel.getType()!=Channel.CHANNEL_FOLDER)
						parentItem = parentItem.getParentItem();
				}
				treeview.addTreeItem(parentItem, channel);
			}
		}

	}
	
	public boolean isEnabled() {
	    // Enabled when a source view is set but nothing is selected, or when the selected item
	    // holds a folder channel.
	    if (context.get("source")!=null && context.get("selectedItem")==null)
	        return true;
		if (context.get("selectedItem")!=null){
			TreeItem item = (TreeItem)context.get("selectedItem");
			Channel channel=(Channel)item.getData();
			if (channel.getType()==Channel.CHANNEL_FOLDER){
				return true;
			}else{
				return false;
			}
		}else{
				return false;
		}		
	}
}
