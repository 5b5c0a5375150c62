/*
 * Takes the first selected row, selects it in the ChannelTableView given as "source", then passes
 * its item's link to Program.launch.
 */
package com.galrotec.ui.action;

import com.galrotec.NewsItem;
import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.TableItem;

/**
 * Opens the link of the selected news item in the system's web browser.
 */
public class OpenExternalBrowserAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("tableview.popup.openExternalBrowser");
	}

	public void actionFired() {
		TableItem[] items = (TableItem[]) context.get("selectedItems");
		// With several rows selected only the first opens; with none, nothing happens.
		if (items.length == 0)
			return;
		((ChannelTableView) context.get("source")).selectItem(items[0]);
		Program.launch(((NewsItem) items[0].getData()).getLink());
	}

	public boolean isEnabled() {
		return ((TableItem[]) context.get("selectedItems")).length != 0;
	}
}
