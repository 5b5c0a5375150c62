package com.galrotec;

/**
 * A feed address to fetch, with its channel type, refresh interval (ms), last fetch time and, for
 * HTML channels, the id of the template that extracts the items.
 */
public class RssSeed {
	private String xmlUrl = null;
	private int type = 0;
	private long lastUpdateTime = 0;
	private int interval = 0;
	private String template = null;

	public RssSeed(String xmlUrl, int type, long lastUpdateTime, int interval, String templateId) {
		this.xmlUrl = xmlUrl;
		this.type = type;
		this.lastUpdateTime = lastUpdateTime;
		this.interval = interval;
		this.template = templateId;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String templateId) {
		this.template = templateId;
	}
}
