/*
 * Keeps a tree of feed channels and folders read from an OPML stream, and maps each feed url both
 * to one RssSeed and to the channels that read that url. The constructor parses the outline tree,
 * and each parsed non-folder channel registers its comma-separated urls, which creates a seed for
 * each url not yet seen and announces it to seed listeners. As a collector listener it stamps
 * refresh times, merges fetched items into the channels mapped to the seed's url and into any
 * channels registered under "*", and skips content whose item fingerprint matches the last one
 * stored for that url. Tree edits (add, move, remove, refresh) keep the url tables in step, and
 * saveAll writes the tree back as OPML and then saves each leaf channel's news items.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * 类ChannelsModel描述:
 * 频道集
 */
public class ChannelsModel implements RssCollectorListener, ChannelListener {
	String _title=null;
	String _version=null;
	/**
	 * 频道集的源
	 * key:url
	 * value:RssSeed
	 */
	Hashtable _seeds=null;
	/**所有的频道*/
	Vector _channels=null;
	/**
	 * Listeners told when a seed is added, updated or removed; the model holds no other link to
	 * the collector.
	 */
	Vector _seedsListeners=null;
	/**
	 * 频道的Url与频道Channel的对应关系
	 * key:url
	 * value:vector-->Channel
	 */
	Hashtable _urlToChannels=null;
	/**
	 * Receive channelsUpdateBegin and channelsUpdateEnd with the channels affected by a seed
	 * refresh.
	 */
	Vector _channelsModelListeners=null;
	/**
	 * Receive channel events that the model relays from every registered non-folder channel.
	 */
	Vector _channelListeners=null;
	
	/**
	 * 刷新源时的hashcode,如果同一源前后的hashcode相同，则认为新闻标题无变化，而不去刷新
	 * key:url
	 * value:hashcode
	 */
	Hashtable _seedHash=null;

