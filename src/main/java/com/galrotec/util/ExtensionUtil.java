/*
 * Reads extension.xml from the configured config folder and returns, for one extension point, a
 * map from each matching item's id attribute to a Properties holding all of that item's
 * attributes. The root must be named rssExtension; under it, only "extension" elements whose point
 * attribute equals extesionPointName are searched, and within those only child elements named
 * itemName are taken. A parse failure or a wrong root gives null. A missing file or any later
 * exception is only printed and gives whatever map was built so far, possibly empty.
 */
package com.galrotec.util;

import com.galrotec.XMLUtil;
import com.galrotec.ui.Configuration;
import com.galrotec.ui.RssReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionUtil {
	private static final String EXTENSION_FILE_NAME = "extension.xml";

	public static HashMap getExtensions(
			String extesionPointName, 
			String itemName) {
		Configuration config = Configuration.getInstance();
		String configPath = config.getConfig_path();
		String extensionFile = configPath + File.separator +
			EXTENSION_FILE_NAME;
		
		//the return value
		HashMap extensions = new HashMap();
		try {
			FileInputStream is = new FileInputStream(extensionFile);
			
			DocumentBuilderFactory factory=XMLUtil.getDocumentBuilderFactory();
			
			Document document=null;
			try {
				DocumentBuilder builder=factory.newDocumentBuilder();
				document=builder.parse(is);
				Logger.log("parse extension file ok. Document:"+document);
			} catch(Exception e) {
				e.printStackTrace();
			}
			is.close();
			// A document that could not be parsed yields null, while a file that could not be
			// opened falls to the outer catch and yields the empty map.
			if (document == null)
				return null;
			Element element=document.getDocumentElement();
			Logger.log("get element:"+element);
			Logger.log("get element:"+element.getNodeName());
			// The root name is matched ignoring case, but the point value and itemName below are
			// matched exactly.
			if (!("rssExtension".equalsIgnoreCase(element.getNodeName()))) {
				//not right file
				return null;
			}
			NodeList children = element.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Logger.log(
					"child element:"
						+ children.item(j));
				if (children.item(j) instanceof Element) {
					Element childEle =
						(Element) children.item(j);
					if ("extension".equalsIgnoreCase(childEle.getNodeName())) {
						if (extesionPointName.equals(
							childEle.getAttribute("point"))) {
							Logger.log("get extesion web service");
							NodeList services =
								childEle.getChildNodes();
							Element serviceEle = null;
							Properties serviceAttrs = null;
							String id = null;
							for (int k=0; k <services.getLength();k++) {
								if (services.item(k) instanceof Element) {
									serviceEle =
										(Element) services.item(k);
									NamedNodeMap attrs = null; 
									if (itemName.equals(serviceEle.getNodeName())) {
										Logger.log("get rss service");
										id = serviceEle.getAttribute("id");
										if (id != null) {
											serviceAttrs = new Properties();
											serviceAttrs.put("id", id);
											//get attrs
											attrs = serviceEle.getAttributes();
											Node node = null;
											String value = null;
											for (int l=0; l<attrs.getLength();l++) {
												node = attrs.item(l);
												value = node.getNodeValue();
												// A value such as "$title.key" is replaced by the
												// resource string for "title.key"; other values are
												// stored as written, and the log line below shows
												// the unresolved value.
												if (value != null && value.startsWith("$")) {
													//resolve the value as a resource key
													value = RssReader.getResourceString(value.substring(1));
												}
												serviceAttrs.put(node.getNodeName(), value);
												Logger.log("get attr:"+node.getNodeName()+":"+node.getNodeValue());
											}										
											// Items sharing an id replace each other, so the last
											// one in document order wins.
											extensions.put(id, serviceAttrs);
										}
									}//get item
								}//end of check service
							} //end of go through services	
						}//end of extesion
					}//end of extensions							
				}
			}//end of go through the children of rss extension.
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extensions;
	}
}
