package com.galrotec.util;

import com.galrotec.Channel;

import java.util.Comparator;

/**
 * Orders channels by title, ignoring case; channels without a title come first.
 */
public class ChannelComparatorAlpha implements Comparator {
	public int compare(Object o1, Object o2) {
		String title1 = ((Channel) o1).getTitle();
		String title2 = ((Channel) o2).getTitle();
		if (title1 == null || title2 == null)
			return (title1 == null ? 0 : 1) - (title2 == null ? 0 : 1);
		return title1.compareToIgnoreCase(title2);
	}
}
