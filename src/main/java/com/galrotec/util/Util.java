/*
 * Fetches remote feeds and web pages and turns them into channel documents, with helpers for the
 * dates and URLs they contain. getDocument(RssSeed) picks a path by seed type: RSS seeds are
 * fetched and parsed to a DOM by getDocument(String,int) and then handed to ChannelDocument, while
 * HTML seeds go through a template whose extracted rows fromPropertiesToChannelDocument turns into
 * news items. That conversion relies on toAbsoluteUrl, parseDateFormatStr and parseDate. Errors
 * are printed rather than thrown, so callers get null back instead of an exception.
 */
package com.galrotec.util;

import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.NewsItem;
import com.galrotec.RssSeed;
import com.galrotec.XMLUtil;
import com.galrotec.XmlFilterInputStream;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Util {
	/**
	 * Read once when the class loads; only the exact system property value "true" for rssdebug
	 * turns debug logging on.
	 */
	public static boolean DEBUG = "true".equals(System.getProperty("rssdebug"));
	public static String SUBJECT = "Subject";
	public static String CONTENT = "他是他家乡秋天的海，温淳又从容.\n他是这个夏天最好的礼物，因为有他，我们得以在浮躁中平静.\n有人说他是音乐王国里的王子，但他比王子更亲切；有人说他是魔法世界的精灵，但他比精灵更安静。\n我要感谢这个为音乐而存在的华贵灵魂，因为很久都没有这种纯粹的感动。\n在这个夏天，上帝为我们带来了城市边缘的风。\n最后告诉你他的名字——陈楚生。\n\n加油!小弟!加油加油!";
	public static String PICURL = "http://";
	/**
	 * Sends fixed User-Agent, From and Accept headers, then parses the response as XML through
	 * XmlFilterInputStream over a 40 KB buffer; only CHANNEL_RSS is parsed, so any other type
	 * returns null after opening the connection, and any failure also returns null.
	 */
	public static Document getDocument(String strURL, int type)
	{
		Document document = null;
		try
		{
			URL url = new URL(strURL);
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("User-Agent", "Ice Rss Reader");
			conn.setRequestProperty("From", "Ice Rss Reader");
			conn.setRequestProperty("Accept", "*/*");
			InputStream inputStream = conn.getInputStream();

			DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();

			if (type == Channel.CHANNEL_RSS)
			{
				try
				{
					DocumentBuilder builder = factory.newDocumentBuilder();
					document = builder.parse(new XmlFilterInputStream(new BufferedInputStream(inputStream, 40 * 1024)));

					inputStream.close();
				}

				catch (Exception e)
				{
					e.printStackTrace();
					Logger.log("error url:" + strURL);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return document;
	}

	/**
	 * The result is a ChannelDocument or null, typed as Object; for HTML seeds, a template with an
	 * extraction URL yields one item per extracted row.
	 */
	public static Object getDocument(RssSeed seed)
	{
		Object document = null;

		try
		{
			if (seed.getType() == Channel.CHANNEL_RSS)
			{
				document = Util.getDocument(seed.getXmlUrl(), seed.getType());
				document = ChannelDocument.parseChannelDocument( (Document) document, seed.getXmlUrl());
			}
			else if (seed.getType() == Channel.CHANNEL_HTML)
			{
				HTMLTemplate template = HTMLTemplateManager.getTemplate(seed.getTemplate());
				// Without a usable template the whole page becomes one item whose description is
				// the raw HTML and whose link and title are both the seed URL.
				if (template == null || template.getUrl() == null)
				{
					String html = HTMLUtil.getHTML(seed.getXmlUrl());

					ChannelDocument channelDocument = new ChannelDocument();
					channelDocument.setItems(new Vector());
					NewsItem item = new NewsItem();
					item.setDescription(html);
					item.setLink(seed.getXmlUrl());
					channelDocument.addItem(item);
					item.setTitle(seed.getXmlUrl());
					document = channelDocument;
				}
				else
				{
					Vector result = HTMLUtil.extractContent(seed.getXmlUrl(), template.getUrl());
					document = fromPropertiesToChannelDocument(result, seed.getXmlUrl());
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return document;
	}
	/**
	 * Each row is a HashMap read by the keys subject, link, time and description; rows with no
	 * subject are skipped, and a null row list gives null.
	 */
	private static  ChannelDocument fromPropertiesToChannelDocument(Vector rows, String url) {
		if(rows==null)return null;
		
		ChannelDocument channelDocument = new ChannelDocument();
		channelDocument.setItems(new Vector<NewsItem>());

		NewsItem item = null;
		HashMap row = null;
		String link = null;
		String dateStr = null;
		DateFormat dateFormat = null;
		Date date = null;
		String title = null;

		for (int i = 0; i < rows.size(); i++) {
			row = (HashMap)rows.get(i);
			item = new NewsItem();

			title = (String) row.get("subject");
			if (title != null) {
				item.setTitle(title.trim().replaceAll("\r\n", "\n"));
				link = (String) row.get("link");
				link = Util.toAbsoluteUrl(url,link);
				
				item.setLink(link);

				dateStr = (String) row.get("time");
				date = null;
				if (dateStr != null) {
					// The date format is inferred once, from the first non-empty time string, and
					// reused for every later row, so all rows are parsed as if they share that
					// format.
					if (dateFormat == null && dateStr.length() != 0)
						dateFormat = Util.parseDateFormatStr(dateStr.trim());

					date = Util.parseDate(dateStr.trim(), dateFormat);
				}

				item.setPubDate(date);
				
				item.setDescription((String) row.get("description"));
				
				
				// parseDate returns epoch 0 as its "no date" value, so items with no usable
				// publish date are stamped with the fetch time instead.
				if ( date == null || date.getTime() == 0)
					item.setFetchDate(new Date());
				channelDocument.addItem(item);
			}
		}

		return channelDocument;

	}
	
	public static String getHostPartOfUrl(String urlStr) {
		String hosturl = "";
		URL url = null;
		try {
			url = new URL(urlStr);
			hosturl = url.getProtocol() + "://" + url.getHost()
					+ (url.getPort() > 0 ? ":" + url.getPort() : "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hosturl;
	}
	
	/**
	 * The locale default LONG/SHORT format is tried first, then the patterns in order; the first
	 * one whose parse sets no error index wins. Because a match only needs a prefix, longer
	 * patterns come first: "2008-05-01 10:30:00" is taken by "yyyy-MM-dd HH:mm:ss" before
	 * "yyyy-MM-dd HH:mm" is reached. If nothing matches, the last pattern tried ("HH:mm") is
	 * returned.
	 */
	public static DateFormat parseDateFormatStr(String datestr) {
		final String[] dateFormatStrs = { "EEE, d MMM yyyy HH:mm:ss z",
				"EEE, d MMM yyyy HH:mm:ss", "EEE,d MMM yyyy HH:mm:ss z",
				"MMM d, yyyy HH:mm:ss z", "EEE,d MMM yyyy HH:mm:ss",
				"d MMM yyyy HH:mm:ss z", "yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd HH:mm", "MM.dd", "EEE, d MMM yyyy HH:mm:ss Z",
				"yyyy-MM-dd'T'HH:mm:ss", "yyyy年MM月dd日", "d MMM yyyy",
				"yyyy-MM-dd", "MM-dd HH:mm", "HH:mm" };
		// Aligned by index with dateFormatStrs, 16 entries each; CHINA pairs with the pattern that
		// uses Chinese characters.
		final Locale[] dateLocales = { Locale.US, Locale.US, Locale.US,
				Locale.US, Locale.US, Locale.US, Locale.US, Locale.US,
				Locale.US, Locale.US, Locale.US, Locale.CHINA, Locale.US,
				Locale.US, Locale.US, Locale.US };

		Date date;
		DateFormat dateFormat = null;
		try {
			//默认的日期格式
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.SHORT);
			// This form of parse throws when no prefix parses, which drops through to the pattern
			// list.
			date = dateFormat.parse(datestr);
			System.out.println("*********** parse date succ:" + datestr + ":"
					+ date);
			return dateFormat;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < dateFormatStrs.length; i++) {
			dateFormat = new SimpleDateFormat(dateFormatStrs[i], dateLocales[i]);
			try {
				ParsePosition pos = new ParsePosition(0);
				date = null;
				date = dateFormat.parse(datestr, pos);

				if (pos.getErrorIndex() == -1) {
					return dateFormat;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dateFormat;
	}
	/**
	 * A missing year, month or day defaults to 1970-01-01. A year of 70 is replaced with the
	 * current year, e.g. "05.01" becomes May 1 of this year; a time-only value such as "10:30"
	 * also moves to today's date. A time of exactly 00:00 stays on January 1. Calendar.MONTH and
	 * Date months are both zero-based. Null or empty input, a null format, or a parse error all
	 * yield epoch 0.
	 */
	public static Date parseDate(String datestr, DateFormat dateFormat) {
		if (datestr == null || dateFormat == null || "".equals(datestr)) {
			return new Date(0);
		}

		ParsePosition pos = new ParsePosition(0);
		Date date = null;
		try {
			date = dateFormat.parse(datestr, pos);

			if (!(new Date(0).equals(date)) && date.getYear() == 70) {
				//it's type 1 date but no year info
				date.setYear(Calendar.getInstance().get(Calendar.YEAR)-1900);
				if(date.getMonth() == 0 && date.getDate() == 1 && (date.getHours() != 0 || date.getMinutes() != 0)){
					//it's type 2 date but no year info
					date.setMonth(Calendar.getInstance().get(Calendar.MONTH));
					date.setDate(Calendar.getInstance().get(Calendar.DATE));
				}
				
			}

			if (pos.getErrorIndex() != -1) {
				date = new Date(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			date = new Date(0);
		}
		return date;
	}
	
	/**
	 * Replaces each of ? * / " < > : \ with an underscore, e.g. "a:b/c?.txt" becomes "a_b_c_.txt".
	 */
	public static String formatFileName(String fileName){
		String result = fileName;

		result = result.replaceAll("[\\?\\*\\/\\\"\\<\\>:\\\\]", "_");

		return result;
	}
	
	public static String toAbsoluteUrl(String baseUrl,String relativeUrl) {
		if(relativeUrl!=null){
			if (relativeUrl.startsWith("/")) {
				relativeUrl = getHostPartOfUrl(baseUrl) + relativeUrl;
			} else if (relativeUrl.startsWith(".")
					|| (!relativeUrl.toLowerCase().startsWith("http://") && !relativeUrl
							.toLowerCase().startsWith("https://") && !relativeUrl
							.toLowerCase().startsWith("ftp://"))) {
				try {
					URL url = new URL(baseUrl);
					String path = url.getPath();
					int index = path.lastIndexOf('/');
					if (index != -1) {
						relativeUrl = url.getProtocol() + "://" + url.getHost()
								+ (url.getPort() == -1 ? "" : (":" + url.getPort()))
								+ path.substring(0, index + 1) + relativeUrl;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			relativeUrl = baseUrl;
		}
	
		return relativeUrl;
	}
	
	/**
	 * A null url uses the template's source URL; a missing template or one with no extraction URL
	 * gives null.
	 */
	public static ChannelDocument getDocument(String templateId,String url){
		ChannelDocument document = null;
		try {
			HTMLTemplate template = HTMLTemplateManager.getTemplate(templateId);
			if (template != null && template.getUrl() != null) {
				if(url==null)url = template.getSourceUrl();
				Vector result = HTMLUtil.extractContent(url, template.getUrl());
				document = fromPropertiesToChannelDocument(result, url);
			}
				
		} catch (Exception e) {
			System.out.println(e);
		}

		return document;
	}
	
}
