/*
 * Popup action that expands all nodes of the ChannelTreeView stored under "source" in the
 * inherited context; its id string is also the resource key for its label.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;

public class ExpandAllAction extends ActionAdapter {

  public String getText() {
    return RssReader.getResourceString("treeview.popup.expandAll");
  }
  
  public String getId() {
    return "treeview.popup.expandAll";
  }
  
  public void actionFired() {
    ChannelTreeView treeview = null;
    treeview = (ChannelTreeView) context.get("source");
    
    treeview.expandAll();
  }
  
  /**
   * Enabled only while the view is in TREE_MODE, so any other view mode disables this entry.
   */
  public boolean isEnabled() {
    ChannelTreeView treeview = null;
    treeview = (ChannelTreeView) context.get("source");
    // view mode 0 is the tree view
    if (treeview.getViewMode() == ChannelTreeView.TREE_MODE) {
      return true;
    }
    return false;    
  }
}
