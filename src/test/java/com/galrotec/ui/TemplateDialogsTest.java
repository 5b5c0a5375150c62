/*
 * Exercises the HTML template dialogs against a local page server from Feeds. In the first test,
 * the template grabber dialog loads a list page in its browser, scripted clicks choose a row and
 * its fields, and the new template is then used to parse the same page into news items. The second
 * test drives the template manager dialog from a queued runnable to list and delete a template.
 * The third checks that templates.xml reads back escaped markup and is left alone when it cannot
 * be read. All three share the configured data and config folders, so each first creates them with
 * Feeds.makeFolders.
 */
package com.galrotec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrotec.ChannelDocument;
import com.galrotec.Feeds;
import com.galrotec.HtmlChannelTest;
import com.galrotec.NewsItem;
import com.galrotec.RssSeed;
import com.galrotec.util.HTMLTemplate;
import com.galrotec.util.HTMLTemplateManager;
import com.galrotec.util.HttpServer;
import com.galrotec.util.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

public class TemplateDialogsTest {
	/**
	 * Dispatches bubbling clicks on the second tr element (index 1), then on its first link twice,
	 * then on the row's second and third cells; these clicks alone must lead to Create being
	 * enabled.
	 */
	static final String CLICKS = "function c(el) { el.dispatchEvent(new MouseEvent('click', {bubbles: true, cancelable: true})); }"
			+ "var row = document.getElementsByTagName('tr')[1], a = row.getElementsByTagName('a')[0];"
			+ "c(row); c(a); c(a); c(row.getElementsByTagName('td')[1]); c(row.getElementsByTagName('td')[2]);";

