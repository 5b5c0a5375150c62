package com.galrotec.util;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The program's own small web server on the loopback address, through which pages shown in the
 * browser send data back (see GrapNewsDialog). It starts on first use; each connection is served
 * by a WorkerThread, which hands the request to the handlers of its path.
 */
public class HttpServer extends Thread {
	/** config/content.html posts the template choices to this port */
	public static final int PORT = 8779;

	private static HttpServer _instance = null;

	private HashMap _handlers = new HashMap();

	private ServerSocket _serverSocket = null;

	public static synchronized HttpServer getInstance() {
		if (_instance == null) {
			_instance = new HttpServer();
			_instance.setDaemon(true);
			_instance.start();
		}
		return _instance;
	}

	private HttpServer() {
		try {
			_serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (_serverSocket != null) {
			try {
				Socket socket = _serverSocket.accept();
				new WorkerThread(socket).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void addHandler(String path, IHttpHandler handler) {
		ArrayList handlers = (ArrayList) _handlers.get(path);
		if (handlers == null) {
			handlers = new ArrayList();
			_handlers.put(path, handlers);
		}
		handlers.add(handler);
	}

	public synchronized void removeHandler(String path, IHttpHandler handler) {
		ArrayList handlers = (ArrayList) _handlers.get(path);
		if (handlers != null) {
			handlers.remove(handler);
		}
	}

	/**
	 * A copy of the handlers of the path, or null when there are none.
	 */
	public synchronized ArrayList getHandlers(String path) {
		ArrayList handlers = (ArrayList) _handlers.get(path);
		return handlers == null ? null : new ArrayList(handlers);
	}
}
