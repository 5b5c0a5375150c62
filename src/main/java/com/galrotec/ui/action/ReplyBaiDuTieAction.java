package com.galrotec.ui.action;

import com.galrotec.BaiDuTieData;
import com.galrotec.NewsItem;
import com.galrotec.ui.BaiDuTieDialog;
import com.galrotec.ui.ChannelTableView;
import com.galrotec.ui.RssReader;
import com.galrotec.util.Util;
import com.galrotec.web.service.BaiDuPostService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

/**
 * Replies to the forum thread of the selected item: its reply form is read, the user fills it in
 * BaiDuTieDialog, and what the user confirms is posted in the session of the last login.
 */
public class ReplyBaiDuTieAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("tableview.tool.reply");
	}

	public String getId() {
		return "tableview.tool.reply";
	}

	/**
	 * Expects "source" to be a ChannelTableView; does nothing when no item is selected.
	 */
	public void actionFired() {
		ChannelTableView tableview = (ChannelTableView)context.get("source");
		TableItem selItem = tableview.getSelectedTableItem();
		if (selItem == null) {
			return;
		}
		NewsItem item = (NewsItem)selItem.getData();
		BaiDuPostService service = BaiDuPostService.getInstance();
		BaiDuTieData data = new BaiDuTieData();
		String imageLink = service.readReplyForm(item.getLink(), data);

		Shell shell = tableview.getTable().getShell();
		BaiDuTieDialog dialog = new BaiDuTieDialog(shell, SWT.NONE);
		dialog.setImageLink(imageLink);
		dialog.setSubject(Util.SUBJECT);
		dialog.setContent(Util.CONTENT);
		dialog.setPicUrl(Util.PICURL);
		if (dialog.open() == null) {
			return;
		}
		// what the user confirmed is the default of the next reply
		Util.SUBJECT = dialog.getSubject();
		Util.CONTENT = dialog.getContent();
		Util.PICURL = dialog.getPicUrl();

		data.str2 = dialog.getCode();
		data.ti = dialog.isIncludeSubject() ? dialog.getSubject() : "";
		data.str1 = dialog.getPicUrl();
		data.co = dialog.getContent();
		boolean isReplied = service.reply(data);
		MessageBox msg = new MessageBox(shell, (isReplied ? SWT.ICON_INFORMATION : SWT.ICON_ERROR) | SWT.OK);
		msg.setMessage(RssReader.getResourceString(isReplied ? "ReplyBaiDuTieAction.ok" : "ReplyBaiDuTieAction.failed"));
		msg.open();
	}
}
