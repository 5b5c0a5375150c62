/*
 * Drives one session of the running program through its window. Tests run in name order (a_, b_,
 * c_, d_, e_, ea_ and on, since '_' sorts before 'a'), and each builds on the state the earlier
 * ones left behind: channels added, items deleted, groups removed. Feeds serves the pages in its
 * pages map at local URLs, and tests change a page before a refresh to make new items appear.
 * Every widget access goes through App.ui on the display thread, waits use App.until, and anything
 * that opens a modal dialog starts through App.later so the test thread can find and click the
 * dialog. Widgets are found by type and by button or tool text under the shell, and the view
 * objects behind them are reached through their listeners.
 */
package com.galrotec.ui;

import static com.galrotec.ui.App.click;
import static com.galrotec.ui.App.dialog;
import static com.galrotec.ui.App.display;
import static com.galrotec.ui.App.find;
import static com.galrotec.ui.App.later;
import static com.galrotec.ui.App.menu;
import static com.galrotec.ui.App.select;
import static com.galrotec.ui.App.shell;
import static com.galrotec.ui.App.ui;
import static com.galrotec.ui.App.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrotec.Channel;
import com.galrotec.Feeds;
import com.galrotec.NewsItem;
import com.galrotec.RssCollectorRuntimeEvent;
import com.galrotec.RssCollectorRuntimeListener;
import com.galrotec.ui.action.ChannelRenameAction;
import com.galrotec.ui.action.DeleteAllNewsItemAction;
import com.galrotec.ui.action.MarkAllReadAction;
import com.galrotec.ui.action.OpenInNewBrowserAction;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main window's jobs, one user session through the running program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest {
	/**
	 * The local feed server shared by every test; its pages map is edited between tests.
	 */
	static Feeds feeds;

	@BeforeClass
	public static void startProgram() throws Exception {
		feeds = new Feeds();
		feeds.pages.put("/one", Feeds.rss2("First one@10", "Second one@11"));
		feeds.pages.put("/two", Feeds.rss2("Two a@12", "Two b@13"));
		App.start("<outline title=\"Group\">" + Feeds.outline("One", feeds.url("/one")) + "</outline>");
		// Waits until the first fetch has filled One with both items served for /one.
		until(() -> ui(() -> group().getItem(0).getText().equals("One(2/2)")));
	}

	static Tree tree() {
		return find(shell, Tree.class, null).get(0);
	}

	static Table table() {
		return find(shell, Table.class, null).get(0);
	}

	/**
	 * The Group folder, which stays the first top-level item throughout the session.
	 */
	static TreeItem group() {
		return tree().getItem(0);
	}

	/**
	 * Reaches the view through the tree's selection listener, from which App.owner reads the
	 * enclosing object.
	 */
	static ChannelTreeView treeView() throws Exception {
		return ui(() -> (ChannelTreeView) App.owner(tree(), SWT.Selection));
	}

	static ChannelTableView tableView() throws Exception {
		return ui(() -> (ChannelTableView) App.owner(table(), SWT.Selection));
	}

	/**
	 * SWT fires no event for setSelection, so the Selection event is sent by hand, as a user click
	 * would send it.
	 */
	static void choose(TreeItem item) {
		ui(() -> {
			tree().setSelection(item);
			select(tree());
			return null;
		});
	}

	/**
	 * The widget comes as a Callable so it is looked up on the display thread; the event carries
	 * only the key code.
	 */
	static void key(java.util.concurrent.Callable<? extends org.eclipse.swt.widgets.Widget> widget, int keyCode) {
		ui(() -> {
			Event event = new Event();
			event.keyCode = keyCode;
			widget.call().notifyListeners(SWT.KeyDown, event);
			return null;
		});
	}

	/**
	 * Context is given as key, value pairs; fire(action, "source", view, "selectedItem", item)
	 * yields {source=view, selectedItem=item}, and an odd count throws at context[i + 1]. The
	 * action runs later because some actions open a modal dialog, which would block a syncExec.
	 */
	static void fire(com.galrotec.ui.IAction action, Object... context) {
		Hashtable table = new Hashtable();
		for (int i = 0; i < context.length; i += 2)
			table.put(context[i], context[i + 1]);
		action.setContext(table);
		later(action::actionFired);
	}

	/** drags the item onto the target through the tree's drag source and drop target, as SWT calls them */
	static void drag(TreeItem item, TreeItem target) throws Exception {
		// The drag and drop event classes are built from a DNDEvent, so one is made by reflection,
		// as SWT itself makes them.
		Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> make = dndEvent.getDeclaredConstructor();
		make.setAccessible(true);
		ui(() -> {
			tree().setSelection(item);
			DragSource source = (DragSource) tree().getData(DND.DRAG_SOURCE_KEY);
			Event start = (Event) make.newInstance();
			start.widget = source;
			start.doit = true;
			DragSourceEvent dragged = DragSourceEvent.class.getConstructor(dndEvent).newInstance(start);
			// The view must leave doit true, or it refused the drag.
			source.getDragListeners()[0].dragStart(dragged);
			assertTrue(dragged.doit);
			DropTarget drop = (DropTarget) tree().getData(DND.DROP_TARGET_KEY);
			Rectangle bounds = target.getBounds();
			// The drop point sits 5 pixels into the target and halfway down, in display
			// coordinates as drop events carry them; bounds (0, 20, 100, 18) give tree point (5,
			// 29).
			Point at = tree().toDisplay(bounds.x + 5, bounds.y + bounds.height / 2);
			Event end = (Event) make.newInstance();
			end.widget = drop;
			end.x = at.x;
			end.y = at.y;
			end.detail = DND.DROP_MOVE;
			end.data = item.getText();
			drop.getDropListeners()[0].drop(DropTargetEvent.class.getConstructor(dndEvent).newInstance(end));
			// dragFinished comes after drop, in the order SWT calls them.
			source.getDragListeners()[0].dragFinished(dragged);
			return null;
		});
	}

	/**
	 * Index counts the Text widgets under the dialog in the order they were made.
	 */
	static void setText(Shell dialog, int index, String text) {
		ui(() -> {
			find(dialog, Text.class, null).get(index).setText(text);
			return null;
		});
	}

	@Test
	public void a_startShowsTreeTableBrowserAndTray() {
		ui(() -> {
			// Group's label counts its one child before anything is added.
			assertEquals("Group(1)", group().getText());
			assertEquals(3, table().getColumnCount());
			assertEquals(1, find(shell, Browser.class, null).size());
			assertEquals(1, display.getSystemTray().getItems().length);
			return null;
		});
	}

	@Test
	public void b_addChannelFillsTitleAndFetches() throws Exception {
		// the title fetch ends while the dialog is cancelled: its queued title is then dropped
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept gives up after 20 s if the dialog never connects.
		slow.setSoTimeout(20000);
		choose(ui(() -> group()));
		later(() -> select(menu("File", "Add Channel...")));
		Shell firstUrl = dialog("Next >");
		// The URL points at the silent socket, so the dialog's title fetch hangs until the test
		// answers it.
		setText(firstUrl, 0, "http://127.0.0.1:" + slow.getLocalPort() + "/slow");
		click("Next >", firstUrl);
		Shell cancelled = dialog("OK");
		Socket fetch = slow.accept();
		// Runs on the display thread so the title the fetch queues cannot be handled before
		// Cancel. The test replies, waits for the dialog's own threads (classes named from
		// ChannelDialog) to end, and presses Cancel. It then drains the queue so the late title is
		// processed after the dialog closed.
		ui(() -> {
			fetch.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + Feeds.rss2("Slow@10")).getBytes("UTF-8"));
			fetch.close();
			for (Thread each : Thread.getAllStackTraces().keySet())
				if (each.getClass().getName().startsWith(ChannelDialog.class.getName()))
					each.join();
			select(find(cancelled, Button.class, "Cancel").get(0));
			while (display.readAndDispatch())
				;
			return null;
		});
		slow.close();
		// Cancel added nothing: Group still holds only One.
		assertEquals(1, ui(() -> group().getItemCount()).intValue());

		later(() -> select(menu("File", "Add Channel...")));
		Shell urlDialog = dialog("Next >");
		setText(urlDialog, 0, feeds.url("/two"));
		click("Next >", urlDialog);
		Shell channelDialog = dialog("OK");
		// The first field fills with the fetched feed's title.
		until(() -> ui(() -> find(channelDialog, Text.class, null).get(0).getText().equals("Rss Two")));
		click("OK", channelDialog);
		// The new channel lands in the selected Group after One.
		until(() -> ui(() -> group().getItemCount() == 2 && group().getItem(1).getText().equals("Rss Two(2/2)")));
		choose(ui(() -> group().getItem(1)));
		until(() -> ui(() -> table().getItemCount() == 2));
	}

	@Test
	public void c_groupRenamePropertiesAndRemove() throws Exception {
		choose(ui(() -> group()));
		// The tool item is matched by its text or its tooltip.
		later(() -> select(find(shell, ToolItem.class, "New Group").get(0)));
		Shell groupDialog = dialog("Cancel");
		setText(groupDialog, 0, "Sub");
		click("OK", groupDialog);
		// Sub is appended third, after One and Rss Two.
		until(() -> ui(() -> group().getItemCount() == 3 && group().getItem(2).getText().equals("Sub(0)")));

		TreeItem sub = ui(() -> group().getItem(2));
		fire(new ChannelRenameAction(), "source", treeView(), "selectedItem", sub);
		Shell renameDialog = dialog("Cancel");
		setText(renameDialog, 0, "Subgroup");
		click("OK", renameDialog);
		until(() -> ui(() -> sub.getText().equals("Subgroup(0)")));

		TreeItem one = ui(() -> group().getItem(0));
		// A double click in the middle of One opens its properties; it runs later because the
		// dialog is modal.
		later(() -> {
			Rectangle bounds = one.getBounds();
			Event event = new Event();
			event.x = bounds.x + 5;
			event.y = bounds.y + bounds.height / 2;
			tree().notifyListeners(SWT.MouseDoubleClick, event);
		});
		Shell properties = dialog("OK");
		// The fourth field holds the interval in minutes, so 15 is stored as 15 * 60000 = 900000
		// ms.
		setText(properties, 3, "15");
		click("OK", properties);
		until(() -> ui(() -> ((Channel) one.getData()).getInterval() == 15 * 60000));

		choose(sub);
		// Delete on the tree removes the selected Sub, leaving Group with One and Rss Two.
		key(() -> tree(), SWT.DEL);
		until(() -> ui(() -> group().getItemCount() == 2));
		assertEquals(1, treeView().getModel().getChannels().size());
		assertEquals(2, ((Channel) ui(() -> group().getData())).getChildren().size());
	}

	@Test
	public void d_refreshAllStartStopAndWorkStatus() {
		// /one now serves a third item, which Refresh All must pick up.
		feeds.pages.put("/one", Feeds.rss2("Third one@12", "First one@10", "Second one@11"));
		ui(() -> {
			tree().deselectAll();
			select(find(shell, ToolItem.class, "Refresh All").get(0));
			return null;
		});
		until(() -> ui(() -> group().getItem(0).getText().equals("One(3/3)")));

		ui(() -> {
			// Start is disabled while refreshing; each of Stop and Start enables the other.
			assertFalse(menu("View", "Start Refresh").getEnabled());
			select(menu("View", "Stop Refresh"));
			assertTrue(menu("View", "Start Refresh").getEnabled());
			select(menu("View", "Start Refresh"));
			assertTrue(menu("View", "Stop Refresh").getEnabled());
			return null;
		});

		ui(() -> {
			shell.forceActive();
			return null;
		});
		// The main shell is made the active one before the Work Status dialog is opened.
		until(() -> ui(() -> display.getActiveShell() == shell));
		later(() -> select(menu("View", "Work Status...")));
		Shell status = dialog("Begin");
		click("Begin", status);
		ui(() -> {
			Table workers = find(status, Table.class, null).get(0);
			// The table has one row per configured worker.
			assertEquals(Configuration.getInstance().getWorkerNum(), workers.getItemCount());
			// a worker's event posted just before the dialog closes
			Field listener = WorkStatusDialog.class.getDeclaredField("listener");
			listener.setAccessible(true);
			((RssCollectorRuntimeListener) listener.get(App.owner(find(status, Button.class, "Begin").get(0), SWT.Selection)))
					.handleEvent(new RssCollectorRuntimeEvent(workers.getItem(0).getText(0), 0, null));
			status.dispose();
			while (display.readAndDispatch())
				;
			return null;
		});
	}

	@Test
	public void e_treeModesQuickFindExpandCollapse() throws Exception {
		ui(() -> {
			// By name lists the channels flat, without the Group folder.
			select(find(shell, ToolItem.class, "By name").get(0));
			assertEquals("One(3/3)", tree().getItem(0).getText());
			assertEquals("Rss Two(0/2)", tree().getItem(1).getText());
			Text find = find(shell, Text.class, null).get(0);
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			enter.character = '\r';
			// a group is not shown by name: quick find leaves the selection alone
			int selected = tree().getSelectionCount();
			find.setText("group");
			find.notifyListeners(SWT.KeyDown, enter);
			assertEquals(selected, tree().getSelectionCount());
			select(find(shell, ToolItem.class, "Groups").get(0));
			assertEquals("Group(2)", group().getText());

			// Quick find matches case-insensitively here: "two" selects Rss Two.
			find.setText("two");
			find.notifyListeners(SWT.KeyDown, enter);
			assertEquals("Rss Two(0/2)", tree().getSelection()[0].getText());
			// cleared text offers nothing, so Enter selects nothing else
			find.setText("one");
			find.setText("");
			find.notifyListeners(SWT.KeyDown, enter);
			assertEquals("Rss Two(0/2)", tree().getSelection()[0].getText());

			// Collapse and expand are awaited, since the items' state is checked only after the
			// events are handled.
			select(menu("View", "Collapse All"));
			return null;
		});
		until(() -> ui(() -> !group().getExpanded()));
		ui(() -> {
			select(menu("View", "Expand All"));
			return null;
		});
		until(() -> ui(() -> group().getExpanded()));
	}

	@Test
	public void ea_dragMovesChannelAndQuickFindFindsIt() throws Exception {
		TreeItem two = ui(() -> group().getItem(1));
		// Dropping a channel onto itself leaves it where it was.
		drag(two, two);
		ui(() -> {
			assertEquals(2, group().getItemCount());
			assertEquals("Rss Two(0/2)", group().getItem(1).getText());
			return null;
		});
		// Dropping One onto its sibling Rss Two keeps it first in Group.
		drag(ui(() -> group().getItem(0)), ui(() -> group().getItem(1)));
		ui(() -> {
			assertEquals("One(3/3)", group().getItem(0).getText());
			Text find = find(shell, Text.class, null).get(0);
			find.setText("one");
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			find.notifyListeners(SWT.KeyDown, enter);
			assertEquals(group().getItem(0), tree().getSelection()[0]);
			return null;
		});
	}

	@Test
	public void f_tableShowsDeletesMarksAndFilters() throws Exception {
		choose(ui(() -> group().getItem(0)));
		until(() -> ui(() -> table().getItemCount() == 3));
		ui(() -> {
			// The first row is Third one, which the browser then shows.
			table().setSelection(0);
			select(table());
			return null;
		});
		Browser browser = ui(() -> (Browser) find(shell, CTabFolder.class, null).get(0).getSelection().getControl());
		until(() -> ui(() -> browser.getText().contains("Third one")));

		// Opening the selection in a new browser adds a second tab.
		fire(new OpenInNewBrowserAction(), "source", tableView(), "selectedItems", ui(() -> table().getSelection()));
		until(() -> ui(() -> find(shell, CTabFolder.class, null).get(0).getItemCount() == 2));

		// Delete removes the selected row from both the table and the channel: 3 items become 2.
		key(() -> table(), SWT.DEL);
		until(() -> ui(() -> table().getItemCount() == 2));
		Channel one = ui(() -> (Channel) group().getItem(0).getData());
		assertEquals(2, one.getNewsItems().size());

		fire(new MarkAllReadAction(), "source", tableView());
		until(() -> ui(() -> ((NewsItem) one.getNewsItems().get(0)).isRead()));
		ui(() -> {
			// After Mark all read, Unread only leaves no rows.
			ToolItem unread = find(shell, ToolItem.class, "Unread only").get(0);
			unread.setSelection(true);
			select(unread);
			return null;
		});
		until(() -> ui(() -> table().getItemCount() == 0));
		ui(() -> {
			ToolItem unread = find(shell, ToolItem.class, "Unread only").get(0);
			unread.setSelection(false);
			select(unread);
			// The second combo narrows the table; its option 1 shows nothing here, and option 0
			// brings both items back.
			Combo range = find(shell, Combo.class, null).get(1);
			range.select(1);
			select(range);
			return null;
		});
		until(() -> ui(() -> table().getItemCount() == 0));
		ui(() -> {
			Combo range = find(shell, Combo.class, null).get(1);
			range.select(0);
			select(range);
			return null;
		});
		until(() -> ui(() -> table().getItemCount() == 2));

		// Deleting all empties the channel itself, not just the table.
		fire(new DeleteAllNewsItemAction(), "source", tableView());
		until(() -> ui(() -> table().getItemCount() == 0));
		assertEquals(0, one.getNewsItems().size());
	}

	@Test
	public void g_browserAddressBarAndGo() {
		feeds.pages.put("/page.html", "<html><body>A plain page</body></html>");
		ui(() -> {
			// The second Text is the browser's address bar; the first is quick find.
			find(shell, Text.class, null).get(1).setText(feeds.url("/page.html"));
			select(find(shell, ToolItem.class, "Go").get(0));
			return null;
		});
		Browser browser = ui(() -> (Browser) find(shell, CTabFolder.class, null).get(0).getSelection().getControl());
		until(() -> ui(() -> browser.getText().contains("A plain page")));
	}

	@Test
	public void h_saveAllWritesChannelsAndItems() throws Exception {
		Channel two = ui(() -> (Channel) group().getItem(1).getData());
		ui(() -> {
			select(menu("File", "Save All"));
			return null;
		});
		File opml = new File(Configuration.getInstance().getConfig_path(), "default.opml");
		// The save is awaited through the file's content, then the items file named by the channel
		// id is checked.
		until(() -> new String(Files.readAllBytes(opml.toPath()), "UTF-8").contains("Rss Two"));
		assertTrue(new File(Configuration.getInstance().getData_path(), two.getId()).exists());
	}

	@Test
	public void i_promptWindowShowsNewItemsAndLeadsToThem() {
		// Two c is new for Rss Two, so the refresh gives the prompt window something to show.
		feeds.pages.put("/two", Feeds.rss2("Two c@14", "Two a@12", "Two b@13"));
		ui(() -> {
			tree().deselectAll();
			select(find(shell, ToolItem.class, "Refresh All").get(0));
			return null;
		});
		// the last channel of the prompt window is the one that just got news
		until(() -> ui(() -> {
			Shell prompt = PromptView.getInstance().getShell();
			// >>1 is pressed on each poll until the first label names Rss Two.
			select(find(prompt, ToolItem.class, ">>1").get(0));
			return find(prompt, CLabel.class, null).get(0).getText().startsWith("Rss Two");
		}));
		ui(() -> {
			// The second label holds the new item; a mouse down on it must select the channel in
			// the tree and the item in the table.
			CLabel news = find(PromptView.getInstance().getShell(), CLabel.class, null).get(1);
			assertTrue(news.getText().startsWith("Two c"));
			news.notifyListeners(SWT.MouseDown, new Event());
			return null;
		});
		until(() -> ui(() -> tree().getSelection().length == 1 && tree().getSelection()[0].getText().startsWith("Rss Two")
				&& table().getSelectionCount() == 1));
	}

	@Test
	public void j_pageThatClosesItselfClosesOnlyItsTab() throws Exception {
		feeds.pages.put("/close.html", "<html><body onload=\"window.close()\">Closing</body></html>");
		CTabFolder folder = ui(() -> find(shell, CTabFolder.class, null).get(0));
		// The BrowserView is found as the owner of the address bar's FocusIn listener.
		BrowserView view = ui(() -> (BrowserView) App.owner(find(shell, Text.class, null).get(1), SWT.FocusIn));
		int tabs = ui(() -> folder.getItemCount());
		ui(() -> {
			// true opens the page in a new tab, one more than before.
			view.setUrl(feeds.url("/close.html"), true);
			assertEquals(tabs + 1, folder.getItemCount());
			return null;
		});
		until(() -> ui(() -> folder.getItemCount() == tabs));
		// The pause leaves time for a wrong close to reach the main shell, which must stay open.
		Thread.sleep(500);
		assertFalse(ui(() -> shell.isDisposed()));
	}
}
