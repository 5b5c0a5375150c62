// Stand-in for the sign-in of passport.baidu.com (see StandIn), a plain one: a POST to /login with
// a non-empty username and password (form in GB2312) signs in and sets the cookie "session" for
// all of .baidu.com; an empty one is refused. The forum (BaiDuPost) asks it who a request is from.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public class BaiDuPassport implements HttpHandler {
	private final SignIn signIn = new SignIn("session", ".baidu.com");

	public void handle(HttpExchange exchange) throws IOException {
		if (!"/login".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		Map<String, String> form = Web.form(exchange, Charset.forName("GB2312"));
		if (!signIn.signIn(exchange, form.get("username"), form.get("password"))) {
			Web.reply(exchange, 403, "text/plain", "user name and password are needed");
			return;
		}
		Web.reply(exchange, 200, "text/plain", "signed in");
	}

	/** the signed-in user that sent the request, or null */
	String user(HttpExchange exchange) {
		return signIn.user(exchange);
	}
}
