// Stand-in for www.bloglines.com (part of the web stand-in, see StandIn): sign-in and each user's
// subscriptions, with the export (OPML), import (OPML upload), sub (subscribe to an address) and
// subscription edit calls. The program posts its forms here in ISO-8859-1.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BloglinesSite extends ReaderSite {
	public BloglinesSite() {
		super(new SignIn("BloglinesSession", null), StandardCharsets.ISO_8859_1, "/login", "email", "password", "r");
	}

	void serve(HttpExchange exchange, String path, String user, Subscriptions feeds) throws IOException {
		if (path.equals("/export")) {
			Web.reply(exchange, 200, "text/xml", feeds.opml());
		} else if (path.equals("/import")) {
			byte[] opml = Web.filePart(exchange, "uploaded_file");
			Web.status(exchange, opml == null ? 400 : feeds.importOpml(opml));
		} else if (path.equals("/sub")) {
			Web.status(exchange, feeds.edit("subscribe", Web.form(exchange, charset).get("url"), null, null));
		} else if (path.equals("/reader/api/0/subscription/edit")) {
			Web.status(exchange, feeds.edit(Web.form(exchange, charset)));
		} else {
			Web.status(exchange, 404);
		}
	}
}
