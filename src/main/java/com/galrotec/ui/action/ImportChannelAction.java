/*
 * Reads channels from an OPML file and adds them to the tree. The target parent is the selected
 * group, the parent of a selected channel, or null when nothing is selected. The chosen file is
 * parsed by a new ChannelsModel. Each channel that model's getChannels returns is then added to
 * the tree view under that target, in order. Errors while opening or parsing the file are only
 * printed.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;
import com.galrotec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TreeItem;

public class ImportChannelAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("treeview.popup.import");
	}
	

	
	public String getId() {
		return "treeview.popup.import";
	}

	public void actionFired() {
		Logger.log("import action fired");
		ChannelTreeView treeview = null;
		TreeItem item = null;
		Channel channel = null;
		if (context.get("source") != null) {
			item = (TreeItem)context.get("selectedItem");
			if (item != null) {
				channel = (Channel)item.getData();
				// A selected plain channel is swapped for its parent item, which is null at top
				// level.
				if (channel.getType()!=Channel.CHANNEL_FOLDER) {
					item = item.getParentItem();
				}
			}
			treeview = (ChannelTreeView)context.get("source");
			// Without an SWT.SAVE style this is an open dialog, so an existing file is chosen.
			FileDialog fileDialog = new FileDialog(treeview.getTree().getShell());
			fileDialog.setFilterExtensions(new String[]{"*.opml"});
			if ((fileDialog.open() != null) && (fileDialog.getFileName() != null)) {
				try {
					Logger.log("file sel:" + fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
					FileInputStream is = new FileInputStream(fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
					ChannelsModel channelsModel = new ChannelsModel(is);
					// The stream is closed once the model has been built from it.
					is.close();
					Vector channels = channelsModel.getChannels();
					for (int i=0;i<channels.size();i++) {
						channel = (Channel)channels.get(i);
						// Every imported channel goes under the same target item.
						treeview.addTreeItem(item, channel);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * A selected item that is not a group disables the action; with no selection, or with a group
	 * selected, it is enabled.
	 */
	public boolean isEnabled() {
		if (context.get("selectedItem") != null) {
			TreeItem item = (TreeItem)context.get("selectedItem");
			Channel channel = (Channel)item.getData();
			if (channel.getType()!=Channel.CHANNEL_FOLDER) {
				return false;
			}
		}
		return true;
	}
	
}
