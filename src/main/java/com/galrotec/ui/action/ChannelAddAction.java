/*
 * Adds a channel entered by URL to the tree. A URL dialog comes first, then a channel dialog
 * prefilled with that URL, the default interval in minutes, the default item count and an RSS
 * type. The user may change the type there, and the channel keeps a template id only for the HTML
 * type. The new Channel goes under the selected group, under the parent of a selected channel, or
 * under a null parent. A null result from either dialog stops the action.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelAddURLDialog;
import com.galrotec.ui.ChannelDialog;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.widgets.TreeItem;

public class ChannelAddAction extends ActionAdapter {
	public String getText() {
			// The label comes from the resource bundle under the key that getId also returns.
			return RssReader.getResourceString("treeview.popup.addChannel");
	}

	
	public String getId() {
		return "treeview.popup.addChannel";
	}

	public void actionFired() {
		ChannelTreeView treeview = null;
		TreeItem parentItem = null;
		// Both dialogs are owned by the source view's shell, so a missing source skips the whole
		// action.
		if (context.get("source") != null) {
			parentItem = (TreeItem)context.get("selectedItem");
			treeview = (ChannelTreeView)context.get("source");
			ChannelAddURLDialog channelDlg = new ChannelAddURLDialog(treeview.getTree().getShell());
			channelDlg.setText(RssReader.getResourceString("ChannelAddURLDialog.title"));
			
			channelDlg.open();
			if (channelDlg.getResult() != null) {
				ChannelDialog addDlg = new ChannelDialog(treeview.getTree().getShell());
				addDlg.setAutoFillTitle(true);
				addDlg.setUrl(channelDlg.getURL());
				// The millisecond default is shown in minutes, with integer division dropping any
				// remainder.
				addDlg.setInterval(Channel.CHANNEL_DEFAULT_INTERVAL/60000 + "");
				addDlg.setMaxNum(Channel.CHANNEL_DEFAULT_MAXITEMNUM + "");
				
				addDlg.setText(RssReader.getResourceString("ChannelAddDialog.title"));
				// The dialog opens on RSS, and the type chosen in it is read back after
				// acceptance.
				addDlg.setChannelType(Channel.CHANNEL_RSS);
				addDlg.open();
				
				if (addDlg.getResult() != null) {
					Channel channel = new Channel();
					channel.setType(Channel.CHANNEL_RSS);
					int interval = 0;
					channel.setTitle(addDlg.getTitle());
					try {
						channel.setMaxNum(Integer.valueOf(addDlg.getMaxNum()));
					} catch(Exception exception) {
						exception.printStackTrace();
					}
					channel.setFilter(addDlg.getFilter());
					try {
						// The text is in minutes: "3" becomes 180000 ms. Unparsable text is
						// printed, and a non-positive product is skipped, so the constructed
						// interval stays.
						interval = Integer.valueOf(addDlg.getInterval()).intValue()*60000;
						if (interval > 0) {
							channel.setInterval(interval);
						}
					} catch(Exception exception) {
						exception.printStackTrace();
					}	
					channel.setXmlUrl(addDlg.getUrl());
					channel.setNeedPrompt(addDlg.isNeedPrompt());
					// Overrides the setType(Channel.CHANNEL_RSS) above with the dialog's choice.
					channel.setType(addDlg.getChannelType());
					// only type 2 channels keep a template id
					if (addDlg.getChannelType()==Channel.CHANNEL_HTML) {
						channel.setTemplateId(addDlg.getTemplateId());
					} else {
						// Any other type stores null, so a template id picked before the type was
						// switched is not kept.
						channel.setTemplateId(null);
					}
					
					// A selected item that is not a group is replaced by its parent, which SWT
					// returns as null for a top-level item, so the new channel becomes a sibling
					// of the selection.
					if (parentItem!=null) {
						Channel parentChannel = (Channel)parentItem.getData();
						if (parentChannel.getType()!=Channel.CHANNEL_FOLDER) {
							parentItem = parentItem.getParentItem();
						}
					}
					treeview.addTreeItem(parentItem, channel);
				}
				
			}
			
		}
	}
	
	/**
	 * Returns true on every path, whether or not an item is selected and whatever its type.
	 */
	public boolean isEnabled() {
		if (context.get("selectedItem") != null) {
			TreeItem item = (TreeItem)context.get("selectedItem");
			Channel channel = (Channel)item.getData();
			if (channel.getType() == Channel.CHANNEL_FOLDER) {
				return true;
			}
		}
		return true;
	}

}
