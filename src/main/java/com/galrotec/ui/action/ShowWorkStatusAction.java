package com.galrotec.ui.action;

import com.galrotec.RssCollector;
import com.galrotec.ui.RssReader;
import com.galrotec.ui.WorkStatusDialog;

import org.eclipse.swt.widgets.Display;

/**
 * Shows the workers of the collector given as "source" and what each is doing.
 */
public class ShowWorkStatusAction extends ActionAdapter {
	public String getText() {
		return RssReader.getResourceString("menu.View.showWorkStatus.text");
	}

	public void actionFired() {
		WorkStatusDialog dialog = new WorkStatusDialog(Display.getDefault().getActiveShell());
		dialog.setText(RssReader.getResourceString("WorkStatusDialog.title"));
		dialog.setRssCollector((RssCollector) context.get("source"));
		dialog.open();
	}
}
