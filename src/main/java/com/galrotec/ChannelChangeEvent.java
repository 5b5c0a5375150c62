package com.galrotec;

import java.util.Vector;

/**
 * Tells channel listeners which items of a channel were added, removed or modified. A failed
 * refresh is sent with no items and type 0.
 */
public class ChannelChangeEvent {
	public static final int NEWSITEM_ADDED = 1;
	public static final int NEWSITEM_REMOVED = 2;
	public static final int NEWSITEM_MODIFIED = 3;

	private Channel source = null;
	private Vector items = null;
	private int type = 0;

	public ChannelChangeEvent(Channel source, Vector items, int type) {
		this.source = source;
		this.items = items;
		this.type = type;
	}

	public Channel getSource() {
		return source;
	}

	public Vector getItems() {
		return items;
	}

	public int getType() {
		return type;
	}
}
