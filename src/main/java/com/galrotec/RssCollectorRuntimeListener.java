/*
 * Receives worker status changes as RssCollectorRuntimeEvent objects.
 */
package com.galrotec;

public interface RssCollectorRuntimeListener {
	public void handleEvent(RssCollectorRuntimeEvent event);
}
