package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.ChannelChangeEvent;
import com.galrotec.ChannelListener;
import com.galrotec.ChannelsModel;
import com.galrotec.NewsItem;
import com.galrotec.ui.action.DeleteAllNewsItemAction;
import com.galrotec.ui.action.DeleteNewsItemAction;
import com.galrotec.ui.action.LoginBaiDuTieAction;
import com.galrotec.ui.action.MarkAllReadAction;
import com.galrotec.ui.action.MarkAllViewedAction;
import com.galrotec.ui.action.NewsMailToAction;
import com.galrotec.ui.action.OpenExternalBrowserAction;
import com.galrotec.ui.action.OpenInNewBrowserAction;
import com.galrotec.ui.action.ReplyBaiDuTieAction;
import com.galrotec.ui.action.SeparatorAction;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ChannelTableView implements ChannelListener {
	private static final int TOOLTIP_WIDTH = 400;
	private static final int TOOLTIP_HEIGHT = 250;
	private MenuManager menuManager = null;
	private Table table = null;
	private ToolBar tableToolBar = null;
	private ToolItem baiduLoginItem = null;
	private ToolItem baiduReplyItem = null;
	private ToolItem unreadItem = null;
	private Combo dateCombo = null;
	private Channel channel = null;
	private Vector newsItems = null;
	private Vector listeners = null;
	private Font normalFont = null;
	private Font unreadFont = null;
	private Font viewedFont = null;
	private Color normalColor = null;
	private Color unreadColor = null;
	private Color viewedColor = null;
	
	private HTMLToolTipHandler tooltipHandler = null;
	private boolean isRightClick = false;

	private DateFormat df = null;
	
	private ChannelsModel model = null;

	private static boolean isMac ="carbon".equals(SWT.getPlatform());


	public ChannelTableView(Composite parent, int tableStyle, Channel channel) {
		this.table = null;
		this.channel = null;
		this.listeners = new Vector();
		isRightClick = false;
		df = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.SHORT);
		if (tableStyle == SWT.NULL) {
			tableStyle = SWT.BORDER;
		}
		
		createTableToolBar(parent);

		table = new Table(parent, tableStyle | SWT.VIRTUAL);
		table.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = event.index;
				NewsItem ni = null;
				Date zeroDate = new Date(0); //ms
				if (ChannelTableView.this.channel.getType()!=Channel.CHANNEL_FOLDER){
					// items are shown newest first; a row being removed comes with index -1
					int idx=newsItems.size()-1-index;
					if (index>=0 && idx>=0){
						ni = (NewsItem) newsItems.get(idx);
						String texts[] = new String[3];
						texts[0] = ni.getTitle();
						if (ni.getPubDate() != null && !zeroDate.equals(ni.getPubDate())) {
							texts[1] = df.format(ni.getPubDate());
						} else if (ni.getFetchDate() != null && !zeroDate.equals(ni.getFetchDate())){
							texts[1] = df.format(ni.getFetchDate());
						}
						texts[2] = ni.getAuthor();
						item.setText(texts);
						
						item.setData(ni);
						if (ni.isRead()) {
							item.setFont(normalFont);
							item.setForeground(normalColor);
						} else if (!ni.isRead() && !ni.isViewed()) {
							item.setFont(unreadFont);
							item.setForeground(unreadColor);
						} else {
							item.setFont(viewedFont);
							item.setForeground(viewedColor);
						}
	
						item.setData("TIP_TEXT", new StringBuffer().append(ni.getTitle()).append(":\n")
								.append(ni.getDescription()).toString());
						
						if(!ni.isRead() && !ni.isViewed()) {
							Vector items = new Vector();
							items.add(ni);
							ChannelTableView.this.channel.setUnreadNum( ChannelTableView.this.channel.getUnreadNum() -1 );
							ChannelTableView.this.channel.modifyNewsItems(items);
						}
						ni.setViewed(true);
						ChannelTableView.this.channel.setDirty(true);						
					}
				}
			}
		});
		table.setItemCount(0);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(true);

		for (int i = 0; i < tableTitles.length; i++) {
			TableColumn col = new TableColumn(table, SWT.NONE);
			col.setText(tableTitles[i]);
			col.setWidth(tableWidths[i]);
		}
		table.setHeaderVisible(true);

		this.channel = channel;
		if (channel != null) {
			if (channel.getType() != Channel.CHANNEL_FOLDER){
				update();
			}
		}

		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (isRightClick) {
					isRightClick = false;
					return;
				}
				TableItem items[] = table.getSelection();
				selectItems(items, 0);
				
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				if (isRightClick) {
					isRightClick = false;
					return;
				}
				TableItem items[] = table.getSelection();
				selectItems(items, 0);
			}

		});

		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				if (unreadFont != null)
					if (!unreadFont.isDisposed())
						unreadFont.dispose();
				if (viewedFont != null && !viewedFont.isDisposed())
					viewedFont.dispose();
				if (viewedColor != null && !viewedColor.isDisposed())
					viewedColor.dispose();
				if (isMac && normalFont != null && !normalFont.isDisposed())
					normalFont.dispose();
			}
		});
		
		table.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent arg0) {
				if (arg0.keyCode==SWT.DEL){
					if (table.getSelectionCount()!=0) {
						Hashtable context = new Hashtable ();
						if(Util.DEBUG) Logger.log("key del pressed:");
						context.put("source", ChannelTableView.this);
						DeleteNewsItemAction action = new DeleteNewsItemAction();
						action.setContext(context);
						action.actionFired();
					}
				}
			}
			public void keyReleased(KeyEvent arg0) {}
		});

		table.getAccessible().addAccessibleListener(
    			new AccessibleListener() {
    				public void getHelp(AccessibleEvent e) {}
    				public void getDescription(AccessibleEvent e) {
    					e.result = "Rss news list";
    				}
    				public void getName(AccessibleEvent e) {
    					if (e.childID == ACC.CHILDID_SELF){
    						e.result = "Rss news list";
    					}
    				}
    				public void getKeyboardShortcut(AccessibleEvent e) {}
    			}
    		);
		
		tooltipHandler = new HTMLToolTipHandler(table.getShell(), TOOLTIP_WIDTH,
				TOOLTIP_HEIGHT);
		tooltipHandler.activateHoverHelp(table);

		initializeContextMenu(table);
		normalFont = table.getShell().getFont();
		FontData fd = normalFont.getFontData()[0];
		if (isMac){
			fd.setStyle(SWT.NORMAL);
			normalFont = new Font(Display.getDefault(),fd);				
		}
		fd.setStyle(SWT.BOLD);
		unreadFont = new Font(Display.getDefault(),fd);
		viewedFont = new Font(Display.getDefault(),fd);

		normalColor = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
		unreadColor = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
		viewedColor = new Color(Display.getDefault(), 0 ,0 ,228);
	}

	public void notifySelectedItems(NewsItem items[], int selectType) {
		ChannelTableViewListener listener = null;
		for (int i = 0; i < this.listeners.size(); i++) {
			listener = (ChannelTableViewListener) this.listeners.get(i);
			listener.newsItemsSelected(items, selectType);
		}
	}

	public void notifyShowItemsChanged(Vector newsItems){
		ChannelTableViewListener listener = null;
		for (int i = 0; i < this.listeners.size(); i++) {
			listener = (ChannelTableViewListener) this.listeners.get(i);
			listener.showItemsChanged(newsItems);
		}
	}
	
	public void selectItems(TableItem items[], int selectType) {
		NewsItem ni = null;
		NewsItem selectedNewsItems[] = new NewsItem[items.length];
		Vector modifiedItems = new Vector();

		for (int i = 0; i < items.length; i++) {
			ni = (NewsItem) items[i].getData();
			if (!ni.isRead()) {
				items[i].setFont(normalFont);
				items[i].setForeground(normalColor);
		        if (isMac){
			        for (int j=0;j<3;j++){
				        items[i].setFont(j, normalFont);
			        }
		        }
			}
			selectedNewsItems[i] = ni;
			if (!ni.isRead() && !ni.isViewed()){
				channel.setUnreadNum( channel.getUnreadNum() -1 );
				modifiedItems.add(ni);
			}
			ni.setRead(true);
		}
		channel.setDirty(true);			

		ChannelTableViewListener ls = null;
		for (int i = 0; i < this.listeners.size(); i++) {
			ls = (ChannelTableViewListener) this.listeners.get(i);
			ls.newsItemsSelected(selectedNewsItems, selectType);
		}
		if(modifiedItems.size() != 0) {
			channel.modifyNewsItems(modifiedItems);
		}
	}

	public void setChannel(final Channel channel) {
		if (this.channel != channel) {
			if (this.channel != null) {
				this.channel.removeChannelListener(this);
				final Channel previousChannel = this.channel;

				Thread unloadThread = new Thread(new Runnable() {
					public void run() {
						previousChannel.unloadNewsItems();
					}
				});
				unloadThread.start();
			}

			this.channel = channel;
			channel.addChannelListener(this);
			update();
		}
	}

	public Channel getChannel() {
		return this.channel;
	}


	public void update() {
		if (channel == null){
			return;
		}
		
		newsItems = null;
		int count = 0;
		if (channel.getType() != Channel.CHANNEL_FOLDER){
			if (Configuration.getInstance().getShowRangeType() > 0){
				Date sd = null;
				switch(Configuration.getInstance().getShowRangeType()){
				case 1:
					sd = new Date(System.currentTimeMillis()-24*60*60*1000);
					break;				    
				case 2:
					sd = new Date(System.currentTimeMillis()-3*24*60*60*1000);
					break;
				case 3:
					sd = new Date(System.currentTimeMillis()-7*24*60*60*1000);
					break;
				}
				newsItems = channel.getNewsItemsofDates(sd,null);
				if (Configuration.getInstance().getShowUnread()){
					NewsItem ni = null;
					for (int i=newsItems.size()-1;i>=0;i--){
						ni = (NewsItem)newsItems.get(i);
						if (ni.isRead() || ni.isViewed()){
							newsItems.remove(i);
						}
					}
				}
				count = newsItems.size();
			} else {

			    if (Configuration.getInstance().getShowUnread() ){
				    newsItems = channel.getUnreadNewsItems();
					count = channel.getUnreadNum();
			    } else {
			    	newsItems = channel.getNewsItems();
			    	count = channel.getTotal();
			    }

			}
		} 
		
		if (newsItems!=null && newsItems.size() != 0 ) {
			notifyShowItemsChanged(newsItems);
		}
		final int fcount = count;

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				table.removeAll();
				if (channel.getType() != Channel.CHANNEL_FOLDER){
					table.setItemCount(fcount);
				}
				updateToolbar();
			}
		});

	}

	
	protected void updateToolbar() {
		if (channel==null || channel.getXmlUrl()==null){
			return;
		}
		
		if (channel.getXmlUrl().indexOf("post.baidu.com") >= 0){
			if (baiduLoginItem == null || baiduLoginItem.isDisposed()){
				createBaiDuLoginItem();
				createBaiDuPostItem();

				tableToolBar.update();
				tableToolBar.redraw();
				tableToolBar.getParent().layout();
			}
		} else if (baiduLoginItem!=null && !baiduLoginItem.isDisposed()){
			baiduLoginItem.dispose();
			baiduLoginItem = null;
			baiduReplyItem.dispose();
			baiduReplyItem = null;
		}
	}
	
	
	public void channelContentChanged(ChannelChangeEvent event) {

		if (event.getType() == ChannelChangeEvent.NEWSITEM_ADDED) {
			update();
		}
	}

	public void addChannelTableViewListener(ChannelTableViewListener listener) {
		this.listeners.add(listener);
	}

	public void removeChannelTableViewListener(ChannelTableViewListener listener) {
		this.listeners.remove(listener);
	}

	public void channelRefreshFailed(ChannelChangeEvent event) {

	}

	public void selectNewsItem(final NewsItem ni) {
		// posted, so that it runs after the rows that a setChannel just before has posted
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
		TableItem items[] = table.getItems();
		for (int i = 0; i < items.length; i++) {
			// getText has a virtual row fetch its data first
			items[i].getText();
			if (ni.equals(items[i].getData())) {
				table.deselectAll();
				table.select(i);
				table.showSelection();
				items[i].setFont(normalFont);
				((NewsItem) items[i].getData()).setRead(true);
				break;
			}
		}
			}
		});
		channel.setDirty(true);			
	}

	public void selectItem(TableItem item){
		item.setFont(normalFont);
		((NewsItem) item.getData()).setRead(true);

		channel.setDirty(true);			
	}
	
	protected void initializeContextMenu(Control parent) {
		table.addMouseListener(
				new MouseListener() {
					public void mouseDoubleClick(MouseEvent e) {
					}

					public void mouseDown(MouseEvent e) {
						if (e.button == 3 || (isMac && e.button==1 && (e.stateMask & SWT.CTRL)!=0)) {
							isRightClick = true;
						}
					}

					public void mouseUp(MouseEvent e) {
						if (e.button == 3 || (isMac&&e.button==1 && (e.stateMask&SWT.CTRL)!=0)) {
							if (menuManager == null) {
								Shell shell = table.getShell();
								menuManager = new MenuManager(shell);
								
								menuManager.addAction(new OpenInNewBrowserAction());
								menuManager.addAction(new OpenExternalBrowserAction());
								menuManager.addAction(new SeparatorAction());
								menuManager.addAction(new DeleteNewsItemAction());
								menuManager.addAction(new DeleteAllNewsItemAction());
								menuManager.addAction(new MarkAllReadAction());
								menuManager.addAction(new MarkAllViewedAction());
								menuManager.addAction(new SeparatorAction());
								menuManager.addAction(new NewsMailToAction());
							} 

							Hashtable context = new Hashtable ();
							if(Util.DEBUG) Logger.log("Mouse right click:"+e.widget);
							context.put("source", ChannelTableView.this);
							context.put("selectedItems", ChannelTableView.this.table.getSelection());
							menuManager.setContext(context);
							menuManager.setVisible(true);
						
						}
					}

				});
	}

	public void removeSelectedItems(){
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				TableItem selTableItems[] = table.getSelection();
				Vector selNewsItems = new Vector();
				NewsItem item = null;
				for(int i = 0; i < selTableItems.length; i++) {
					item = (NewsItem)selTableItems[i].getData();
					selNewsItems.add(item);
				}
				channel.removeNewsItems(selNewsItems);
				table.remove(table.getSelectionIndices());
			}
		});
	}
	
	public void removeAllItems() {
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				channel.removeNewsItems(channel.getNewsItems());
				table.removeAll();
			}
		});
	}
	
	public void markAllRead() {
		Vector items = channel.getNewsItems();
		NewsItem item = null;
		for (int i = 0; i < items.size(); i++) {
			item = (NewsItem)items.get(i);
			item.setRead(true);
		}
		channel.setDirty(true);			
	}
	
	public void markAllViewed() {
		Vector items = channel.getNewsItems();
		NewsItem item = null;
		for (int i = 0; i < items.size(); i++) {
			item = (NewsItem)items.get(i);
			item.setViewed(true);
		}
		channel.setDirty(true);			
	}
	
	public TableItem getSelectedTableItem() {
		if (table.getSelectionIndex() != -1) {
			return table.getItem(table.getSelectionIndex());
		}
		return null;
	}

	private void createTableToolBar(Composite parent) {
		tableToolBar = new ToolBar(parent,SWT.HORIZONTAL);
		tableToolBar.setLayoutData(new GridData());

		ToolItem item = null; 

		item = new ToolItem(tableToolBar, SWT.PUSH);
		item.setText(RssReader.getResourceString("tableview.tool.refresh") );
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				if (channel != null){
					model.refreshChannel(channel);
				}
			}
		});

		unreadItem = new ToolItem(tableToolBar, SWT.CHECK);
		unreadItem.setText(RssReader.getResourceString("tableview.tool.unread"));
		unreadItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Configuration.getInstance().setShowUnread(unreadItem.getSelection());
				update();
			}
		});
		
		item = new ToolItem(tableToolBar, SWT.SEPARATOR);

		dateCombo = new Combo(tableToolBar, SWT.DROP_DOWN| SWT.READ_ONLY);
		dateCombo.add(RssReader.getResourceString("tableview.tool.all"));
		dateCombo.add(RssReader.getResourceString("tableview.tool.inoneday"));
		dateCombo.add(RssReader.getResourceString("tableview.tool.inthreedays"));
		dateCombo.add(RssReader.getResourceString("tableview.tool.inoneweek"));
		dateCombo.select(0);          
		dateCombo.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e){}
			public void widgetSelected(SelectionEvent e){
				Configuration.getInstance().setShowRangeType(dateCombo.getSelectionIndex());
				update();
			}
		});
		
		item.setControl(dateCombo);
		item.setWidth(dateCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
	}

	private void createBaiDuPostItem(){
		ToolItem item = new ToolItem(tableToolBar, SWT.PUSH);
		baiduReplyItem = item;
		item.setText(RssReader.getResourceString("tableview.tool.reply") );
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Hashtable context = new Hashtable ();
				context.put("source", ChannelTableView.this);
				ReplyBaiDuTieAction action = new ReplyBaiDuTieAction();
				action.setContext(context);
				action.actionFired();
			}
		});	
	}

	private void createBaiDuLoginItem(){
		ToolItem item = null; 

		item = new ToolItem(tableToolBar, SWT.PUSH);
		item.setText(RssReader.getResourceString("tableview.tool.login") );
		baiduLoginItem = item;
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				Hashtable context = new Hashtable ();
				context.put("source", ChannelTableView.this);
				LoginBaiDuTieAction action = new LoginBaiDuTieAction();
				action.setContext(context);
				action.actionFired();
			}
		});	

	}


	private static String[] tableTitles = { 
		RssReader.getResourceString("table.title.title"),
		RssReader.getResourceString("table.time.title"),
		RssReader.getResourceString("table.author.title")
	};

	private static final int[] tableWidths = { 400, 150, 100 };

	public void setModel(ChannelsModel model) {
		this.model = model;
	}
	
	public ChannelsModel getModel() {
		return model;
	}
	
	public Table getTable() {
		return table;
	}

	public Vector getNewsItems() {
		return newsItems;
	}
}
