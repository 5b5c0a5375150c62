package com.galrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FeedRefreshTest {
	static final String RDF = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
			+ " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
			+ "<channel><title>Rdf One</title><link>http://example.org/</link></channel>"
			+ "<item><title>First rdf</title><link>http://example.org/r1</link><dc:date>2026-12-15T10:00:00Z</dc:date></item>"
			+ "<item><title>Second rdf</title><link>http://example.org/r2</link><dc:date>2026-12-16T10:00:00Z</dc:date></item>"
			+ "<item><title>Third rdf</title><link>http://example.org/r3</link><dc:date>2026-12-17T10:00:00Z</dc:date></item>"
			+ "</rdf:RDF>";
	static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Feed</title>"
			+ "<entry><title>Atom entry</title><author><name>Ann</name></author><link href=\"http://example.org/a1\"/><content>Body\u0001 text</content></entry></feed>";

	/** The program's wiring: a model from OPML, a collector given its seeds, each listening to the other. */
	@Test
	public void collectorFetchesFeedsIntoChannels() throws Exception {
		Feeds.makeFolders();
		Feeds feeds = new Feeds();
		feeds.pages.put("/rss2", Feeds.rss2("Old news@15", "Older news@14"));
		feeds.pages.put("/rdf", RDF);
		feeds.pages.put("/atom", ATOM);
		ChannelsModel model = Feeds.opml("<outline title=\"Group\">" + Feeds.outline("Two", feeds.url("/rss2"))
				+ Feeds.outline("One", feeds.url("/rdf")) + "</outline>" + Feeds.outline("Atom", feeds.url("/atom"))
				+ Feeds.outline("Gone", feeds.url("/missing")));
		BlockingQueue<ChannelChangeEvent> events = new LinkedBlockingQueue<ChannelChangeEvent>();
		RssCollector collector = Feeds.collect(model, events);
		try {
			Map<String, ChannelChangeEvent> byTitle = new HashMap<String, ChannelChangeEvent>();
			for (int i = 0; i < 4; i++) {
				ChannelChangeEvent event = events.poll(20, TimeUnit.SECONDS);
				assertNotNull("only " + byTitle.keySet() + " were heard", event);
				byTitle.put(event.getSource().getTitle(), event);
			}
			assertEquals(ChannelChangeEvent.NEWSITEM_ADDED, byTitle.get("Two").getType());
			assertEquals(2, byTitle.get("Two").getItems().size());
			assertEquals(3, byTitle.get("One").getItems().size());
			assertEquals(1, byTitle.get("Atom").getItems().size());
			assertEquals(0, byTitle.get("Gone").getType());
			assertFalse(byTitle.get("Gone").getSource().getLastRefreshStatus());

			Channel two = byTitle.get("Two").getSource();
			Vector items = two.getNewsItems();
			assertEquals(2, items.size());
			NewsItem newest = (NewsItem) items.get(1);
			assertEquals("Old news", newest.getTitle());
			assertEquals("About <b>Old news</b>", newest.getDescription());
			NewsItem entry = (NewsItem) byTitle.get("Atom").getSource().getNewsItems().get(0);
			assertEquals("http://example.org/a1", entry.getLink());
			assertEquals("Ann", entry.getAuthor());
			assertEquals("Third rdf", ((NewsItem) byTitle.get("One").getSource().getNewsItems().get(2)).getTitle());

			feeds.pages.put("/rss2", Feeds.rss2("Fresh news@16", "Old news@15", "Older news@14"));
			model.refreshChannel(two);
			ChannelChangeEvent added = events.poll(20, TimeUnit.SECONDS);
			assertNotNull(added);
			assertEquals(1, added.getItems().size());
			assertEquals("Fresh news", ((NewsItem) added.getItems().get(0)).getTitle());
			assertEquals(3, two.getNewsItems().size());
			assertTrue(two.getLastRefreshStatus());
		} finally {
			collector.stop();
			feeds.stop();
		}
	}

	/** A feed whose only channel was removed is fetched again when a channel for it is added back. */
	@Test
	public void feedAddedBackAfterRemovalIsFetched() throws Exception {
		Feeds.makeFolders();
		Feeds feeds = new Feeds();
		feeds.pages.put("/back", Feeds.rss2("Back news@15"));
		ChannelsModel model = Feeds.opml(Feeds.outline("Back", feeds.url("/back")));
		BlockingQueue<ChannelChangeEvent> events = new LinkedBlockingQueue<ChannelChangeEvent>();
		RssCollector collector = Feeds.collect(model, events);
		try {
			assertNotNull(events.poll(20, TimeUnit.SECONDS));
			model.removeChannel((Channel) model.getChannels().get(0));
			Channel again = new Channel();
			again.setTitle("Back again");
			again.setType(Channel.CHANNEL_RSS);
			again.setXmlUrl(feeds.url("/back"));
			model.addChannel(null, again);
			ChannelChangeEvent event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("the feed added back was not fetched", event);
			assertSame(again, event.getSource());
			assertEquals(1, again.getNewsItems().size());
		} finally {
			collector.stop();
			feeds.stop();
		}
	}
}
