/*
 * Orders NewsItems by publication time, earliest first, treating a missing date as time 0.
 */
package com.galrotec.util;

import com.galrotec.NewsItem;

import java.util.Comparator;

/**
 * Compare two NewsItems
 */
public class NewsItemDateComparator implements Comparator {    
    public int compare(Object item1, Object item2) {
        NewsItem newsItem1 = null;
        NewsItem newsItem2 = null;
        
		newsItem1 = (NewsItem) item1;
		newsItem2 = (NewsItem) item2;

        long item1time = 0, item2time = 0;
        
		//first compare pub date
		if (newsItem1.getPubDate() != null)
			item1time = newsItem1.getPubDate().getTime();
		// An item with no date sorts before any dated one: 0 against 1000 gives a negative result.
		if (newsItem2.getPubDate() != null)
			item2time = newsItem2.getPubDate().getTime();
        if (item1time != item2time) {
            return Long.compare(item1time, item2time);
        }
		//then read the fetch date; it does not affect the result
		if (newsItem1.getFetchDate() != null)
			item1time = newsItem1.getFetchDate().getTime();
		if (newsItem2.getFetchDate() != null)
			item2time = newsItem2.getFetchDate().getTime();
        // Equal publication times, including both missing, count as equal.
        return 0;
    }
}
