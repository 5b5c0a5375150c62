/*
 * Receives each parsed request for the path it was added under in HttpServer.
 */
package com.galrotec.util;

public interface IHttpHandler {
	public void handleRequest(HttpRequest request);
}
