/*
 * Opens a SyncServerDialog on the active shell with a title from the resources, and hands it the
 * ChannelsModel stored under "data" and the ChannelTreeView stored under "source" in the context.
 * Then it opens the dialog and reads its result.
 */
package com.galrotec.ui.action;

import com.galrotec.ChannelsModel;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;
import com.galrotec.ui.SyncServerDialog;

import org.eclipse.swt.widgets.Display;

public class SyncServerAction extends ActionAdapter {
  
  public String getId() {
    return "menu.File.SyncServer";
  }
  
  public String getText() {
    return RssReader.getResourceString("menu.File.SyncServer.text");
  }

  public void actionFired() {
    SyncServerDialog dlg = new SyncServerDialog(Display.getDefault().getActiveShell());
    dlg.setText(RssReader.getResourceString("SyncServerDialog.title"));
    
    ChannelsModel model = (ChannelsModel) context.get("data");
    ChannelTreeView treeview = (ChannelTreeView) context.get("source");
    
    // Without a model neither setter is called, so the dialog opens with no model and no tree
    // view, even if a view is present.
    if (model != null) {
      dlg.setLocalChannelsModel(model);
      dlg.setTreeView(treeview);
    }
    
    dlg.open();
    
    dlg.getResult();
  }
  
  /**
   * Always enabled, whatever the context holds.
   */
  public boolean isEnabled() {
    return true;
  }
}
