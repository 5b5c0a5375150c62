package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.NewsItem;

/**
 * The channel, and the news item, that the user clicked in the prompt window.
 */
public class PromptViewEvent {
	private PromptView source = null;
	private Channel channel = null;
	private NewsItem item = null;

	public PromptViewEvent(PromptView source, Channel channel, NewsItem item) {
		this.source = source;
		this.channel = channel;
		this.item = item;
	}

	public Channel getChannel() {
		return channel;
	}

	public NewsItem getItem() {
		return item;
	}
}
