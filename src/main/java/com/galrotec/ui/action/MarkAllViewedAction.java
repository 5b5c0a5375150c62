/*
 * Marks every entry in the source table view as viewed, then updates the view to show it.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

public class MarkAllViewedAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("tableview.popup.markAllViewed");
	}
	

	
	public String getId() {
		return "tableview.popup.markAllViewed";
	}

	public void actionFired() {
		ChannelTableView tableview = null;
		
		tableview = (ChannelTableView)context.get("source");
		// The state changes before update() so the view draws the entries as viewed; a missing
		// source is not checked.
		tableview.markAllViewed();
		tableview.update();
	}
}
