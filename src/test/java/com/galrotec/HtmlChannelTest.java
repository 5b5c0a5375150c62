/*
 * Checks HTML channels read through Util.getDocument from pages that Feeds serves. With a template
 * registered by HTMLTemplateManager.addTemplate, each marked row gives one item with subject,
 * link, description and time. Without a template the whole page becomes one item titled by its
 * url. page(...) builds the served table, and TEMPLATE marks the matching structure.
 */
package com.galrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrotec.ui.Configuration;
import com.galrotec.util.HTMLTemplateManager;
import com.galrotec.util.Util;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;

public class HtmlChannelTest {
	/** a page with a heading row and one row per "subject@day of December" */
	public static String page(String... rows) {
		// The heading row matches TEMPLATE's first TR, which carries no isIceRow mark, so only the
		// data rows give items.
		StringBuilder html = new StringBuilder("<html><head><title>List</title></head><body><table><tr><th>Story</th></tr>\n");
		for (int i = 0; i < rows.length; i++) {
			// For "First story@15" the row links to /n/15, holds "About 15" and has the time
			// "2026-12-15 10:00".
			String day = rows[i].split("@")[1];
			html.append("<tr><td><a href=\"/n/").append(day).append("\">").append(rows[i].split("@")[0])
					.append("</a></td><td>About ").append(day).append("</td><td>2026-12-").append(day).append(" 10:00</td></tr>\n");
		}
		return html.append("</table></body></html>").toString();
	}

	/** a template as HTMLUtil.outputTemplateNodeList writes it for page(...): row, subject and link, description, time */
	static final String TEMPLATE = "<HTML isIceContent=true ><HEAD ><TITLE ></TITLE></HEAD><BODY isIceContent=true >"
			+ "<TABLE isIceContent=true ><TR ><TH ></TH></TR><TR isIceContent=true isIceRow=true >"
			+ "<TD ><A isIceContent=true isIceSubject=true isIceLink=true ></A></TD><TD isIceContent=true isIceDescription=true ></TD>"
			+ "<TD isIceContent=true isIceTime=true ></TD></TR></TABLE></BODY></HTML>";

	static Vector items(RssSeed seed) {
		// Each call fetches the page anew, so a change to pages shows up in the next call.
		return ((ChannelDocument) Util.getDocument(seed)).getItems();
	}

	@Test
	public void templateGivesOneItemPerRowAndNoTemplateTheWholePage() throws Exception {
		Feeds.makeFolders();
		// The template folder under data/ must exist before addTemplate stores a template.
		new File(Configuration.getInstance().getData_path(), "template").mkdirs();
		Feeds feeds = new Feeds();
		try {
			feeds.pages.put("/list", page("First story@15", "Second story@16"));
			// addTemplate returns the id that the outline's templateId refers to.
			String id = HTMLTemplateManager.addTemplate("Rows", feeds.url("/list"), TEMPLATE);
			ChannelsModel model = Feeds.opml("<outline title=\"Rows\" type=\"html\" templateId=\"" + id + "\" xmlUrl=\""
					+ feeds.url("/list") + "\"/><outline title=\"Whole\" type=\"html\" xmlUrl=\"" + feeds.url("/list?all") + "\"/>");
			RssSeed rows = null, whole = null;
			for (Iterator it = model.getSeeds().iterator(); it.hasNext();) {
				RssSeed seed = (RssSeed) it.next();
				// The two seeds are told apart by their template, not by their order in getSeeds.
				if (seed.getTemplate() == null) whole = seed; else rows = seed;
			}
			Vector items = items(rows);
			assertEquals(2, items.size());
			NewsItem first = (NewsItem) items.get(0);
			assertEquals("First story", first.getTitle());
			// The relative href /n/15 is resolved against the page url.
			assertEquals(feeds.url("/n/15"), first.getLink());
			assertEquals("<td>About 15</td>", first.getDescription());
			// SimpleDateFormat uses the default time zone, so the item date is local time.
			assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-15 10:00"), first.getPubDate());

			feeds.pages.put("/list", page("First story@15", "Second story@16", "Third story@17"));
			items = items(rows);
			// A third row gives a third item because nothing is cached between reads.
			assertEquals(3, items.size());
			assertEquals("Third story", ((NewsItem) items.get(2)).getTitle());

			feeds.pages.put("/list?all", page("Only@1"));
			items = items(whole);
			assertEquals(1, items.size());
			// Without a template the title is the page url, and the description is the whole page
			// text unchanged.
			assertEquals(feeds.url("/list?all"), ((NewsItem) items.get(0)).getTitle());
			assertEquals(page("Only@1"), ((NewsItem) items.get(0)).getDescription());
		} finally {
			feeds.stop();
		}
	}

	/** Each row keeps its own link and date; a template that ends in an optional tag reads the rows without it. */
	@Test
	public void rowsKeepTheirOwnFields() throws Exception {
		Feeds.makeFolders();
		new File(Configuration.getInstance().getData_path(), "template").mkdirs();
		Feeds feeds = new Feeds();
		try {
			feeds.pages.put("/list", "<html><head><title>List</title></head><body><table><tr><th>Story</th></tr>\n"
					+ "<tr><td><a href=\"https://127.0.0.1:9/n/15\">Dated</a></td><td>About 15</td><td>2026-12-15 10:00</td></tr>\n"
					+ "<tr><td><a href=\"/n/16\">Undated</a></td><td>About 16</td></tr>\n</table></body></html>");
			Vector items = items(new RssSeed(feeds.url("/list"), 2, 0L, 0, HTMLTemplateManager.addTemplate("Rows", feeds.url("/list"), TEMPLATE)));
			// An absolute href is kept exactly as it stands.
			assertEquals("https://127.0.0.1:9/n/15", ((NewsItem) items.get(0)).getLink());
			assertEquals("Undated", ((NewsItem) items.get(1)).getTitle());
			// A row without a time cell still gives an item, and its date is null.
			assertNull(((NewsItem) items.get(1)).getPubDate());

			feeds.pages.put("/list", page("First story@15", "Second story@16"));
			// The time cell is replaced by an optional IMG. The rows have no IMG, yet both are
			// still read.
			String marked = TEMPLATE.replace("<TD isIceContent=true isIceTime=true ></TD>", "<IMG Optional=true >");
			items = items(new RssSeed(feeds.url("/list"), 2, 0L, 0, HTMLTemplateManager.addTemplate("Marked", feeds.url("/list"), marked)));
			assertEquals(2, items.size());
			assertEquals("Second story", ((NewsItem) items.get(1)).getTitle());
		} finally {
			feeds.stop();
		}
	}
}
