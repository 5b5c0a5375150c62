/*
 * Passes every selected row of the source ChannelTableView to selectItems with type 1. isEnabled
 * disables the command when nothing is selected.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the selected news item in a new browser tab (selection type 1).
 */
public class OpenInNewBrowserAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("tableview.popup.openInNewBrowser");
	}

	public void actionFired() {
		ChannelTableView tableview = (ChannelTableView) context.get("source");
		tableview.selectItems((TableItem[]) context.get("selectedItems"), 1);
	}

	public boolean isEnabled() {
		return ((TableItem[]) context.get("selectedItems")).length != 0;
	}
}
