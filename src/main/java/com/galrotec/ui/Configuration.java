/*
 * Holds the program's settings in one object, seeded with defaults by the constructor and
 * optionally overwritten from an XML file. The constructor places the config and data directories
 * under the directory named by the rss.data.root system property when it is set, and otherwise
 * uses the relative names "config" and "data". load parses config_path plus config_file_name and
 * copies each recognised child of a root config element into the matching field; save writes
 * toXmlStr to that same path. The channel interval and play speed are held in milliseconds in
 * memory but stored as minutes and seconds in the file. getInstance lazily creates a shared
 * instance, but it never calls load, so values stay at their defaults until load runs.
 */
package com.galrotec.ui;

import com.galrotec.XMLUtil;
import com.galrotec.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configuration {

	/**
	 * System property read by the constructor to root both the config and data directories.
	 */
	public static final String DATA_ROOT_PROPERTY_NAME="rss.data.root";

	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static Configuration theInstance=null;
	private String config_path=null;
	private String data_path=null;
	/**
	 * Joined to config_path by both load and save, so changing it through the setter redirects
	 * reading and writing alike.
	 */
	private String config_file_name="config.xml";

	private String default_opml_name="default.opml";
	
	private int workerNum=0;
	/**
	 * Milliseconds in memory; the file stores whole minutes.
	 */
	private int channel_interval=0;
	private int channel_maxNum=0;
	private boolean channel_prompt=false;
	private boolean channel_prompt_cycle=false;
	private boolean autoClosePromptWindow=false;
	private boolean showPromptWindow=false;
	/**
	 * Milliseconds in memory; the file stores whole seconds.
	 */
	private int playSpeed=0;
	
	private boolean refreshOnStart=false;
	
	private boolean click_show_content=false;
	
	/**
	 * Neither load nor toXmlStr touches this or show_range_type, so both reset to false and 0
	 * whenever a new instance is built.
	 */
	private boolean show_unread=false;
	private int show_range_type=0;
	/**
	 * Set by field initialisers rather than the constructor; a file containing channelShow or
	 * showCount overrides them in load.
	 */
	private boolean channel_show=true;
	private int show_count=50;
	
	public Configuration(){
		String dataRoot=System.getProperty(DATA_ROOT_PROPERTY_NAME);
		
		config_path="config";
		data_path="data";
		// An empty property is treated the same as an unset one. With rss.data.root=/srv/rss on
		// Unix this gives /srv/rss/config and /srv/rss/data.
		if(dataRoot!=null&&!"".equals(dataRoot)){
			config_path=dataRoot+File.separator+config_path;
			data_path=dataRoot+File.separator+data_path;
		}
		workerNum=10;
		// Thirty minutes, that is 1,800,000 ms, which toXmlStr writes as 30.
		channel_interval=30*60*1000;
		channel_maxNum=1000;
		channel_prompt=true;
		autoClosePromptWindow=true;
		showPromptWindow=true;
		// Two seconds, which toXmlStr writes as 2.
		playSpeed=2000;
		refreshOnStart=true;
		click_show_content=false;
	}
	
	public static Configuration getInstance(){
		if(theInstance==null){
			theInstance=new Configuration();
		}
		return theInstance;
	}

	
	/**
	 * Overwrites the file with UTF-8 bytes. The config directory must already exist, because
	 * FileOutputStream does not create it. Any exception is printed and swallowed, so the caller
	 * cannot tell whether the write failed.
	 */
	public void save(){
		try(FileOutputStream os=new FileOutputStream(config_path+File.separator+config_file_name)){
			
			String content=toXmlStr();
			os.write(content.getBytes("UTF-8"));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A missing file, a parse error or a bad value is printed and swallowed. Fields set from
	 * elements read before the failure keep their new values, and the rest keep their old ones.
	 */
	public void load(){
		try{
			Logger.log("begin load config:"+config_path+File.separator+config_file_name);
			
			// If the file cannot be opened, this throws straight to the outer catch and every
			// field is left unchanged.
			FileInputStream is=new FileInputStream(config_path+File.separator+config_file_name);
	        DocumentBuilderFactory factory = XMLUtil.getDocumentBuilderFactory();           
	        Document document =null;
	        
	        // A parse failure leaves document null, so the method closes the stream and returns
	        // early without touching any field.
	        try {                
	                DocumentBuilder builder = factory.newDocumentBuilder();     
	                document = builder.parse(is);    
	                Logger.log("parse doc ok. Document:"+document);
	        } catch (Exception e) { 
	        	Logger.log("lq exception :"+e);
	                e.printStackTrace();
	        }
	        is.close();

	        if(document==null){
	        	return ;
	        }

	        Element element =document.getDocumentElement();
	        Logger.log("get element:"+element);
	        Logger.log("get element:"+element.getNodeName());
	        
	        // The root name is compared case-insensitively; any other root leaves every setting
	        // unchanged.
	        if(!"config".equalsIgnoreCase(element.getNodeName())){
	        	return ;
	        }

	        NodeList children=element.getChildNodes();
	        
	        // The child list also holds whitespace text nodes between the elements, and the
	        // instanceof check skips them.
	        for(int j=0;j<children.getLength();j++){
	              Logger.log("child element:"+children.item(j));
	              if(children.item(j) instanceof Element){
				        Element childEle =(Element) (children.item(j));
				        
				        // Names are matched case-insensitively, and unknown elements are ignored.
				        // An empty element has no first child, so reading its value throws
				        // NullPointerException, and every later sibling is skipped.
				        if("defaultOpml".equalsIgnoreCase(childEle.getNodeName())){
				        	Logger.log("get defaultOpmlStr:"+childEle.getFirstChild().getNodeValue());
				        	String defaultOpmlStr=childEle.getFirstChild().getNodeValue();
				        	default_opml_name=defaultOpmlStr;				        	
				        }else if("workerNum".equalsIgnoreCase(childEle.getNodeName())){
				        	String workerNumStr=childEle.getFirstChild().getNodeValue();
				        	// A non-numeric value throws NumberFormatException, which ends the
				        	// loop through the outer catch.
				        	workerNum=Integer.valueOf(workerNumStr).intValue();				        	
				        }else if("channelInterval".equalsIgnoreCase(childEle.getNodeName())){
				        	// the file holds the interval in minutes
				        	String channelIntervalStr=childEle.getFirstChild().getNodeValue();
				        	// For example, a stored 15 becomes 15*60*1000 = 900,000 ms.
				        	channel_interval=Integer.valueOf(channelIntervalStr).intValue()*60*1000;				        	
				        }else if("channelMaxNum".equalsIgnoreCase(childEle.getNodeName())){
				        	String channelMaxNumStr=childEle.getFirstChild().getNodeValue();
				        	channel_maxNum=Integer.valueOf(channelMaxNumStr).intValue();				        	
				        }else if("channelPrompt".equalsIgnoreCase(childEle.getNodeName())){
				        	String channelPromptStr=childEle.getFirstChild().getNodeValue();
				        	// Boolean.valueOf yields true only for "true" in any letter case;
				        	// every other text gives false.
				        	channel_prompt=Boolean.valueOf(channelPromptStr).booleanValue();				        	
				        }else if("channelPromptCycle".equalsIgnoreCase(childEle.getNodeName())){
				        	String channelPromptCycleStr=childEle.getFirstChild().getNodeValue();
				        	channel_prompt_cycle=Boolean.valueOf(channelPromptCycleStr).booleanValue();				        	
				        }else if("autoClosePromptWindow".equalsIgnoreCase(childEle.getNodeName())){
				        	String autoClosePromptWindowStr=childEle.getFirstChild().getNodeValue();
				        	autoClosePromptWindow=Boolean.valueOf(autoClosePromptWindowStr).booleanValue();				        	
				        }else if("refreshOnStart".equalsIgnoreCase(childEle.getNodeName())){
				        	String refreshOnStartStr=childEle.getFirstChild().getNodeValue();
				        	refreshOnStart=Boolean.valueOf(refreshOnStartStr).booleanValue();				        	
				        }else if("clickShowContent".equalsIgnoreCase(childEle.getNodeName())){
				        	String clickShowContentStr=childEle.getFirstChild().getNodeValue();
				        	click_show_content=Boolean.valueOf(clickShowContentStr).booleanValue();				        	
				        }else if("showPromptWindow".equalsIgnoreCase(childEle.getNodeName())){
				        	String showPromptWindowStr=childEle.getFirstChild().getNodeValue();
				        	showPromptWindow=Boolean.valueOf(showPromptWindowStr).booleanValue();				        	
				        }else if("playSpeed".equalsIgnoreCase(childEle.getNodeName())){
				        	// the file holds the speed in seconds
				        	String playSpeedStr=childEle.getFirstChild().getNodeValue();
				        	// For example, a stored 3 becomes 3000 ms.
				        	playSpeed=Integer.valueOf(playSpeedStr).intValue()*1000;				        	
				        }
				        // Starts a second chain after the first. A name matches at most one
				        // branch, so the effect is the same as continuing the else-if chain.
				        if("channelShow".equalsIgnoreCase(childEle.getNodeName())){
				        	String channelShowStr=childEle.getFirstChild().getNodeValue();
				        	channel_show=Boolean.valueOf(channelShowStr).booleanValue();				        	
				        }else if("showCount".equalsIgnoreCase(childEle.getNodeName())){
				        	String showCountStr=childEle.getFirstChild().getNodeValue();
				        	show_count=Integer.valueOf(showCountStr).intValue();				        	
				        }
				        	
	              }

	        }
	        Logger.log("load config ok");
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	
	public boolean isAutoClosePromptWindow() {
		return autoClosePromptWindow;
	}
	public void setAutoClosePromptWindow(boolean autoClosePromptWindow) {
		this.autoClosePromptWindow = autoClosePromptWindow;
	}
	public int getChannel_interval() {
		return channel_interval;
	}
	public void setChannel_interval(int channel_interval) {
		this.channel_interval = channel_interval;
	}
	public int getChannel_maxNum() {
		return channel_maxNum;
	}
	public void setChannel_maxNum(int channel_maxNum) {
		this.channel_maxNum = channel_maxNum;
	}
	public boolean isChannel_prompt() {
		return channel_prompt;
	}
	public void setChannel_prompt(boolean channel_prompt) {
		this.channel_prompt = channel_prompt;
	}
	public boolean isChannel_prompt_cycle() {
		return channel_prompt_cycle;
	}
	public void setChannel_prompt_cycle(boolean channel_prompt_cycle) {
		this.channel_prompt_cycle = channel_prompt_cycle;
	}
	
	public boolean isClick_show_content() {
		return click_show_content;
	}
	public void setClick_show_content(boolean click_show_content) {
		this.click_show_content = click_show_content;
	}
	public String getConfig_file_name() {
		return config_file_name;
	}
	public void setConfig_file_name(String config_file_name) {
		this.config_file_name = config_file_name;
	}
	public String getConfig_path() {
		return config_path;
	}
	
	/**
	 * A config_path that contains the separator is returned as it stands. Otherwise it is prefixed
	 * with the working directory, so "config" with user.dir /home/app gives /home/app/config.
	 */
	public String getConfigFullPath(){
		String fullpath=null;
		if(config_path.indexOf(File.separator)>=0){
			fullpath=config_path;
		}else{			
	        String sCurrDir = System.getProperty("user.dir");
	        fullpath=sCurrDir+File.separator+config_path;
		}
		return fullpath;
	}
	
	public void setConfig_path(String config_path) {
		this.config_path = config_path;
	}
	public String getData_path() {
		return data_path;
	}
	public void setData_path(String data_path) {
		this.data_path = data_path;
	}
	public String getDefault_opml_name() {
		return default_opml_name;
	}
	public void setDefault_opml_name(String default_opml_name) {
		this.default_opml_name = default_opml_name;
	}
	public String toString(){
		// With the constructor defaults this gives "default.opml:1800000:1000:true:true:false".
		return default_opml_name+":"+channel_interval+":"+channel_maxNum+":"+channel_prompt+":"+autoClosePromptWindow+":"+click_show_content;
	}
	
	/**
	 * Loads the file into the shared instance and logs the summary string.
	 */
	public static void main(String[] args) {
		Configuration config=Configuration.getInstance();
		config.load();
        Logger.log(config.toString());
	}
	public boolean isShowPromptWindow() {
		return showPromptWindow;
	}
	public void setShowPromptWindow(boolean showPromptWindow) {
		this.showPromptWindow = showPromptWindow;
	}
	public int getWorkerNum() {
		return workerNum;
	}
	public void setWorkerNum(int workerNum) {
		this.workerNum = workerNum;
	}
	
	
	/**
	 * Builds the document that save writes and load reads back, converting milliseconds back to
	 * file units. Integer division truncates, so an interval of 90,000 ms is written as 1 and
	 * reloads as 60,000 ms, and a play speed of 2500 ms is written as 2 and reloads as 2000 ms.
	 */
	public String toXmlStr(){
        StringBuffer buffer =new StringBuffer();
        
        // No newline follows the declaration, and the XML parser used by load accepts that.
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");

		buffer.append("<config>\n");
        // The default opml name is the only value escaped. "&" is replaced before "<" so that the
        // "&" of a produced "&lt;" is not escaped a second time.
        buffer.append("\t<defaultOpml>").append(default_opml_name.replace("&","&amp;").replace("<","&lt;")).append("</defaultOpml>\n");
        buffer.append("\t<workerNum>").append(workerNum).append("</workerNum>\n");
        buffer.append("\t<channelInterval>").append(channel_interval/(1000*60)).append("</channelInterval>\n");
        buffer.append("\t<channelMaxNum>").append(channel_maxNum).append("</channelMaxNum>\n");
        buffer.append("\t<channelPrompt>").append(channel_prompt).append("</channelPrompt>\n");
        buffer.append("\t<channelPromptCycle>").append(channel_prompt_cycle).append("</channelPromptCycle>\n");
        buffer.append("\t<showPromptWindow>").append(showPromptWindow).append("</showPromptWindow>\n");
        buffer.append("\t<autoClosePromptWindow>").append(autoClosePromptWindow).append("</autoClosePromptWindow>\n");
        buffer.append("\t<clickShowContent>").append(click_show_content).append("</clickShowContent>\n");
        buffer.append("\t<refreshOnStart>").append(refreshOnStart).append("</refreshOnStart>\n");
        buffer.append("\t<playSpeed>").append(playSpeed/1000).append("</playSpeed>\n");
        buffer.append("\t<channelShow>").append(channel_show).append("</channelShow>\n");
        buffer.append("\t<showCount>").append(show_count).append("</showCount>\n");
        buffer.append("</config>");
        
		return buffer.toString();
	}
	public boolean isRefreshOnStart() {
		return refreshOnStart;
	}
	public void setRefreshOnStart(boolean refreshOnStart) {
		this.refreshOnStart = refreshOnStart;
	}
	public int getPlaySpeed() {
		return playSpeed;
	}
	public void setPlaySpeed(int playSpeed) {
		this.playSpeed = playSpeed;
	}

	/**
	 * Held only in memory; see the field comment.
	 */
	public void setShowUnread(boolean flag) {
		this.show_unread=flag;
		
	}
	
	public boolean getShowUnread(){
		return this.show_unread;
	}

	public void setShowRangeType(int type) {
		this.show_range_type=type;
		
	}
	
	public int getShowRangeType(){
		return this.show_range_type;
	}

	public int getShowCount() {
		return this.show_count;
	}
	/**
	 * Persisted by toXmlStr and restored by load under the showCount element.
	 */
	public void setShowCount(int count){
		this.show_count=count;
	}
	
	public boolean getChannelShow(){
		return this.channel_show;
		
	}

	public void setChannelShow(boolean flag) {
		this.channel_show=flag;
	}

}
