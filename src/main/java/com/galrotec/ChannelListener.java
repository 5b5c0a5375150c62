/*
 * Callbacks a channel sends its listeners: changed content, or a failed refresh.
 */
package com.galrotec;

public interface ChannelListener {
	public void channelContentChanged(ChannelChangeEvent event);

	public void channelRefreshFailed(ChannelChangeEvent event);
}
