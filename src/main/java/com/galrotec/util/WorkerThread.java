/*
 * Serves one HTTP connection on its own thread. run sets the idle timeout and parses the request
 * line, headers, body and query string into an HttpRequest. It then passes the request to every
 * handler HttpServer lists for the decoded path, replies with a fixed 200 "OK" whatever the
 * handlers did, and closes the socket. readLine and getParameters hold the byte-level line and
 * form parsing.
 */
package com.galrotec.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/** A worker thread class which can process one single request. */
public class WorkerThread extends Thread {
	/**
	 * Owned by this thread and closed in run's finally block.
	 */
	private Socket pSocket;
	public static final int DEFAULT_TIMEOUT = 20000; /*
													 * ms of socket idle
													 * value
													 */
	private int socketTimeout = DEFAULT_TIMEOUT;

	/** Constructor */
	public WorkerThread(Socket s) {
		pSocket = s;
	}

	public void setTimeout(int timeout) {
		socketTimeout = timeout * 1000; /* convert to ms */
	}

	/** Thread method overriden */

	public void run() {
		try {
			pSocket.setSoTimeout(socketTimeout);

			// Get streams from the socket.
			BufferedInputStream clientIn = new BufferedInputStream(pSocket
					.getInputStream());
			BufferedOutputStream clientOut = new BufferedOutputStream(pSocket
					.getOutputStream());

			// Content-Length 2 matches the two-byte body "OK".
			byte[] response = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK".getBytes();

			HttpRequest httpRequest = this.parseRequest(clientIn);
			// Handlers run synchronously before the reply is written, so the client waits for all
			// of them.
			handleRequest(httpRequest);

			// Response:

			clientOut.write(response, 0, response.length);

			if (Util.DEBUG) {
				Logger.log("Request from " + httpRequest.getHost() + "\n  ("
						+ httpRequest.getMethod() + ":"
						+ httpRequest.getPathInfo() + " \n"
						+ httpRequest.getHeaderNames() + "\n"
						+ httpRequest.getHeaderValues() + "\n"
						+ httpRequest.getParameterNames() + "\n"
						+ httpRequest.getParameterValues());
			}

			clientOut.close();
			clientIn.close();
			pSocket.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				pSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads bytes one at a time, casting each to a char, so non-ASCII bytes are not decoded. It
	 * stops at LF, CR or a NUL byte and consumes CRLF as one terminator through a one-byte
	 * mark/reset lookahead, which needs a stream that supports mark. It returns null only when the
	 * stream ends before any byte; on an exception it returns what was read so far.
	 */
	private String readLine(InputStream in) {
		StringBuffer data = new StringBuffer("");
		int c;
		try {
			in.mark(1);

			if (in.read() == -1) {
				return null;
			}
			in.reset();

			while ((c = in.read()) >= 0 && c != 0) {
				if (c == '\n' || c == '\r')
					break;
				data.append((char) c);
			}

			if (c == '\r') {
				in.mark(1);
				if (in.read() != '\n') {
					in.reset();
				}
			}
		} catch (Exception e) {
		}

		return data.toString();
	}

	/** Parses a HTTP request and returns a HttpRequest 

			METHOD /path/to/request
				Http parameters...
				
				formparameters
			*/
	public HttpRequest parseRequest(InputStream in) {
		HttpRequest request = new HttpRequest();
		String line;
		try {
			line = readLine(in);

			String[] tokens = null;
			if(line != null)tokens = line.split(" ");

			if (tokens != null && tokens.length == 3) {
				request.setMethod(tokens[0]);
				request.setPathInfo(tokens[1]);
			}

			while (true) {
				line = readLine(in);
				
				if (line == null || "".equals(line.trim())) {
					break;
				}

				int colonBlank = line.indexOf(": ");

				if (colonBlank != -1) {
					String name = line.substring(0, colonBlank);
					String value = line.substring(colonBlank + 2);
					request.addHeader(name.toLowerCase(), value);
				}
			}

			// Reads at most Content-Length bytes in 8 KB chunks and stops early at end of stream;
			// the body is decoded with the platform charset and parsed as form data only for POST,
			// in any case.
			if (request.getContentLength() > 0) {
				int remaining = request.getContentLength();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int resultNum;
				while (remaining > 0
						&& (resultNum = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
					body.write(chunk, 0, resultNum);
					remaining -= resultNum;
				}
				byte[] contents = body.toByteArray();
				line = new String(contents);

				if (line != null && !"".equals(line.trim())) {
					if ("Post".equalsIgnoreCase(request.getMethod())) {
						request.addParameters(getParameters(line));
					}
				}
			}
			
			//handle ?a=o&b=2
			String reqUriPath = request.getPathInfo();
			String reqQuery = null;
			
			// The query is split off before decoding, so an encoded %3F stays part of the path,
			// and URLDecoder also turns '+' into a space.
			if (reqUriPath != null) {
				int qmark = reqUriPath.indexOf('?');
				if(qmark != -1) {
					reqQuery = reqUriPath.substring(qmark + 1);
					reqUriPath = reqUriPath.substring(0, qmark);
				}

				request.addParameters(getParameters(reqQuery));
			}
			
			//url decode
			reqUriPath = java.net.URLDecoder.decode(reqUriPath,"UTF-8");
			request.setPathInfo(reqUriPath);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Splits on '&' and then on the first '=' of each pair, URL-decoding both sides as UTF-8. A
	 * pair without '=' gets an empty value, and a repeated name keeps its last value, e.g.
	 * "a=1&b&a=2" gives a=2 and b="".
	 */
	public Properties getParameters(String queryStr) {
		if (queryStr == null || queryStr.length() == 0) {
			return new Properties();
		}
		Properties result = new Properties();

		int begin = 0;
		int nextPos = 0;
		int equalMarkPos = 0;

		String name = null;
		String value = null;
		String currentStr = null;

		while (begin < queryStr.length()) {
			nextPos = queryStr.indexOf("&", begin);

			if (nextPos != -1) {
				currentStr = queryStr.substring(begin, nextPos);
				begin = nextPos + 1;
			} else {
				currentStr = queryStr.substring(begin);
				begin = queryStr.length();
			}
			
			if (currentStr != null) {
				equalMarkPos = currentStr.indexOf("=");
				if (equalMarkPos != -1) {
					name = currentStr.substring(0, equalMarkPos);
					value = currentStr.substring(equalMarkPos + 1);
				} else {
					name = currentStr;
					value = "";
				}
				
				//url decode
				try {
					name = java.net.URLDecoder.decode(name,"UTF-8");
					value = java.net.URLDecoder.decode(value,"UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (Util.DEBUG) {
					Logger.log("get query:" + name + ":" + value);
				}
				
				result.put(name,value);
			}
		}

		return result;
	}
	
	
	
	/**
	 * Handlers come from the HttpServer singleton for the query-less, decoded path and are called
	 * in list order; an exception in one is printed and the rest still run.
	 */
	private void handleRequest(HttpRequest request){
		ArrayList handlers = HttpServer.getInstance().getHandlers(request.getPathInfo());
		if(handlers!=null){
			Iterator it = handlers.iterator();
			IHttpHandler handler = null;
			while(it.hasNext()){
				handler = (IHttpHandler)it.next();
				try {
					handler.handleRequest(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
