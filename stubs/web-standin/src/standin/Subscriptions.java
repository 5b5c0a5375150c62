// Part of the web stand-in (see StandIn): one user's subscriptions on a reader site. Each feed is
// kept by its address, with a title and at most one folder; they are read from and written as OPML.
package standin;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Subscriptions {
	/** address -> {title, folder or null} */
	private final Map<String, String[]> feeds = new LinkedHashMap<String, String[]>();

	/** adds the feeds of an OPML document; a feed inside folder outlines goes into the innermost one */
	synchronized int importOpml(byte[] opml) {
		try {
			read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(opml))
					.getDocumentElement(), null);
			return 200;
		} catch (Exception e) {
			return 400;
		}
	}

	private void read(Element parent, String folder) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element element = (Element) node;
				boolean outline = "outline".equals(element.getTagName());
				if (outline && element.hasAttribute("xmlUrl")) {
					edit("subscribe", element.getAttribute("xmlUrl"), name(element), folder);
				} else {
					read(element, outline ? name(element) : folder);
				}
			}
		}
	}

	private static String name(Element outline) {
		return outline.hasAttribute("title") ? outline.getAttribute("title") : outline.getAttribute("text");
	}

	/** the edit call's form: ac (subscribe, unsubscribe or edit) of s = "feed/" + address, title t, label a = "user/ID/label/" + folder */
	synchronized int edit(Map<String, String> form) {
		String feed = form.get("s");
		String label = form.get("a");
		int at = label == null ? -1 : label.indexOf("/label/");
		return feed == null || !feed.startsWith("feed/") ? 400
				: edit(form.get("ac"), feed.substring(5), form.get("t"), at < 0 ? null : label.substring(at + 7));
	}

	/** a null or empty title or folder keeps the one there is */
	synchronized int edit(String action, String address, String title, String folder) {
		String[] feed = feeds.get(address);
		if (address == null || address.isEmpty() || !List.of("subscribe", "unsubscribe", "edit").contains(action)) {
			return 400;
		} else if (feed == null && !"subscribe".equals(action)) {
			return 404;
		} else if ("unsubscribe".equals(action)) {
			feeds.remove(address);
			return 200;
		} else if (feed == null) {
			feed = new String[] { address, null };
			feeds.put(address, feed);
		}
		feed[0] = title == null || title.isEmpty() ? feed[0] : title;
		feed[1] = folder == null || folder.isEmpty() ? feed[1] : folder;
		return 200;
	}

	/** the export: feeds outside folders first, then one outline per folder */
	synchronized String opml() {
		StringBuilder body = new StringBuilder();
		Map<String, StringBuilder> folders = new LinkedHashMap<String, StringBuilder>();
		for (Map.Entry<String, String[]> feed : feeds.entrySet()) {
			String[] value = feed.getValue();
			StringBuilder into = value[1] == null ? body : folders.computeIfAbsent(value[1], k -> new StringBuilder());
			into.append(outline(value[0], " type=\"rss\" xmlUrl=\"" + Web.escape(feed.getKey()) + "\"/>"));
		}
		for (Map.Entry<String, StringBuilder> folder : folders.entrySet()) {
			body.append(outline(folder.getKey(), ">")).append(folder.getValue()).append("</outline>");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><opml version=\"1.0\"><head><title>Subscriptions</title></head><body>"
				+ body + "</body></opml>";
	}

	private static String outline(String name, String rest) {
		return "<outline title=\"" + Web.escape(name) + "\" text=\"" + Web.escape(name) + "\"" + rest;
	}
}
