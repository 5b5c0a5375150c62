// Stand-in for the forum of post.baidu.com (see StandIn). Its threads come from its data file
// baidu-post.txt, the replies are kept while it runs. Pages are in GB2312 (named only in the page):
//   GET  /f?kw=BOARD   the board: one row per thread, each row begun by <script>c(N);</script>
//   GET  /f?kz=ID      the thread: its posts and the reply form (hidden word, z and v; ti subject,
//                      str1 picture link, str2 verify code, co text), with the verify-code image
//   GET  /verify?v=V   that image, the code drawn on it
//   POST /f            a reply: refused unless signed in at passport.baidu.com (BaiDuPassport) and
//                      str2 is the code of v; each code serves one try
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class BaiDuPost implements HttpHandler {
	private static final Charset CHARSET = Charset.forName("GB2312");
	/** verify-code id (v) -> code */
	private static final Map<String, String> CODES = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();
	private final BaiDuPassport passport;
	/** per thread: {board, title}, then one {author, subject, text, picture link} per post */
	private final List<List<String[]>> threads = new CopyOnWriteArrayList<List<String[]>>();

	public BaiDuPost(BaiDuPassport passport) {
		this.passport = passport;
		try {
			for (String[] row : Web.rows("baidu-post.txt")) {
				List<String[]> thread = new CopyOnWriteArrayList<String[]>();
				thread.add(new String[] { row[0], row[1] });
				thread.add(new String[] { row[2], "", row[3], "" });
				threads.add(thread);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the code of the verify-code image v, for a test that reads it as a user would */
	public static String code(String v) {
		return CODES.get(v);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Web.decode(exchange.getRequestURI().getRawQuery(), CHARSET);
		if ("/verify".equals(path) && CODES.containsKey(query.get("v"))) {
			Web.send(exchange, 200, "image/png", image(CODES.get(query.get("v"))));
		} else if (!"/f".equals(path)) {
			exchange.sendResponseHeaders(404, -1);
		} else if ("POST".equals(exchange.getRequestMethod())) {
			reply(exchange, Web.form(exchange, CHARSET));
		} else if (query.get("kz") != null) {
			thread(exchange, Integer.parseInt(query.get("kz")));
		} else {
			StringBuilder page = head(query.get("kw"), "<script>function c(n){document.write('<tr>');}</script>")
					.append("<table><tr><th>Title</th><th>Replies</th><th>Author</th></tr>\n");
			for (int id = 1; id <= threads.size(); id++) {
				List<String[]> thread = threads.get(id - 1);
				if (thread.get(0)[0].equals(query.get("kw"))) {
					page.append("<script>c(" + id + ");</script><td><a href=\"/f?kz=" + id + "\">" + Web.escape(thread.get(0)[1])
							+ "</a></td><td>" + (thread.size() - 2) + "</td><td>" + Web.escape(thread.get(1)[0]) + "</td></tr>\n");
				}
			}
			send(exchange, 200, page.append("</table></body></html>"));
		}
	}

	private void reply(HttpExchange exchange, Map<String, String> form) throws IOException {
		String user = passport.user(exchange);
		String code = form.get("v") == null ? null : CODES.remove(form.get("v"));
		int id = form.get("z") == null ? 0 : Integer.parseInt(form.get("z"));
		if (id < 1 || id > threads.size()) {
			exchange.sendResponseHeaders(404, -1);
		} else if (user == null) {
			send(exchange, 403, head("Not signed in", "").append("Sign in first.</body></html>"));
		} else if (code == null || !code.equals(form.get("str2"))) {
			send(exchange, 403, head("Wrong code", "").append("The verify code is wrong.</body></html>"));
		} else {
			String picture = form.get("str1");
			threads.get(id - 1).add(new String[] { user, form.get("ti") == null ? "" : form.get("ti"),
					form.get("co") == null ? "" : form.get("co"), picture == null || "http://".equals(picture) ? "" : picture });
			thread(exchange, id);
		}
	}

	private void thread(HttpExchange exchange, int id) throws IOException {
		if (id < 1 || id > threads.size()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		List<String[]> thread = threads.get(id - 1);
		StringBuilder page = head(thread.get(0)[1], "").append("<table>\n");
		for (String[] post : thread.subList(1, thread.size())) {
			page.append("<tr><td>").append(Web.escape(post[0])).append("</td><td><b>").append(Web.escape(post[1]))
					.append("</b><br>").append(Web.escape(post[2]).replace("\n", "<br>"))
					.append(post[3].isEmpty() ? "" : "<br><img src=\"" + Web.escape(post[3]) + "\">").append("</td></tr>\n");
		}
		String v = UUID.randomUUID().toString();
		CODES.put(v, String.format("%04d", random.nextInt(10000)));
		page.append("</table>\n<form name=\"frmPost\" method=\"post\" action=\"/f\">")
				.append("<input type=\"hidden\" name=\"word\" value=\"").append(Web.escape(thread.get(0)[0])).append("\">")
				.append("<input type=\"hidden\" name=\"z\" value=\"").append(id).append("\">")
				.append("<input type=\"hidden\" name=\"v\" value=\"").append(v).append("\">")
				.append("<p>Subject <input name=\"ti\" value=\"\"></p><p>Picture <input name=\"str1\" value=\"http://\"></p>")
				.append("<p>Code <input name=\"str2\" value=\"\"> <img src=\"/verify?v=").append(v).append("\"></p>")
				.append("<p><textarea name=\"co\" rows=\"6\" cols=\"60\"></textarea></p>")
				.append("<p><input type=\"submit\" name=\"submit3\" value=\"Reply\"></p></form></body></html>");
		send(exchange, 200, page);
	}

	private static StringBuilder head(String title, String script) {
		String text = Web.escape(title == null ? "" : title);
		return new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><title>")
				.append(text).append("</title>").append(script).append("</head><body><h1>").append(text).append("</h1>\n");
	}

	/** the page in GB2312; the charset is named only in the page, as the program reads these pages */
	private static void send(HttpExchange exchange, int status, StringBuilder page) throws IOException {
		Web.send(exchange, status, "text/html", page.toString().getBytes(CHARSET));
	}

	private static byte[] image(String code) throws IOException {
		BufferedImage image = new BufferedImage(60, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 24);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
		g.drawString(code, 6, 19);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
