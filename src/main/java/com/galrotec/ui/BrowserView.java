/*
 * Builds a tabbed web-browser panel on SWT's Browser widget, with a shared toolbar, address field,
 * status label and progress bar. Each tab holds its own Browser, but the toolbar items and the
 * address field drive only the selected one. addBrowserListener wires the shared controls and page
 * listeners to a browser, and removeBrowserListener unwires them before the next browser is wired,
 * either on a tab switch or when a new tab is opened. Page events come back through listeners that
 * post UI updates with asyncExec, and the tab strip is hidden while only one tab exists. Saving a
 * page goes through OLE automation, with invoke, createVariant and getValue converting between
 * Java objects and Variants.
 */
package com.galrotec.ui;

import com.galrotec.util.BrowseStyleUtil;
import com.galrotec.util.Logger;
import com.galrotec.util.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

@SuppressWarnings({"deprecation", "unused", "unchecked"})
public class BrowserView {

	// The container the view is built in; the maximize handlers cast it to SashForm and may also
	// maximize it inside its own SashForm parent.
	Composite parent = null;
	
	// Root of the view, laid out with a FormLayout; this is the control that gets maximized within
	// the parent SashForm.
	Composite composite = null;
	
	// Reset to 0 whenever a load reports current equal to total.
	int index = 0;
	
	// Set true when a page location changes, and cleared by the progress listener once current
	// reaches total.
	boolean busy = false;
	
	Image[] images = null;
	Text location   = null;
	Browser browser = null;
	CTabFolder browserFolder = null;
	ToolBar	toolbar = null;
	ToolItem itemMaximize = null;
	ToolItem itemUp = null;
	ToolItem itemBack    = null;
	ToolItem itemForward = null;
	ToolItem itemStop    = null;
	ToolItem itemRefresh = null;
	ToolItem itemSave 	 = null;
	ToolItem itemStyle 	 = null;
	ToolItem itemGo		 = null;
	Menu styleMenu = null;
	ProgressBar progressBar	= null;
	Label status = null;
	
	CTabItem currentTabItem = null;
	// The browser currently wired to the shared toolbar, address field and status label; it is set
	// when a tab is created or selected, and setText, setUrl and the style menu act on it.
	Browser currentBrowser = null;
	
	/**
	 * 根据parent生成相应的布局
	 * @param parent
	 */
	public BrowserView(Composite parent) {
		this.parent = parent;
		composite = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		composite.setLayout(layout);
 
		// Toolbar items are created once and shared by every tab; their selection handler is
		// swapped per browser in addBrowserListener.
		toolbar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT | SWT.HORIZONTAL);
		// Both maximize toggles are check items, so their selection state records whether the view
		// is maximized.
		itemMaximize = new ToolItem(toolbar, SWT.CHECK);
		itemMaximize.setImage(IconCache.stockImages[IconCache.STOCK_MAXIMIZE]);
		itemMaximize.setToolTipText(RssReader.getResourceString("Maximize"));
		itemUp = new ToolItem(toolbar, SWT.CHECK);
		itemUp.setImage(IconCache.stockImages[IconCache.STOCK_UP]);
		itemUp.setToolTipText(RssReader.getResourceString("UpMaximize"));
		itemBack  	 = new ToolItem(toolbar, SWT.PUSH);
		itemBack.setImage(IconCache.stockImages[IconCache.STOCK_BACK]);
		itemBack.setToolTipText(RssReader.getResourceString("Back"));
		
		itemForward = new ToolItem(toolbar, SWT.PUSH);
		itemForward.setImage(IconCache.stockImages[IconCache.STOCK_FORWARD]);
		itemForward.setToolTipText(RssReader.getResourceString("Forward"));
		
		itemStop = new ToolItem(toolbar, SWT.PUSH);
		itemStop.setImage(IconCache.stockImages[IconCache.STOCK_STOP]);
		itemStop.setToolTipText(RssReader.getResourceString("Stop"));
		
		itemRefresh = new ToolItem(toolbar, SWT.PUSH);
		itemRefresh.setImage(IconCache.stockImages[IconCache.STOCK_REFRESH]);
		itemRefresh.setToolTipText(RssReader.getResourceString("Refresh"));
		
		itemSave = new ToolItem(toolbar, SWT.PUSH);
		itemSave.setImage(IconCache.stockImages[IconCache.STOCK_SAVE]);
		itemSave.setToolTipText(RssReader.getResourceString("Save"));
		
