/*
 * Table popup action that removes the currently selected news items from the ChannelTableView
 * stored under "source"; its id doubles as the label's resource key.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

public class DeleteNewsItemAction extends ActionAdapter {

  public String getText() {
    return RssReader.getResourceString("tableview.popup.remove");
  }
  
  public String getId() {
    return "tableview.popup.remove";
  }
  
  public void actionFired() {
    ChannelTableView tableview = null;
    tableview = (ChannelTableView) context.get("source");
    
    tableview.removeSelectedItems();    
  }
}
