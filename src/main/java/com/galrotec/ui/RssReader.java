/*
 * Builds and runs the main SWT window of an RSS reader. main loads the configuration and an OPML
 * channel list into a ChannelsModel, then opens the window. It connects a background RssCollector
 * to the model in both directions, runs the event loop, and on exit stops the collector and saves
 * the model. open() assembles the menus, the toolbar, a channel tree, a news table and a browser
 * pane. RssReader listens to the tree and table, so selecting a channel fills the table and
 * selecting an item shows it in the browser. Menu and toolbar handlers put the tree view (and its
 * selected item, if any) into a Hashtable context and fire a matching action object.
 */
package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.ChannelChangeEvent;
import com.galrotec.ChannelDocument;
import com.galrotec.ChannelListener;
import com.galrotec.ChannelsModel;
import com.galrotec.NewsItem;
import com.galrotec.RssCollector;
import com.galrotec.RssCollectorImpl;
import com.galrotec.ui.action.AddBaiDuSearchAction;
import com.galrotec.ui.action.AddRssSearchAction;
import com.galrotec.ui.action.ChannelAddAction;
import com.galrotec.ui.action.ChannelGroupAddAction;
import com.galrotec.ui.action.ChannelUpdateAction;
import com.galrotec.ui.action.CollapseAllAction;
import com.galrotec.ui.action.ExpandAllAction;
import com.galrotec.ui.action.ExportChannelAction;
import com.galrotec.ui.action.ImportChannelAction;
import com.galrotec.ui.action.ShowWorkStatusAction;
import com.galrotec.ui.action.SyncServerAction;
import com.galrotec.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class RssReader implements ChannelTreeViewListener, ChannelTableViewListener {

	/**
	 * Loaded once from the base name "rssreader". If no such bundle exists, getBundle throws
	 * MissingResourceException and the class fails to initialize. All visible text goes through
	 * getResourceString.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("rssreader"); //$NON-NLS-1$

	/**
	 * Set in open(). ProgressDialog.setProgress uses it to pump events, and showItemsChanged uses
	 * it to reach the UI thread.
	 */
	private Display display = null;

	/**
	 * The main window, created in open(). Menu, tray and toolbar listeners close over this field,
	 * so it must exist before any of them fire.
	 */
	private Shell shell = null;
	
	private ToolBar toolBar = null;
	/**
	 * This label and the next one form the status row under the sash and are created in
	 * createShellContents.
	 */
	private Label numObjectsLabel = null;
	private Label diskSpaceLabel = null;
	private Combo combo = null;
	private IconCache iconCache = null;
	/**
	 * Must be set through setChannelsModel before open(), because createTreeView and
	 * createTableView hand it to the views at construction time.
	 */
	private ChannelsModel channelsModel = null;
	private ChannelTableView tableview = null;
	private BrowserView browserview = null;
	private ChannelTreeView treeview = null;
	private PromptView promptview = null;
	
	/**
	 * Assigned by setRssCollector right after open() in main. The View menu's start, stop and
	 * work-status items read it only when clicked.
	 */
	private RssCollector rssCollector = null;
	/**
	 * Stays null when the display reports no system tray.
	 */
	private TrayItem m_trayItem = null;
	
	/**
	 * Set to true by the constructor and flipped each time the New Channel toolbar button is
	 * pressed.
	 */
	boolean m_top = false;
	/**
	 * Created lazily by createTrayMenu, shown on a tray MenuDetect event, and disposed together
	 * with the main shell.
	 */
	private Menu tray_menu = null;
	
	/**
	 * True only when the SWT platform string is "carbon"; shellIconified uses it to skip hiding
	 * the shell.
	 */
	private static boolean isMac = "carbon".equals(SWT.getPlatform()); //$NON-NLS-1$
	
	/**
	 * Modal progress window with a message, a progress bar, a detail line and a Cancel button. A
	 * caller constructs it with an operation constant, calls open(), sets work units and progress
	 * while polling isCancelled(), and finally calls close(). The operation indexes
	 * operationKeyName to build resource keys.
	 */
	class ProgressDialog {
		/** Operation key to copy selected files. */
		public static final int COPY = 0;

		/** Operation key to delete selected files. */
		public static final int DELETE = 1;

		/** Operation key to move selected files. */
		public static final int MOVE = 2;

		public void setDetailFile(File file, int operation) {
			// Builds the key "progressDialog.<Op>.operation" and formats it with the file as {0}.
			// For example, DELETE (1) gives "progressDialog.Delete.operation". An operation
			// outside 0..2 throws ArrayIndexOutOfBoundsException.
			detailLabel.setText(getResourceString("progressDialog." + operationKeyName[operation] + ".operation",
					new Object[] { file }));
		}

		public boolean isCancelled() {
			return isCancelled;
		}

		public void setTotalWorkUnits(int i) {
			// The minimum is fixed at 0 by the constructor, so this is the number of units that
			// fills the bar.
			progressBar.setMaximum(i);
		}

		public void addWorkUnits(int i) {
			// Grows the maximum relative to its current value; for example, a maximum of 10 plus 5
			// gives 15.
			setTotalWorkUnits(progressBar.getMaximum() + i);
		}

		public void setProgress(int i) {
			// Updates the bar, then drains all pending UI events so the bar repaints and Cancel
			// clicks are processed even while the caller runs a long loop on the UI thread.
			progressBar.setSelection(i);
			// Must run on the UI thread; readAndDispatch returns false once the queue is empty,
			// which ends the loop.
			while (display.readAndDispatch())
				;
		}

		public void addProgress(int i) {
			// Moves the bar forward relative to its current position; a selection of 3 plus 2
			// becomes 5.
			setProgress(progressBar.getSelection() + i);
		}

		/**
		 * Shows the dialog.
		 */
		public void open() {
			// Packing first gives the shell its preferred size, so the centering below uses real
			// width and height values.
			shell.pack();
			Shell parentShell = (Shell) shell.getParent();
			Rectangle rect = parentShell.getBounds();
			Rectangle bounds = shell.getBounds();
			// Centers the dialog on the parent. A parent at x=100 with width 800 and a dialog
			// width of 400 gives x = 100 + 200 = 300.
			bounds.x = rect.x + (rect.width - bounds.width) / 2;
			bounds.y = rect.y + (rect.height - bounds.height) / 2;
			shell.setBounds(bounds);
			shell.open();
		}

		/**
		 * Closes the dialog.
		 */
		public void close() {
			// Disposes the window and nulls every widget field. No other method of this dialog may
			// be called after close().
			shell.close();
			shell.dispose();
			shell = null;
			messageLabel = null;
			detailLabel = null;
			progressBar = null;
			cancelButton = null;
		}

		Shell shell = null;

		Label messageLabel = null;

		Label detailLabel = null;

		ProgressBar progressBar = null;

		Button cancelButton = null;

		/**
		 * Set by the Cancel button or by closing the window. The running work only stops if the
		 * caller polls isCancelled().
		 */
		boolean isCancelled = false;

		/**
		 * Indexed by COPY, DELETE and MOVE, so this order must match the values 0, 1 and 2.
		 */
		final String[] operationKeyName = { "Copy", "Delete", "Move" };

		/**
		 * Constructor with parent shell. It creates the dialog.
		 * 
		 * @param parentShell
		 *            The parent shell for the dialog.
		 * @param operation
		 *            The operation of the progress dialog.
		 */
		public ProgressDialog(final Shell parentShell, final int operation) {
			isCancelled = false;

			// APPLICATION_MODAL blocks input to the application's other windows while the dialog
			// is open.
			shell = new Shell(parentShell, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
			GridLayout gridLayout = new GridLayout();
			shell.setLayout(gridLayout);

			shell.setText(getResourceString("progressDialog." + operationKeyName[operation] + ".title"));
			// Closing through the title bar only marks the operation cancelled and does not
			// interrupt the caller's work.
			shell.addShellListener(new ShellAdapter() {
				public void shellClosed(ShellEvent e) {
					isCancelled = true;
				}
			});

			messageLabel = new Label(shell, SWT.HORIZONTAL);
			messageLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));
			messageLabel.setText(getResourceString("progressDialog." + operationKeyName[operation] + ".description"));

			progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.WRAP);
			progressBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));
			progressBar.setMinimum(0);
			// A maximum of 0 leaves the bar empty until setTotalWorkUnits is called.
			progressBar.setMaximum(0);

			detailLabel = new Label(shell, SWT.HORIZONTAL);
			GridData gridData;
			gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
			// A fixed width hint keeps long file names in the detail label from widening the
			// dialog when it is packed.
			gridData.widthHint = 400;
			detailLabel.setLayoutData(gridData);

			cancelButton = new Button(shell, SWT.PUSH);
			cancelButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_FILL));
			cancelButton.setText(getResourceString("progressDialog.cancelButton.text"));
			cancelButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					isCancelled = true;
					// Disabling the button makes further clicks have no effect once cancellation
					// has been requested.
					cancelButton.setEnabled(false);
				}
			});
		}
	}

	/**
	 * Default constructor.
	 */
	public RssReader() {

		// Only the icon cache is created here. The model, views, collector and tray item stay null
		// until open() and the setters fill them in.
		iconCache = new IconCache();
		channelsModel = null;
		tableview = null;
		browserview = null;
		treeview = null;
		promptview = null;
		rssCollector = null;
		m_trayItem = null;
		m_top = true;
	}

	/**
	 * Opens the application.
	 * 
	 * @return the shell for the application
	 */
	public Shell open(Display display) {
		this.display = display;

		// Images must be loaded before createShellContents, because the shell and toolbar read
		// IconCache.stockImages.
		iconCache.initResources(display);

		shell = new Shell();

		// Builds the menus, toolbar and views; it relies on channelsModel having been set already.
		createShellContents();

		// create tray icon
		createSystemTrayIcon();

		// The shell is opened before focus is given to the tree view on the following line.
		shell.open();

		// Set the focus to the tree
		treeview.setFocus();
		return shell;
	}

	/**
	 * close the application.
	 */
	void close() {
		// Frees the icon images; main calls this after the event loop ends and before disposing
		// the display.
		iconCache.freeResources();
	}

	/**
	 * Returns the resource string corresponding to the specified key.
	 * 
	 * @param key
	 *            The key for the resource string
	 * @return The string corresponding to the key
	 */
	public static String getResourceString(String key) {
		try {
			// A missing key returns the key itself, so "menu.File.text" shows up literally. A null
			// key raises NullPointerException and returns "!null!".
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		} catch (NullPointerException e) {
			return "!" + key + "!"; //$NON-NLS-2$ //$NON-NLS-1$
		}
	}

	/**
	 * Returns the formatted resource string corresponding to the specified key
	 * and arguments.
	 * 
	 * @param key
	 *            The key for the resource string
	 * @param args
	 *            The arguments for the formatted string
	 * @return The formatted string corresponding to the key
	 * @see java.text.MessageFormat
	 */
	static String getResourceString(String key, Object[] args) {
		try {
			// The pattern comes from the one-argument lookup, so a missing key becomes its own
			// pattern. MessageFormat then substitutes args; for example, a pattern "Deleting {0}"
			// with a file gives "Deleting " plus that file.
			return MessageFormat.format(getResourceString(key), args);
		} catch (MissingResourceException e) {
			return key;
		} catch (NullPointerException e) {
			return "!" + key + "!"; //$NON-NLS-2$ //$NON-NLS-1$
		}
	}

	private void createShellContents() {
		// An empty string is passed for {0}, so any placeholder in the title pattern renders as
		// nothing.
		shell.setText(getResourceString("Title", new Object[] { "" })); //$NON-NLS-1$
		// The same stock image is reused as the tray icon in createSystemTrayIcon.
		shell.setImage(IconCache.stockImages[6]);

		// Create the menu bar
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);;
		// Menu headers appear in creation order: File, View, Config, Help.
		createFileMenu(bar);
		createViewMenu(bar);
		createConfigMenu(bar);
		createHelpMenu(bar);

		GridLayout gridLayout;
		GridData gridData;

		// we have 3 columns

		gridLayout = new GridLayout();
		// Three columns: the toolbar takes 1 and the combo spans 2, the sash spans all 3, and the
		// status row is numObjectsLabel (1) plus diskSpaceLabel (2).
		gridLayout.numColumns = 3;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);
		
		// create the toolBar
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.verticalSpan = 1;
		createToolBar(shell, gridData);

		// create the combo to the right of the toolbar
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		gridData.widthHint = 185;
		createComboView(shell, gridData);

		// create the sash between the tree view and the table view
		SashForm sashForm = new SashForm(shell, SWT.BORDER);
		// SWT exposes SASH_WIDTH as a public field, so the divider width is set by assignment.
		sashForm.SASH_WIDTH = 3;
		sashForm.setOrientation(SWT.HORIZONTAL);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		sashForm.setLayoutData(gridData);

		// The first child of a horizontal SashForm becomes the left pane.
		createTreeView(sashForm);
		
		// The right pane is split vertically: the table is created first and sits above the
		// browser.
		SashForm rightSashForm = new SashForm(sashForm, SWT.BORDER);
		rightSashForm.setOrientation(SWT.VERTICAL);		
		gridData = new GridData(GridData.FILL_BOTH);
		rightSashForm.setLayoutData(gridData);
		//create table view
		createTableView(rightSashForm);

		//create browser view
		createBrowserView(rightSashForm);

		// A 3:5 weighting gives the table 3/8 of the right pane's height, and the outer 2:5 gives
		// the tree 2/7 of the window width.
		rightSashForm.setWeights(new int[] { 3, 5 });		
		sashForm.setWeights(new int[] { 2, 5 });

		numObjectsLabel = new Label(shell, SWT.BORDER);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		gridData.widthHint = 185;
		numObjectsLabel.setLayoutData(gridData);

		diskSpaceLabel = new Label(shell, SWT.BORDER);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		diskSpaceLabel.setLayoutData(gridData);
		
		// PromptView is a shared instance. Its events restore this window and navigate to the
		// channel or item the user picked there.
		promptview = PromptView.getInstance();
		promptview.addListener(new PromptViewListener(){
			public void channelSelected(PromptViewEvent event){
				Logger.log("channel selected fired");; //$NON-NLS-1$
				// The window is restored first so the tree and table are visible when they change
				// selection.
				showMainWindow();					
				treeview.selectChannel(event.getChannel());
				tableview.setChannel(event.getChannel());
			}
			
			public void newsItemSelected(PromptViewEvent event){
				Logger.log("channel news selected fired");; //$NON-NLS-1$
				showMainWindow();					
				treeview.selectChannel(event.getChannel());
				tableview.setChannel(event.getChannel());
				// The channel is marked dirty before its item is selected in the table. The item
				// is then shown through newsItemsSelected with type 1, which sends it to a new
				// browser.
				event.getChannel().setDirty(true);
				tableview.selectNewsItem(event.getItem());
				newsItemsSelected(new NewsItem[]{event.getItem()} , 1);
			}						
		});		
	}
	
	private void createSystemTrayIcon(){
		// getSystemTray can return null. In that case no tray item or tray menu is created, but
		// the iconify listener below is still added.
		Tray tray = shell.getDisplay().getSystemTray();
		
	    if (tray != null) {
	    	m_trayItem = new TrayItem(tray, SWT.NULL);
	    	
	    	m_trayItem.setToolTipText(getResourceString("Title", new Object[]{""}));
	   
	    	// A right-click on the icon shows tray_menu. That menu is only built at the end of
	    	// this block, but the event can only fire after that.
	    	m_trayItem.addListener(SWT.MenuDetect, new Listener() {
	            public void handleEvent(Event event) {
	            	Logger.log("tray menu detect");
	            	tray_menu.setVisible(true);
	            }
	        });
	    	
	    	// Both single and default (double) selection restore the window: show it, un-minimize
	    	// it and force it active.
	    	m_trayItem.addSelectionListener(new SelectionListener(){

				public void widgetSelected(SelectionEvent arg0) {
					shell.setVisible(true);
	            	shell.setMinimized(false);
					shell.forceActive();
				}

				public void widgetDefaultSelected(SelectionEvent arg0) {					
					shell.setVisible(true);
	            	shell.setMinimized(false);
	            	shell.forceActive();
				}
	    		
	    	});
	    	
	        m_trayItem.setImage(IconCache.stockImages[6]);	        
	        m_trayItem.setVisible(true);	   	        

	        // Removes the tray icon and its menu when the main shell goes away, so neither
	        // outlives the window.
	        shell.addDisposeListener(new DisposeListener(){

				public void widgetDisposed(DisposeEvent e) {
					if (m_trayItem != null && !m_trayItem.isDisposed()){
						m_trayItem.setVisible(false);
						m_trayItem.dispose();
					}
					
					if (tray_menu != null && !tray_menu.isDisposed()){
						tray_menu.dispose();
					}
				}
	        	
	        });
	        
	        // Builds the tray popup with the main shell as its parent.
	        createTrayMenu(shell);
	    }
	    
	    /**
	     * when system iconified, hide main shell
	     */
	    shell.addShellListener(new ShellAdapter(){
			// On minimize, the window is hidden (except on carbon) so it lives only in the tray,
			// and any existing prompt window is made visible.
			public void shellIconified(ShellEvent e){
				if(!isMac) shell.setVisible(false);
				if (PromptView.getInstance().getShell() != null && !PromptView.getInstance().getShell().isDisposed()){
					PromptView.getInstance().getShell().setVisible(true);	
				}
			}
			public void shellClosed(ShellEvent shellevent){
			}
			public void shellActivated(ShellEvent shellevent){
			}
			public void shellDeactivated(ShellEvent shellevent){
			}
	    	
	    });

	}

	/**
	 * Each menu hangs from a CASCADE header item in the bar, and items appear in the order they
	 * are created.
	 */
	private void createFileMenu(Menu parent) {
		
		Menu menu = new Menu(parent);
		MenuItem header = new MenuItem(parent, SWT.CASCADE);
		header.setText(getResourceString("menu.File.text")); //$NON-NLS-1$
		header.setMenu(menu);

		// add New Feed menu
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.AddChannel.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performAddChannel();
			}
		});
		
		// add New Folder menu
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.AddChannelGroup.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performAddChannelGroup();
			}
		});
		
		//Seperator
		item = new MenuItem(menu, SWT.SEPARATOR);
		
		// add BaiDu Search menu
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.AddBaiDuSearch.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performAddBaiDuSearch();
			}
		});
		
	    // add RSS search menu
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.AddRssSearch.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performAddRssSearch();
			}
		});
		
		//Seperator
		item = new MenuItem(menu, SWT.SEPARATOR);
		
		// Sync server
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.SyncServer.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				performSyncServer();
			}
		});
		
		//Seperator
		item = new MenuItem(menu, SWT.SEPARATOR);
		
		// Save All to file
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.SaveAll.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Saving runs on a new thread so the UI keeps dispatching events. main also calls
				// saveAll after the event loop ends.
				Thread thread = new Thread(){
					public void run(){
						channelsModel.saveAll();
					}
				};
				thread.start();
			}
		});
		
		//Seperator
		item = new MenuItem(menu, SWT.SEPARATOR);
		
		// Export channel item
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.Export.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	            // The export and import contexts carry the tree as "source" and, when one is
	            // selected, the first selected tree item. The tree uses SWT.SINGLE, so that is the
	            // only one.
	            Hashtable context = new Hashtable();
	            context.put("source", treeview); //$NON-NLS-1$
	            
	            if (treeview.getTree().getSelectionCount() != 0){
	            	context.put("selectedItem", treeview.getTree().getSelection()[0]); //$NON-NLS-1$
	            }	            

	            ExportChannelAction exportAction = new ExportChannelAction();
	            exportAction.setContext(context);
	            exportAction.actionFired();
			}});
		
		// Import menu
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.Import.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	            Hashtable context = new Hashtable();
	            context.put("source", treeview); //$NON-NLS-1$
	            
	            if (treeview.getTree().getSelectionCount() != 0){
	            	context.put("selectedItem", treeview.getTree().getSelection()[0]); //$NON-NLS-1$
	            }	            

	            ImportChannelAction importAction = new ImportChannelAction();
	            importAction.setContext(context);
	            importAction.actionFired();
			}});
		
		//Seperator
		item = new MenuItem(menu, SWT.SEPARATOR);
		
		// add exit menu
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.File.Close.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Closing the shell leads to its disposal, which ends the event loop in main.
				shell.close();
			}
		});
	}
	
	private void createViewMenu(Menu parent){
		Menu menu = new Menu(parent);
		MenuItem header = new MenuItem(parent, SWT.CASCADE);
		header.setText(getResourceString("menu.View.text")); //$NON-NLS-1$
		header.setMenu(menu);
		
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.View.RefreshAll.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	            performUpdateAll();
			}});
		
		// Start refresh
		item = new MenuItem(menu, SWT.PUSH);
		// Start and stop are kept in final locals so each handler can flip the other. Their
		// initial enabled states are opposites, both derived from isRefreshOnStart.
		final MenuItem startRefresh = item;
		item.setText(getResourceString("menu.View.StartRefresh.text")); //$NON-NLS-1$
		item.setEnabled(!Configuration.getInstance().isRefreshOnStart());
		
		item = new MenuItem(menu, SWT.PUSH);
		final MenuItem stopRefresh = item;
		startRefresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The collector is read here at click time; main sets it right after open().
				rssCollector.startScheduler();
				startRefresh.setEnabled(false);
				stopRefresh.setEnabled(true);
			}});
		
		stopRefresh.setEnabled(Configuration.getInstance().isRefreshOnStart());
		stopRefresh.setText(getResourceString("menu.View.StopRefresh.text"));  //$NON-NLS-1$
		stopRefresh.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				rssCollector.stopScheduler();
				startRefresh.setEnabled(true);
				stopRefresh.setEnabled(false);
			}});
		
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.View.ExpandAll.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	            // Expand and collapse only need the tree as "source"; no selected item is passed.
	            Hashtable context = new Hashtable();
	            context.put("source", treeview); //$NON-NLS-1$

	            ExpandAllAction expandAction = new ExpandAllAction();
	            expandAction.setContext(context);
	            expandAction.actionFired();
			}
		});
		
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.View.CollapseAll.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	            Hashtable context = new Hashtable();
	            context.put("source", treeview); //$NON-NLS-1$

	            CollapseAllAction collapseAction = new CollapseAllAction();
	            collapseAction.setContext(context);
	            collapseAction.actionFired();
			}
		});		
		
		// work status
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.View.showWorkStatus.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	            Hashtable context = new Hashtable();
	            // The work-status action receives the collector as "source" rather than the tree.
	            context.put("source", rssCollector); //$NON-NLS-1$
	            
	            ShowWorkStatusAction action = new ShowWorkStatusAction();
	            action.setContext(context);
	            action.actionFired();
			}
		});	
	}
	
	private void createConfigMenu(Menu parent){
		Menu menu = new Menu(parent);
		MenuItem header = new MenuItem(parent, SWT.CASCADE);
		header.setText(getResourceString("menu.Config.text")); //$NON-NLS-1$
		header.setMenu(menu);
		
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.Config.Config.text")); //$NON-NLS-1$
		
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Each Config entry opens its dialog with the main shell as parent.
				ConfigDialog configDialog = new ConfigDialog(shell);
				configDialog.open();							
			}
		});
		
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.Config.ManageTemplate.text")); //$NON-NLS-1$
		
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				HTMLTemplateManagerDialog dialog = new HTMLTemplateManagerDialog(shell, SWT.RESIZE);
				dialog.open();				
			}
		});	
		
		// add create template 
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.Config.CreateTemplate.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				GrapNewsDialog dialog = new GrapNewsDialog(shell);
				dialog.open();
			}		
		});
	}
	
	private void createHelpMenu(Menu parent){
		Menu menu = new Menu(parent);
		MenuItem header = new MenuItem(parent, SWT.CASCADE);
		header.setText(getResourceString("menu.Help.text")); //$NON-NLS-1$
		header.setMenu(menu);
		
		MenuItem item = null;
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.Help.Download.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String download = getResourceString("menu.Help.Download.link");  //$NON-NLS-1$
				// The link text has each '+' replaced by "%20" before Program.launch hands it to
				// the system's default handler; for example, "a+b" becomes "a%20b".
				Program.launch(download.replaceAll("\\+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
			}});
		
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.Help.Forum.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String forum = getResourceString("menu.Help.Forum.link"); //$NON-NLS-1$
				Program.launch(forum.replaceAll("\\+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
			}});
		
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(getResourceString("menu.Help.About.text")); //$NON-NLS-1$
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MessageBox box = new MessageBox(shell, SWT.OK|SWT.ICON_INFORMATION); 
				box.setText(getResourceString("dialog.About.title")); //$NON-NLS-1$
				// The About text gets the os.name system property as {0}.
				box.setMessage(getResourceString("dialog.About.description", new Object[]{System.getProperty("os.name")})); //$NON-NLS-1$ //$NON-NLS-2$
				box.open();
			}});
	}
	
	private void createTrayMenu(final Shell shell){
		// The null check makes repeated calls build the tray menu only once.
		if( tray_menu == null ){
			tray_menu = new Menu( shell, SWT.POP_UP );
			
			MenuItem item = new MenuItem(tray_menu, SWT.PUSH);
			item.setText(getResourceString("menu.View.RefreshAll.text"));
			
			item.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					performUpdateAll();
				}
			});
			
			item = new MenuItem(tray_menu, SWT.PUSH);
			item.setText(getResourceString("menu.File.Close.text"));
			
			item.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					// This shell is the parameter, not the field. The window is disposed directly,
					// which still fires the dispose listeners that remove the tray item and stop
					// the collector.
					if (shell != null && !shell.isDisposed()){
						shell.dispose();
					}
				}
			});
		}
	}
	private void createToolBar(final Shell shell, Object layoutData){
		// Toolbar buttons are separated by SEPARATOR items, and their images are taken by index
		// from IconCache.stockImages.
		toolBar = new ToolBar( shell, SWT.RIGHT | SWT.HORIZONTAL);
		
		toolBar.setLayoutData(layoutData);

		ToolItem separatorItem = new ToolItem(toolBar, SWT.SEPARATOR);
		
		// create new channel toolbar item
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconCache.stockImages[16]);
		item.setText(getResourceString("tool.New_Channel")); //$NON-NLS-1$
		item.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				// Flips m_top, then runs the same add-channel path as the File menu.
				m_top = !m_top;
							
					performAddChannel();
			}
		});
		
		// add separator
		separatorItem = new ToolItem(toolBar, SWT.SEPARATOR);
					
		// create new folder as the second toolbar item
		item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconCache.stockImages[17]);
		item.setText(getResourceString("tool.New_Group")); //$NON-NLS-1$
		item.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
			
				performAddChannelGroup();
			}
		});
				
		// add separator
		separatorItem = new ToolItem(toolBar, SWT.SEPARATOR);
			
		// add item update All
		item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconCache.stockImages[33]);
		item.setText(getResourceString("tool.Refresh_All")); //$NON-NLS-1$
		item.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				performUpdateAll();
			}
		});
	
		// add separator
		separatorItem = new ToolItem(toolBar,SWT.SEPARATOR);
		
		// add Config toolbar item
		item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconCache.stockImages[18]);
		item.setText(getResourceString("tool.Config")); //$NON-NLS-1$
		
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Opens the same configuration dialog as the Config menu entry.
				ConfigDialog configDialog = new ConfigDialog(shell);
				configDialog.open();				
			}
		});
		
		// add separator
		separatorItem = new ToolItem(toolBar,SWT.SEPARATOR);
		
		// add Comments toolbar item
		item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconCache.stockImages[31]);
		item.setText(getResourceString("tool.Comments")); //$NON-NLS-1$
		
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				CommentsDialog commentsDialog = new CommentsDialog(shell);
				commentsDialog.open();				
			}
		});
	}
	
	private void performAddChannel(){
        Hashtable context = new Hashtable();
        // The add action gets the tree as "source" and, only when something is selected, that item
        // under "selectedItem"; otherwise the key is absent.
        context.put("source", treeview); //$NON-NLS-1$
        
        if (treeview.getTree().getSelectionCount() != 0){
        	context.put("selectedItem", treeview.getTree().getSelection()[0]); //$NON-NLS-1$
        }
        
        ChannelAddAction addAction = new ChannelAddAction();
        addAction.setContext(context);
        addAction.actionFired();
	}
	
	private void performAddChannelGroup(){
        Hashtable context = new Hashtable();
        Logger.log("new Channel toolbar item pressed:"); //$NON-NLS-1$
        
        context.put("source", treeview); //$NON-NLS-1$
        
        if (treeview.getTree().getSelectionCount() != 0){
        	context.put("selectedItem", treeview.getTree().getSelection()[0]); //$NON-NLS-1$
        }
        
        ChannelGroupAddAction addAction = new ChannelGroupAddAction();
        addAction.setContext(context);
        addAction.actionFired();
	}

	private void performUpdateAll(){
        Hashtable context = new Hashtable();
        // A full refresh passes only the tree, never a selected item.
        context.put("source", treeview); //$NON-NLS-1$

        ChannelUpdateAction updateAction = new ChannelUpdateAction();
        updateAction.setContext(context);
        updateAction.actionFired();
	}
	
	private void performAddBaiDuSearch(){
        Hashtable context = new Hashtable();
        Logger.log("new Channel fired"); //$NON-NLS-1$
        
        context.put("source", treeview); //$NON-NLS-1$
        
        // Same context shape as performAddChannel: the tree plus the selected item when there is
        // one.
        if (treeview.getTree().getSelectionCount() != 0){
        	context.put("selectedItem", treeview.getTree().getSelection()[0]); //$NON-NLS-1$
        }
        
        AddBaiDuSearchAction addAction = new AddBaiDuSearchAction();
        addAction.setContext(context);
        addAction.actionFired();
	}
	
	private void performAddRssSearch(){
        Hashtable context = new Hashtable();
        Logger.log("new Channel fired"); //$NON-NLS-1$
        
        context.put("source", treeview); //$NON-NLS-1$
        
        // Same context shape as performAddChannel: the tree plus the selected item when there is
        // one.
        if (treeview.getTree().getSelectionCount() != 0){
        	context.put("selectedItem", treeview.getTree().getSelection()[0]); //$NON-NLS-1$
        }
        
        AddRssSearchAction addAction = new AddRssSearchAction();
        addAction.setContext(context);
        addAction.actionFired();
	}
	
	private void performSyncServer(){
		SyncServerAction syncServerAction = new SyncServerAction();
		Hashtable context = new Hashtable();
		context.put("source", treeview); //$NON-NLS-1$
		// Besides the tree, the sync action receives the whole channels model under the key
		// "data".
		context.put("data", channelsModel); //$NON-NLS-1$
		
		syncServerAction.setContext(context);
		syncServerAction.actionFired();
	}

	private void createComboView(Composite parent, Object layoutData) {
		combo = new Combo(parent, SWT.NULL);
		combo.setLayoutData(layoutData);
		// The selection handler returns early unless data is stored under "Combo.roots". On Enter,
		// the default-selection handler records the typed text under "Combo.lastText" and skips
		// text equal to the last recorded value.
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				File[] roots = (File[]) combo.getData("Combo.roots"); //$NON-NLS-1$
				if (roots == null) {
					return;
				}
				combo.getSelectionIndex();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				String lastText = (String) combo.getData("Combo.lastText"); //$NON-NLS-1$
				String text = combo.getText();
				if (text == null) {
					return;
				}
				if (lastText != null && lastText.equals(text)) {
					return;
				}
				combo.setData("Combo.lastText", text); //$NON-NLS-1$
			}
		});
	}

	private void createTreeView(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		composite.setLayout(gridLayout);
		
		// SWT.SINGLE allows at most one selected tree item, which the perform* methods read as
		// getSelection()[0].
		treeview = new ChannelTreeView(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, channelsModel);
		
		// Registering the tree with the model lets model changes reach the tree. RssReader then
		// registers itself for the tree's selection callbacks.
		channelsModel.addChannelsModelListener(treeview);

		treeview.addChannelTreeViewListener(this);
	}

	private void createTableView(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		composite.setLayout(gridLayout);
		
		// The table is created without a model, then given channelsModel and this object as its
		// listener.
		tableview = new ChannelTableView(composite, 
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION, null);
		
		tableview.setModel(channelsModel);
		tableview.addChannelTableViewListener(this);
	}
	
	private void createBrowserView(Composite parent){
		browserview = new BrowserView(parent);
	}
	
	public void setChannelsModel(ChannelsModel model){
		// Must be called before open(), which builds the views from this model.
		channelsModel = model;
	}

	public void channelSelected(Channel channel) {
		// Marks the whole channel read, then loads its items into the table.
		channel.setRead(true);	
		tableview.setChannel(channel);
	}

	public void newsItemsSelected(final NewsItem[] newsItems, int type) {
		// Only the first item is shown and marked read. Type 1 means the content opens in a new
		// browser.
		if (newsItems == null || newsItems.length == 0) return;
		final boolean isNewBrowser = type == 1;
		
		newsItems[0].setRead(true);
		// The browser update is queued on the UI thread through asyncExec, while setRead happens
		// on the caller's thread.
		Display.getDefault().asyncExec(new Runnable(){
			public void run(){
				// With click_show_content off, an item that has a description is rendered through
				// toHtml and one without is loaded from its link. With the option on, the link is
				// always loaded.
				if (!Configuration.getInstance().isClick_show_content()) {
					if (newsItems[0].getDescription() != null) {
						browserview.setText(newsItems[0].toHtml(), isNewBrowser);
					} else {
						browserview.setUrl(newsItems[0].getLink(), isNewBrowser);
					}
				} else {
					browserview.setUrl(newsItems[0].getLink(), isNewBrowser);
				}
			}
		});
	}

	/**
	 * Shows the main window and brings it to the front (given focus).
	 */
	protected void showMainWindow() {
		// Lays out and shows the shell only if it was hidden, for example after being minimized to
		// the tray.
		if (!shell.isVisible()) {
			shell.layout();
			shell.setVisible(true);
		}
		shell.setMinimized(false);
		shell.setFocus();
	}
	
	/**
	 * Startup order matters: the configuration must be loaded before the OPML path is built, and
	 * the channels model must be set before open(), because open() builds the tree and table views
	 * from channelsModel. If the OPML file is missing or cannot be read, the program starts with an
	 * empty channel tree, which closing writes back to that file.
	 */
	public static void main(String[] args) {
	long start = System.currentTimeMillis();

    Display display = new Display();
    // new application
    final RssReader application = new RssReader();    
    
    //load the configration information for rss reader
    Configuration.getInstance().load();
	// The OPML path is config_path plus the platform separator plus the default OPML name.
	String defaultOpml = Configuration.getInstance().getConfig_path() + File.separator + Configuration.getInstance().getDefault_opml_name();

	File file = new File(defaultOpml);
	FileInputStream is = null;
		
	//channels model
	ChannelsModel model = null;
	
	// Any failure while opening or parsing the file falls through to the empty model below.
	try {
		is = new FileInputStream(file);	
		long current = System.currentTimeMillis();
		
		model = new ChannelsModel(is);
		Logger.log("load time:" + (System.currentTimeMillis() - current));
		
		application.setChannelsModel(model);
	} catch (Exception e) {
		e.printStackTrace();
		// A minimal OPML 1.1 document with a title and an empty body, so the model starts with no
		// channels.
		model = new ChannelsModel(new ByteArrayInputStream("<opml version=\"1.1\"><head><title>Channels</title></head><body/></opml>".getBytes()));
		application.setChannelsModel(model);
	}

	// Opened only after the model is set, because the tree and table read it during creation.
	final Shell shell = application.open(display); 
	
	// listener add
	ChannelListener channelListener = new ChannelListener(){
		public void channelContentChanged(ChannelChangeEvent event){
			// A prompt appears only when the prompt window is enabled, the event adds news items,
			// and the source channel asks for a prompt. The new items are wrapped in a
			// ChannelDocument for PromptView.
			if (Configuration.getInstance().isShowPromptWindow() && event.getType() == ChannelChangeEvent.NEWSITEM_ADDED && event.getSource().isNeedPrompt()){
				PromptView pv = PromptView.getInstance();
				
				ChannelDocument channelDoc = new ChannelDocument();
				channelDoc.setChannel(event.getSource());
				channelDoc.setItems(event.getItems());
				
				pv.addChannelDocument(channelDoc);		
				
				pv.show(shell);
			}
		}

		// Refresh failures get no handling in this listener.
		public void channelRefreshFailed(ChannelChangeEvent channelchangeevent) {
		}
	};
	model.addChannelListener(channelListener);
	
	// set rss collector for running rss refresh
	RssCollector rssCollector = new RssCollectorImpl();
	// The collector starts from the model's seeds, with its worker count taken from the
	// configuration.
	rssCollector.setRssSeeds(model.getSeeds());
	
	rssCollector.setWorkerNum(Configuration.getInstance().getWorkerNum());			
	application.setRssCollector(rssCollector);

	// Start rss Collector
	rssCollector.start();
	
	// The wiring runs both ways: fetch results flow into the model, and seed changes in the model
	// flow back to the collector.
	rssCollector.addRssCollectorListener(model);
	model.addSeedListener(rssCollector);   //add for seed listener
	
	final RssCollector collector = rssCollector;
	
	// Stops the collector whenever the shell is disposed, including through the tray Close item.
	shell.addDisposeListener(new DisposeListener(){
		public void widgetDisposed(DisposeEvent event){
			collector.stop();
		}
	});
	
	long end = System.currentTimeMillis();
	
	Logger.log("User init time: " + (end-start));
    // Standard SWT loop that sleeps when there are no events and ends once the main shell is
    // disposed.
    while (!shell.isDisposed()) {
      try {
        if (!display.readAndDispatch()) {
        	display.sleep();
        }
      } catch (Exception e) {
    	  // An exception escaping dispatch overwrites log.txt in the working directory with its
    	  // stack trace and exits with status 1. That path does not reach saveAll.
    	  e.printStackTrace();
    	  try{
    		  File logfile = new File("log.txt");
    		  FileOutputStream os = new FileOutputStream(logfile);
    		  
    		  StackTraceElement[] eles = e.getStackTrace();
    		  
    		  Throwable th = e.getCause();
    		  int l = 0;
    		  for(; l < eles.length; l++){
    			  os.write((eles[l].toString() + "\n").getBytes());
    		  }
    		  
    		  // Only one level of cause is written, after a "caused by;" line.
    		  if (th != null){
    			  eles = th.getStackTrace();
    			  os.write("caused by;\n".getBytes());
      			  for(l = 0; l < eles.length; l++){
      				  os.write((eles[l].toString() + "\n").getBytes());
      			  }
    		  }
    		  
    	  }catch(Exception e1){
    		  
    	  }
    	  System.exit(1);
      }
    }
    // On a normal exit the collector is stopped, the model is saved, the icons are freed and the
    // display is disposed.
    rssCollector.stop();
    model.saveAll();
    
 	try {
    	application.close();
    	display.dispose();
    	// This exit ends the JVM, so the final exit below runs only if close or dispose throws.
    	System.exit(0);
  	} catch (Exception ex) {    		
  		ex.printStackTrace();
  	}
  	System.exit(0);
  }
	
	public void setRssCollector(RssCollector rssCollector){
		this.rssCollector = rssCollector;
	}
	
	public void showItemsChanged(Vector newItems){
		// Returns early when channel display is turned off in the configuration or there are no
		// new items.
		if (!Configuration.getInstance().getChannelShow()) return;
		
		if (newItems == null || newItems.size() == 0) return;
		
		ChannelDocument channeldoc = new ChannelDocument();
		channeldoc.setChannel(tableview.getChannel());
		
		Vector items = new Vector();
		// Keeps only the last getShowCount items. For example, 10 items with a count of 3 gives
		// start 7 and keeps items 7 to 9; a count larger than the list gives start 0.
		int start = Math.max(0, newItems.size() - Configuration.getInstance().getShowCount());
		for(int i = start; i < newItems.size(); i++){
			items.add(newItems.get(i));
		}	
		channeldoc.setItems(items);
		
		String path = Configuration.getInstance().getConfigFullPath();
		channeldoc.setXmlHeader("<?xml-stylesheet type=\"text/xsl\" href=\"file:///"+ path + "/default.xsl\"?>");
	
		File outputFile = null;
		
		try {
			// A uniquely named rss*.xml file in the default temporary directory, written as UTF-8.
			outputFile = File.createTempFile("rss", ".xml");
			
			// Held in a final local so the Runnable below can capture it.
			final String outputFileName = outputFile.getCanonicalPath();
			
			FileOutputStream os = new FileOutputStream(outputFile);
			os.write(channeldoc.toXml().getBytes("UTF-8"));
			os.close();
			
			// The browser is updated on the UI thread through asyncExec.
			display.asyncExec(new Runnable(){
				public void run() {
					browserview.setUrl(outputFileName);
				}
			});
			
			// The file is kept until the JVM exits normally, so the browser can still read it in
			// the meantime.
			outputFile.deleteOnExit();
		} catch (Exception e) {
			// Failures are only printed; the browser then keeps its current page.
			e.printStackTrace();
		}
	}
}
