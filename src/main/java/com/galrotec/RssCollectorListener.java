/*
 * Callbacks for one seed's fetch: begin, end and the content received.
 */
package com.galrotec;

public interface RssCollectorListener {
	public void seedRefreshBegin(RssSeed seed);

	public void seedRefreshEnd(RssSeed seed);

	public void contentReceived(ContentReceivedEvent event);
}
