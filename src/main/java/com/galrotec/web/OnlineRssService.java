package com.galrotec.web;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;
import com.galrotec.NewsItem;

import java.util.List;

/**
 * An online subscription service that the local channel tree is synchronised with. Services are
 * named in config/extension.xml and found by OnlineRssServiceFactory; login comes first.
 */
public interface OnlineRssService {
	public void init(Object data);

	public boolean login(String username, String password);

	public boolean addChannels(List list);

	public boolean addChannel(Channel channel);

	public ChannelsModel getAllChannels();

	public boolean markRead(Channel feed, NewsItem item);

	public boolean removeChannels(List list);

	public boolean removeChannel(Channel channel);

	public boolean updateChannel(Channel channel);

	/** how many levels of groups the service keeps */
	public int getSupportedCategoryLevel();
}
