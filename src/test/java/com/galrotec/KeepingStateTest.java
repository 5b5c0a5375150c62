/*
 * Checks that the channel tree and its news items survive a save and a fresh load, and that markup
 * in titles and attributes comes back unchanged after escaping. Each test builds a ChannelsModel
 * from OPML text, either through the Feeds helpers or from a stream. Tests that save call
 * Feeds.makeFolders first, then saveAll, then reread default.opml from the configured config path
 * into a new ChannelsModel. The last test checks that moving a channel through the top level
 * leaves it listed only once.
 */
package com.galrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrotec.ui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class KeepingStateTest {
	static NewsItem item(String title, long time) {
		NewsItem item = new NewsItem();
		item.setTitle(title);
		item.setLink("http://example.org/" + title.length());
		item.setDescription("a & b < c");
		item.setPubDate(new Date(time));
		return item;
	}

	@Test
	public void savedChannelsAndItemsReadBack() throws Exception {
		Feeds.makeFolders();
		ChannelsModel model = Feeds.opml("<outline title=\"Group\">" + Feeds.outline("Inner", "http://127.0.0.1:9/inner")
				+ "</outline>" + Feeds.outline("Top", "http://127.0.0.1:9/top"));
		// The first top-level channel is the Group folder, and its first child is the Inner feed.
		Channel inner = (Channel) ((Channel) model.getChannels().get(0)).getChildren().get(0);
		Vector items = new Vector();
		items.add(item("Read one", 1000000000000L));
		items.add(item("Viewed one", 1100000000000L));
		// Added last, but the asserts below expect the loaded items in ascending date order (0,
		// 1000000000000, 1100000000000), so this one reads back first.
		items.add(item("Undated", 0));
		inner.addNewsItems(items);
		((NewsItem) items.get(0)).setRead(true);
		((NewsItem) items.get(1)).setViewed(true);
		// The read and viewed flags are set after the items were added, so they are handed to the
		// channel again before saving.
		inner.modifyNewsItems(items);
		// Writes the tree to default.opml, which is reloaded below, and writes the items with it.
		model.saveAll();

		String opml = Configuration.getInstance().getConfig_path() + File.separator + "default.opml";
		ChannelsModel again = new ChannelsModel(new FileInputStream(opml));
		// Group and Top are the two top-level entries; Inner stays under Group.
		assertEquals(2, again.getChannels().size());
		Channel group = (Channel) again.getChannels().get(0);
		assertEquals("Group", group.getTitle());
		assertEquals(Channel.CHANNEL_FOLDER, group.getType());
		Channel innerAgain = (Channel) group.getChildren().get(0);
		assertEquals(inner.getId(), innerAgain.getId());
		assertEquals("http://127.0.0.1:9/inner", innerAgain.getXmlUrl());
		assertEquals(group, innerAgain.getParent());
		assertEquals("Top", ((Channel) again.getChannels().get(1)).getTitle());
		// The tree holds three channels, counting the Group folder, but two seeds are expected, as
		// many as the feed outlines Inner and Top.
		assertEquals(2, again.getSeeds().size());

		Vector loaded = innerAgain.getNewsItems();
		assertEquals(3, loaded.size());
		NewsItem undated = (NewsItem) loaded.get(0);
		NewsItem read = (NewsItem) loaded.get(1);
		NewsItem viewed = (NewsItem) loaded.get(2);
		assertEquals("Undated", undated.getTitle());
		assertEquals(new Date(0), undated.getPubDate());
		assertEquals("Read one", read.getTitle());
		assertEquals(new Date(1000000000000L), read.getPubDate());
		// The escaped description reads back as the raw text.
		assertEquals("a & b < c", read.getDescription());
		assertTrue(read.isRead());
		assertFalse(read.isViewed());
		assertTrue(viewed.isViewed());
		assertFalse(viewed.isRead());
		// Only Undated is neither read nor viewed, so one unread item is expected; being viewed is
		// enough to leave the unread list.
		assertEquals(1, innerAgain.getUnreadNewsItems().size());
	}

	/** A group exported as ExportChannelAction writes it reads back as ImportChannelAction reads it. */
	@Test
	public void exportedGroupImportsAsTheSameChannels() {
		// The attributes carry &amp;, &quot;, &lt; and &gt;, which must come out as plain
		// characters after the round trip.
		ChannelsModel model = Feeds.opml("<outline title=\"News &amp; more\">"
				+ "<outline title=\"A\" generator=\"Say &quot;hi&quot; &amp; &lt;go&gt;\" type=\"rss\" xmlUrl=\"http://example.org/a?x=1&amp;y=2\"/>"
				+ "<outline title=\"Sub\">" + Feeds.outline("B", "http://example.org/b") + "</outline></outline>");
		Channel group = (Channel) model.getChannels().get(0);
		// Wraps the group's own OPML text in the same envelope a saved file has, so ChannelsModel
		// can parse it as a stream.
		String exported = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>"
				+ group.toOpmlStr() + "</body></opml>";

		ChannelsModel imported = new ChannelsModel(new ByteArrayInputStream(exported.getBytes(StandardCharsets.UTF_8)));
		Channel groupAgain = (Channel) imported.getChannels().get(0);
		assertEquals("News & more", groupAgain.getTitle());
		assertEquals(2, groupAgain.getChildren().size());
		Channel a = (Channel) groupAgain.getChildren().get(0);
		assertEquals(Channel.CHANNEL_RSS, a.getType());
		assertEquals("http://example.org/a?x=1&y=2", a.getXmlUrl());
		assertEquals("Say \"hi\" & <go>", a.getGenerator());
		Channel sub = (Channel) groupAgain.getChildren().get(1);
		assertEquals("Sub", sub.getTitle());
		assertEquals("http://example.org/b", ((Channel) sub.getChildren().get(0)).getXmlUrl());
		// Compares the whole flattened channel lists, element by element through Channel's
		// equality.
		assertEquals(model.getAllChannels(), imported.getAllChannels());
	}

	/** Markup in the tree's title, a channel's title, generator and template id is saved escaped and reads back. */
	@Test
	public void markupInTitlesSavesAndReadsBack() throws Exception {
		Feeds.makeFolders();
		String opml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><opml version=\"1.1\"><head><title>Mine &amp; &lt;yours&gt;</title></head><body>"
				+ "<outline title=\"C &lt;b&gt;\" generator=\"Say &quot;hi&quot; &amp; &lt;go&gt;\" type=\"rss\" xmlUrl=\"http://127.0.0.1:9/c\" templateId=\"Lost &amp; found &lt;board&gt;1\"/></body></opml>";
		ChannelsModel model = new ChannelsModel(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8)));
		Vector items = new Vector();
		items.add(item("One", 1000000000000L));
		((Channel) model.getChannels().get(0)).addNewsItems(items);
		// Saves and rereads from disk, so the asserts check the escaping that saveAll writes, not
		// just the parse of the input.
		model.saveAll();

		String saved = Configuration.getInstance().getConfig_path() + File.separator + "default.opml";
		ChannelsModel again = new ChannelsModel(new FileInputStream(saved));
		assertEquals(1, again.getChannels().size());
		Channel c = (Channel) again.getChannels().get(0);
		assertEquals("C <b>", c.getTitle());
		assertEquals("Say \"hi\" & <go>", c.getGenerator());
		assertEquals("Lost & found <board>1", c.getTemplateId());
		// The item added before saving reloads with the channel.
		assertEquals(1, c.getNewsItems().size());

		// A head with an empty title still loads its one channel.
		String untitled = "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title></title></head><body>"
				+ Feeds.outline("D", "http://127.0.0.1:9/d") + "</body></opml>";
		assertEquals(1, new ChannelsModel(new ByteArrayInputStream(untitled.getBytes(StandardCharsets.UTF_8))).getChannels().size());
	}

	/** A channel moved out of its group to the top level, then into another group, is listed once. */
	@Test
	public void channelMovedToTopAndOnIsListedOnce() {
		ChannelsModel model = Feeds.opml("<outline title=\"Group\">" + Feeds.outline("Inner", "http://127.0.0.1:9/inner")
				+ "</outline><outline title=\"Other\"></outline>");
		Channel group = (Channel) model.getChannels().get(0);
		Channel other = (Channel) model.getChannels().get(1);
		Channel inner = (Channel) group.getChildren().get(0);
		// A null target moves the channel to the top level; after the second move, Group is empty
		// and the top level is back to Group and Other.
		model.moveChannel(inner, null);
		model.moveChannel(inner, other);
		assertEquals(2, model.getChannels().size());
		assertEquals(0, group.getChildren().size());
		assertEquals(1, other.getChildren().size());
		assertEquals(other, inner.getParent());
	}
}
