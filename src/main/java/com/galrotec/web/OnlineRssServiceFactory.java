/*
 * Finds online RSS service implementations declared in extension.xml in the configured config
 * directory. The file is parsed lazily on the first getService or getAllServices call, and the
 * result is cached in a static map from id to a Properties object holding every attribute of an
 * rssService element. getService then loads the class named by the class attribute and calls its
 * static no-argument getInstance method by reflection to obtain the service. If the file is
 * missing, unparsable or has another root element, the map stays null and each later call tries
 * load again.
 */
package com.galrotec.web;

import com.galrotec.XMLUtil;
import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OnlineRssServiceFactory {

    private static final String EXTENSION_FILE_NAME = "extension.xml";
    /**
     * map stores the service attributes.
     * key:id
     * value:properties object
     */
    private static HashMap _services = null;

    public OnlineRssServiceFactory() {
    }

    public static OnlineRssService getService(String serviceId){
        OnlineRssService service = null;
        // The first call triggers parsing; later calls reuse the cached map.
        if(_services == null){
            load();
        }
        // Still null when load could not read the file or found a root other than rssExtension.
        if(_services == null){
            return null;
        }
        // An unknown serviceId gives null attributes, so null is returned.
        Properties serviceAttrs = (Properties)_services.get(serviceId);
        if(serviceAttrs != null){
            String className = serviceAttrs.getProperty("class");
            if(className != null){
                try {
                    // The class must expose a public static getInstance() with no parameters;
                    // invoke is given a null target because the method is static.
                    Class serviceClass = Class.forName(className);
                    Method getInstance = serviceClass.getMethod("getInstance");
                    service = (OnlineRssService)getInstance.invoke(null);
                }
                catch (Exception e) {
                    // A missing class, missing method or wrong result type is printed here, and
                    // the method returns null.
                    e.printStackTrace();
                }
            }
        }
        return service;
    }

    /**
     * @return map about service properties.
     * key:id  value:properties object holding the attributes of the rssService element
     */
    public static HashMap getAllServices() {
        // Returns the cached map itself, or null when loading failed, so changes made by a caller
        // are seen by getService.
        if(_services == null){
            load();
        }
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
            // The root name is compared ignoring case.
            if(!"rssExtension".equalsIgnoreCase(element.getNodeName()))
            {
                return;
            }
            // The map is created only after the root check, so a wrong root leaves _services null
            // and load runs again on the next call.
            _services = new HashMap();
            NodeList children = element.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Logger.log("child element:" + children.item(j));
                if (children.item(j) instanceof Element) {
                    Element childEle = (Element) children.item(j);
                    // Only extension elements whose point attribute is exactly com.galrotec.web.service
                    // are read. The same file also holds the search-engine extensions, which are
                    // skipped here.
                    if (!"extension".equalsIgnoreCase(childEle.getNodeName()) ||
                            !"com.galrotec.web.service".equals(childEle.getAttribute(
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
                            // rssService is matched case-sensitively, unlike the extension
                            // element.
                            if(!"rssService".equals(serviceEle.getNodeName())){
                                continue;
                            }
                            else{
                                Logger.log("get rss service");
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
                                // Every attribute is copied by name, so <rssService id="a"
                                // class="x.Y"/> gives {id=a, class=x.Y}.
                                serviceAttrs.put(node.getNodeName(), node.getNodeValue());
                                Logger.log("get attr:" + node.getNodeName() + ":" + node.getNodeValue());
                            }
                            // A later rssService with the same id replaces the earlier entry.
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
