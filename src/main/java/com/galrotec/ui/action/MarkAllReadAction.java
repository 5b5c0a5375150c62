/*
 * Marks every entry in the source table view as read, then updates the view.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

public class MarkAllReadAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("tableview.popup.markAllRead");
	}
	

	
	public String getId() {
		return "tableview.popup.markAllRead";
	}

	public void actionFired() {
		ChannelTableView tableview = null;
		
		tableview = (ChannelTableView)context.get("source");
		// Marking comes first so the update shows the new read state; the source must be a
		// ChannelTableView.
		tableview.markAllRead();
		tableview.update();
	}

}
