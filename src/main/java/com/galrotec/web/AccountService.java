/*
 * Keeps an in-memory map from service id to Account and stores it as accounts.xml in the data
 * directory named by Configuration. load rebuilds the map from that file, and getAccount,
 * addAccount and removeAccount read and change it in memory only. save writes the current map back
 * through toXml, which passes each value through escapeXml so that load can parse the saved file
 * again. Nothing reaches disk until save is called.
 */
package com.galrotec.web;

import com.galrotec.XMLUtil;
import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;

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

public class AccountService {

    private static final String ACCOUNT_FILE_NAME = "accounts.xml";
    /**
     * Keys are service id strings and values are Account objects; the map uses raw types, so the
     * casts in getAccount and toXml rely on only these types being put in.
     */
    private HashMap _accounts = new HashMap();

    public AccountService() {
    }

    public Account getAccount(String serviceId){
        // Returns null when no account is stored under serviceId.
        return (Account) _accounts.get(serviceId);
    }

    public void addAccount(String serviceId, Account account){
        // Replaces any account already stored under the same serviceId.
        _accounts.put(serviceId, account);
    }

    public void removeAccount(String serviceId){
        _accounts.remove(serviceId);
    }

    public void load(){
        // Clearing first means a missing, unparsable or wrongly rooted file leaves the map empty
        // rather than keeping earlier entries.
        _accounts.clear();
        Configuration config = Configuration.getInstance();
        String dataPath = config.getData_path();
        // Builds the same path as getAccountFile, so load and save use one file.
        String accountFile = dataPath + File.separator + ACCOUNT_FILE_NAME;
        try {
            FileInputStream is = new FileInputStream(accountFile);
            DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();
            Document document = null;
            try {
            DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(is);
                Logger.log("parse extension file ok. Document:" + document);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // A parse failure is printed and leaves document null, so load stops with an empty
            // map.
            if(document == null) return;
            Element element = document.getDocumentElement();
            Logger.log("get element:" + element.getNodeName());
            // The root name is compared ignoring case, so ACCOUNTS is accepted too; any other root
            // gives an empty map.
            if (!"accounts".equalsIgnoreCase(element.getNodeName())) {
                return;
            }
            NodeList children = element.getChildNodes();
            String id = null;
            Account account = null;
            for (int j = 0; j < children.getLength(); j++) {
                Logger.log("child element:" + children.item(j));
                if (children.item(j) instanceof Element) {
                    Element childEle = (Element) children.item(j);
                    if (!"account".equalsIgnoreCase(childEle.getNodeName())) {
                        continue;
                    }
                    NodeList accountChildren = childEle.getChildNodes();

                    account = new Account();
                    // id is reset for each account element, so an account without an id child is
                    // stored under a null key instead of the previous account's id.
                    id = null;
                    Node childnode;
                    for (int i = 0; i < accountChildren.getLength(); i++) {
                        childnode = accountChildren.item(i);
                        // The id tag is matched case-sensitively, while username and password
                        // ignore case; only the first child node is read, so <id>feed1</id> yields
                        // feed1.
                        if ("id".equals(childnode.getNodeName())) {
                            if (childnode.getFirstChild() != null) {
                                id = childnode.getFirstChild().getNodeValue();
                            }
                        }
                        else if ("username".equalsIgnoreCase(childnode.getNodeName())) {
                            if (childnode.getFirstChild() != null) {
                                account.setUserName(childnode.getFirstChild().getNodeValue());
                            }
                        }
                        else if ("password".equalsIgnoreCase(childnode.getNodeName())) {
                            if (childnode.getFirstChild() != null) {
                                account.setPassword(childnode.getFirstChild().getNodeValue());
                            }
                        }
                    }
                    // A later account element with the same id replaces the earlier one in the
                    // map.
                    _accounts.put(id, account);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void save(){
            String accountFile = getAccountFile();
              File file = new File(accountFile);
              try {
                  FileOutputStream os = new FileOutputStream(file);
                  // The bytes are UTF-8 to match the encoding named in the header that toXml
                  // writes.
                  os.write(toXml().getBytes("UTF-8"));
                  os.close();
              }
              catch (Exception e) {
                  e.printStackTrace();
              }
    }

    private String getAccountFile(){
        Configuration config = Configuration.getInstance();
        String dataPath = config.getData_path();
        return dataPath + File.separator + ACCOUNT_FILE_NAME;
    }

    public String toXml(){
        StringBuffer xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<accounts>");
        // Walks a shallow copy of the map, so the key set being iterated is not the live one.
        HashMap cloneAccounts = (HashMap)_accounts.clone();
        Set keys = cloneAccounts.keySet();
        Iterator it = keys.iterator();
        String id = null;
        Account account = null;
        while(it.hasNext()){
            id = (String) it.next();
            account = (Account)cloneAccounts.get(id);
            // Each account becomes one line such as
            // <account><id>a</id><username>u</username><password>p</password></account>; a null
            // username or password is written as an empty element.
            xmlBuffer.append("<account><id>")
            .append(escapeXml(id)).append("</id>").append("<username>")
            .append(escapeXml(account.getUserName())).append("</username>").append("<password>")
            .append(escapeXml(account.getPassword())).append("</password></account>\n");
        }
        xmlBuffer.append("</accounts>");
        return xmlBuffer.toString();
    }

    // Escapes markup characters so values cannot break the saved XML.
    private static String escapeXml(String value){
        // Null becomes an empty string, which load reads back as an element with no text, leaving
        // that field unset.
        if(value == null){
            return "";
        }
        StringBuffer escaped = new StringBuffer();
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            // For example, a password a<b&c is written as a&lt;b&amp;c, and the parser turns it
            // back into a<b&c on load.
            switch(c){
                // Ampersand must be escaped too, or an existing sequence such as &lt; in a value
                // would be read back as <; it is written as &amp;lt;.
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
