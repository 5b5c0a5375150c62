// Stand-in for groups.google.com (part of the web stand-in, see StandIn). Each group's page
// (/group/<name>) lists its posts. Its post page hands a user signed in at www.google.com a
// WebToken in the new-post form; a post that sends the token back is kept.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupsSite implements HttpHandler {
	private final SignIn signIn;
	/** group -> posts, each {author, subject, body} */
	private final Map<String, List<String[]>> groups = new ConcurrentHashMap<String, List<String[]>>();

	public GroupsSite(GoogleSite google) {
		signIn = google.signIn;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Matcher path = Pattern.compile("/group/([^/]+)(/post)?").matcher(exchange.getRequestURI().getPath());
		String user = signIn.user(exchange);
		if (!path.matches()) {
			Web.status(exchange, 404);
			return;
		}
		String group = path.group(1);
		// Any name under /group/ gets an empty group, kept only in memory, on its first request,
		// even a plain page view; groups.google.com instead has only groups that someone has
		// created and reports other names as not found.
		List<String[]> posts = groups.computeIfAbsent(group, k -> new Vector<String[]>());
		if (path.group(2) == null) {
			page(exchange, group, posts);
		} else if (user == null) {
			Web.reply(exchange, 401, "text/plain", "Sign in first.");
		} else if (exchange.getRequestMethod().equals("GET")) {
			Web.reply(exchange, 200, "text/html", "<html><body><form method=post action=\"/group/" + group
					+ "/post\"><input type=hidden name=WebToken value=\"" + signIn.token(exchange, "WebToken")
					+ "\">Subject: <input name=subject><textarea name=body></textarea><input type=submit name=Action.Post></form></body></html>");
		} else {
			Map<String, String> form = Web.form(exchange, StandardCharsets.UTF_8);
			String subject = form.get("subject");
			if (!signIn.tokenOk(exchange, "WebToken", form.get("WebToken"))) {
				Web.status(exchange, 403);
			} else if (subject == null || subject.isEmpty()) {
				Web.status(exchange, 400);
			} else {
				posts.add(new String[] { user, subject, form.getOrDefault("body", "") });
				page(exchange, group, posts);
			}
		}
	}

	private static void page(HttpExchange exchange, String group, List<String[]> posts) throws IOException {
		StringBuilder page = new StringBuilder("<html><body><h1>" + Web.escape(group) + "</h1>");
		for (String[] post : posts) {
			page.append("<div class=post><h2>").append(Web.escape(post[1])).append("</h2><p>by ")
					.append(Web.escape(post[0])).append("</p><pre>").append(Web.escape(post[2])).append("</pre></div>");
		}
		Web.reply(exchange, 200, "text/html", page.append("</body></html>").toString());
	}
}
