/*
 * Turns a parsed DOM document into a Channel and a Vector of NewsItem objects, and writes them
 * back out as RSS 2.0 text. The static parseChannelDocument picks one of three walks by the root
 * element's name: rss, rdf:RDF or feed. Every walk fills one Channel and appends one NewsItem per
 * item or entry element. save writes toXml as UTF-8 to a file in the configured data directory
 * named by the channel id. load reparses that file and replaces only the items. getDataFile reads
 * m_channel, so setChannel must come before save or load.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// rss xml 文件 ，保存了 rss/channel 与 items
public class ChannelDocument {

	/**
	 * toXml and getDataFile read this without a null check, so it must be set before either is
	 * used.
	 */
	private Channel m_channel = null;
	/**
	 * Holds NewsItem objects; addItem calls add on it directly, so setItems or
	 * parseChannelDocument must have filled it first.
	 */
	private Vector  m_items = null;
	/**
	 * Inserted unescaped between the XML declaration and the rss root by toXml; null adds nothing.
	 */
	private String m_xmlHeader = null;

	/**
	 * With no base URL, links are kept exactly as the document gives them; load uses this form.
	 */
	public static ChannelDocument parseChannelDocument(Document doc) {
		return parseChannelDocument(doc,null);
	}
	// 静态的解析 rss 文件，生成 ChannelDocument 
	public static ChannelDocument parseChannelDocument(Document doc,String baseurl) {
		
		// Returns null for a null document or an unrecognised root. An rss root with another
		// version still returns a document, with an empty Channel and no items.
		if (doc == null)
			return null;
		
		// 初始化ChannelDocument
		ChannelDocument channelDoc = new ChannelDocument();
		Channel channel = new Channel();
		Vector  items = new Vector();
		
		Element element;
		String resourceType;
		// 生成 file 解析树
		element = doc.getDocumentElement();
		
		// The root name is compared case-insensitively, so "RSS" or "Feed" are also accepted.
		resourceType=element.getNodeName();
    	if("rss".equalsIgnoreCase(resourceType)||"rdf:RDF".equalsIgnoreCase(resourceType)||"feed".equalsIgnoreCase(resourceType)){
    		
    	}else{
    		return null;
    	}
		
		if("rss".equalsIgnoreCase(resourceType)){
			String version=element.getAttribute("version");
			if("2.0".equals(version)||"0.91".equals(version)||"0.92".equals(version)){
				
				Element channelEle=null;
				// Set from the first non-empty date string and reused for every later date in the
				// document. A feed that mixes date formats therefore parses its later dates with
				// the first format.
				DateFormat dateFormat=null;  //items 生成日期格式
				
				NodeList rssChildren= element.getChildNodes();
				for(int j = 0; j < rssChildren.getLength(); j++) {
					if(rssChildren.item(j) instanceof Element){
						channelEle =(Element)rssChildren.item(j);
						if("channel".equals(channelEle.getNodeName())){
							break;
						}
					}
				}
		    	 NodeList channelChildren = channelEle.getChildNodes();
				 for (int i = 0; i < channelChildren.getLength(); i++) {
						Node childnode = channelChildren.item(i);
					
					// Only title is matched case-sensitively; the other channel names are matched
					// ignoring case.
					if ("title".equals(childnode.getNodeName())) {
						channel.setTitle(getNodeContentValue(childnode));
					} else if ("id".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setId(childnode.getFirstChild()
									.getNodeValue());
					} else if ("description".equalsIgnoreCase(childnode
							.getNodeName())) {
						channel.setDescription(getNodeContentValue(childnode));
					} else if ("link".equalsIgnoreCase(childnode.getNodeName())) {
							String link = null;
							// Relative channel links are made absolute against baseurl through
							// Util.toAbsoluteUrl.
							if (baseurl != null) {
								link = Util.toAbsoluteUrl(baseurl, getNodeContentValue(childnode));
							} else {
								link =getNodeContentValue(childnode);
							}
							channel.setLink(link);
					} else if ("generator".equalsIgnoreCase(childnode
							.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setGenerator(childnode.getFirstChild()
									.getNodeValue());
					} else if ("item".equalsIgnoreCase((childnode
							.getNodeName()))) {
						// In RSS 2.0 the items sit inside channel. Each child of an item is
						// handled inside its own try, so an exception on one child only prints a
						// trace and the remaining children still fill the item.
						NewsItem newsItem = new NewsItem();
						NodeList itemChildren = childnode.getChildNodes();
						for (int k = 0; k < itemChildren.getLength(); k++) {
							Node itemnode = itemChildren.item(k);
						    try{
							if ("title".equalsIgnoreCase(itemnode.getNodeName())) {
								String title = null;
								title = getNodeContentValue(itemnode);
								// A title element with no text gives an empty title instead of
								// null.
								if (title == null)
									title = "";
								newsItem.setTitle(title);
							} else if ("description".equalsIgnoreCase(itemnode
									.getNodeName())) {
									newsItem.setDescription(getNodeContentValue(itemnode));
							} else if ("link".equalsIgnoreCase(itemnode
									.getNodeName())) {
									String link = null;
									if (baseurl != null) {
										// Item links are trimmed only when a base URL is given.
										// Without one, the text is kept untrimmed.
										link = getNodeContentValue(itemnode);
										if(link!= null)
										{
											link = link.trim();
										}
										link = Util.toAbsoluteUrl(baseurl, link);
									} else {
										link =getNodeContentValue(itemnode);
									}
									newsItem.setLink(link);
					
							} else if ("author".equalsIgnoreCase(itemnode
									.getNodeName())) {
								
								newsItem.setAuthor(getNodeContentValue(itemnode));
								
							} else if ("pubDate".equalsIgnoreCase(itemnode
									.getNodeName())||"dc:date".equalsIgnoreCase(itemnode
											.getNodeName())) {
								String datestr = null;
								datestr =getNodeContentValue(itemnode);
								if (datestr != null) {
									// An empty date string does not pick a format; parseDate is
									// still called with whatever format exists, possibly null.
									if (dateFormat == null&&datestr.length()!=0)
										dateFormat = Util
												.parseDateFormatStr(datestr);
									Date date = Util
											.parseDate(datestr, dateFormat);
									newsItem.setPubDate(date);
								}

							} else if ("isRead".equalsIgnoreCase(itemnode
									.getNodeName())) {
								if (itemnode.getFirstChild() != null)
									newsItem.setRead(Boolean
											.valueOf(itemnode.getFirstChild()
													.getNodeValue()));
							} else if ("isViewed".equalsIgnoreCase(itemnode
									.getNodeName())) {
								if (itemnode.getFirstChild() != null)
									newsItem.setViewed(Boolean
											.valueOf(itemnode.getFirstChild()
													.getNodeValue()));
							} else if ("fDate".equalsIgnoreCase(itemnode
									.getNodeName())) {
								String datestr = null;
								datestr = getNodeContentValue(itemnode);
								if (datestr != null) {
									if (dateFormat == null&&datestr.length()!=0)
										dateFormat = Util
												.parseDateFormatStr(datestr);
									Date date = Util
											.parseDate(datestr, dateFormat);
									newsItem.setFetchDate(date);
								}
							}
						    }catch(Exception e){
								e.printStackTrace();
							}
						}
						// An item whose publish date equals the epoch and has no fetch date is
						// stamped with the current time. An item with no date element keeps a null
						// publish date, because equals(null) is false, and is not stamped.
						if(new Date(0).equals(newsItem.getPubDate())&&newsItem.getFetchDate()==null){
							newsItem.setFetchDate(new Date());
						}
						items.add(newsItem);
					}
				}
		  } 
		}else if("rdf:RDF".equalsIgnoreCase(resourceType)){
			Element channelEle=null;
			DateFormat dateFormat=null;
				
			// channel 与 item 都是根节点的子元素
			NodeList rssChildren= element.getChildNodes();
			for(int j = 0; j < rssChildren.getLength(); j++) {
			    if(rssChildren.item(j) instanceof Element){
			    	channelEle =(Element)rssChildren.item(j);
			if("channel".equals(channelEle.getNodeName())){
	    	 NodeList channelChildren = channelEle.getChildNodes();
			 for (int i = 0; i < channelChildren.getLength(); i++) {
					Node childnode = channelChildren.item(i);
				 if ("title".equals(childnode.getNodeName())) {
						channel.setTitle(getNodeContentValue(childnode));
					} else if ("id".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setId(childnode.getFirstChild()
									.getNodeValue());
					} else if ("description".equalsIgnoreCase(childnode
							.getNodeName())) {
								// Unlike the rss walk, the RDF channel reads only the first child
								// node's value, so a CDATA section after leading whitespace is not
								// picked up.
								if (childnode.getFirstChild() != null)
							channel.setDescription(childnode.getFirstChild()
									.getNodeValue());
					} else if ("link".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null) {
							String link = null;
							if (baseurl != null) {
								link = Util.toAbsoluteUrl(baseurl, childnode.getFirstChild().getNodeValue());
							} else {
								 link = childnode.getFirstChild().getNodeValue();
							}
							channel.setLink(link);
						}
					}  else if ("dc:creator".equalsIgnoreCase(childnode
							.getNodeName())) {
						// dc:creator on the channel fills the generator field.
						if (childnode.getFirstChild() != null)
							channel.setGenerator(childnode.getFirstChild()
									.getNodeValue());
					}else if ("dc:date".equalsIgnoreCase(childnode
							.getNodeName())) {
					     
					}
			 }
			}else if("item".equals(channelEle.getNodeName())){
			    	
			   // RDF items handle title, description, link, author or dc:creator, dates and
			   // isRead; isViewed and fDate are not read here.
			   NewsItem newsItem = new NewsItem();
		       NodeList itemChildren = channelEle.getChildNodes();
		       for (int k = 0; k < itemChildren.getLength(); k++) {
				  Node itemnode = itemChildren.item(k);
				try{
				  if ("title".equalsIgnoreCase(itemnode.getNodeName())) {
							String title = null;
							if (itemnode.getFirstChild() != null)
								title = itemnode.getFirstChild().getNodeValue();
							if (title == null)
								title = "";
							newsItem.setTitle(title);
						} else if ("description".equalsIgnoreCase(itemnode
								.getNodeName())) {
							if (itemnode.getFirstChild() != null) {
								newsItem.setDescription(itemnode.getFirstChild()
										.getNodeValue());
							}
						} else if ("link".equalsIgnoreCase(itemnode
								.getNodeName())) {
							if (itemnode.getFirstChild() != null) {
								String link = null;
								if (baseurl != null) {
									link = Util.toAbsoluteUrl(baseurl, itemnode.getFirstChild().getNodeValue());
								} else {
									 link = itemnode.getFirstChild().getNodeValue();
								}
								newsItem.setLink(link);
							}
					
						} else if ("author".equalsIgnoreCase(itemnode
								.getNodeName())||"dc:creator".equalsIgnoreCase(itemnode
										.getNodeName())) {
							if (itemnode.getFirstChild() != null) {
								newsItem.setAuthor(itemnode.getFirstChild()
										.getNodeValue());
							}
							
						} else if ("dc:date".equalsIgnoreCase(itemnode
										.getNodeName())||"pubDate".equalsIgnoreCase(itemnode
												.getNodeName())) {
								String datestr = null;
								if (itemnode.getFirstChild() != null)
									datestr = itemnode.getFirstChild()
											.getNodeValue();
								if (datestr != null) {								
									if (dateFormat == null&&datestr.length()!=0)
										dateFormat = Util
												.parseDateFormatStr(datestr);
									Date date = Util
											.parseDate(datestr, dateFormat);
									newsItem.setPubDate(date);
								}

							} else if ("isRead".equalsIgnoreCase(itemnode
								.getNodeName())) {
							if (itemnode.getFirstChild() != null)
								newsItem.setRead(Boolean
										.valueOf(itemnode.getFirstChild()
												.getNodeValue()));
						}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
				// Same epoch rule as in the rss walk: an epoch publish date with no fetch date is
				// stamped with the current time.
				if(new Date(0).equals(newsItem.getPubDate())&&newsItem.getFetchDate()==null){
					newsItem.setFetchDate(new Date());
				}
				items.add(newsItem);
			}
			    }
			}
		
		}else if("feed".equalsIgnoreCase(resourceType)){
			String version=element.getAttribute("version");
			DateFormat dateFormat=null;
				    	 
			 // In this walk, entries are direct children of the root rather than of a channel
			 // element.
			 NodeList channelChildren = element.getChildNodes();
			 for (int i = 0; i < channelChildren.getLength(); i++) {
					Node childnode = channelChildren.item(i);
				 if ("title".equals(childnode.getNodeName())) {
						channel.setTitle(getNodeContentValue(childnode));
					} else if ("id".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setId(childnode.getFirstChild()
									.getNodeValue());
					} else if ("description".equalsIgnoreCase(childnode
							.getNodeName())) {
								if (childnode.getFirstChild() != null)
							channel.setDescription(childnode.getFirstChild()
									.getNodeValue());
					} else if ("link".equalsIgnoreCase(childnode.getNodeName())) {
						if (childnode.getFirstChild() != null) {
							String link = null;
							if (baseurl != null) {
								link = Util.toAbsoluteUrl(baseurl, childnode.getFirstChild().getNodeValue());
							} else {
								 link = childnode.getFirstChild().getNodeValue();
							}
							channel.setLink(link);
						}
					}  else if ("generator".equalsIgnoreCase(childnode
							.getNodeName())) {
						if (childnode.getFirstChild() != null)
							channel.setGenerator(childnode.getFirstChild()
									.getNodeValue());
					}else if ("entry".equalsIgnoreCase(childnode
							.getNodeName())) {
						NewsItem newsItem = new NewsItem();
						NodeList itemChildren = childnode.getChildNodes();
						for (int k = 0; k < itemChildren.getLength(); k++) {
							Node itemnode = itemChildren.item(k);
						    try{
						    if ("title".equalsIgnoreCase(itemnode.getNodeName())) {
								String title = null;
								if (itemnode.getFirstChild() != null)
									title = itemnode.getFirstChild().getNodeValue();
								if (title == null)
									title = "";
								newsItem.setTitle(title);
							} else if ("description".equalsIgnoreCase(itemnode
									.getNodeName())||"content".equalsIgnoreCase(itemnode
											.getNodeName())) {
								if (itemnode.getFirstChild() != null) {
									newsItem.setDescription(itemnode.getFirstChild()
											.getNodeValue());
								}
							} else if ("link".equalsIgnoreCase(itemnode
									.getNodeName())) {
								
								// A link with text uses that text, resolved against baseurl when
								// one is given. Otherwise the href attribute is taken as is,
								// without resolution. With neither, the link is set to null. When
								// an entry has several link elements, the last one wins.
								String link = null;
								if (itemnode.getFirstChild() != null) {
								     link=itemnode.getFirstChild().getNodeValue();
								     if (baseurl != null) {
								        link = Util.toAbsoluteUrl(baseurl,link);
							    	} 
							        newsItem.setLink(link);
								}else{
									if(itemnode.getAttributes()!=null){
										if(itemnode.getAttributes().getNamedItem("href")!=null){
										   link=itemnode.getAttributes().getNamedItem("href").getNodeValue();
										}
									}
									newsItem.setLink(link);
								}
								
							} else if ("author".equalsIgnoreCase(itemnode
									.getNodeName())) {
								// The text of each name child is read through getNodeContentValue,
								// so the last name child wins.
								NodeList authorChildren = itemnode.getChildNodes();
								for (int j = 0; j < authorChildren.getLength(); j++) {
									Node authorChildNode = authorChildren.item(j);
									if("name".equalsIgnoreCase(authorChildNode.getNodeName())){
									  newsItem.setAuthor(getNodeContentValue(authorChildNode));
									}
								}
									// Without a name child, the author's own text is taken.
									if (newsItem.getAuthor() == null && itemnode.getFirstChild() != null) {
										newsItem.setAuthor(itemnode.getFirstChild()
												.getNodeValue());
									}
						
							} else if ("created".equalsIgnoreCase(itemnode
									.getNodeName())) {
								String datestr = null;
								if (itemnode.getFirstChild() != null)
									datestr = itemnode.getFirstChild()
											.getNodeValue();
								if (datestr != null) {
									if (dateFormat == null&&datestr.length()!=0)
										dateFormat = Util
												.parseDateFormatStr(datestr);
									Date date = Util
											.parseDate(datestr, dateFormat);
									newsItem.setPubDate(date);
								}

							} else if ("isRead".equalsIgnoreCase(itemnode
									.getNodeName())) {
								if (itemnode.getFirstChild() != null)
									newsItem.setRead(Boolean
											.valueOf(itemnode.getFirstChild()
													.getNodeValue()));
							}
						    
						    }catch(Exception e){
								e.printStackTrace();
							}
						
						}
						// Same epoch stamping as the other walks.
						if(new Date(0).equals(newsItem.getPubDate())&&newsItem.getFetchDate()==null){
							newsItem.setFetchDate(new Date());
						}
						items.add(newsItem);
					}
				}
		
		
		}
		// All three walks arrive here, so a recognised root always yields a document, even when
		// the channel and item list are empty.
		channelDoc.setChannel(channel);
		channelDoc.setItems(items);
		
		return channelDoc;
		
	}

	public Channel getChannel() {
		return m_channel;
	}

	public void setChannel(Channel channel) {
		m_channel = channel;
	}

	public Vector getItems() {
		return m_items;
	}

	public void setItems(Vector items) {
		m_items = items;
	}

	/**
	 * No null check on m_items; see the field rule.
	 */
	public void addItem(NewsItem item)
	{
		m_items.add(item);
	}
	
	//替换 xml 的特殊字符
	private String xmlEncode(String source)
	{
		// Escaping is delegated to Channel so the channel and its items encode text the same way.
		return Channel.xmlEncode(source);
	}

	// 序列化 rss 文件
	public String toXml() {
		// The output is always an RSS 2.0 tree, whatever format was parsed.
		StringBuffer xmlStr = new StringBuffer();

		xmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(m_xmlHeader == null ? "" : m_xmlHeader).append("<rss version=\"2.0\"><channel>");
		// The title and id elements are written every time; the later fields are written only when
		// they are non-null.
		xmlStr.append("<title>").append(xmlEncode(m_channel.getTitle())).append("</title>");
		xmlStr.append("<id>").append(xmlEncode(m_channel.getId())).append("</id>");
		if (m_channel.getText() != null)
			xmlStr.append("<text>").append(xmlEncode(m_channel.getText())).append("</text>");
		if (m_channel.getDescription() != null)
			xmlStr.append("<description>").append(xmlEncode(m_channel.getDescription())).append("</description>");
		if (m_channel.getGenerator() != null)
			xmlStr.append("<generator>").append(xmlEncode(m_channel.getGenerator())).append("</generator>");
		if (m_channel.getLink() != null)
			xmlStr.append("<link>").append(xmlEncode(m_channel.getLink())).append("</link>");
		// Folder channels get no type element. Other channels write CHANNEL_TYPE_STR at index
		// getType(), so the type must be a valid index into that array.
		if (m_channel.getType() != Channel.CHANNEL_FOLDER)
			xmlStr.append("<type>").append(Channel.CHANNEL_TYPE_STR[m_channel.getType()]).append("</type>");
		if (m_channel.getXmlUrl() != null)
			xmlStr.append("<xmlUrl>").append(xmlEncode(m_channel.getXmlUrl())).append("</xmlUrl>");
		// 序列化 items
		if (m_items != null) {
			// Items are written from the last index down to the first, so the file holds them in
			// reverse Vector order.
			for (int i=m_items.size()-1; i>=0; i--) {  // 从最后items开始
				xmlStr.append(((NewsItem)m_items.get(i)).toXml());
			}
		}
		xmlStr.append("</channel></rss>");

		return xmlStr.toString();
	}

	// 持久化保存
	public void save() {
		// Any failure, including a rejected channel id from getDataFile, is only printed and the
		// save is skipped.
		try {
			// 路径保存 channel地址
			File file = getDataFile();
			FileOutputStream os = new FileOutputStream(file);
			// UTF-8 bytes match the encoding named in the declaration that toXml writes.
			os.write(toXml().getBytes("UTF-8"));
			// 关闭流
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 加载自己保存的 channel文件
	public void load() {
		// A missing file leaves the items unchanged. If the saved root is not recognised,
		// parseChannelDocument returns null, the getItems call inside the try throws, and the
		// exception is caught and printed, so the items again stay as they were.
		try {
			// 路径保存 channel地址
			File file = getDataFile();
			if(!file.exists()){
   	    		return;
   	    	}
			FileInputStream is = new FileInputStream(file);
			// A 40 KB buffer in front of the file stream for the parser.
			BufferedInputStream bufferedIs=new BufferedInputStream(is, 1024*40);
			
			Document document = null;
			DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(bufferedIs);
			
			// No base URL is passed, because saved links were already resolved when they were
			// first parsed.
			ChannelDocument channelDoc = parseChannelDocument(document);
			// 更新 items
			setItems(channelDoc.getItems());
			// 关闭流
			is.close();
		} catch (Exception e) {
			
			e.printStackTrace();
		}	
	}
	
    // channel 文件，必须位于数据目录之内
    private File getDataFile() throws IOException {
    	// The file name is the channel id joined to the configured data path, for example data
    	// path /data and id abc giving /data/abc.
    	String base = Configuration.getInstance().getData_path() + File.separator;
    	File file = new File(base + m_channel.getId());
    	String basePath = new File(base).getCanonicalPath();
    	// The trailing separator stops a sibling directory from passing the check. With /data/ as
    	// the base, /data2/x fails the startsWith test, while /data alone would wrongly match it.
    	if (!basePath.endsWith(File.separator)) {
    		basePath = basePath + File.separator;
    	}
    	// Canonical paths resolve ".." segments, so an id of ../x turns into /x, falls outside
    	// /data/, and raises IOException.
    	if (!file.getCanonicalPath().startsWith(basePath)) {
    		throw new IOException("Invalid channel id: " + m_channel.getId());
    	}
    	return file;
    }

    /**
     * With exactly one child, its value is returned; an element child gives null, since DOM
     * element nodes have no value. With several children, the first CDATA section's value is
     * returned, or the first child's value if there is none. With no children, or a null node, the
     * result is null. For example, "<title>\n<![CDATA[Hi]]>\n</title>" has three children and
     * returns "Hi".
     */
    private static String getNodeContentValue(Node node){
    	String result=null;
    	if(node!=null){
    	   NodeList children= node.getChildNodes();
    	   	if(children.getLength()==1){
	    		result=node.getFirstChild().getNodeValue();
	    	}else if(children.getLength()>1){
	    		// 查找 cdata-section
	    		Node child=null;
	    		for(int i=0;i<children.getLength();i++){
	    			child=children.item(i);
	    			if("#cdata-section".equalsIgnoreCase(child.getNodeName())){
	    				result=child.getNodeValue();
	    				break;
	    			}
	    		}
	    		if(result==null){
	    			result=node.getFirstChild().getNodeValue();
	    		}
    		   
	    	}
    	}
    	return result;
    }

	/**
	 * Stored as is and written unescaped by toXml, so the caller must supply well-formed markup.
	 */
	public void setXmlHeader(String header)
	{
		m_xmlHeader = header;
	}
}
