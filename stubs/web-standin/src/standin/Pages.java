// Part of the stand-in for the web sites (see StandIn): what its Baidu sites share, reading a query
// or form in a given charset, reading a data file, escaping text for a page and answering.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Pages {
	/** the fields of a query or urlencoded form, decoded in charset */
	static Map<String, String> fields(String raw, String charset) throws UnsupportedEncodingException {
		Map<String, String> fields = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
				}
			}
		}
		return fields;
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

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