		itemStyle = new ToolItem(toolbar, SWT.DROP_DOWN | SWT.FLAT);
		itemStyle.setText(RssReader.getResourceString("Style"));
		itemGo = new ToolItem(toolbar, SWT.PUSH);
		itemGo.setImage(IconCache.stockImages[IconCache.STOCK_GO]);
		itemGo.setToolTipText(RssReader.getResourceString("Go"));
		
		// Drop-down menu for the Style item, which the toolbar handler pops up under that item.
		styleMenu = new Menu(toolbar.getShell(), SWT.POP_UP);
		final SelectionListener menuSelectionListener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			// Items without data are ignored. Otherwise the chosen style file is copied over
			// config/default.xsl and the current page is reloaded; a failed copy is only printed,
			// and the page is still refreshed.
			public void widgetSelected(SelectionEvent e) {
				if (e.widget.getData() == null) {
					return;
				}
				Properties properties = (Properties)e.widget.getData();
				String file = properties.getProperty("file");
				try {
					SystemUtil.copy(file, "config/default.xsl");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				if (currentBrowser != null) {
					currentBrowser.refresh();
				}
			}
		};
		
		// Adds one radio item per entry in the style map, each carrying its Properties so the
		// listener can read the file path; menu order follows the map's iteration order.
		HashMap styles = BrowseStyleUtil.getStyles();
		Iterator it = styles.values().iterator();
		Properties properties = null;
		MenuItem menuItem = null;
		while (it.hasNext()) {
			 properties = (Properties)it.next();
			 menuItem = new MenuItem(styleMenu,SWT.RADIO);
			 menuItem.setText(properties.getProperty("displayName"));
			 menuItem.setData(properties);
			 menuItem.addSelectionListener(menuSelectionListener);
		}
		
		location = new Text(composite, SWT.BORDER);
		status = new Label(composite, SWT.NONE);
		progressBar = new ProgressBar(composite, SWT.NONE);
		
		// Layout: toolbar at the top left, address field from the toolbar's right edge to the
		// right border, tab folder filling the space between the toolbar and the status line,
		// status label at the bottom left and progress bar at the bottom right.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 5);
		toolbar.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top =  new FormAttachment(toolbar, 5);
		data.bottom = new FormAttachment(status, -5);
		browserFolder = new CTabFolder(composite, SWT.TOP | SWT.CLOSE | SWT.MULTI);
		browserFolder.setLayoutData(data);
		
		data = new FormData();
		data.top    = new FormAttachment(toolbar, 0,SWT.TOP);
		data.left   = new FormAttachment(toolbar, 5, SWT.RIGHT);
		data.right  = new FormAttachment(100,-1);
		location.setLayoutData(data);
		
		data = new FormData();
		data.left   = new FormAttachment(0, 5);
		data.right  = new FormAttachment(progressBar, 0, SWT.DEFAULT);
		data.bottom = new FormAttachment(100,-5);
		status.setLayoutData(data);

		data = new FormData();
		data.right  = new FormAttachment(100,-5);
		data.bottom = new FormAttachment(100,-5);
		progressBar.setLayoutData(data);
		
		// initListener must run first, because addNewBrowserTab wires the location and status
		// listeners that it creates; the first tab gets a close button.
		initListener();
		addNewBrowserTab(SWT.CLOSE);
		browserFolder.addSelectionListener(new SelectionListener() {

			// Both handlers move the shared controls from the previous browser to the one in the
			// newly selected tab; only a plain selection also copies that browser's URL into the
			// address field.
			public void widgetDefaultSelected(SelectionEvent event) {
				
				CTabItem newItem = (CTabItem)event.item;
				removeBrowserListener(currentBrowser);
				currentBrowser = (Browser)newItem.getControl();
				addBrowserListener(currentBrowser);
				Logger.log("default select");
			}

			public void widgetSelected(SelectionEvent event) {
				
				CTabItem newItem = (CTabItem)event.item;
				removeBrowserListener(currentBrowser);
				currentBrowser = (Browser)newItem.getControl();
				addBrowserListener(currentBrowser);
				
				String url = currentBrowser.getUrl();
				if (url != null) {
					location.setText(url);
				}
				Logger.log("widget select");
			}
		});
		
