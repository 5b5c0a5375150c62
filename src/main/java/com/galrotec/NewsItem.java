/*
 * Holds a feed item's text fields, its publication and fetch dates, and two flags, and renders
 * them either as an XML item element or as a standalone UTF-8 HTML page. Both renderings format
 * dates through one GMT formatter and escape text through Channel.xmlEncode, with one exception:
 * the HTML description is inserted as markup. Identity rests on the link and title alone, so dates
 * and flags never affect equals or hashCode.
 */
package com.galrotec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One news item of a channel. toXml writes the item element that ChannelDocument reads back.
 */
public class NewsItem {
	String title = null;
	String description = null;
	String link = null;
	String author = null;
	/**
	 * toHtml treats a pubDate of null or epoch 0 as missing and shows fetchDate instead.
	 */
	Date pubDate = null;
	Date fetchDate = null;
	/**
	 * toXml always writes both flags, as true or false, unlike the optional elements.
	 */
	boolean isRead = false;
	boolean isViewed = false;

	public NewsItem() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String m_title) {
		this.title = m_title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String m_description) {
		this.description = m_description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String m_link) {
		this.link = m_link;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String m_author) {
		this.author = m_author;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date m_pubDate) {
		this.pubDate = m_pubDate;
	}

	public Date getFetchDate() {
		return fetchDate;
	}

	public void setFetchDate(Date m_fetchDate) {
		this.fetchDate = m_fetchDate;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean m_isRead) {
		this.isRead = m_isRead;
	}

	public boolean isViewed() {
		return isViewed;
	}

	public void setViewed(boolean m_isViewed) {
		this.isViewed = m_isViewed;
	}

	// pubDate and fDate share the RSS date form, which Util.parseDateFormatStr recognises; GMT,
	// as a local zone name such as CST can stand for more than one zone
	private static String formatDate(Date date) {
		// A fresh formatter is made on each call because SimpleDateFormat is not thread-safe;
		// Locale.US keeps the EEE and MMM names English whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	public String toXml() {
		// The title element is always present; a null title gives an empty element.
		StringBuffer xmlStr = new StringBuffer("<item>");
		xmlStr.append("<title>").append(Channel.xmlEncode(title == null ? "" : title)).append("</title>");
		// Null optional fields are left out entirely rather than written as empty elements.
		if (description != null)
			xmlStr.append("<description>").append(Channel.xmlEncode(description)).append("</description>");
		if (link != null)
			xmlStr.append("<link>").append(Channel.xmlEncode(link)).append("</link>");
		if (author != null)
			xmlStr.append("<author>").append(Channel.xmlEncode(author)).append("</author>");
		if (pubDate != null)
			xmlStr.append("<pubDate>").append(formatDate(pubDate)).append("</pubDate>");
		// Appending a boolean writes the text true or false.
		xmlStr.append("<isRead>").append(isRead).append("</isRead>");
		xmlStr.append("<isViewed>").append(isViewed).append("</isViewed>");
		if (fetchDate != null)
			xmlStr.append("<fDate>").append(formatDate(fetchDate)).append("</fDate>");
		xmlStr.append("</item>");
		return xmlStr.toString();
	}

	/**
	 * A page for the browser view: the title as a link, then the date, author and description.
	 */
	public String toHtml() {
		StringBuffer html = new StringBuffer("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>");
		// A null link gives an empty href. The link goes in unescaped, while the title is escaped.
		html.append("<h3><a href=\"").append(link == null ? "" : link).append("\">")
			.append(Channel.xmlEncode(title == null ? "" : title)).append("</a></h3>");
		// Example: if pubDate is null or new Date(0), fetchDate is shown. If both are missing, no
		// date paragraph is written.
		Date date = (pubDate == null || pubDate.getTime() == 0) ? fetchDate : pubDate;
		if (date != null)
			html.append("<p>").append(formatDate(date)).append("</p>");
		if (author != null)
			html.append("<p>").append(Channel.xmlEncode(author)).append("</p>");
		// The description is not escaped, so any markup it carries is rendered.
		if (description != null)
			html.append("<div>").append(description).append("</div>");
		html.append("</body></html>");
		return html.toString();
	}

	/**
	 * Two items are the same news when their links and titles match.
	 */
	public boolean equals(Object object) {
		// instanceof is also false for null, so equals(null) returns false.
		if (!(object instanceof NewsItem))
			return false;
		NewsItem item = (NewsItem) object;
		// A null field matches only null. For example, two items with null links and equal titles
		// are equal.
		return same(link, item.link) && same(title, item.title);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		// Uses the same two fields as equals, so equal items hash alike. With a null link and a
		// null title the result is 0.
		return (link == null ? 0 : link.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
	}
}
