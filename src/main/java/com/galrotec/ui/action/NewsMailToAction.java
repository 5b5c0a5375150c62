/*
 * Builds a mailto URI from the selected table row's news item, with its title as subject and its
 * link as body, and hands it to SWT Program.launch so the platform's mail handler opens a draft
 * with no recipient. When no row is selected nothing happens, and a selected row is first made the
 * table's selection.
 */
package com.galrotec.ui.action;

import com.galrotec.NewsItem;
import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;

import java.net.URLEncoder;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.TableItem;

public class NewsMailToAction extends ActionAdapter {  
  
  public void actionFired() {
    ChannelTableView tableview = null;
    tableview = (ChannelTableView) context.get("source");
    TableItem selItem = tableview.getSelectedTableItem();
    
    if (selItem != null) {
      NewsItem item = (NewsItem) selItem.getData();
      tableview.selectItem(selItem);

      String title = null;
      String content = null;
      String mailto = null;
      try {
        // URLEncoder.encode without a charset uses the platform default encoding; "A & B" becomes
        // "A+%26+B", and the replace below turns it into "A%20%26%20B". A literal plus in the text
        // is encoded as %2B, so the replace leaves it alone.
        title = URLEncoder.encode(item.getTitle());
        content = URLEncoder.encode(item.getLink());
        mailto = "mailto:?subject="+title+"&body="+content;
        // URLEncoder encodes blanks as "+", so change them to "%20" for the
        // mailto link
        Program.launch(mailto.replaceAll("\\+","%20"));
      } catch (Exception e) {
        // Any exception is only printed, and the action then ends without telling the user.
        e.printStackTrace();
      }
    }        
  }  
  
  public String getId() {
    return "tableview.popup.mailto";
  }
  
  public String getText() {
    return RssReader.getResourceString("tableview.popup.mailto");
  }
}