		 browserFolder.addCTabFolder2Listener(new CTabFolder2Adapter() { 
			 public void close(CTabFolderEvent event) {
				 
				 // Closing is vetoed for the last tab. With two tabs, the one that remains will be
				 // alone, so the tab strip is hidden by setting its height to 0.
				 int count = browserFolder.getItemCount();
				 if (count <= 1) {
					 event.doit = false;
				 } else if (count == 2) {
					 browserFolder.setTabHeight(0);
					 browserFolder.layout();
					 
				 }
			 }
			 public void maximize(CTabFolderEvent event) {
				Logger.log("maximized");
			 }
			 public void restore(CTabFolderEvent event) {
				Logger.log("restored");
			 }
		 });
		 
		 browserFolder.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent event) {
				
				// A left double-click toggles maximizing: composite within the parent SashForm,
				// and the parent within a SashForm grandparent if there is one. Both flags are
				// read before setMaximized flips the state, so the check item ends up matching the
				// new state; for example, not maximized gives selection true and maximized true.
				if (event.button == 1) {
					
					if (browserFolder.getMaximized()) {
						((SashForm)parent).setMaximizedControl(null);
						if (parent.getParent() instanceof SashForm) {
							((SashForm)parent.getParent()).setMaximizedControl(null);
						}
					} else {
						((SashForm)parent).setMaximizedControl(composite);
						if (parent.getParent() instanceof SashForm) {
							((SashForm)parent.getParent()).setMaximizedControl(parent);
						}
					}
					
					itemMaximize.setSelection(!browserFolder.getMaximized());
					browserFolder.setMaximized(!browserFolder.getMaximized());
				} else if (event.button == 3) {
					if (browserFolder.getItemCount() > 1) {
						browserFolder.getSelection().dispose();
					} else {
						((Browser)browserFolder.getSelection().getControl()).setText("");
					}
				}
			}

			public void mouseDown(MouseEvent event) {
			
			}

			public void mouseUp(MouseEvent event) {
				
			}
			 
		 });
	}
	// Creates the listeners shared by all browsers, plus the address field's select-all behaviour;
	// the location and status listeners are stored in fields so removeBrowserListener can detach
	// them.
	private void initListener() {
		location.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				location.selectAll();
			}
			public void focusLost(FocusEvent e) {
			}
		});
		
		location.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {			}
			public void mouseDown(MouseEvent e) {
				location.selectAll();
			}
			public void mouseUp(MouseEvent e) {	}
		});
		
		
		// Marks the view busy at once and defers the address field update with asyncExec.
		locationListener = new LocationListener() {
			public void changed(LocationEvent event) {
				busy = true;
				final LocationEvent localEvent = event;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						
						// Only top-level navigations update the address bar, so frames loading
						// inside a page do not overwrite it; the field may be disposed by then.
						if (localEvent.top && !location.isDisposed()) {
							location.setText(localEvent.location);
						}
					}
				});
			}
			public void changing(LocationEvent event) {
				
			} 
		};
		
		// Status text is copied to the status label on a later event-loop pass, and skipped if the
		// label is already disposed.
		statusTextListener = new StatusTextListener() { 
			public void changed(StatusTextEvent event) { 
				final StatusTextEvent localEvent = event;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!status.isDisposed()) {
							status.setText(localEvent.text);
						}
					}
				});
			}
		
		};
	}
	// Gives pop-up windows opened by a page a shell position and size. A page that asks to close
	// closes only its tab, as the tab's close button does, or blanks the page of the only tab.
	static void initialize(Display display, final Browser browser) {
		
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {

			public void hide(WindowEvent event) {
				
			}

			public void show(WindowEvent event) {
				
				// The shell around the browser that raised the event is moved and resized only for
				// the values the page supplied, then opened.
				Browser browser = (Browser)event.widget;
				Shell shell = browser.getShell();
				if (event.location != null) {
					shell.setLocation(event.location);
				}
				if (event.size != null) {
					Point size = event.size;
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.open();
			}
		});

		browser.addCloseWindowListener(new CloseWindowListener() {
			public void close(WindowEvent event) {
				Browser browser = (Browser)event.widget;
				// Relies on the browser's parent being the tab folder, as addNewBrowserTab creates
				// it.
				CTabFolder folder = (CTabFolder)browser.getParent();
				if (folder.getItemCount() <= 1) {
					browser.setText("");
					return;
				}
				if (folder.getItemCount() == 2) {
					folder.setTabHeight(0);
					folder.layout();
				}
				// Disposing the matching tab also disposes its browser through the tab's dispose
				// listener.
				CTabItem[] items = folder.getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i].getControl() == browser) {
						items[i].dispose();
					}
				}
			}
		});
	}	
	
	public void setFocus() {
		location.setFocus();
	}
	
	// Acts on currentBrowser in the current tab; the versions taking isNewBrowser can open a new
	// tab first.
	public void setText(String html) {
  		
		currentBrowser.setText(html);
	}
	
	public void setUrl(String url) {
		currentBrowser.setUrl(url);
	}
	
	// For a new tab, the old browser is unwired first, because addNewBrowserTab wires the new one
	// and makes it current; the HTML then goes into the new browser.
	public void setText(String html, boolean isNewBrowser) {
		
		if (isNewBrowser) {
			removeBrowserListener(currentBrowser);
			addNewBrowserTab();
			currentBrowser.setText(html);
		} else {
			currentBrowser.setText(html);
		}
	}
	
	public void setUrl(String url, boolean isNewBrowser) {
  
		// Surrounding whitespace is trimmed from the URL; a null URL is passed on as is.
		if (url != null) {
			url = url.trim();
		}
		
		if (isNewBrowser) {
			removeBrowserListener(currentBrowser);
			addNewBrowserTab();
			currentBrowser.setUrl(url);
		} else {
			currentBrowser.setUrl(url);
		}
	}
	
	// Creates a tab of the given style with its own Browser, keeps the tab title in step with the
	// page title, and disposes the browser when the tab goes. The new browser is wired, selected
	// and made current, while the caller unwires the previous one beforehand. The tab strip is
	// shown from two tabs upward and hidden at one. If creating the Browser fails, the exception
	// is printed and currentBrowser is left unchanged.
	private void addNewBrowserTab(int type) {
		final CTabItem browserTab = new CTabItem(browserFolder, type);
		try {
			
			Browser newBrowser =  new Browser(browserFolder, SWT.NONE); 
			browserTab.setControl(newBrowser);
			newBrowser.addTitleListener(new TitleListener() {
				
				public void changed(TitleEvent event) {
					browserTab.setText(event.title);
				}
			});
			
			browserTab.addDisposeListener(new DisposeListener() {
				
				public void widgetDisposed(DisposeEvent event) {
					Browser browser = (Browser)browserTab.getControl();
					browser.dispose();
					
				}
			});
			
			
			addBrowserListener(newBrowser);
			initialize(Display.getDefault(), newBrowser);
			browserFolder.setSelection(browserTab);
			currentBrowser = newBrowser;
			if (browserFolder.getItemCount() >= 2) {
				browserFolder.setTabHeight(SWT.DEFAULT);
			} else {
				browserFolder.setTabHeight(0);
			}
			browserFolder.layout();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addNewBrowserTab() {
		addNewBrowserTab(SWT.NONE);
	}
	
	
	 
    // Listener instances - saved in case they are removed 
    LocationListener locationListener = null; 
    // progressListener and listenerForToolItem are rebuilt on each addBrowserListener call, and
    // listenerForLocation too, so removeBrowserListener must run before the next add; otherwise
    // the older instances can no longer be removed.
    ProgressListener progressListener = null; 
    StatusTextListener statusTextListener = null; 
    Listener listenerForLocation =  null;
    Listener listenerForToolItem = null;
    
    // Wires one browser to the shared controls: Back and Forward enablement is copied from it, and
    // every toolbar item and Enter in the address field now act on it. The handler captures this
    // browser, so it keeps acting on it until it is removed.
    private void addBrowserListener(Browser browser) {
    	
    	itemBack.setEnabled(browser.isBackEnabled());
    	itemForward.setEnabled(browser.isForwardEnabled());
    	listenerForToolItem =  new Listener() {
    		public void handleEvent(Event event) {
    			ToolItem item = (ToolItem)event.widget;
    			if (item == itemBack) {
    				
    				browser.back();
    			} else if (item == itemForward) {
    				
    				browser.forward();
    			} else if (item == itemStop) {
    				
    				browser.stop();
    			} else if (item == itemRefresh) {
    				
    				browser.refresh();
    			} else if (item == itemSave) {
    			
    				// Save reaches the browser's embedded OLE client site, which is its first
    				// child's first child, and runs the ExecWB Save As command with the
    				// user-prompt option; this works only where that widget structure exists.
    				Composite comp = (Composite) browser.getChildren()[0];	
    				OleClientSite clientSite = (OleClientSite) comp.getChildren()[0];
    				OleAutomation auto = new OleAutomation(clientSite);
    				int OLECMDID_SAVEAS = 4;
    				int OLECMDEXECOPT_PROMPTUSER = 1;
    				invoke(auto, "ExecWB", new Object[] { new Integer( OLECMDID_SAVEAS ), new Integer( OLECMDEXECOPT_PROMPTUSER ) });                    
    				auto.dispose();
    				
    			} else if (item == itemGo) {
    			
    				browser.setUrl(location.getText());
    			} else if (item == itemMaximize) {
    				// Maximize is handled only under a SashForm parent. Checked maximizes
    				// composite and, under a SashForm grandparent, the parent too; unchecked
    				// restores both.
    				if (parent instanceof SashForm) {
    					Logger.log("print sash form:" + item.getSelection());
    					if (item.getSelection()) {
    						((SashForm)parent).setMaximizedControl(composite);
    						if (parent.getParent() instanceof SashForm) {
    							((SashForm)parent.getParent()).setMaximizedControl(parent);
    						}
    					} else {
    						((SashForm)parent).setMaximizedControl(null);
    						if (parent.getParent() instanceof SashForm) {
    							((SashForm)parent.getParent()).setMaximizedControl(null);
    						}
    				
    					}
    				}
    			} else if (item == itemUp) {
    				// Up maximizes or restores composite only within the parent.
    				Logger.log("print sash form:" + item.getSelection());
					if (item.getSelection()) {
						((SashForm)parent).setMaximizedControl(composite);
					} else {
						((SashForm)parent).setMaximizedControl(null);
					}
    			} else if (item == itemStyle) {
			
    				// Pops the style menu up just below the Style item, converting the item's
    				// bottom-left corner from toolbar to display coordinates.
    				Rectangle rect = itemStyle.getBounds();
    				Point pt = new Point(rect.x, rect.y + rect.height);
    				pt = toolbar.toDisplay(pt);
    				styleMenu.setLocation(pt.x, pt.y);
    				styleMenu.setVisible(true);
				}
    		}
    	};
     
    	progressListener = new ProgressListener() {  
			public void changed(ProgressEvent event) { 
				// A total of 0 is skipped to avoid dividing by zero. Otherwise the bar shows a
				// percentage; for example, current 30 of total 120 gives 30*100/120 = 25.
				if (event.total == 0) {
					return;
					
				}
				
				final int ratio = event.current * 100 / event.total;
				
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						progressBar.setSelection(ratio);
					}
				});
				// busy stays true until current equals total.
				busy = (event.current != event.total);
				if (!busy) {
					
					index = 0;
				}
			} 
			// When loading completes, Back and Forward enablement is refreshed and the bar is
			// reset to 0.
			public void completed(ProgressEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// the page may have closed its tab before this runs
						if (browser.isDisposed()) {
							return;
						}
						itemBack.setEnabled(browser.isBackEnabled());
						itemForward.setEnabled(browser.isForwardEnabled());
						progressBar.setSelection(0);
					}
				});
				
			} 
		};
    // Add the listeners 
    browser.addLocationListener(locationListener); 
    browser.addProgressListener(progressListener); 
    browser.addStatusTextListener(statusTextListener); 
    
    	itemMaximize.addListener(SWT.Selection, listenerForToolItem);
    	itemUp.addListener(SWT.Selection, listenerForToolItem);
    	itemBack.addListener(SWT.Selection, listenerForToolItem);
    	itemForward.addListener(SWT.Selection, listenerForToolItem);
    	itemStop.addListener(SWT.Selection, listenerForToolItem);
    	itemRefresh.addListener(SWT.Selection, listenerForToolItem);
    	itemSave.addListener(SWT.Selection, listenerForToolItem);
    	
      // add listener on Style toolItem
    	itemStyle.addListener(SWT.Selection, listenerForToolItem);
    	itemGo.addListener(SWT.Selection, listenerForToolItem);
    
    listenerForLocation = new Listener() {
			public void handleEvent(Event e) {
				browser.setUrl(location.getText());	
			}
	 };
	 
	 location.addListener(SWT.DefaultSelection, listenerForLocation);
    }
    
    private void removeBrowserListener(Browser browser) {
    	// Page listeners are removed only from a live browser, but the toolbar and address field
    	// listeners are removed in either case, so a closed tab's browser leaves no handlers on
    	// the shared controls.
    	if (!browser.isDisposed()) {
    	 // Remove the listeners 

    	browser.removeLocationListener(locationListener); 
        browser.removeProgressListener(progressListener); 
        browser.removeStatusTextListener(statusTextListener); 
    	}
        
    	itemMaximize.removeListener(SWT.Selection, listenerForToolItem);
    	itemUp.removeListener(SWT.Selection, listenerForToolItem);
    	itemStyle.removeListener(SWT.Selection, listenerForToolItem);
    	itemBack.removeListener(SWT.Selection, listenerForToolItem);
    	itemForward.removeListener(SWT.Selection, listenerForToolItem);
    	itemStop.removeListener(SWT.Selection, listenerForToolItem);
    	itemRefresh.removeListener(SWT.Selection, listenerForToolItem);
    	itemSave.removeListener(SWT.Selection, listenerForToolItem);
    	itemGo.removeListener(SWT.Selection, listenerForToolItem);  
    	location.removeListener(SWT.DefaultSelection, listenerForLocation);
    }
    
    
    // Calls a method by name through OLE automation. Returns null if the name has no dispatch id
    // or the call gives no result; otherwise the result Variant is converted with getValue and
    // then disposed. Argument Variants are disposed after the call.
    public Object invoke(OleAutomation automation, String funcName, Object []values )
    {
            int [] rgdispid = automation.getIDsOfNames( new String [] { funcName } );
            if ( rgdispid == null || rgdispid.length == 0 )
                    return null;
            int dispIdMember = rgdispid[0];

            if ( values != null && values.length != 0 )
            {
                    final Variant [] rgvarg = new Variant[values.length];
                    for ( int i = 0; i < values.length; i++ )
                    {
                            final Variant varg = createVariant( values[i] );
                            rgvarg[i] = varg;
                    }
                    final Variant pvarg = automation.invoke( dispIdMember, rgvarg );
                    for ( int i = 0; i < rgvarg.length; i++ )
                            rgvarg[i].dispose();
                    if ( pvarg != null )
                    {
                            final Object retval = getValue( pvarg );
                            pvarg.dispose();
                            return retval;
                    }
            }
            else
            {
                    final Variant pvarg = automation.invoke( dispIdMember );
                    if ( pvarg != null )
                    {
                            final Object retval = getValue( pvarg );
                            pvarg.dispose();
                            return retval;
                    }
            }
            return null;
    } // invoke

    // Maps a Java value to the matching Variant type; null gives an empty Variant, and any other
    // type returns null.
    private Variant createVariant(Object value) {
        Variant variant = null;
        if (value == null) {
            variant = new Variant();
        } else if (value instanceof Boolean) {
            variant = new Variant(((Boolean) value).booleanValue());
        } else if (value instanceof Short) {
            variant = new Variant(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            variant = new Variant(((Integer) value).intValue());
        } else if (value instanceof Float) {
            variant = new Variant(((Float) value).floatValue());
        } else if (value instanceof String) {
            variant = new Variant(value.toString());
        } else if (value instanceof IDispatch) {
            variant = new Variant((IDispatch) value);
        } else if (value instanceof IUnknown) {
            variant = new Variant((IUnknown)value);
        } else if (value instanceof OleAutomation) {
            variant = new Variant((OleAutomation)value);
        }
        return variant;
    } // createVariant
    
    // Converts a Variant back to a Java object for the types createVariant handles. VT_UNKNOWN
    // returns the Variant itself, a by-reference type returns its reference as an Integer, and
    // anything else gives null.
    private Object getValue(Variant variant)
    {
            final short type = variant.getType();
            switch ( type )
            {
                    case OLE.VT_EMPTY:
                            return null;
                    case OLE.VT_BOOL:
                            return new Boolean( variant.getBoolean() );
                    case OLE.VT_I2:
                            return new Short( variant.getShort() );
                    case OLE.VT_I4:
                            return new Integer( variant.getInt() );
                    case OLE.VT_R4:
                            return new Float( variant.getFloat() );
                    case OLE.VT_BSTR:
                            return variant.getString();
                    case OLE.VT_DISPATCH:
                            return variant.getAutomation();
                    case OLE.VT_UNKNOWN:
                            return variant;

                    default:
                    {
                            if ( ( type & OLE.VT_BYREF ) != 0 )
                            {
                                    return new Integer( variant.getByRef() );
                            }
                    }
            }
            return null;
    } // getValue
}
