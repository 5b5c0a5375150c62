package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

/**
 * Rebuilds the channel tree view given as "source".
 */
public class RefreshTreeAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("treeview.tool.refresh");
	}

	public void actionFired() {
		((ChannelTreeView) context.get("source")).refresh();
	}
}
