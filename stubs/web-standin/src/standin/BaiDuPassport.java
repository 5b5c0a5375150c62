// Stand-in for the sign-in of passport.baidu.com (see StandIn), a plain one: a POST to /login with
// a non-empty username and password (form in GB2312) signs in and sets the cookie "session" for
// all of .baidu.com; an empty one is refused. The forum (BaiDuPost) asks it who a request is from.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaiDuPassport implements HttpHandler {
	/** session cookie -> user name */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public void handle(HttpExchange exchange) throws IOException {
		if (!"/login".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		Map<String, String> form = Pages.fields(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"), "GB2312");
		String user = form.get("username");
		String password = form.get("password");
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			Pages.send(exchange, 403, "text/plain", "user name and password are needed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; domain=.baidu.com; path=/");
		Pages.send(exchange, 200, "text/plain", "signed in".getBytes(StandardCharsets.UTF_8));
	}

	/** the signed-in user that sent the request, or null */
	String user(HttpExchange exchange) {
		String user = null;
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		for (String cookie : (headers == null ? "" : String.join(";", headers)).split(";\\s*")) {
			if (cookie.startsWith("session=")) {
				user = sessions.get(cookie.substring("session=".length()));
			}
		}
		return user;
	}
}
