// Stand-in for the web sites the program talks to, which can't be reached here. It answers on
// this machine, over http (port 80) and https (port 443, with the self-signed certificate of
// standin.p12), and hands each request to the site named by its Host header. The program and the
// tests reach it through the JVM hosts file and trust store beside this folder (see README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
	/** the folder of this stand-in, relative to the project's root */
	public static final String HOME = "stubs/web-standin";

	private final Map<String, HttpHandler> sites = new HashMap<String, HttpHandler>();
	private HttpServer http;
	private HttpsServer https;

	/** registers each site under its host name */
	public StandIn() {
		BaiDuPassport passport = new BaiDuPassport();
		sites.put("passport.baidu.com", passport);
		sites.put("post.baidu.com", new BaiDuPost(passport));
		sites.put("news.baidu.com", new BaiDuNews());
		GoogleSite google = new GoogleSite();
		sites.put("www.google.com", google);
		sites.put("groups.google.com", new GroupsSite(google));
		sites.put("www.bloglines.com", new BloglinesSite());
	}

	public static void main(String[] args) throws Exception {
		new StandIn().start(80, 443);
		System.out.println("stand-in answering on ports 80 and 443");
	}

	public void start(int httpPort, int httpsPort) throws Exception {
		HttpHandler dispatch = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				HttpHandler site = host == null ? null : sites.get(host.replaceFirst(":\\d+$", "").toLowerCase());
				try {
					if (site == null) {
						exchange.sendResponseHeaders(404, -1);
					} else {
						site.handle(exchange);
					}
				} finally {
					exchange.close();
				}
			}
		};
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", dispatch);
		http.start();
		https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", dispatch);
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(HOME, "standin.p12"));
		try {
			keys.load(in, "standin".toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}
}
