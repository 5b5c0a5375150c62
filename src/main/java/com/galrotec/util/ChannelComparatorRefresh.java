package com.galrotec.util;

import com.galrotec.Channel;

import java.util.Comparator;

/**
 * Orders channels by the time new items last arrived, oldest first.
 */
public class ChannelComparatorRefresh implements Comparator {
	public int compare(Object o1, Object o2) {
		return Long.compare(((Channel) o1).getLastDataRefreshTime(), ((Channel) o2).getLastDataRefreshTime());
	}
}
