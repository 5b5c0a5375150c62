/*
 * Writes channels to an OPML file picked in a save dialog. If a tree item is selected, the body
 * holds only that channel's OPML. Otherwise it holds the OPML of each channel the model's
 * getChannels returns, in order. The text is encoded as UTF-8, which matches the encoding named in
 * its XML header.
 */
package com.galrotec.ui.action;

import com.galrotec.Channel;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.RssReader;
import com.galrotec.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TreeItem;

public class ExportChannelAction extends ActionAdapter {

	public String getText() {
		return RssReader.getResourceString("treeview.popup.export");
	}
	

	
	public String getId() {
		return "treeview.popup.export";
	}

	public void actionFired() {
		Logger.log("export action fired");
		ChannelTreeView treeview = null;
		TreeItem item = null;
		Channel channel = null;
		// A selection is optional; only the source view is required, since it owns the shell.
		if (context.get("source") != null) {
			if (context.get("selectedItem") != null) {
				item = (TreeItem)context.get("selectedItem");
				channel = (Channel)item.getData();
			}
			treeview = (ChannelTreeView)context.get("source");
			// a save dialog, which takes a new file name
			FileDialog fileDialog = new FileDialog(treeview.getTree().getShell(), SWT.SAVE);
			// The filter only suggests files ending in ".opml"; the typed name is used as it is.
			fileDialog.setFilterExtensions(new String[]{"*.opml"});
			// SWT returns null from open() when the dialog is cancelled, so no file is created
			// then.
			if ((fileDialog.open() != null) && (fileDialog.getFileName() != null)) {
				try {
					Logger.log("file sel:" + fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
					// The target path is joined from the chosen folder and file name with the
					// platform separator; an existing file is overwritten.
					FileOutputStream os = new FileOutputStream(fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
					String opmlStr = null;
					// export the selected channel only, or all top-level channels
					if (channel != null) {
						opmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>" +
						channel.toOpmlStr()  + "</body></opml>"; 
					} else {
						opmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>";
						Vector channels = treeview.getModel().getChannels();
						for (int i=0;i<channels.size();i++) {
							Channel tempChannel = (Channel)channels.get(i);
							// The body is built by repeated string concatenation, one channel's
							// OPML after another.
							opmlStr = opmlStr + tempChannel.toOpmlStr();
						}
						opmlStr = opmlStr + "</body></opml>"; 
					}
					try {
						os.write(opmlStr.getBytes("UTF-8"));
					} finally {
						os.close();
					}
				} catch (Exception exception) {
					// Any failure is only printed.
					exception.printStackTrace();
				}
			}
		}
		
	}

}
