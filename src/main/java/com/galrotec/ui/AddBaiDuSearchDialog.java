/*
 * Shows a modal SWT dialog that asks for a search phrase and a news count, and builds a
 * news-search RSS feed URL from them. open() builds the controls, clears result, centres the shell
 * on its parent and runs a local event loop until the shell is disposed. Next encodes the phrase
 * as GB2312, puts the count into the URL as typed, stores url, closes the shell and sets result to
 * a non-null marker. Cancel or the title-bar close leaves result null. After open returns, callers
 * read getUrl, getSearchStr and getNewsNum. Setter calls made before open prefill the fields.
 */
package com.galrotec.ui;

import java.net.URLEncoder;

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

public class AddBaiDuSearchDialog extends Dialog {
	/**对话框返回结果*/
	Object result = null; 
	/** 搜索内容 */
	private String searchStr = null;
	/**
	 * Created in createControl, so this stays null until open runs; perform reads it when the user
	 * confirms.
	 */
	private Text searchText = null;
	/** 新闻数量 */
	private String newsNum = null;
	private Text newsNumText = null;
	/** url */
	private String url = null;
	
	/**
	 * 构造函数
	 * @param parent父窗口
	 * @param style风格
	 */
	public AddBaiDuSearchDialog(Shell parent,int style) {
		super(parent,style);
		
		// Starting values: an empty phrase and a count of 50. createControl copies them into the
		// text fields, so setSearchStr or setNewsNum called before open prefills the dialog.
		searchStr = "";
		newsNum = "50";
		url = "";
	}
	
	public AddBaiDuSearchDialog(Shell parent) {
		this(parent,SWT.NULL);
	}
	
	/**
	 * Two-column grid: each row is a label followed by its input, and the Next and Cancel buttons
	 * share the last row.
	 */
	protected void createControl(Shell shell){
		GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        shell.setLayout(gridLayout); 
        
        //搜索Label
        Label searchLabel = new Label(shell,SWT.NULL);
        searchLabel.setText(RssReader
				.getResourceString("AddBaiDuSearchDialog.label.search"));
        GridData data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        searchLabel.setLayoutData(data);

        //搜索文本框
        searchText = new Text(shell, SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = SWT.FILL;
        // The width hint only sets the preferred width; the pack() in open turns it into the real
        // size.
        data.widthHint=350;
        searchText.setLayoutData(data);
        searchText.setText(searchStr);
        
        //新闻数量Label
        Label newsNumLabel = new Label(shell,SWT.NULL);
        newsNumLabel.setText(RssReader
				.getResourceString("AddBaiDuSearchDialog.label.newsNum"));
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
        // Both selection callbacks route to perform, so pressing the button and a default
        // selection both confirm the dialog.
        okButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				perform(event);
			}
			
			public void widgetSelected(SelectionEvent event) {
				perform(event);
			}
			
			private void perform(SelectionEvent event){
				// The texts are copied out before the shell is disposed below, because a disposed
				// Text can no longer be read.
				searchStr = searchText.getText();
				newsNum = newsNumText.getText();
				
				try{
					// Only the phrase is encoded; the count goes in verbatim. For example, phrase
					// "rss" and count "20" give word=rss and rn=20 in the query.
					url = "http://news.baidu.com/ns?word="+URLEncoder.encode(searchStr, "GB2312")+
								"&ie=gb2312&cl=2&rn="+newsNum+"&ct=0&tn=newsrss&class=0";
				}
				catch(Exception e){
					// If encoding throws, the trace is printed and url keeps its previous value
					// (initially ""), and the dialog still closes and sets result below.
					e.printStackTrace();
				}
				Button button = (Button)event.getSource();
				Shell shell = button.getShell();
				// Disposing ends the loop in open, but only after this listener returns, so the
				// result assigned next is still what open returns.
				shell.dispose();
				// A fresh object serves only as a non-null "confirmed" marker; the data itself is
				// read through the getters.
				result = new Object();
			}
		});

		// 取消按钮
		Button cancelButton = new Button(shell, SWT.NULL);
		cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));
		data = new GridData();
		data.horizontalAlignment = GridData.CENTER;
		cancelButton.setLayoutData(data);
        // Cancel disposes the shell without touching result, so open returns null, the same as
        // closing through the title bar.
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
		// APPLICATION_MODAL blocks input to the application's other windows until this shell is
		// disposed.
		Shell shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL| SWT.CLOSE | SWT.BORDER);
		shell.setText(this.getText());
		// This size does not last: pack() below replaces it with the preferred size of the
		// controls.
		shell.setSize(300,300);
		createControl(shell);
		// Cleared on each open, so a reused dialog returns non-null only if Next was pressed
		// during this showing.
		result = null;
		shell.pack();
		
		//使得该窗口组件居中
		Point point = parent.getLocation();
		// Centres on the parent. Example: parent at (100,50) sized 800x600 with the shell at
		// 400x150 gives x = 100+(800-400)/2 = 300 and y = 50+(600-150)/2 = 275.
		shell.setLocation(point.x + (parent.getSize().x - shell.getSize().x)/2, 
				point.y  + (parent.getSize().y - shell.getSize().y)/2);
		shell.open();
		Display display = parent.getDisplay();
		// This loop blocks the caller until a button handler or the close box disposes the shell.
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
		// Still "" if Next was never pressed.
		return url;
	}
}