	/**
	 * All collections are created before parsing, so a stream that fails to parse, lacks an opml
	 * root or has a version other than 1.0 or 1.1 still yields a usable empty model. Numeric
	 * attributes are parsed outside the try, so a non-numeric value such as maxNum="x" throws
	 * NumberFormatException out of the constructor.
	 */
	public ChannelsModel(InputStream is) {
		_seeds=new Hashtable();
		_channels=new Vector();
		_seedsListeners=new Vector();
		_urlToChannels=new Hashtable();
		_channelsModelListeners=new Vector();
		_channelListeners=new Vector();
		_seedHash=new Hashtable();
		
		DocumentBuilderFactory factory=XMLUtil.getDocumentBuilderFactory();
		Document document=null;
		try {
			DocumentBuilder builder=factory.newDocumentBuilder();
			document=builder.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (document==null) return ;
		Element element=document.getDocumentElement();
		// The root name is compared ignoring case, but the version must be exactly "1.0" or "1.1".
		if (!"opml".equalsIgnoreCase(element.getNodeName())) return;
		_version=element.getAttribute("version");
		if (!("1.1".equals(_version)||"1.0".equals(_version))) return;
		
		Element opmlEle=null;
		NodeList children=element.getChildNodes();
		for (int j=0;j<children.getLength();j++){
			if (! (children.item(j) instanceof Element)) continue;
			opmlEle=(Element)children.item(j);
			if ("head".equalsIgnoreCase(opmlEle.getNodeName())){
				NodeList headChildren=opmlEle.getChildNodes();
				for (int k=0;k<headChildren.getLength();k++){
					// Every title element under head is read, so if there are several the last one
					// sets _title.
					if ("title".equalsIgnoreCase(headChildren.item(k).getNodeName())&&
							(headChildren.item(k) instanceof Element)){
						_title=headChildren.item(k).getTextContent();
						if (Util.DEBUG) Logger.log("opml title:"+_title);
					}
				}
			}
			else if ("body".equalsIgnoreCase(opmlEle.getNodeName())){
				NodeList bodyList=opmlEle.getChildNodes();
				for (int k=0;k<bodyList.getLength();k++){
					if ("outline".equalsIgnoreCase(bodyList.item(k).getNodeName())&&
							bodyList.item(k) instanceof Element){
						// Only direct outline children of body become top-level channels; nested
						// outlines are attached to their parents by parseOutline.
						Channel channel=parseOutline(bodyList.item(k));
						_channels.add(channel);
						if (Util.DEBUG) Logger.log("get channel:"+channel.getTitle());
					}
				}
			}
		}
	} 
	/**
	 * 解析从XML文件读入的通道
	 * @param outlineEle 
	 * @return
	 */
	private Channel parseOutline(Node outlineEle){
		Channel channel=new Channel();
		
		NamedNodeMap nodemap=outlineEle.getAttributes();
		Node node=nodemap.getNamedItem("title");
		if (node!=null) channel.setTitle(node.getNodeValue());
		node=nodemap.getNamedItem("text");
		if (node!=null) channel.setText(node.getNodeValue());
		node=nodemap.getNamedItem("type");
		if (node!=null){
			// The loop starts at index 1, so the first entry of CHANNEL_TYPE_STR is never matched
			// and an outline naming it keeps the Channel default type; "html part" is accepted as
			// another spelling for the HTML type.
			for (int i=1;i<Channel.CHANNEL_TYPE_STR.length;i++){
				if (Channel.CHANNEL_TYPE_STR[i].equalsIgnoreCase(node.getNodeValue()))
					channel.setType(i);
				else if ("html part".equalsIgnoreCase(node.getNodeValue()))
					channel.setType(Channel.CHANNEL_HTML);
			}
		}
		node=nodemap.getNamedItem("xmlUrl");
		if (node!=null) channel.setXmlUrl(node.getNodeValue());
		node=nodemap.getNamedItem("filter");
		if (node!=null) channel.setFilter(node.getNodeValue());
		node=nodemap.getNamedItem("link");
		if (node!=null) channel.setLink(node.getNodeValue());
		node=nodemap.getNamedItem("generator");
		if (node!=null) channel.setGenerator(node.getNodeValue());
		node=nodemap.getNamedItem("maxNum");
		if (node!=null) channel.setMaxNum(Integer.parseInt(node.getNodeValue()));
		node=nodemap.getNamedItem("interval");
		if (node!=null) channel.setInterval(Integer.parseInt(node.getNodeValue()));
		node=nodemap.getNamedItem("expanded");
		if (node!=null) channel.setExpanded(Boolean.valueOf(node.getNodeValue()));
		node=nodemap.getNamedItem("id");
		if (node!=null) channel.setId(node.getNodeValue());
		node=nodemap.getNamedItem("isRead");
		if (node!=null) channel.setRead(Boolean.valueOf(node.getNodeValue()));
		node=nodemap.getNamedItem("needPrompt");
		if (node!=null) channel.setNeedPrompt(Boolean.valueOf(node.getNodeValue()));
		
		node=nodemap.getNamedItem("total");
		if (node!=null) channel.setTotal(Integer.parseInt(node.getNodeValue()));
		node=nodemap.getNamedItem("unreadNum");
		if (node!=null) channel.setUnreadNum(Integer.parseInt(node.getNodeValue()));
		node=nodemap.getNamedItem("click");
		// The stored click count is added to the new channel's count rather than set.
		if (node!=null) channel.addClickNum(Integer.parseInt(node.getNodeValue()));
		node=nodemap.getNamedItem("templateId");
		if (node!=null) channel.setTemplateId(node.getNodeValue());
		node=nodemap.getNamedItem("refTime");
		if (node!=null) channel.setLastDataRefreshTime(Long.parseLong(node.getNodeValue()));
		
		// Registering here means every parsed channel, nested or not, is in the url tables by the
		// time the constructor finishes.
		addChannel(channel);
		if (!(outlineEle instanceof Element)) return channel;
		Element ele=(Element)outlineEle;
		NodeList children=ele.getChildNodes();
		Channel childChannel=null;
		for (int k=0;k<children.getLength();k++){
			// Unlike the body loop, no instanceof check is made here; only nodes named outline are
			// parsed.
			if ("outline".equalsIgnoreCase(children.item(k).getNodeName())
					){
				childChannel=parseOutline(children.item(k));
				channel.addChild(childChannel);
				childChannel.setParent(channel);
			}
		}
		return channel;
	}
	/**
	 * @param sl
	 */
	public void addSeedListener(SeedListener sl){
		_seedsListeners.add(sl);
	}
	/**
	 * Listeners are called in registration order on the caller's thread.
	 */
	protected void notifySeedAdded(RssSeed seed){
		for (int i=0;i<_seedsListeners.size();i++){
			((SeedListener)_seedsListeners.get(i)).seedAdded(seed);
		}
	}
	/**
	 * Loads a sample OPML file from a fixed local path; the model is built and discarded, so only
	 * parse logging is visible.
	 */
	public static void main(String arg[]){
		File file=new File("c:\\示例频道列表.opml");
		FileInputStream is=null;
		try{
			is=new FileInputStream(file);
			new ChannelsModel(is);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 把逗号分隔的url字符串拆分为url列表
	 * @param urlStr
	 * @return
	 */
	private Vector getUrls(String urlStr){
		if (urlStr==null) return null;
		Vector resultUrls=new Vector();
		String url=null;
		StringTokenizer st=new StringTokenizer(urlStr,",");
		while (st.hasMoreTokens()){
			url=st.nextToken();
			resultUrls.add(url);
		}
		return resultUrls;
	}
	/**
	 * 找到通道对应的源(可能不存在，则建立)，维护urlToChannel的映射和源的列表
	 * 不考虑重复频道的问题
	 * @param channel
	 */
	private void addChannel(Channel channel){
		Vector urls=getUrls(channel.getXmlUrl());
		RssSeed seed=null;
		//类型0为文件夹
		if (channel.getType()!=Channel.CHANNEL_FOLDER){
			// Makes the model a relay for this channel's events to the model's own channel
			// listeners.
			channel.addChannelListener(this);
			String url=null;
			for (int i=0;i<urls.size();i++){
				url=(String)urls.get(i);
				Vector tmpChannels=null;
				if (_urlToChannels.get(url)==null){
					tmpChannels=new Vector();
					_urlToChannels.put(url,tmpChannels);
				}
				else 
					tmpChannels=(Vector)_urlToChannels.get(url);
				tmpChannels.add(channel);
				
				if ("*".equals(url)) continue; //'*'不应该加入到频道源的Hashtable中--！
				if (_seeds.get(url)==null){
					seed = new RssSeed(url,channel.getType(),0L,channel.getInterval(),channel.getTemplateId());
					_seeds.put(url,seed);
					notifySeedAdded(seed);
					if (Util.DEBUG) Logger.log("find seed:"+url);
				}
			}
		}
		else {
			for (int i=0;i<channel.getChildren().size();i++){
				Channel childChannel = (Channel)channel.getChildren().get(i);
				addChannel(childChannel);
			}
		}
	}
	/**
	 * 添加新的频道或者文件夹到maintree
	 * @param parent
	 * @param newChannel
	 */
	public void addChannel(Channel parent,Channel newChannel){
		//maintree
		if (parent == null) {
			_channels.add(newChannel);
		}
		else parent.addChild(newChannel);
		newChannel.setParent(parent);
		addChannel(newChannel);
	}
	/**
	 * Detaches the source first, then places it at the end of the top level (null target), inside
	 * a folder target, or just before a non-folder target. The target's index is taken after
	 * removal, so moving an item that sits before its target in the same list still lands it
	 * directly before the target. Url tables and seeds are not touched because they depend on
	 * urls, not on tree position.
	 */
	public void moveChannel(Channel sourceChannel,Channel targetChannel){
		//移动channel、folder到一个folder下
		Channel parentSourceChannel=sourceChannel.getParent();
		if (parentSourceChannel == null){
			_channels.remove(sourceChannel);
		}
		else 
			parentSourceChannel.removeChild(sourceChannel);
		
		if (targetChannel ==null) {
			_channels.add(sourceChannel);
			sourceChannel.setParent(null);
		}
		else if (targetChannel.getType() == Channel.CHANNEL_FOLDER){
			targetChannel.addChild(sourceChannel);
			sourceChannel.setParent(targetChannel);
		}
		else {
			//插入到target channel之前
			Channel parentTargetChannel=targetChannel.getParent();
			if (parentTargetChannel!=null){
				parentTargetChannel.insertChildAt(sourceChannel,parentTargetChannel.getChildren().indexOf(targetChannel));
			}
			else {
				_channels.insertElementAt(sourceChannel,_channels.indexOf(targetChannel));
			}
			sourceChannel.setParent(parentTargetChannel);
		}
	}
	
	/**
	 * 从Seed接收到Document
	 */
	public void contentReceived(ContentReceivedEvent event) {
		RssSeed seed=event.getSource();
		if (event.getContent()==null) {
			Logger.log("****no content received, return");
			// nothing could be fetched or parsed: the seed's channels are marked failed
			Vector failedChannels=(Vector)_urlToChannels.get(seed.getXmlUrl());
			for (int i=0;failedChannels!=null && i<failedChannels.size();i++)
				((Channel)failedChannels.get(i)).setLastRefreshStatus(false);
			return;
		}
		
		// The fingerprint is stored before any channel is updated, so the next delivery of the
		// same items is skipped even if merging them fails part way.
		Integer seedHashcode=(Integer)_seedHash.get(seed.getXmlUrl());
		Integer receivedHashcode=getNewsHashcode(((ChannelDocument)event.getContent()).
				getItems());
		Logger.log("get new content:"+seed.getXmlUrl()+":"+receivedHashcode);
				
		if (seedHashcode!=null && seedHashcode.equals(receivedHashcode)){
			//same
			if (Util.DEBUG) Logger.log("****seed hash code is equal, same content received, return:"+seed.getXmlUrl());
			return;
		}
		else {
			_seedHash.put(seed.getXmlUrl(),receivedHashcode);
		}
		
		Vector updatedChannels=null;
		if (_urlToChannels.get(seed.getXmlUrl())!=null)
			updatedChannels = (Vector)_urlToChannels.get(seed.getXmlUrl());
		
		if (updatedChannels!=null){
			for (int i=0;i<updatedChannels.size();i++){
				Channel channel=(Channel)updatedChannels.get(i);
				if (event.getContent()!=null){
					// A channel that was not loaded before the merge is unloaded again afterwards,
					// so a refresh leaves each channel's loaded state as it found it.
					boolean needUnload=true;
					if (channel.isLoaded) needUnload=false;
					Vector fetchedItems=((ChannelDocument)event.getContent()).getItems();
					boolean newItemsAdded=channel.addNewsItems(fetchedItems);
					// A non-empty fetch counts as a successful refresh even when no item is new;
					// newly added items mark the channel unread.
					if (fetchedItems!=null && fetchedItems.size()>0){
						channel.setLastRefreshStatus(true);
					}
					else {
						channel.setLastRefreshStatus(false);
					}
					if (newItemsAdded) 
						channel.setRead(false);
					
					if (needUnload)
						channel.unloadNewsItems();
				}  
				else {
					channel.setLastRefreshStatus(false);
				}
			}
		}
		// Channels registered under "*" receive items from every seed that delivers changed
		// content, and are always unloaded after merging.
		if (_urlToChannels.get("*")!=null)
			updatedChannels = (Vector)_urlToChannels.get("*");
		else updatedChannels=null;
		
		if (updatedChannels!=null){
			for (int i=0;i<updatedChannels.size();i++){
				Channel channel=(Channel)updatedChannels.get(i);
				if (event.getContent()!=null){
					boolean newItemsAdded=channel.addNewsItems(((ChannelDocument)event.getContent()).getItems());
					if (newItemsAdded)
						channel.setRead(false);
					
					channel.unloadNewsItems();
				} 
			}
		}
	}
	/**
	 * All channels mapped to the url get the same timestamp; listeners get only those channels,
	 * not the "*" ones. A url with no channels returns before any listener is told.
	 */
	public void seedRefreshBegin(RssSeed seed){
		Logger.log("ChannelsModel seed refresh begin");
		long refreshTime=System.currentTimeMillis();
		Channel channel=null;
		Vector channels=(Vector)_urlToChannels.get(seed.getXmlUrl());
		if (channels==null) return;
		for (int i=0;i<channels.size();i++){
			channel=(Channel)channels.get(i);
			channel.setLastRefreshTime(refreshTime);
		}
		for (int i=0;i<_channelsModelListeners.size();i++){
			ChannelsModelListener listener=(ChannelsModelListener)_channelsModelListeners.get(i);
			listener.channelsUpdateBegin(channels.toArray());
		}	
	}
	public void seedRefreshEnd(RssSeed seed){
		Logger.log("ChannelsModel seed refresh end");
		Vector urlChannels=(Vector)_urlToChannels.get(seed.getXmlUrl());
		Vector commonChannels=null;
		if (urlChannels==null) return;
		// The list is cloned so that appending the "*" channels for listeners does not add them to
		// this url's entry in _urlToChannels.
		Vector channels=(Vector)urlChannels.clone();
		if (_urlToChannels.get("*")!=null) {
			commonChannels=(Vector)_urlToChannels.get("*");
			channels.addAll(commonChannels);
		}
		for (int i=0;i<_channelsModelListeners.size();i++){
			ChannelsModelListener listener=(ChannelsModelListener)_channelsModelListeners.get(i);
			listener.channelsUpdateEnd(channels.toArray());
		}	
	}
	public Vector getChannels() {
		return _channels;
	}
	public Collection getSeeds() {
		return _seeds.values();
	}
	public void addChannelsModelListener(ChannelsModelListener listener) {
		_channelsModelListeners.add(listener);
	}
	public void removeChannelsModelListener(ChannelsModelListener listener) {
		_channelsModelListeners.remove(listener);
	}
	/**
	 * Writes the OPML to the configured path, closing the stream even if writing throws, and only
	 * then saves news items; any failure is printed and not rethrown.
	 */
	public void saveAll(){
		try {
			String defaultOpml=Configuration.getInstance().getConfig_path()+File.separator+
						Configuration.getInstance().getDefault_opml_name();
			File outputFile=new File(defaultOpml);
			FileOutputStream os=null;
			
			os=new FileOutputStream(outputFile);
			try {
				saveChannels(os);
			} finally {
				os.close();
			}
			
			saveNewsItems();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The version is written back as read, and a null title is written as the text "null" because
	 * of String.valueOf; each top-level channel serialises its own subtree through toXmlStr. Write
	 * errors are printed and the stream is left open for the caller to close.
	 */
	public void saveChannels(OutputStream os){
		try {
			os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes("UTF-8"));
			os.write(("<opml version=\""+_version+"\">\n").getBytes("UTF-8"));
			os.write("<head>".getBytes("UTF-8"));
			os.write((
			"<title>"+Channel.xmlEncode(String.valueOf(_title))+"</title>").getBytes("UTF-8"));
			os.write("</head>".getBytes("UTF-8"));
			os.write("<body>\n".getBytes("UTF-8"));
			for (int i=0;i<_channels.size();i++){
				os.write(((Channel)_channels.get(i)).toXmlStr().getBytes("UTF-8"));
			}
			os.write("</body>\n".getBytes("UTF-8"));
			os.write("</opml>".getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Works from getAllChannels, so only leaf channels save items; folders have none to write.
	 */
	public void saveNewsItems(){
		try {
			Vector leafChannels = getAllChannels();
			for (int i=0;i<leafChannels.size();i++){
				Channel channel=(Channel)leafChannels.get(i);
				if (channel.getType()!=Channel.CHANNEL_FOLDER)
					channel.saveNewsItems();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 读取频道的urls，更新对应的RssSeed
	 * @param channel
	 */
	public void refreshChannel(Channel channel){
		Channel childChannel = null;
		RssSeed seed = null;
		Vector urls=null;
		if (channel.getType()==Channel.CHANNEL_FOLDER){
			Vector children=channel.getChildren();
			for (int i=0;i<children.size();i++){
				childChannel = (Channel)children.get(i);
				refreshChannel(childChannel);
			}
		}
		else {
			urls=getUrls(channel.getXmlUrl());
			String url=null;
			for (int i=0;i<urls.size();i++){
				url=(String)urls.get(i);
				if (_seeds.get(url)==null || "*".equals(_seeds.get(url))) continue;
				seed=(RssSeed)_seeds.get(url);
				seed.setInterval(channel.getInterval());
				seed.setType(channel.getType());
				seed.setTemplate(channel.getTemplateId());
				
				notifyUpdateSeed(seed);
				if (Util.DEBUG) Logger.log("update seed:"+url);
			}
		}
	}
	protected void notifyUpdateSeed(RssSeed seed){
		for (int i=0;i<_seedsListeners.size();i++){
			((SeedListener)_seedsListeners.get(i)).seedUpdated(seed);
		}
	}
	public void removeChannel(Channel channel){
		Channel childChannel = null;
		RssSeed seed = null;
		Vector urls=null;
		// Children are iterated over a clone because each recursive call removes the child from
		// this folder's own children list.
		if (channel.getType()==Channel.CHANNEL_FOLDER){
			Vector children=(Vector)channel.getChildren().clone();
			Logger.log("remove channel child:"+channel.getTitle()+":"+children.size());
			for (int i=0;i<children.size();i++){
				childChannel = (Channel)children.get(i);
				Logger.log("remove child channel:"+childChannel.getXmlUrl());
				Logger.log("remove child channel:"+childChannel.getTitle());
				//recursive call
				removeChannel(childChannel);
			}
		Logger.log("remove channel folder:"+channel.getTitle());
		}
		else {
			// The listener is dropped and stored items deleted before the url tables are cleaned,
			// so a channel removed from the model no longer relays events or keeps data on disk.
			channel.removeChannelListener(this);
			Logger.log("remove channel:"+channel.getTitle());
			channel.removeNewsItemsFromDisk();
			
			urls=getUrls(channel.getXmlUrl());
			String url=null;
			for (int i=0;i<urls.size();i++){
				url=(String)urls.get(i);
				Logger.log("remove channel url:"+url);
				//不一定有
				Vector urlChannels=(Vector)_urlToChannels.get(url);
				if (urlChannels!=null)
					urlChannels.remove(channel); //频道出现在不同的层次下
				if ("*".equals(url)) continue; 
				if (_seeds.get(url)==null) continue;
				// The seed is reported removed, and dropped with its content fingerprint, only when
				// no other channel still uses its url.
				if (urlChannels!=null && urlChannels.size()==0){
					seed=(RssSeed)_seeds.remove(url);
					_seedHash.remove(url);
					notifySeedRemoved(seed);
					Logger.log("remove seed:"+url);
				}
			}
		}
		// Removal from _channels is harmless for nested channels, since Vector.remove just returns
		// false when the channel is absent.
		if (channel.getParent()!=null){
			channel.getParent().removeChild(channel);
		}
		_channels.remove(channel);
	}
	
	protected void notifySeedRemoved(RssSeed seed){
		for (int i=0;i<_seedsListeners.size();i++){
			((SeedListener)_seedsListeners.get(i)).seedRemoved(seed);
		}
	}
	/**
	 * Returns leaves only: top-level non-folders plus each top-level folder's leaf descendants, in
	 * tree order.
	 */
	public Vector getAllChannels(){
		Vector allChannels=new Vector();
		Channel channel=null;
		for (int i=0;i<_channels.size();i++){
			channel=(Channel)_channels.get(i);
			if (channel.getType()!=Channel.CHANNEL_FOLDER)
				allChannels.add(channel);
			else 
				allChannels.addAll(channel.getLeafChildChannels());
		}
		return allChannels;
	}
	
	/**
	 * 返回channel的第一层级和直接按频道组织的方式
	 * 保证channel的parent在返回的vector中存在
	 * @return
	 */
	public Vector getAllChannelsAndFolders(){
		Vector allChannels=new Vector();
		Channel channel=null;
		for (int i=0;i<_channels.size();i++){
			channel=(Channel)_channels.get(i);
			if (channel.getType()!=Channel.CHANNEL_FOLDER)
				allChannels.add(channel);
			else {
				allChannels.add(channel);
				allChannels.addAll(channel.getAllChildren());
			}
		}
		return allChannels;
	}
	
	/**
	 * Top-level entries are cloned; a cloned folder gets clones of only its direct non-folder
	 * children, and the folder's own getLevelOneChildChannels result is appended after it.
	 */
	public Vector getLevelOneChildChannels(){
		Vector allChannels=new Vector();
		Channel channel=null;
		Channel tempChannel=null;
		Channel childChannel=null;
		Channel cloneChild=null;
		Vector directChildren=null;
		for (int i=0;i<_channels.size();i++){
			channel=(Channel)_channels.get(i);
			tempChannel=(Channel)channel.clone();
			allChannels.add(tempChannel);
			if (channel.getType()==Channel.CHANNEL_FOLDER){
				directChildren=channel.getChildren();
				for (int j=0;j<directChildren.size();j++){
					childChannel=(Channel)directChildren.get(j);
					if (childChannel.getType()!=Channel.CHANNEL_FOLDER){
						cloneChild=(Channel)childChannel.clone();
						tempChannel.addChild(cloneChild);
					}
				}
				allChannels.addAll(channel.getLevelOneChildChannels());
			}
		}
		return allChannels;
	}
	
	public void addChannelListener(ChannelListener listener) {
		_channelListeners.add(listener);
	}
	public void removeChannelListener(ChannelListener listener) {
		_channelListeners.remove(listener);
	}
	/**
	 * Relays the event unchanged to every listener added through addChannelListener, in order.
	 */
	public void channelContentChanged(ChannelChangeEvent event){
		for (int i=0;i<_channelListeners.size();i++){
			((ChannelListener)_channelListeners.get(i)).channelContentChanged(event);
		}
	}
	public void channelRefreshFailed(ChannelChangeEvent event){
		for (int i=0;i<_channelListeners.size();i++){
			((ChannelListener)_channelListeners.get(i)).channelRefreshFailed(event);
		}
	}
	
	/**
	 * Folds every item's "link:title" (or the title alone when link is null) into four bytes by
	 * XOR, character j going to byte j%4, then packs the bytes into an int. One item titled "ab"
	 * with no link gives bytes 0x61, 0x62, 0, 0 and hash 0x61620000. A null or empty list gives 0,
	 * and item order does not change the result.
	 */
	private Integer getNewsHashcode(Vector news){
		int hashcode=0;
		byte[] codes=new byte[4];
		if (news!=null){
			int size=news.size();
			NewsItem item=null;
			String source=null;
			int sourceLength=0;
			for (int i=0;i<size;i++){
				item=(NewsItem)news.get(i);
				source=(item.getLink()!=null)?(item.getLink()+":"+item.getTitle()):item.getTitle();
				if (source!=null){
					sourceLength=source.length();
					for (int j=0;j<sourceLength;j++){
						// The compound XOR narrows each char to its low byte.
						codes[j%4]^=source.charAt(j);
					}
				}
			}
			// Bytes are sign-extended before shifting, so a byte at or above 0x80 changes the
			// higher bits too.
			hashcode+=(codes[0]<<24)+(codes[1]<<16)+(codes[2]<<8)+codes[3];
		}
		return new Integer(hashcode);
	}
	
	/**
	 * 在模型中本方法仍然查找这个channel，如果找到则不要插入
	 * @param src
	 * @return
	 */
	public Channel findChannel(Channel src,boolean compareChildren){
		return findChannelInGroups(src,_channels,compareChildren);
	}
	protected Channel findChannelInGroups(Channel src,Vector groups,boolean compareChildren){
		Channel result=null;
		int pos=groups.indexOf(src);
		if (pos!=-1) {
			result=(Channel)groups.get(pos);
			// For a folder with compareChildren set, a match needs every child of src to be
			// contained in the found folder's children; extra children in the found folder are
			// allowed.
			if (src.getType()==Channel.CHANNEL_FOLDER) {
				//compare children
				if (compareChildren){
					boolean isChildrenSame=true; 
					Vector srcChildren=src.getChildren();
					Vector targetChildren=result.getChildren();
					for (Iterator it=srcChildren.iterator();it.hasNext();){
						if (!targetChildren.contains(it.next())){
							isChildrenSame=false;
							break;
						}
					}
					if (!isChildrenSame) result=null; //异地文件夹
				}
			}
			else {
				// A non-folder match needs the same parent: both null, equal parents or the same
				// reference; a src with no parent never matches a channel that has one.
				if ((src.getParent()==null || 
						!src.getParent().equals(result.getParent()))
						&& src.getParent()!=result.getParent()
						){
					result=null;  //异地频道
				}
			}
		}
		// When this level has no acceptable match, each member's children are searched in order.
		if (result==null){
			Channel child=null;
			for (Iterator it=groups.iterator();it.hasNext();){
				child=(Channel)it.next();
				result=findChannelInGroups(src,child.getChildren(),compareChildren);
				//只要发现一个即返回,避免递归中无谓的查找
				if (result != null) 
					return result; 
			}
		}
		return result;
	}
}
