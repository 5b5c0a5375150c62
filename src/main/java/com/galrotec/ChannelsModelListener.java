/*
 * Told before and after an update of the given channels.
 */
package com.galrotec;

public interface ChannelsModelListener {
	public void channelsUpdateBegin(Object[] channels);

	public void channelsUpdateEnd(Object[] channels);
}
