/*
 * Shows a modal SWT dialog that lets the user tick RSS search engines, enter a phrase and a count,
 * and turns these into a comma-separated list of feed URLs. createControl builds one label and
 * checkbox row per engine from RssSearchEngineFactory.getAllServices() and stores each engine's
 * Properties on its checkbox. On Next, perform fills each checked engine's url pattern by
 * replacing {queryStr} with the phrase, encoded in the engine's locale charset, and {number} with
 * the count, then joins the results into url. If building succeeds, the shell closes and result
 * becomes non-null. If an exception occurs, the dialog stays open. open() resets result, runs a
 * local event loop until disposal, and returns result, which is null on cancel.
 */
package com.galrotec.ui;

import com.galrotec.util.Logger;
import com.galrotec.web.RssSearchEngineFactory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddRssSearchDialog extends Dialog {
	/**对话框返回结果*/
	Object result = null; 
	/** 搜索内容 */
	private String searchStr = null;
	private Text searchText = null;
	/** 新闻数量 */
	private String newsNum = null;
	private Text newsNumText = null;
	/** url */
	private String url = null;
	/** search engine buttons */
	private Button[] searchEngineButtons = null;
	
	/**
	 * The braces are escaped because replaceAll treats this as a regular expression; it matches
	 * the literal {queryStr} in an engine's url property.
	 */
	private static final String QUERY_STR = "\\{queryStr\\}";
	private static final String NUMBER_STR = "\\{number\\}";
	/**
	 * 构造函数
	 * @param parent父窗口
	 * @param style风格
	 */
	public AddRssSearchDialog(Shell parent,int style) {
		super(parent,style);
		
		searchStr = "";
		newsNum = "50";
		url = "";
	}
	
	public AddRssSearchDialog(Shell parent) {
		this(parent,SWT.NULL);
	}
	
	protected void createControl(Shell shell){
		GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        shell.setLayout(gridLayout); 
        GridData data = null;
        
        //支持的搜索引擎
        HashMap hs = RssSearchEngineFactory.getAllServices();
        // With no engines, searchEngineButtons stays null, and perform then produces an empty url.
        if(hs.size()!=0){
        	searchEngineButtons = new Button[hs.size()];
        	Set ss = hs.keySet();
        	Iterator iter = ss.iterator();
        	Properties p = null;
        	int i=0;
        	Label label = null;
        	// HashMap iteration order decides both the row order and the order of the URLs joined
        	// in perform.
        	while (iter.hasNext()) {
				Object key = iter.next();
				p = (Properties)hs.get(key);
				
				//create label
				label = new Label(shell,SWT.NULL);
				label.setText((String)p.get("displayName"));
		        data = new GridData();
		        data.horizontalAlignment = GridData.BEGINNING;
		        label.setLayoutData(data);
		        
				searchEngineButtons[i] = new Button(shell, SWT.CHECK);
				data = new GridData();
				data.horizontalAlignment = GridData.BEGINNING;
				searchEngineButtons[i].setLayoutData(data);
				// Storing the engine's Properties on its checkbox lets perform get each pattern
				// without going back to the map.
				searchEngineButtons[i].setData(p);
				// Every engine starts checked.
				searchEngineButtons[i].setSelection(true);
				i++;
			}
        }
        
        
        //搜索Label
        Label searchLabel = new Label(shell,SWT.NULL);
        searchLabel.setText(RssReader
				.getResourceString("AddRssSearchDialog.label.search"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        searchLabel.setLayoutData(data);

        //搜索文本框
        searchText = new Text(shell, SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.widthHint=350;
        searchText.setLayoutData(data);
        searchText.setText(searchStr);
        
        //新闻数量Label
        Label newsNumLabel = new Label(shell,SWT.NULL);
        newsNumLabel.setText(RssReader
				.getResourceString("AddRssSearchDialog.label.newsNum"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        newsNumLabel.setLayoutData(data);
        
        //新闻数量文本框
        newsNumText = new Text(shell, SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        data.widthHint = 50;
        newsNumText.setLayoutData(data);
        newsNumText.setText(newsNum);
        
        //下一步按钮
        Button okButton = new Button(shell, SWT.NULL);
        okButton.setText(RssReader
				.getResourceString("ChannelAddURLDialog.button.next"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        okButton.setLayoutData(data);
        okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				perform(event);
			}
			
			public void widgetSelected(SelectionEvent event) {
				perform(event);
			}
			
			private void perform(SelectionEvent event){
				searchStr = searchText.getText();
				newsNum = newsNumText.getText();
				
				try{
					String returnValue = "";
					// Only checked engines contribute a URL.
					if(searchEngineButtons!=null){
						Properties p = null;
						String urlPattern = null;
						String locale = null;
						for(int i=0;i<searchEngineButtons.length;i++){
							if(searchEngineButtons[i].getSelection()){
								p = (Properties)searchEngineButtons[i].getData();
								urlPattern = p.getProperty("url");
								locale = p.getProperty("locale");
								// An engine without a url property is skipped without adding
								// anything.
								if(urlPattern==null)
									continue;
								// locale is passed to URLEncoder as a charset name. An unknown
								// name throws UnsupportedEncodingException, which reaches the
								// catch and keeps the dialog open.
								if(locale==null)
									locale = "UTF-8";
								// URLEncoder output holds only letters, digits, . - * _ + and %,
								// so it contains no $ or \ that replaceAll could misread, unlike
								// the raw count.
								urlPattern = urlPattern.replaceAll(QUERY_STR, URLEncoder.encode(searchStr, locale));
								Logger.log("get url:" + urlPattern);
								// newsNum goes in as typed, quoted so that a '$' or '\' in it
								// is taken literally.
								urlPattern = urlPattern.replaceAll(NUMBER_STR,Matcher.quoteReplacement(newsNum));
								Logger.log("get url:" + urlPattern);
								// Commas go only between entries: patterns A and B give "A,B".
								if(returnValue.length()!=0){
									returnValue = returnValue+","+urlPattern;
								}else{
									returnValue = returnValue+urlPattern;
								}
							}
						}
						Logger.log("get result url:" + returnValue);
					}
					// url becomes "" when no engines exist or none is checked.
					url = returnValue;
				}
				catch(Exception e){
					// On an exception nothing usable was built, so the dialog stays open
					// without a result.
					e.printStackTrace();
					return;
				}
				Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				shell.dispose();
				// A non-null marker that open returns to signal confirmation; the URLs themselves
				// come from getUrl.
				result = new Object();
			}
		});

		// 取消按钮
		Button cancelButton = new Button(shell, SWT.NULL);
		cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));
		data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		cancelButton.setLayoutData(data);
        // Cancel closes the shell without setting result, so open returns null.
        cancelButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				shell.dispose();
			}
        	public void widgetSelected(SelectionEvent event) {
	        	Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				shell.dispose();
			}
		});
	}
	
	/**
	 * 打开对话框，等待客户的响应
	 * @return
	 */
	public Object open(){
		Shell parent = this.getParent();
		Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL| SWT.CLOSE | SWT.BORDER);
		shell.setText(this.getText());
		shell.setSize(300,300);
		createControl(shell);
		// Reset after the controls are built, so only a successful Next during this showing gives
		// a non-null return.
		result = null;
		shell.pack();
		
		//使得该窗口组件居中
		Point point = parent.getLocation();
		shell.setLocation(point.x + (parent.getSize().x - shell.getSize().x)/2, 
				point.y  + (parent.getSize().y - shell.getSize().y)/2);
		shell.open();
		Display display = parent.getDisplay();
		// The caller is blocked here until a handler or the close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
	
	/**
	 * 返回客户选择的结果
	 * @return 返回自定义对象
	 */
	public Object getResult(){
		return result;
	}
	
	/**
	 * 开发者提供方法用来设置结果
	 * @param result
	 */
	public void setResult(Object result){
		this.result = result;
	}

	/**
	 * @return Returns the newsNum.
	 */
	public String getNewsNum() {
		return newsNum;
	}
	/**
	 * @param newsNum The newsNum to set.
	 */
	public void setNewsNum(String newsNum) {
		this.newsNum = newsNum;
	}
	/**
	 * @return Returns the searchStr.
	 */
	public String getSearchStr() {
		return searchStr;
	}
	/**
	 * @param searchStr The searchStr to set.
	 */
	public void setSearchStr(String searchStr) {
		this.searchStr = searchStr;
	}
	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		// Returns comma-separated URLs, one per checked engine that has a url pattern.
		return url;
	}
}
