/*
 * Adds a channel to the channel tree in two dialog steps. A search dialog supplies a URL. A
 * channel dialog then opens prefilled with that URL, the default interval in minutes and the
 * default item count, so the user can finish the settings. The accepted values go into a new
 * Channel typed as RSS, which is inserted under the selected group, under the parent of a selected
 * channel, or under a null parent. A null result from either dialog ends the action with nothing
 * added.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.AddBaiDuSearchDialog;
import com.galrotec.ui.ChannelDialog;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.widgets.TreeItem;

public class AddBaiDuSearchAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("menu.File.AddBaiDuSearch.text");
	}
	

	
	/**
	 * The id is the same resource key that getText localizes.
	 */
	public String getId() {
		return "menu.File.AddBaiDuSearch.text";
	}

	public void actionFired() {
		ChannelTreeView treeview = null;
		TreeItem parentItem = null;
		// Without a source view there is no shell to own the dialogs, so nothing happens; the
		// selected item may still be null.
		if (context.get("source") != null) {
			parentItem = (TreeItem)context.get("selectedItem");
			treeview = (ChannelTreeView)context.get("source");
			AddBaiDuSearchDialog channelDlg = new AddBaiDuSearchDialog(treeview.getTree().getShell());
			channelDlg.setText(RssReader.getResourceString("AddBaiDuSearchDialog.title"));
			
			channelDlg.open();
			if (channelDlg.getResult() != null) {
				ChannelDialog addDlg = new ChannelDialog(treeview.getTree().getShell());
				addDlg.setAutoFillTitle(true);
				addDlg.setUrl(channelDlg.getUrl());
				// The default interval is kept in milliseconds but edited in minutes, so it is
				// divided by 60000 and truncated.
				addDlg.setInterval(Channel.CHANNEL_DEFAULT_INTERVAL/60000 + "");
				addDlg.setMaxNum(Channel.CHANNEL_DEFAULT_MAXITEMNUM + "");
				
				addDlg.setText(RssReader.getResourceString("ChannelAddDialog.title"));
				addDlg.open();
				
				if (addDlg.getResult() != null) {
					Channel channel = new Channel();
					channel.setType(Channel.CHANNEL_RSS);
					int interval = 0;
					channel.setTitle(addDlg.getTitle());
					try {
						// Non-numeric text throws, and the error is only printed, so the Channel
						// keeps the item count it was constructed with.
						channel.setMaxNum(Integer.valueOf(addDlg.getMaxNum()));
					} catch(Exception exception) {
						exception.printStackTrace();
					}
					channel.setFilter(addDlg.getFilter());
					try {
						// Minutes become milliseconds: "5" gives 300000. A zero or negative
						// product skips the setter, leaving the constructed interval.
						interval = Integer.valueOf(addDlg.getInterval()).intValue()*60000;
						if (interval > 0) {
							channel.setInterval(interval);
						}
					} catch(Exception exception) {
						exception.printStackTrace();
					}	
					channel.setXmlUrl(addDlg.getUrl());
					channel.setNeedPrompt(addDlg.isNeedPrompt());					
					// a selected non-group item is replaced by its parent group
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
	

}
