/*
 * Edits the settings of the selected tree item in place. A single channel opens a channel dialog
 * showing its title, URL, filter, interval in minutes, item count, last refresh time, prompt flag,
 * type and, for HTML channels, template id. A group opens a smaller dialog, and its settings are
 * then passed to its children. After acceptance the values are written back to the same Channel
 * object, and the tree item is redrawn. A changed URL makes the channel leave the model and rejoin
 * it.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelDialog;
import com.galrotec.ui.ChannelGroupDialog;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;
import com.galrotec.util.Logger;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.widgets.TreeItem;

public class ChannelPropertyAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("treeview.popup.property");
	}
	
	public String getId() {
		return "treeview.popup.property";
	}

	public void actionFired() {
		Logger.log("action fired");
		ChannelTreeView treeview = null;
		TreeItem item = null;
		Channel channel = null;
		// Both a selection and a source view are needed; otherwise the action does nothing.
		if (context.get("selectedItem") != null && context.get("source") != null) {
			item = (TreeItem)context.get("selectedItem");
			channel = (Channel)item.getData();
			treeview = (ChannelTreeView)context.get("source");
			// type 0 is a group, anything else a single channel
			if (channel.getType()!=Channel.CHANNEL_FOLDER) {
				ChannelDialog channelDlg = new ChannelDialog(treeview.getTree().getShell());
				channelDlg.setTitle(channel.getTitle());
				channelDlg.setUrl(channel.getXmlUrl());
				channelDlg.setFilter(channel.getFilter());
				// Integer division truncates for display: 90000 ms shows as "1", and saving then
				// writes back 60000 ms.
				channelDlg.setInterval(channel.getInterval()/60000 + "");
				channelDlg.setMaxNum(channel.getMaxNum() + "");
				channelDlg.setText(RssReader.getResourceString("ChannelDialog.title"));
				// The last refresh timestamp, in milliseconds, is shown as a long-style time of
				// day only, with no date.
				channelDlg.setLastRefreshTime(DateFormat.getTimeInstance(DateFormat.LONG).format(new Date(channel.getLastRefreshTime())));
				channelDlg.setNeedPrompt(channel.isNeedPrompt());
				channelDlg.setChannelType(channel.getType());
				// Only HTML channels have their template id loaded into the dialog.
				if (channel.getType() == Channel.CHANNEL_HTML) {
					channelDlg.setTemplateId(channel.getTemplateId());
				}
				
				channelDlg.open();
				if (channelDlg.getResult() != null) {
					int interval = 0;
					channel.setTitle(channelDlg.getTitle());
					try {
						channel.setMaxNum(Integer.valueOf(channelDlg.getMaxNum()));
					} catch(Exception exception) {
						exception.printStackTrace();
					}
					channel.setFilter(channelDlg.getFilter());
					try {
						// Minutes are converted back to milliseconds ("2" gives 120000). Text that
						// does not parse, or a value that is not positive, leaves the old
						// interval.
						interval = Integer.valueOf(channelDlg.getInterval()).intValue()*60000;
						if (interval > 0) {
							channel.setInterval(interval);
						}
					} catch(Exception exception) {
						exception.printStackTrace();
					}	
					// The channel is removed while it still has its old URL and re-added with the
					// new one. The parent is read before removal so the re-add goes under the same
					// group.
					if (!channel.getXmlUrl().equals(channelDlg.getUrl())) {
						Channel parent = channel.getParent();
						treeview.getModel().removeChannel(channel);
						channel.setXmlUrl(channelDlg.getUrl());
						treeview.getModel().addChannel(parent, channel);
					}
					channel.setNeedPrompt(channelDlg.isNeedPrompt());
					channel.setType(channelDlg.getChannelType());
					// The type is taken from the dialog first, so this check uses the new type; a
					// non-HTML type clears the template id.
					if (channel.getType() == Channel.CHANNEL_HTML) {
						channel.setTemplateId(channelDlg.getTemplateId());
					} else {
						channel.setTemplateId(null);
					}
					// The tree item is redrawn only after every field is written.
					treeview.updateTreeItem(item);
				}
				// This line runs whether the dialog was accepted or cancelled.
				Logger.log("get:" + channelDlg.getTitle() + ":" + channelDlg.getUrl());
			} else {
				// Groups have no URL, filter or type fields, only title, interval, item count and
				// prompt flag.
				ChannelGroupDialog groupDlg = new ChannelGroupDialog(treeview.getTree().getShell());
				groupDlg.setTitle(channel.getTitle());
				groupDlg.setInterval(channel.getInterval()/60000 + "");
				groupDlg.setMaxNum(channel.getMaxNum() + "");
				groupDlg.setText(RssReader.getResourceString("ChannelGroupDialog.title"));
				groupDlg.setNeedPrompt(channel.isNeedPrompt());
				
				groupDlg.open();
				if (groupDlg.getResult() != null) {
					int interval = 0;
					channel.setTitle(groupDlg.getTitle());
					try {
						channel.setMaxNum(Integer.valueOf(groupDlg.getMaxNum()));
					} catch(Exception exception) {
						exception.printStackTrace();
					}
					try {
						interval = Integer.valueOf(groupDlg.getInterval()).intValue()*60000;
						if (interval > 0) {
							channel.setInterval(interval);
						}
					} catch(Exception exception) {
						exception.printStackTrace();
					}	
					channel.setNeedPrompt(groupDlg.isNeedPrompt());
					// Called after the group's own fields are updated, so the values it passes on
					// to the children are the new ones.
					channel.applyPropToAllChild();
					treeview.updateTreeItem(item);
				}
				
				
			}
		}
	}

	/**
	 * The menu entry is enabled only while a tree item is selected.
	 */
	public boolean isEnabled() {
		return context.get("selectedItem") != null;
	}
}
