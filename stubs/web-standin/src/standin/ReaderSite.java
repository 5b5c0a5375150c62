// Part of the web stand-in (see StandIn): what the two reader sites share. A form posted to the
// sign-in path starts a session; every other call needs one and works on the subscriptions
// this site keeps for the session's user.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class ReaderSite implements HttpHandler {
	final SignIn signIn;
	/** the charset of the forms that the program posts to this site */
	final Charset charset;
	/** the sign-in path and the names of its user, password and next-page fields */
	private final String[] login;
	private final Map<String, Subscriptions> users = new ConcurrentHashMap<String, Subscriptions>();

	ReaderSite(SignIn signIn, Charset charset, String... login) {
		this.signIn = signIn;
		this.charset = charset;
		this.login = login;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String user = signIn.user(exchange);
		if (path.equals(login[0])) {
			Map<String, String> form = Web.form(exchange, charset);
			if (signIn.signIn(exchange, form.get(login[1]), form.get(login[2]))) {
				exchange.getResponseHeaders().set("Location", form.getOrDefault(login[3], "/"));
				Web.reply(exchange, 302, "text/html", "");
			} else {
				Web.reply(exchange, 403, "text/html", "Wrong user name or password.");
			}
		} else if (user == null) {
			Web.reply(exchange, 401, "text/plain", "Sign in first.");
		} else {
			serve(exchange, path, user, users.computeIfAbsent(user, k -> new Subscriptions()));
		}
	}

	/** answers a call of a signed-in user */
	abstract void serve(HttpExchange exchange, String path, String user, Subscriptions feeds) throws IOException;
}
