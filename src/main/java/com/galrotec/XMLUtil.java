package com.galrotec;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLUtil {
	/**
	 * A non-validating factory that loads no external DTD, as old feeds name a DTD by URL.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return factory;
	}
}
