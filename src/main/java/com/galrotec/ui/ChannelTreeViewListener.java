/*
 * Told which channel the user selected in the channel tree.
 */
package com.galrotec.ui;

import com.galrotec.Channel;

public interface ChannelTreeViewListener {
	public void channelSelected(Channel channel);
}
