package com.galrotec.util;

import com.galrotec.XMLUtil;
import com.galrotec.ui.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * the template manager
 */
public class HTMLTemplateManager {
	private static final String TEMPLATE_FILE_NAME = "templates.xml";
	private static final String TEMPLATE_DB_FOLDER_NAME = "template";

	private static HashMap _templates = null;
	// set when the summary file exists but could not be read, so that save keeps it
	private static boolean _loadFailed = false;

	/**
	 * Loads on first use; returns null for an unknown id. Synchronized with load, so that a
	 * worker asking while another loads waits for the whole map.
	 */
	public static synchronized HTMLTemplate getTemplate(String templateId) {
		if (_templates == null) {
			//load the configuration file
			load();
		}
		HTMLTemplate template = (HTMLTemplate)_templates.get(templateId);
		return template;
	}
	
	public static synchronized HashMap getAllTemplates() {
		if (_templates == null) {
			//load the configuration file
			load();
		}
		return _templates;
	}
	
	/**
	 * load template configuration
	 */
	public static synchronized void load() {
		// Clears the existing map in place so holders of getAllTemplates see the reload.
		if (_templates != null) {
			_templates.clear();
		} else {
			_templates = new HashMap();
		}
		_loadFailed = false;
		String templateFile = getTemplateFile();
		try {
			FileInputStream is = new FileInputStream(templateFile);			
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
			// On a parse failure or wrong root the map stays empty rather than null, so later
			// calls do not retry loading; save then leaves the file as it is.
			if (document == null) {
				_loadFailed = true;
				return;
			}
			Element element=document.getDocumentElement();
			Logger.log("get element:"+element.getNodeName());
			if (!("templates".equalsIgnoreCase(element.getNodeName()))) {
				//not right file
				_loadFailed = true;
				return ;
			}
			NodeList children = element.getChildNodes();
			String id = null;
			HTMLTemplate template = null;
			for (int j = 0; j < children.getLength(); j++) {
				Logger.log(
					"child element:"
						+ children.item(j));
				if (children.item(j) instanceof Element) {
					Element childEle =
						(Element) children.item(j);
					if ("template".equalsIgnoreCase(childEle.getNodeName())) {
						NodeList templateChildren = childEle.getChildNodes();
						template = new HTMLTemplate();
						for (int i = 0; i < templateChildren.getLength(); i++) {
							// Only element children named id, name, url or sourceUrl are read;
							// text nodes do not match these names.
							Node childnode = templateChildren.item(i);
							if ("id".equals(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null) {
									//remember id
									id = childnode.getFirstChild().getNodeValue();
									template.setId(id);
								}
							} else if ("name".equalsIgnoreCase(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null) {
									template.setName(childnode.getFirstChild().getNodeValue());
								}
							} else if ("url".equalsIgnoreCase(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null) {
									template.setUrl(childnode.getFirstChild().getNodeValue());
								}
							} else if ("sourceUrl".equalsIgnoreCase(childnode.getNodeName())) {
								if (childnode.getFirstChild() != null) {
									template.setSourceUrl(childnode.getFirstChild().getNodeValue());
								}
							}
						}
						// id is not reset per template, so a template without an id is stored
						// under the previous one's id and replaces it.
						_templates.put(id, template);
					}
				}
			}//end of childnodes
		} catch (Exception e) {
			e.printStackTrace();
			_loadFailed = new File(templateFile).exists();
		}
	}
	
	/**
	 * save template configuration; a summary file that load could not read is not overwritten
	 */
	public static void save() {
		if (_templates != null && !_loadFailed) {
			String templateFile = getTemplateFile();
			File file = new File(templateFile);
			try {
				FileOutputStream os = new FileOutputStream(file);
				// Output is UTF-8 to match the encoding declared in toXml.
				os.write(HTMLTemplateManager.toXml().getBytes("UTF-8"));
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String getTemplateFile() {
		Configuration config = Configuration.getInstance();
		String dataPath = config.getConfig_path();
		String templateFile = dataPath + File.separator + 
				TEMPLATE_FILE_NAME;	
		return templateFile;
	}

	private static String getTemplateDBFolder() {
		Configuration config = Configuration.getInstance();
		String dataPath = config.getData_path();
		String folder = dataPath + File.separator + 
				TEMPLATE_DB_FOLDER_NAME;	
		return folder;
	}	
	
	/**
	 * utility for transferring to xml string
	 */
	public static String toXml() {
		StringBuffer xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<templates>");
		// Iterates a shallow copy so the key set is not walked directly on the live map.
		HashMap cloneTemplates = (HashMap)_templates.clone();
		Set keys = cloneTemplates.keySet();
		Iterator it = keys.iterator();
		String id = null;
		HTMLTemplate template = null;
		while (it.hasNext()) {
			id = (String) it.next();
			template = (HTMLTemplate)cloneTemplates.get(id);
			xmlBuffer.append("<template><id>");
			xmlBuffer.append(xmlEncode(id));
			xmlBuffer.append("</id>");	
			xmlBuffer.append("<name>");
			// A null name is written as the text "null", which load reads back as a name.
			xmlBuffer.append(template.getName() == null ? null : xmlEncode(template.getName()));
			xmlBuffer.append("</name>");
			xmlBuffer.append("<url>");
			xmlBuffer.append(xmlEncode(template.getUrl()));
			xmlBuffer.append("</url>");
			xmlBuffer.append("<sourceUrl>");
			xmlBuffer.append(xmlEncode(template.getSourceUrl()));
			xmlBuffer.append("</sourceUrl>");
			xmlBuffer.append("</template>\n");
		}
		xmlBuffer.append("</templates>");
		return xmlBuffer.toString();
	}

	/**
	 * stores the template text in a file and registers the template
	 * 
	 * @return the id of the new template
	 */
	public static String addTemplate(String name, String url, String templateStr) {
		if (_templates == null) {
			//load the configuration file
			load();
		}
		HTMLTemplate template = new HTMLTemplate();
		template.setName(name);
		template.setSourceUrl(url);
		// The current time in the id keeps repeated adds of the same name distinct.
		template.setId(name+System.currentTimeMillis());
		try {
			template.setUrl(getTemplateDBFolder()+
						java.io.File.separator+
						Util.formatFileName(template.getId())+".txt");
			//save template string to a file
			FileOutputStream os =
				new FileOutputStream(template.getUrl());
			// Written in the platform default charset, unlike the summary file.
			os.write(templateStr.getBytes());
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The template is registered and saved even if writing its text file failed.
		_templates.put(template.getId(), template);
		//save the summary file
		save();
		return template.getId();
	}	

	/**
	 * removes the template and deletes its file
	 */
	public static void removeTemplate(String id) {
		if (_templates == null) {
			//load the configuration file
			load();
		}
		HTMLTemplate template = (HTMLTemplate)_templates.remove(id);
		if (template != null) {
			try {
				File file = new File(template.getUrl());
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//save the summary file
		save();
	}		
	
	/**
	 * Escapes "&" and "<", the characters that may not stand as themselves in XML element text.
	 */
	private static String xmlEncode(String source) {
		StringBuffer target = new StringBuffer();
		for (int i=0;i<source.length();i++) {
			if (source.charAt(i) == '&') {
				target.append("&amp;");
			} else if (source.charAt(i) == '<') {
				target.append("&lt;");
			} else {
				target.append(source.charAt(i));
			}
		}
		return target.toString();
	}
	
}
