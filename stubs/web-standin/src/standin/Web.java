// Part of the web stand-in (see StandIn): what its sites share to read a request's form, uploaded
// file and cookies, to read a data file of this stand-in, and to answer.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Web {
	private Web() {
	}

	/** the fields of the query string */
	static Map<String, String> query(HttpExchange exchange) {
		return decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
	}

	/** the fields of the query string and of a url-encoded body, whose bytes are in the charset */
	static Map<String, String> form(HttpExchange exchange, Charset charset) throws IOException {
		Map<String, String> form = query(exchange);
		form.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
		return form;
	}

	/** the fields of a query or url-encoded form, decoded in the charset */
	static Map<String, String> decode(String encoded, Charset charset) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) {
			return fields;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			fields.put(URLDecoder.decode(name, charset),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return fields;
	}

	/** the content of the named part of a multipart/form-data body, or null */
	static byte[] filePart(HttpExchange exchange, String name) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return null;
		}
		String boundary = "\r\n--" + type.substring(at + 9).replace("\"", "");
		String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head >= 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
				return part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	/** the value of the named cookie the request sends, or null */
	static String cookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		for (int i = 0; headers != null && i < headers.size(); i++) {
			for (String cookie : headers.get(i).split(";")) {
				cookie = cookie.trim();
				if (cookie.startsWith(name + "=")) {
					return cookie.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	/** the lines of a data file of this stand-in, split at tabs; lines starting with # are left out */
	static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(StandIn.HOME, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/** a plain answer to a call that changes something */
	static void status(HttpExchange exchange, int status) throws IOException {
		reply(exchange, status, "text/plain", status == 200 ? "OK" : "Error " + status);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
