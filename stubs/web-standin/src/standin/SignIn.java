// Part of the web stand-in (see StandIn): the plain sign-in and sessions of a site. Any non-empty
// user name and password are accepted and get a session cookie; empty ones are refused. It also
// issues the tokens a session's pages hand out and checks them when they come back.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SignIn {
	private final String cookie;
	private final String domain;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	/** domain: the cookie's Domain attribute, or null for this host alone */
	SignIn(String cookie, String domain) {
		this.cookie = cookie;
		this.domain = domain;
	}

	/** starts a session and sets its cookie; false, with nothing set, for an empty name or password */
	boolean signIn(HttpExchange exchange, String user, String password) {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			return false;
		}
		String session = newValue();
		users.put(session, user);
		exchange.getResponseHeaders().add("Set-Cookie",
				cookie + "=" + session + "; Path=/" + (domain == null ? "" : "; Domain=" + domain));
		return true;
	}

	/** the user of the request's session, or null */
	String user(HttpExchange exchange) {
		String session = Web.cookie(exchange, cookie);
		return session == null ? null : users.get(session);
	}

	/** the session's token of the given kind, issued on first asking; the session must be signed in */
	String token(HttpExchange exchange, String kind) {
		return tokens.computeIfAbsent(kind + " " + Web.cookie(exchange, cookie), k -> newValue());
	}

	boolean tokenOk(HttpExchange exchange, String kind, String value) {
		return value != null && value.equals(tokens.get(kind + " " + Web.cookie(exchange, cookie)));
	}

	private String newValue() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
