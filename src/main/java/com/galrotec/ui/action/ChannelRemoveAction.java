/*
 * Deletes the selected tree item's channel. The channel is first removed from the view's model.
 * Then, on the display thread, the tree item is removed and selection listeners are notified.
 * Nothing happens without both a selection and a source view.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

public class ChannelRemoveAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("treeview.popup.delete");
	}
	

	
	public String getId() {
		return "treeview.popup.delete";
	}

	public void actionFired() {
		TreeItem item = null;
		Channel channel = null;
		ChannelTreeView treeview = null;
		if (context.get("selectedItem") != null && context.get("source") != null) {
			item = (TreeItem)context.get("selectedItem");
			channel = (Channel)item.getData();
			treeview = (ChannelTreeView)context.get("source");
			
			// The model is updated before the widget, so the tree item is removed only after its
			// data has left the model.
			treeview.getModel().removeChannel(channel);
			// The anonymous Runnable can only capture final locals, hence these copies.
			final TreeItem finalItem = item;
			final ChannelTreeView finaltreeview = treeview;
			// syncExec runs the widget changes on the SWT UI thread and waits until they finish.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					finaltreeview.removeTreeItem(finalItem);
					// Listeners are notified after the item is gone, so they see the changed
					// selection.
					finaltreeview.notifySelection();
					
				}
			});
			
		}
	}
	
	public boolean isEnabled() {
		return context.get("selectedItem") != null;
	}

}
