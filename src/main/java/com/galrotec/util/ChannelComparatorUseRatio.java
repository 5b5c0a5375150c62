package com.galrotec.util;

import com.galrotec.Channel;

import java.util.Comparator;

/**
 * Orders channels by how often they were clicked, least used first.
 */
public class ChannelComparatorUseRatio implements Comparator {
	public int compare(Object o1, Object o2) {
		return Integer.compare(((Channel) o1).getClickNum(), ((Channel) o2).getClickNum());
	}
}
