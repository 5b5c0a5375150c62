package com.galrotec.util;

/**
 * A template for an HTML channel: url is the file that holds the marked page structure,
 * sourceUrl the page it was made from.
 */
public class HTMLTemplate {
	private String id = null;
	private String name = null;
	private String url = null;
	private String sourceUrl = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
}
