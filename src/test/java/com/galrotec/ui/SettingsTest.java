/*
 * Checks that the settings dialog's OK stores the edited values in the shared Configuration and on
 * disk, and that Cancel keeps them unchanged. openAndEdit queues its edits with asyncExec before
 * opening the dialog, so they run inside the dialog's own event loop, and open returns once the
 * queued click has closed it. The test restores the original settings in finally, since the other
 * tests read them.
 */
package com.galrotec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galrotec.Feeds;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class SettingsTest {
	/** the Text and Button widgets below a control, in the order they were made */
	static List<Control> widgets(Control control, List<Control> found) {
		// Text and Button widgets are collected without looking inside them; composites are walked
		// in child order.
		if (control instanceof Text || control instanceof Button) {
			found.add(control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				widgets(child, found);
			}
		}
		return found;
	}

	/** opens the settings and, inside its loop, types into the fields and presses OK or Cancel */
	static List<String> openAndEdit(Shell parent, final String workers, final String interval, final String shown,
			final boolean ok) {
		final List<String> seen = new ArrayList<String>();
		parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The dialog is the parent's first child shell.
				List<Control> all = widgets(parent.getShells()[0], new ArrayList<Control>());
				// system: opml, workers, refresh; channel: interval, max, prompt; browse: 4 + 2 + 2; OK, Cancel
				Text workerText = (Text) all.get(1), intervalText = (Text) all.get(3), shownText = (Text) all.get(11);
				seen.add(workerText.getText());
				seen.add(intervalText.getText());
				seen.add(shownText.getText());
				workerText.setText(workers);
				intervalText.setText(interval);
				shownText.setText(shown);
				((Button) all.get(5)).setSelection(false);
				// OK is second from last and Cancel last.
				all.get(all.size() - (ok ? 2 : 1)).notifyListeners(SWT.Selection, new Event());
			}
		});
		new ConfigDialog(parent).open();
		return seen;
	}

	@Test
	public void okSavesEveryTabAndCancelKeepsThem() {
		Feeds.makeFolders();
		Shell parent = new Shell(Display.getDefault());
		Configuration config = Configuration.getInstance();
		// Originals are saved so finally can put them back.
		int workers = config.getWorkerNum(), interval = config.getChannel_interval(), shown = config.getShowCount();
		boolean prompt = config.isChannel_prompt();
		try {
			openAndEdit(parent, "3", "15", "25", true);
			assertEquals(3, config.getWorkerNum());
			assertEquals(15 * 60000, config.getChannel_interval());
			assertEquals(25, config.getShowCount());
			assertFalse(config.isChannel_prompt());

			// A fresh Configuration loaded from the file shows that OK reached the disk, not just
			// memory.
			Configuration restarted = new Configuration();
			restarted.load();
			assertEquals(3, restarted.getWorkerNum());
			assertEquals(15 * 60000, restarted.getChannel_interval());
			assertEquals(25, restarted.getShowCount());
			assertFalse(restarted.isChannel_prompt());

			// The second dialog first shows 3, 15 and 25 from the last save; after Cancel, the 9,
			// 60 and 99 typed into it are not kept.
			assertEquals("[3, 15, 25]", openAndEdit(parent, "9", "60", "99", false).toString());
			assertEquals(3, config.getWorkerNum());
			assertEquals(15 * 60000, config.getChannel_interval());
			assertEquals(25, config.getShowCount());
		} finally {
			parent.dispose();
			// the other tests share the settings
			config.setWorkerNum(workers);
			config.setChannel_interval(interval);
			config.setShowCount(shown);
			config.setChannel_prompt(prompt);
			config.save();
		}
	}
}
