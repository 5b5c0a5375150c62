/*
 * Asks the tree view's model to refresh channels. With a selection, only the selected item's
 * channel is refreshed. Without one, but with a source view, every channel from the model is
 * sorted by ChannelComparatorUseRatio and refreshed in that order.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;
import com.galrotec.util.ChannelComparatorUseRatio;

import java.util.Collections;
import java.util.Vector;

import org.eclipse.swt.widgets.TreeItem;

public class ChannelUpdateAction extends ActionAdapter {
	
	public String getText() {
		return RssReader.getResourceString("treeview.popup.update");
	}
	

	
	public String getId() {
		return "treeview.popup.update";
	}

	public void actionFired() {
		TreeItem item = null;
		Channel channel = null;
		ChannelTreeView treeview = null;
		
		// The selected item's data may be a group or a channel; either is passed straight to
		// refreshChannel.
		if (context.get("selectedItem") != null && context.get("source") != null) {
			item = (TreeItem)context.get("selectedItem");
			channel = (Channel)item.getData();
			treeview = (ChannelTreeView)context.get("source");
			treeview.getModel().refreshChannel(channel);

		} else {
			// With no source view there is no model, so nothing happens.
			if (context.get("selectedItem") == null && context.get("source") != null) {
				treeview = (ChannelTreeView)context.get("source");
				// nothing selected: refresh every channel, ordered by the comparator
				Vector channels = treeview.getModel().getAllChannels();
				// Collections.sort reorders the returned Vector in place, and the refresh loop
				// then walks that order.
				Collections.sort(channels, new ChannelComparatorUseRatio());
				for (int i=0;i<channels.size();i++) {
					channel = (Channel)channels.get(i);
					treeview.getModel().refreshChannel(channel);
				}
			}
		}
	}
	
	/**
	 * Returns true whenever an item is selected and false otherwise.
	 */
	public boolean isEnabled() {
		if (context.get("selectedItem") != null) {
			TreeItem item = (TreeItem)context.get("selectedItem");
			Channel channel = (Channel)item.getData();
			return true;
		}
		return false;
	}
}
