/*
 * Table popup action that removes every news item from the ChannelTableView stored under "source"
 * in the context; its id is also its label's resource key.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

/**
 * Unlike the single-delete action, this clears all rows whatever the selection.
 */
public class DeleteAllNewsItemAction extends ActionAdapter {

  public String getText() {
    return RssReader.getResourceString("tableview.popup.removeAll");
  }
  
  public String getId() {
    return "tableview.popup.removeAll";
  }
  
  public void actionFired() {
    ChannelTableView tableview = null;
    tableview = (ChannelTableView) context.get("source");
    
    tableview.removeAllItems();    
  }
}
