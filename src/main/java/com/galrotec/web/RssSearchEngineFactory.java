/*
 * Reads search-engine declarations from extension.xml in the configured config directory and
 * caches them in a static map from id to a Properties object holding every attribute of an
 * rssSearch element. Parsing happens lazily on the first getService or getAllServices call, and
 * getService returns the attribute set itself instead of building an object from it. When the file
 * is missing, unparsable or has a root other than rssExtension, the map stays null and each later
 * call tries load again. The cache is separate from the one in OnlineRssServiceFactory, so each
 * factory parses the file for itself.
 */
package com.galrotec.web;

import com.galrotec.XMLUtil;
import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;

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

public class RssSearchEngineFactory {

    private static final String EXTENSION_FILE_NAME = "extension.xml";
    /**
     * map stores the search engine attributes.
     * key:id
     * value:properties object
     */
    private static HashMap _services = null;

    public RssSearchEngineFactory() {
    }

    public static Properties getService(String serviceId){
        // The first call triggers parsing; later calls reuse the cached map.
        if(_services == null){
            load();
        }
        // Still null when the file could not be read or its root was not rssExtension.
        if(_services == null){
            return null;
        }
        // Returns the cached Properties object itself, or null for an unknown id, so a caller
        // changing it changes what later calls see.
        return (Properties)_services.get(serviceId);
    }

    /**
     * @return map about service properties.
     * key:id  value:properties object holding the attributes of the rssSearch element
     */
    public static HashMap getAllServices() {
        if(_services == null){
            load();
        }
        // May be null when loading failed, and it is the live cache rather than a copy.
        return _services;
    }

    private static void load(){
        Configuration config = Configuration.getInstance();
        String configPath = config.getConfig_path();
        String extensionFile = configPath + File.separator + EXTENSION_FILE_NAME;
        try {
            FileInputStream is = new FileInputStream(extensionFile);
            DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();
            Document document = null;
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(is);
                Logger.log("parse extension file ok. Document:" + document);
            }catch(Exception e){
                e.printStackTrace();
            }
            // A parse failure is printed and leaves document null, so _services stays null.
            if(document == null) return;
            Element element = document.getDocumentElement();
            Logger.log("get element:" + element);
            Logger.log("get element:" + element.getNodeName());
            if(!"rssExtension".equalsIgnoreCase(element.getNodeName()))
            {
                return;
            }
            // Created only after the root check, so a wrong root leaves _services null and load
            // runs again on the next call.
            _services = new HashMap();
            NodeList children = element.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Logger.log("child element:" + children.item(j));
                if (children.item(j) instanceof Element) {
                    Element childEle = (Element) children.item(j);
                    // Only the com.galrotec.web.search extension point is read here; service extensions
                    // in the same file are skipped.
                    if (!"extension".equalsIgnoreCase(childEle.getNodeName()) ||
                            !"com.galrotec.web.search".equals(childEle.getAttribute(
                        "point"))) {
                        continue;
                    }
                    Logger.log("get extesion web service");
                    NodeList services = childEle.getChildNodes();
                    Element serviceEle = null;
                    Properties serviceAttrs = null;
                    String id = null;
                    for(int k= 0;k < services.getLength(); k++){
                        if(services.item(k) instanceof Element){
                            serviceEle = (Element) services.item(k);
                            Node node = null;
                            NamedNodeMap attrs = null;
                            // rssSearch is matched case-sensitively, while extension ignores case.
                            if(!"rssSearch".equals(serviceEle.getNodeName())){
                                continue;
                            }
                            else{
                                Logger.log("get rss search");
                            }
                            id = serviceEle.getAttribute("id");
                            if(id == null){
                                continue;
                            }
                            serviceAttrs = new Properties();
                            serviceAttrs.put("id", id);
                            attrs = serviceEle.getAttributes();
                            for(int l =0; l < attrs.getLength(); l++){
                                node = attrs.item(l);
                                // Every attribute is copied by name, so <rssSearch id="s"
                                // url="u"/> gives {id=s, url=u}.
                                serviceAttrs.put(node.getNodeName(), node.getNodeValue());
                                Logger.log("get attr:" + node.getNodeName() + ":" + node.getNodeValue());
                            }
                            // A later rssSearch with the same id replaces the earlier entry.
                            _services.put(id, serviceAttrs);
                        }
                    }
                }
            }
        }catch(Exception e){
            // A missing extension file is reported here, through the exception thrown by
            // FileInputStream.
            e.printStackTrace();
        }
    }

}
