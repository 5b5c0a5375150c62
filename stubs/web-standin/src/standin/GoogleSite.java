// Stand-in for www.google.com (part of the web stand-in, see StandIn): the account sign-in, whose
// session cookie holds for all of .google.com, and the reader's calls on each user's
// subscriptions: token, view (carries the user id), export (OPML), import (OPML upload) and edit.
// Import and edit must send back the session's token as T.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class GoogleSite extends ReaderSite {
	public GoogleSite() {
		super(new SignIn("SID", ".google.com"), StandardCharsets.UTF_8, "/accounts/ServiceLoginAuth", "Email", "Passwd", "continue");
	}

	void serve(HttpExchange exchange, String path, String user, Subscriptions feeds) throws IOException {
		if (path.equals("/reader/api/0/token")) {
			Web.reply(exchange, 200, "text/plain", signIn.token(exchange, "T"));
		} else if (path.equals("/reader/view")) {
			String id = String.format("%020d", user.hashCode() & 0xffffffffL);
			Web.reply(exchange, 200, "text/html", "<html><head><script>var _USER_ID = '" + id
					+ "';</script></head><body>Reader of " + Web.escape(user) + "</body></html>");
		} else if (path.equals("/reader/subscriptions/export")) {
			Web.reply(exchange, 200, "text/xml", feeds.opml());
		} else if (path.equals("/reader/subscriptions/import")) {
			byte[] opml = Web.filePart(exchange, "opml-file");
			boolean tokenOk = signIn.tokenOk(exchange, "T", Web.query(exchange).get("T"));
			Web.status(exchange, !tokenOk ? 403 : opml == null ? 400 : feeds.importOpml(opml));
		} else if (path.equals("/reader/api/0/subscription/edit")) {
			Map<String, String> form = Web.form(exchange, charset);
			Web.status(exchange, signIn.tokenOk(exchange, "T", form.get("T")) ? feeds.edit(form) : 403);
		} else {
			Web.status(exchange, 404);
		}
	}
}
