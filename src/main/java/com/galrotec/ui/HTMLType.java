package com.galrotec.ui;

/**
 * An HTML fragment carried by HTMLTransfer.
 */
public class HTMLType {
	public String htmlStr = null;
}
