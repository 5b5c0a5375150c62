/*
 * Test helper. A JDK HttpServer on loopback at a free port serves the strings in pages, keyed by
 * the full request URI, and answers 404 for any other URI. Static helpers create the config and
 * data folders and build a ChannelsModel from an OPML body. They also wire a started collector to
 * a model, with events going into a queue, and build outline and RSS 2.0 strings.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/** Test helper: feeds served on 127.0.0.1, and the test root's config/ and data/ folders. */
public class Feeds {
	/**
	 * This is a concurrent map because tests change pages while server threads read them. Keys
	 * include the query, for example "/list?all".
	 */
	public final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public Feeds() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = pages.get(exchange.getRequestURI().toString());
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// The length is in bytes, not characters, which differs for multibyte text.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			// Closing ends the exchange, so the client does not wait for more data.
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		// The real port is read after binding because 0 was requested.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	public static void makeFolders() {
		new File(Configuration.getInstance().getConfig_path()).mkdirs();
		new File(Configuration.getInstance().getData_path()).mkdirs();
	}

	public static ChannelsModel opml(String body) {
		String opml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><opml version=\"1.1\"><head><title>Test</title></head><body>"
				+ body + "</body></opml>";
		// The bytes are UTF-8, matching the encoding declared in the XML header.
		return new ChannelsModel(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8)));
	}

	/** a started collector joined to the model as the program joins them; each channel event goes into events */
	public static RssCollector collect(ChannelsModel model, final BlockingQueue<ChannelChangeEvent> events) {
		// The listener is added before the collector starts, so no early event is lost. Content
		// changes and failures both go to events.
		model.addChannelListener(new ChannelListener() {
			public void channelContentChanged(ChannelChangeEvent event) {
				events.add(event);
			}

			public void channelRefreshFailed(ChannelChangeEvent event) {
				events.add(event);
			}
		});
		RssCollector collector = new RssCollectorImpl();
		// Seeds are set before start. The collector and the model then listen to each other: the
		// model takes fetched data, and the collector hears seed changes such as a channel added
		// back.
		collector.setRssSeeds(model.getSeeds());
		collector.setWorkerNum(2);
		collector.start();
		collector.addRssCollectorListener(model);
		model.addSeedListener(collector);
		return collector;
	}

	public static String outline(String title, String url) {
		// Title and url go in unescaped, so callers must escape "&" and quotes themselves.
		return "<outline title=\"" + title + "\" type=\"rss\" xmlUrl=\"" + url + "\"/>";
	}

	/** an RSS 2.0 feed with one item per "title@day of December" */
	public static String rss2(String... items) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Rss Two</title>");
		for (String item : items) {
			// For "Old news@15" the title is "Old news", the day is 15, and the link ends in the
			// title's length, 8.
			String title = item.split("@")[0];
			// The description is entity-escaped, so once parsed it reads "About <b>Old news</b>".
			xml.append("<item><title>").append(title).append("</title><link>http://example.org/").append(title.length())
					.append("</link><description>About &lt;b&gt;").append(title).append("&lt;/b&gt;</description><pubDate>Tue, ")
					.append(item.split("@")[1]).append(" Dec 2026 10:00:00 GMT</pubDate></item>");
		}
		return xml.append("</channel></rss>").toString();
	}
}