	/** The page's own script posts the clicked row and fields to the program's server; Create makes the template. */
	@Test
	public void clicksInThePageMakeATemplate() throws Exception {
		Feeds.makeFolders();
		// Makes sure the template folder under the data path exists before any template is saved.
		new File(Configuration.getInstance().getData_path(), "template").mkdirs();
		Feeds feeds = new Feeds();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			feeds.pages.put("/list", HtmlChannelTest.page("First story@15", "Second story@16"));
			GrapNewsDialog dialog = new GrapNewsDialog(shell);
			// Checks that HttpServer answers on its port before the dialog relies on it: a request
			// for /other gets 200 with the body OK.
			HttpURLConnection answer = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.PORT + "/other").openConnection();
			assertEquals(200, answer.getResponseCode());
			assertEquals("OK", new String(answer.getInputStream().readAllBytes(), "UTF-8"));
			dialog.createControl(shell);
			dialog.location.setText(feeds.url("/list"));
			// DefaultSelection is the event that Enter fires on the location field, and it makes
			// the dialog load the URL.
			dialog.location.notifyListeners(SWT.DefaultSelection, new Event());
			// Both waits below share this one 20-second deadline.
			long end = System.currentTimeMillis() + 20000;
			// The script returns an empty string until the document is complete, and afterwards
			// the type of lqStep, so the loop ends only once lqStep exists as a number.
			while (!"number".equals(dialog.currentBrowser.evaluate("return document.readyState == 'complete' ? typeof lqStep : ''"))
					&& System.currentTimeMillis() < end) {
				// readAndDispatch returns false when no event is queued; sleeping then avoids a
				// busy loop while the browser works.
				if (!display.readAndDispatch()) Thread.sleep(20);
			}
			assertFalse(dialog.createBtn.isEnabled());
			dialog.currentBrowser.execute(CLICKS);
			// The page's choice reaches the dialog only through dispatched events, so the loop
			// keeps pumping until Create is enabled or the deadline passes.
			while (!dialog.createBtn.isEnabled() && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) Thread.sleep(20);
			}
			assertTrue("the page's choice never reached the dialog", dialog.createBtn.isEnabled());

			dialog.nameText.setText("Stories");
			dialog.generateTemplate();
			HTMLTemplate template = HTMLTemplateManager.getTemplate(dialog.getTemplateId());
			assertEquals(feeds.url("/list"), template.getSourceUrl());
			assertTrue(new File(template.getUrl()).isFile());
			String xml = new String(Files.readAllBytes(new File(Configuration.getInstance().getConfig_path(), "templates.xml").toPath()), "UTF-8");
			assertTrue(xml.contains("<id>" + dialog.getTemplateId() + "</id><name>Stories</name>"));
			// An RssSeed for the same URL with the new template id makes Util.getDocument parse
			// the page through the template: the two stories give two items, and the second item's
			// link and description come from the entry numbered 16.
			Vector items = ((ChannelDocument) Util.getDocument(new RssSeed(feeds.url("/list"), 2, 0L, 0, dialog.getTemplateId()))).getItems();
			assertEquals(2, items.size());
			NewsItem second = (NewsItem) items.get(1);
			assertEquals("Second story", second.getTitle());
			assertEquals(feeds.url("/n/16"), second.getLink());
			assertEquals("<td>About 16</td>", second.getDescription());
		} finally {
			shell.dispose();
			feeds.stop();
		}
	}

	@Test
	public void managerListsTemplatesAndDeletesTheChosen() throws Exception {
		Feeds.makeFolders();
		new File(Configuration.getInstance().getData_path(), "template").mkdirs();
		// Adds one template and keeps its file, so that the file's deletion can be checked after
		// the dialog closes.
		String id = HTMLTemplateManager.addTemplate("Old", "http://127.0.0.1:9/old", "<html></html>");
		File file = new File(HTMLTemplateManager.getTemplate(id).getUrl());
		assertTrue(file.isFile());
		final Shell parent = new Shell(Display.getDefault());
		final List<String> rows = new ArrayList<String>();
		// open() blocks in the dialog's event loop, so the checks are queued with asyncExec and
		// run once that loop dispatches them.
		parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Relies on the dialog layout: child 0 is the table with name and URL columns, and
				// child 1 is a composite whose first button deletes the selection and whose second
				// ends the dialog so that open() returns.
				Control[] children = parent.getShells()[0].getChildren();
				Table table = (Table) children[0];
				for (int i = 0; i < table.getItemCount(); i++) {
					rows.add(table.getItem(i).getText(0) + " " + table.getItem(i).getText(1));
				}
				table.selectAll();
				Control[] buttons = ((org.eclipse.swt.widgets.Composite) children[1]).getChildren();
				buttons[0].notifyListeners(SWT.Selection, new Event());
				// Recorded after the delete, so the last entry shows that every selected row was
				// removed.
				rows.add("left: " + table.getItemCount());
				buttons[1].notifyListeners(SWT.Selection, new Event());
			}
		});
		try {
			new HTMLTemplateManagerDialog(parent, SWT.RESIZE).open();
		} finally {
			parent.dispose();
		}
		assertTrue(rows.toString(), rows.contains("Old http://127.0.0.1:9/old"));
		assertEquals("left: 0", rows.get(rows.size() - 1));
		assertFalse(file.exists());
		// Reloading from disk shows that the deletion was saved, not only held in memory.
		HTMLTemplateManager.load();
		assertTrue(HTMLTemplateManager.getAllTemplates().isEmpty());
	}

	/** A name with markup is read back; a summary file that cannot be read is not overwritten by the next add. */
	@Test
	public void summaryFileKeepsItsTemplates() throws Exception {
		Feeds.makeFolders();
		new File(Configuration.getInstance().getData_path(), "template").mkdirs();
		File summary = new File(Configuration.getInstance().getConfig_path(), "templates.xml");
		// The name and URL contain <, > and &, which the summary must escape for them to read back
		// unchanged.
		String id = HTMLTemplateManager.addTemplate("<b>News</b> & more", "http://127.0.0.1:9/list?a<b", "<html></html>");
		HTMLTemplateManager.load();
		assertEquals("<b>News</b> & more", HTMLTemplateManager.getTemplate(id).getName());
		assertEquals("http://127.0.0.1:9/list?a<b", HTMLTemplateManager.getTemplate(id).getSourceUrl());

		// A summary cut off inside an element, which cannot be parsed.
		String cut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<templates><template><id>Old1</id><name>Old</name>";
		Files.write(summary.toPath(), cut.getBytes("UTF-8"));
		try {
			HTMLTemplateManager.load();
			HTMLTemplateManager.addTemplate("New", "http://127.0.0.1:9/new", "<html></html>");
			// The byte-for-byte comparison shows that addTemplate left the unreadable file as it
			// was.
			assertEquals(cut, new String(Files.readAllBytes(summary.toPath()), "UTF-8"));
		} finally {
			// Deleting the file and reloading leaves an empty template list behind.
			summary.delete();
			HTMLTemplateManager.load();
		}
	}
}
