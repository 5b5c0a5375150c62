/*
 * Logs into a feed-reading web site over HTTPS and then adds, lists, edits, labels and removes the
 * account's subscriptions through the same HttpClient, which keeps the session cookies. login must
 * run first because it creates _client, and each method that sends a request uses that client.
 * Feeds are added one URL at a time through a form post, or in bulk by building an OPML document
 * and uploading it as a multipart file. The whole subscription list is read back by downloading an
 * OPML export and parsing it into a ChannelsModel. Failures are logged and swallowed, and are
 * reported as false, or as null from getAllChannels.
 */
package com.galrotec.web.service;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;
import com.galrotec.NewsItem;
import com.galrotec.util.Logger;
import com.galrotec.web.OnlineRssService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public class BloglinesService implements OnlineRssService {
	static final String LOGON_SITE = "www.bloglines.com";
	static final int LOGON_PORT = 443;
	/**
	 * Created anew by each login call and null until then; a request method called before login
	 * fails inside its try block and returns false or null.
	 */
	protected HttpClient _client = null;
	
	private static BloglinesService _instance = null;
	
	public void init(Object data) {
		
	}
	
	public boolean login(String username, String password) {
		boolean ret = false;
		Logger.log("login:"+username);
		// A new client drops the cookies of any earlier session, so logging in again starts clean.
		_client = new HttpClient();
		_client.getHostConfiguration().setHost(LOGON_SITE, LOGON_PORT,"https");
		// The browser-compatible policy makes the client store and resend the cookies from the
		// login response, which later requests rely on.
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		
		PostMethod authpost = new PostMethod("/login");
		// Prepare HTTP post
		NameValuePair continueURL = new NameValuePair("r","/myblogs");
		NameValuePair email = new NameValuePair("email",username);
		NameValuePair passwd = new NameValuePair("password",password);
		NameValuePair signin = new NameValuePair("signin","Log In");
		authpost.setRequestBody(new NameValuePair[] { continueURL,email,passwd,signin });
		try {
			// Execute request
			_client.executeMethod(authpost);
			Logger.log("login status code:"+authpost.getStatusCode());
			Header[] headers = authpost.getResponseHeaders("Set-Cookie");
			for (int i=0;i<headers.length;i++) {
				Logger.log(headers[i].getName()+":"+headers[i].getValue());
			}
			// Login counts as successful only if the status is below 400 and at least one
			// Set-Cookie header came back; for example, a 200 page that sets no cookie counts as a
			// failed login.
			if (authpost.getStatusCode() >= 400 || headers == null || headers.length == 0) {
				String responseStr = authpost.getResponseBodyAsString();
				Logger.log("login failed:"+responseStr);
				authpost.releaseConnection();
				ret = false;
			}
			else {
				authpost.releaseConnection();
				Logger.log("login ok");
				ret = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Builds one OPML document. Channels without a parent are added as they are, and a channel
	 * with a parent is wrapped in an outline that carries the parent's XML-encoded title; for
	 * example, feed X in folder Tech becomes <outline title="Tech">X</outline>. An empty list
	 * uploads a body with no outlines.
	 */
	public boolean addChannels(List list) {
		String opmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>";
		Iterator it = list.iterator();
		Channel channel = null;
		while(it.hasNext()) {
			channel = (Channel)it.next();
			if (channel.getParent() == null) {
				opmlStr += channel.toOpmlStr();
			}
			else {
				opmlStr += "<outline title=\""+Channel.xmlEncode(channel.getParent().getTitle())+"\">"+channel.toOpmlStr()+"</outline>";
			}
		}
		opmlStr += "</body></opml>";
		return uploadOpmlFile(opmlStr);
	}
	
	/**
	 * An RSS channel is subscribed by its URL, and a folder is sent as a one-folder OPML upload;
	 * any other type returns false without a request.
	 */
	public boolean addChannel(Channel channel) {
		boolean ret = false;
		if (channel.getType() == Channel.CHANNEL_RSS) {
			ret = addLeafChannel(channel);
		}
		else if (channel.getType() == Channel.CHANNEL_FOLDER){
			String opmlStr = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>";
			opmlStr += channel.toOpmlStr();
			opmlStr += "</body></opml>";
			ret = uploadOpmlFile(opmlStr);
		}
		return ret;
	}
	
	/**
	 * The OPML is written to a temp file as UTF-8 because FilePart sends a file, and it is then
	 * posted as the multipart field uploaded_file.
	 */
	public boolean uploadOpmlFile(String opmlString) {
		boolean ret = false;
		Logger.log("uploadOpmlFile:"+opmlString);
		PostMethod filePost = new PostMethod("/import");
		
		try {
			File f = File.createTempFile("rss", "opml");
			FileOutputStream os = new FileOutputStream(f);
			os.write(opmlString.getBytes("utf-8"));
			os.close();
			Part[] parts = { new FilePart("uploaded_file",f)};
			filePost.setRequestEntity(
				new MultipartRequestEntity(parts, filePost.getParams()));
			// The temp file is removed only when the JVM exits.
			f.deleteOnExit();
			
			int status = _client.executeMethod(filePost);
			Logger.log("file post status:"+status);
			// Any status up to and including 300 counts as success, so a 200 passes and a 302 does
			// not.
			if (status <= 300) {
				ret = true;
			}
			
			filePost.releaseConnection();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return ret;
		
	}
	
	/**
	 * Subscribes one feed by posting its XML URL to the subscribe form; the folder check returns
	 * false before any request.
	 */
	private boolean addLeafChannel(Channel channel) {
		boolean ret = false;
		Logger.log("addLeafChannel:"+channel.getTitle());
		if (channel.getType() == Channel.CHANNEL_FOLDER) {
			Logger.log("try to add channel folder in addLeafChannel, return");
			return ret;
		}
		
		PostMethod addPost = new PostMethod("/sub");
		addPost.setRequestBody(new NameValuePair[] { new NameValuePair("submiturl","Subscribe"),
			new NameValuePair("url", channel.getXmlUrl()) });
		try {
			int status = _client.executeMethod(addPost);
			Logger.log("Login form post: " + addPost.getResponseBodyAsString());
			if (status <= 300) {
				ret = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			addPost.releaseConnection();
		}

		return ret;
	}
	
	public ChannelsModel getAllChannels() {
		ChannelsModel channelsModel = null;
		Logger.log("getAllChannels");
		
		// An absolute http URL is used here rather than the https host set at login, while the
		// client's cookies are still used.
		GetMethod getFeedList = new GetMethod("http://www.bloglines.com/export");
		try {
			_client.executeMethod(getFeedList);
			InputStream is = getFeedList.getResponseBodyAsStream();
			// The response stream is parsed while the connection is still open; the finally block
			// releases it afterwards.
			channelsModel = new ChannelsModel(is);
			Vector channels = channelsModel.getAllChannels();
			Channel channel = null;
			for (int i=0;i<channels.size();i++) {
				channel = (Channel)channels.get(i);
				// Outlines that have text but no title get their text as the title, so every
				// parsed channel can be shown by title.
				if (channel.getTitle() == null && channel.getText() != null) {
					channel.setTitle(channel.getText());
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			getFeedList.releaseConnection();
		}
		return channelsModel;
	}

	/**
	 * markRead and removeChannels send nothing and always report false.
	 */
	public boolean markRead(Channel feed, NewsItem item) {
		return false;
	}
	public boolean removeChannels(List list) {
		return false;
	}
	
	/**
	 * A folder is removed by recursing into each child. The result is false if any child fails,
	 * and later children are still tried after a failure. An empty folder, or a channel of another
	 * type, returns true without any request.
	 */
	public boolean removeChannel(Channel channel) {
		boolean ret = true;
		if (channel.getType() == Channel.CHANNEL_RSS) {
			ret = removeLeafChannel(channel);
		}
		else if (channel.getType() == Channel.CHANNEL_FOLDER){
			Vector children = channel.getChildren();
			Channel child = null;
			boolean result = false;
			for (int i=0;i<children.size();i++) {
				child = (Channel)children.get(i);
				result = removeChannel(child);
				if (result == false) {
					ret = false;
				}
			}
		}
		return ret;
	}
	
	protected boolean removeLeafChannel(Channel channel) {
		boolean ret = false;
		Logger.log("removeLeafChannel:"+channel.getTitle());
		if (channel.getType() == Channel.CHANNEL_FOLDER) {
			Logger.log("try to remove channel folder in removeLeafChannel, return");
			return ret;
		}
		
		PostMethod post = new PostMethod("/reader/api/0/subscription/edit");
		post.setRequestBody(new NameValuePair[] { 
				new NameValuePair("client","lens"),
				new NameValuePair("s", "feed/"+channel.getXmlUrl()),
				new NameValuePair("i", "null"),
				new NameValuePair("ac", "unsubscribe"),
				new NameValuePair("t", channel.getTitle())});
		try {
			int status = _client.executeMethod(post);
			Logger.log("post: " + post.getResponseBodyAsString());
			if (status <= 300) {
				ret = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			post.releaseConnection();
		}

		return ret;
	}
	
	public boolean updateChannel(Channel channel) {
		boolean ret = false;
		Logger.log("updateChannel:"+channel.getTitle());
		if (channel.getType() == Channel.CHANNEL_FOLDER) {
			Logger.log("try to update channel folder, return");
			return ret;
		}
		
		// The same edit call with ac=edit, sending the channel's current title as t.
		PostMethod post = new PostMethod("/reader/api/0/subscription/edit");
		post.setRequestBody(new NameValuePair[] { 
				new NameValuePair("client","lens"),
				new NameValuePair("s", "feed/"+channel.getXmlUrl()),
				new NameValuePair("i", "null"),
				new NameValuePair("ac", "edit"),
				new NameValuePair("t", channel.getTitle())});
		try {
			int status = _client.executeMethod(post);
			Logger.log("post: " + post.getResponseBodyAsString());
			if (status <= 300) {
				ret = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			post.releaseConnection();
		}
		return ret;
	}
	
	public int getSupportedCategoryLevel() {
		return 0;
	}
	
	/**
	 * Like updateChannel, but it also sends a, built as user/-/label/ plus the label; for example,
	 * the label news gives user/-/label/news.
	 */
	protected boolean addLabel(Channel channel, String label) {
		boolean ret = false;
		Logger.log("addLabel:"+channel.getTitle());
		if (channel.getType() == Channel.CHANNEL_FOLDER) {
			Logger.log("try to label a channel folder, return");
			return ret;
		}
		
		PostMethod post = new PostMethod("/reader/api/0/subscription/edit");
		post.setRequestBody(new NameValuePair[] { 
				new NameValuePair("client","lens"),
				new NameValuePair("s", "feed/"+channel.getXmlUrl()),
				new NameValuePair("i", "null"),
				new NameValuePair("ac", "edit"),
				new NameValuePair("t", channel.getTitle()),
				new NameValuePair("a", "user/-/label/"+label)});
		try {
			int status = _client.executeMethod(post);
			Logger.log("post: " + post.getResponseBodyAsString());
			if (status <= 300) {
				ret = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			post.releaseConnection();
		}
		return ret;
	}
	
	/**
	 * Creates one shared instance on the first call and returns that instance from then on.
	 */
	public static OnlineRssService getInstance() {
		if (_instance == null) {
			_instance = new BloglinesService();
		}
		return _instance;
	}
}
