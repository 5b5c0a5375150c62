package com.galrotec;

/**
 * What a worker fetched for a seed: a ChannelDocument, or null when the fetch failed.
 */
public class ContentReceivedEvent {
	private RssSeed source = null;
	private Object content = null;

	public ContentReceivedEvent() {
	}

	public RssSeed getSource() {
		return source;
	}

	public void setSource(RssSeed source) {
		this.source = source;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}
