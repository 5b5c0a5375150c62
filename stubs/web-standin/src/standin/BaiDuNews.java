// Stand-in for the news search of news.baidu.com (see StandIn). /ns answers, as RSS 2.0, the
// entries of its data file baidu-news.txt whose title or text contain the searched word, newest
// first, at most rn of them; with cl, only the entries of that class. The word is decoded in the
// charset that ie names.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaiDuNews implements HttpHandler {
	public void handle(HttpExchange exchange) throws IOException {
		if (!"/ns".equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		String raw = exchange.getRequestURI().getRawQuery();
		String charset = Web.decode(raw, StandardCharsets.ISO_8859_1).get("ie");
		Map<String, String> query = Web.decode(raw, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
		String word = query.containsKey("word") ? query.get("word") : "";
		int max = query.containsKey("rn") ? Integer.parseInt(query.get("rn")) : 10;
		List<String[]> entries = Web.rows("baidu-news.txt");
		entries.sort((a, b) -> b[1].compareTo(a[1]));
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
				.append(Web.escape(word)).append(" - news search</title><link>http://news.baidu.com/</link>")
				.append("<description>News that contain ").append(Web.escape(word)).append("</description>");
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat out = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		for (String[] entry : entries) {
			boolean inClass = query.get("cl") == null || query.get("cl").equals(entry[0]);
			if (max > 0 && inClass && (entry[2] + entry[4]).toLowerCase().contains(word.toLowerCase())) {
				try {
					rss.append("<item><title>").append(Web.escape(entry[2])).append("</title><link>").append(Web.escape(entry[3]))
							.append("</link><pubDate>").append(out.format(in.parse(entry[1]))).append("</pubDate><description>")
							.append(Web.escape(entry[4])).append("</description></item>");
				} catch (java.text.ParseException e) {
					throw new IOException(e);
				}
				max--;
			}
		}
		rss.append("</channel></rss>");
		Web.reply(exchange, 200, "text/xml", rss.toString());
	}
}
