package com.galrotec.ui;

import com.galrotec.NewsItem;

import java.util.Vector;

public interface ChannelTableViewListener {

	public void newsItemsSelected(NewsItem items[], int selectType);

	public void showItemsChanged(Vector newsItems);
	
}
