/*
 * Builds a modal dialog for making a page template: the user loads a URL, selects nodes in a
 * marked-up copy of the page, and the selection is saved as a named template. The constructor
 * registers a handler for "/submitData" on the shared HttpServer. Pressing Enter in the location
 * field fetches a marked node list through HTMLUtil and renders it in the current browser tab. The
 * page then posts the chosen ids back, which fills ids and optionalIds and enables the create
 * button, and generateTemplate annotates currentNodeList from those ids and stores the result
 * through HTMLTemplateManager. open() runs the event loop and unregisters the handler once the
 * shell is disposed.
 */
package com.galrotec.ui;

import com.galrotec.util.HTMLTemplateManager;
import com.galrotec.util.HTMLUtil;
import com.galrotec.util.HttpRequest;
import com.galrotec.util.HttpServer;
import com.galrotec.util.IHttpHandler;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.htmlparser.Tag;
import org.htmlparser.util.NodeList;

public class GrapNewsDialog extends Dialog {
	/**
	 * One slot for the row node plus one per field flag; with three flag names this gives four
	 * slots, read from selectedId0 through selectedId3.
	 */
	private static final int TOTAL_STEPS = HTMLUtil.FIELD_FLAG_NAMES.length + 1;

	Composite parent = null;

	Composite composite = null;

	/**
	 * Set back to 0 by the progress listener whenever a load reports current equal to total.
	 */
	int index = 0;

	/**
	 * True while the current browser reports a partial load (current differs from total).
	 */
	boolean busy = false;

	Image[] images = null;

	Text location = null;

	Browser browser = null;

	CTabFolder browserFolder = null;

	ProgressBar progressBar = null;

	Label status = null;

	Label nameLabel = null;

	Text nameText = null;

	Button createBtn = null;

	CTabItem currentTabItem = null;

	Browser currentBrowser = null;

	ProgressListener progressListener = null;

	StatusTextListener statusTextListener = null;

	Listener listenerForLocation = null;

	Listener listenerForToolItem = null;

	Listener listenerForCreateBtn = null;

	/**
	 * Set through setLocation before open(); createControl copies it into the location field.
	 */
	private String locationUrl = null;

	/**
	 * Node tree behind the page shown after Enter; generateTemplate sets attributes on these nodes
	 * in place and then serializes the same list.
	 */
	private NodeList currentNodeList = null;

	private IHttpHandler httpHandler = null;

	/**
	 * Index 0 holds the row node id and index i+1 the id for FIELD_FLAG_NAMES[i]. The HTTP handler
	 * writes it and clearStatus resets it.
	 */
	private String[] ids = new String[TOTAL_STEPS];

	/**
	 * Only replaced when a submission carries optionalIds; clearStatus does not reset it, so an
	 * earlier submission's value stays if a later one omits the parameter.
	 */
	private String[] optionalIds = null;

	private String templateId = null;

	public GrapNewsDialog(Shell parent, int style) {
		super(parent, style);
		//允许浏览器访问你
		httpHandler = new IHttpHandler() {
			public void handleRequest(HttpRequest request) {
				Logger.log("Server get request:" + request.getParameterValues());
				Logger.log("Selected id:" + request.getParameter("selectedId"));
				for (int i = 0; i < TOTAL_STEPS; i++) {
					// A parameter missing from the request stores null in that slot.
					ids[i] = request.getParameter("selectedId" + i);
					Logger.log("get selectedId:" + ids[i]);
				}
				String optionalIdsStr = request.getParameter("optionalIds");
				Logger.log("get optional ids:" + optionalIdsStr);
				if (optionalIdsStr != null) {
					// Input such as "a,,b" yields an empty entry, which generateTemplate skips.
					optionalIds = optionalIdsStr.split(",");
				}
				Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						// The dialog may have closed since the page posted.
						if (!createBtn.isDisposed()) createBtn.setEnabled(true);
					}

				});
			}
		};
		// The handler stays registered from construction until open() returns.
		HttpServer server = HttpServer.getInstance();
		server.addHandler("/submitData", httpHandler);
	}

	public GrapNewsDialog(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * initListener must run before addNewBrowserTab, because addBrowserListener attaches the
	 * statusTextListener that initListener creates. The listener fields are nulled first so that a
	 * second call starts from a fresh state.
	 */
	public void createControl(final Shell dialogShell) {
		currentTabItem = null;
		currentBrowser = null;
		progressListener = null;
		statusTextListener = null;
		listenerForLocation = null;
		listenerForToolItem = null;
		this.parent = dialogShell;
		this.composite = new Composite(dialogShell, SWT.NONE);
		FormLayout layout = new FormLayout();
		composite.setLayout(layout);
		Label urlLabel = new Label(composite, SWT.NONE);
		urlLabel.setText(RssReader.getResourceString("GrapNewsDialog.label.url"));
		this.location = new Text(composite, SWT.BORDER);
		this.status = new Label(composite, SWT.NONE);
		this.progressBar = new ProgressBar(composite, SWT.NONE);
		if (this.locationUrl != null) {
			this.location.setText(locationUrl);
		}
		this.nameLabel = new Label(composite, SWT.NONE);
		this.nameLabel.setText(RssReader.getResourceString("GrapNewsDialog.label.templateName"));
		this.nameText = new Text(composite, SWT.BORDER);
		this.createBtn = new Button(composite, SWT.PUSH);
		this.createBtn.setText(RssReader.getResourceString("GrapNewsDialog.btn.create"));
		// Remains disabled until the page submits a selection to the HTTP handler.
		createBtn.setEnabled(false);
		//左边
		FormData data = new FormData();
		data.top = new FormAttachment(0, 5);
		urlLabel.setLayoutData(data);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		// The browser folder fills the space between the name row and the status line.
		data.top = new FormAttachment(nameLabel, 15, SWT.DEFAULT);
		data.bottom = new FormAttachment(status, -5, SWT.DEFAULT);
		this.browserFolder = new CTabFolder(composite, SWT.TOP | SWT.CLOSE | SWT.MULTI);
		this.browserFolder.setLayoutData(data);
		//右边
		data = new FormData();
		data.top = new FormAttachment(urlLabel, 0, SWT.TOP);
		data.left = new FormAttachment(urlLabel, 5, SWT.RIGHT);
		data.right = new FormAttachment(100, -1);
		this.location.setLayoutData(data);
		//左下
		data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(progressBar, 0, SWT.DEFAULT);
		data.bottom = new FormAttachment(100, -5);
		this.status.setLayoutData(data);
		//右下
		data = new FormData();
		data.right = new FormAttachment(100, -5);
		data.bottom = new FormAttachment(100, -5);
		this.progressBar.setLayoutData(data);
		//左
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(location, 5, SWT.DEFAULT);
		this.nameLabel.setLayoutData(data);
		//右
		data = new FormData();
		data.left = new FormAttachment(nameLabel, 5, SWT.TOP);
		data.right = new FormAttachment(createBtn, -20, SWT.LEFT);
		data.top = new FormAttachment(location, 5, SWT.DEFAULT);
		this.nameText.setLayoutData(data);
		//右
		data = new FormData();
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(location, 5, SWT.DEFAULT);
		this.createBtn.setLayoutData(data);
		initListener();
		// The first tab is created with a close button. While it is the only tab, addNewBrowserTab
		// sets the tab height to 0, which hides the tab strip.
		addNewBrowserTab(SWT.CLOSE);
		//浏览器Tab切换时添加监听器
		browserFolder.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				CTabItem newItem = (CTabItem) event.item;
				GrapNewsDialog.this.removeBrowserListener(GrapNewsDialog.this.currentBrowser);
				GrapNewsDialog.this.currentBrowser = (Browser) newItem.getControl();
				addBrowserListener(currentBrowser);
				Logger.log("default select");
			}

			public void widgetSelected(SelectionEvent event) {
				CTabItem newItem = (CTabItem) event.item;
				GrapNewsDialog.this.removeBrowserListener(GrapNewsDialog.this.currentBrowser);
				GrapNewsDialog.this.currentBrowser = (Browser) newItem.getControl();
				addBrowserListener(currentBrowser);
				// Only a normal selection copies the tab's URL into the location field; default
				// selection does not.
				String url = GrapNewsDialog.this.currentBrowser.getUrl();
				if (url != null) {
					GrapNewsDialog.this.location.setText(url);
				}
				Logger.log("widget select");
			}
		});
		createBtn.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				perform();
			}

			public void widgetSelected(SelectionEvent event) {
				perform();
			}

			// The template is saved before the prompt. Answering NO disposes the shell, which ends
			// the loop in open(). YES keeps the dialog open so the user can make another template.
			protected void perform() {
				generateTemplate();
				MessageBox msgBox = new MessageBox(getParent(), SWT.YES | SWT.NO);
				msgBox.setMessage(RssReader.getResourceString("GrapNewsDialog.exit.prompt"));
				int result = msgBox.open();
				if (result == SWT.NO) {
					dialogShell.dispose();
				}
			}

		});
	}

	/**
	 * The focus and mouse handlers do nothing. The status listener built here is shared by every
	 * browser tab.
	 */
	private void initListener() {
		location.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {

			}

			public void focusLost(FocusEvent e) {
			}
		});
		location.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			public void mouseUp(MouseEvent e) {
			}

		});
		statusTextListener = new StatusTextListener() {
			public void changed(final StatusTextEvent event) {
				// Posted with asyncExec and guarded by a disposal check, because the label may be
				// gone by the time the runnable executes.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!GrapNewsDialog.this.status.isDisposed()) {
							GrapNewsDialog.this.status.setText(event.text);
						}
					}
				});
			}
		};
	}

	/**
	 * Initialize the specified browser.  Adds listeners to support using the 
	 * browser in a multiple window environment.
	 */
	static void initialize(final Display display, Browser browser) {
		//当打开窗口时
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			// Empty; only show and close are acted on.
			public void hide(WindowEvent windowevent) {
			}

			public void show(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				if (event.location != null) {
					shell.setLocation(event.location);
				}
				if (event.size != null) {
					Point size = event.size;
					// Shell.computeSize treats the requested size as client area and adds the
					// window trim, so the content gets the size the page asked for.
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.open();
			}
		});
		browser.addCloseWindowListener(new CloseWindowListener() {
			public void close(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				shell.close();
			}
		});
	}

	/**
	 *	Return focus to the correct control.
	 */
	public void setFocus() {
		location.setFocus();
	}

	public void setText(String html) {
		// Requires createControl to have run, since currentBrowser is set only by
		// addNewBrowserTab.
		currentBrowser.setText(html);
	}

	public void setUrl(String url) {
		currentBrowser.setUrl(url);
	}

	public void setText(String html, boolean isNewBrowser) {
		// Listeners are detached first because addNewBrowserTab attaches fresh ones to the new
		// browser and makes it currentBrowser.
		if (isNewBrowser) {
			removeBrowserListener(currentBrowser);
			addNewBrowserTab();
			currentBrowser.setText(html);
		} else {
			currentBrowser.setText(html);

		}

	}

	public void setUrl(String url, boolean isNewBrowser) {
		if (isNewBrowser) {
			removeBrowserListener(currentBrowser);
			addNewBrowserTab();
			currentBrowser.setUrl(url);

		} else {
			currentBrowser.setUrl(url);
		}
	}

	/**
	 * The tab title follows the page title. Disposing the tab also disposes its browser. The new
	 * browser becomes selected and current. Any exception from building the browser is printed and
	 * not rethrown.
	 */
	private void addNewBrowserTab(int type) {
		final CTabItem browserTab = new CTabItem(browserFolder, type);
		try {
			final Browser newBrowser = new Browser(browserFolder, SWT.NONE);
			browserTab.setControl(newBrowser);
			newBrowser.addTitleListener(new TitleListener() {
				public void changed(TitleEvent event) {
					browserTab.setText(event.title);
				}
			});
			browserTab.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent arg0) {
					Browser browser = (Browser) browserTab.getControl();
					browser.dispose();
				}
			});
			addBrowserListener(newBrowser);
			BrowserView.initialize(Display.getDefault(), newBrowser);
			browserFolder.setSelection(browserTab);
			this.currentBrowser = newBrowser;

			// The tab strip is shown only when there are two or more tabs; a single tab gets
			// height 0.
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

	/**
	 * Every call replaces the shared listener fields, so removeBrowserListener can detach only the
	 * most recently created ones.
	 */
	private void addBrowserListener(Browser browser) {
		listenerForToolItem = new Listener() {
			public void handleEvent(Event event) {
			}
		};
		progressListener = new ProgressListener() {

			public void changed(ProgressEvent event) {
				// This early return prevents a division by zero when the total is not yet known.
				if (event.total == 0) return;
				// For example, current 30 and total 120 give a bar value of 25.
				final int ratio = event.current * 100 / event.total;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!progressBar.isDisposed()) GrapNewsDialog.this.progressBar.setSelection(ratio);
					}
				});
				busy = (event.current != event.total);
				if (!busy) {
					index = 0;
				}
			}

			// The bar is reset to 0 once loading finishes.
			public void completed(ProgressEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!progressBar.isDisposed()) progressBar.setSelection(0);
					}
				});
			}
		};
		//传入函数是progressListener
		browser.addProgressListener(progressListener);
		browser.addStatusTextListener(statusTextListener);
		// The listener captures the browser passed in, not currentBrowser. Swapping listeners on a
		// tab switch therefore keeps Enter bound to the visible tab.
		listenerForLocation = new Listener() {
			public void handleEvent(Event e) {
				//如果url改变时还原界面
				clearStatus();
				// A new URL discards the previous selection, so the create button waits for a new
				// submission.
				createBtn.setEnabled(false);
				//更新
				String html = null;
				// The list is kept so that generateTemplate annotates and writes the same tree the
				// user selected from.
				currentNodeList = HTMLUtil.getMarkedNodeList(location.getText());
				html = HTMLUtil.getMarkedHtmlFromNodeList(currentNodeList);
				//设置浏览器内容
				browser.setText(html);
				browser.setFocus();
			}
		};
		//添加这个监听器，当地址栏回车
		location.addListener(SWT.DefaultSelection, listenerForLocation);
	}

	private void clearStatus() {
		// optionalIds is not reset here.
		currentNodeList = null;
		for (int i = 0; i < ids.length; i++) {
			ids[i] = null;
		}
	}

	private void removeBrowserListener(Browser browser) {
		// A closed tab's browser may already be disposed. The location listener is removed in
		// either case.
		if (!browser.isDisposed()) {
			browser.removeProgressListener(progressListener);
			browser.removeStatusTextListener(statusTextListener);
		}
		location.removeListener(SWT.DefaultSelection, listenerForLocation);
	}

	/**
	 * This method is used to invoke a COM Automation method on an OleAutomation object.
	 */
	public Object invoke(OleAutomation automation, String funcName, Object[] values) {
		int[] rgdispid = null;
		rgdispid = automation.getIDsOfNames(new String[] { funcName });
		if (rgdispid == null || rgdispid.length == 0) {
			return null;
		}
		int dispIdMember = rgdispid[0];
		if (values == null || values.length == 0) {
			Variant pVarResult = automation.invoke(dispIdMember);
			if (pVarResult != null) {
				Object value = getValue(pVarResult);
				// An unknown interface comes back as the variant itself, which the caller keeps.
				if (value != pVarResult) pVarResult.dispose();
				return value;
			}
			return null;
		}
		Variant[] variants = new Variant[values.length];
		for (int i = 0; i < values.length; i++) {
			Variant variant = createVariant(values[i]);
			variants[i] = variant;
		}
		Variant pVarResult = automation.invoke(dispIdMember, variants);
		for (int i = 0; i < variants.length; i++) {
			variants[i].dispose();
		}
		if (pVarResult != null) {
			Object value = getValue(pVarResult);
			if (value != pVarResult) pVarResult.dispose();
			return value;
		}
		return null;
	}

	/**
	 * Creates an OLE Variant for the given value.
	 */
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
			variant = new Variant((IUnknown) value);
		} else if (value instanceof OleAutomation) {
			variant = new Variant((OleAutomation) value);
		}
		return variant;
	}

	/**
	 * Returns the value associated with the given variant
	 */
	private Object getValue(Variant variant) {
		short type = variant.getType();
		switch (type) {
		case OLE.VT_EMPTY:
			return null;
		case OLE.VT_BOOL:
			return new Boolean(variant.getBoolean());
		case OLE.VT_I2:
			return new Short(variant.getShort());
		case OLE.VT_I4:
			return new Integer(variant.getInt());
		case OLE.VT_R4:
			return new Float(variant.getFloat());
		case OLE.VT_BSTR:
			return variant.getString();
		case OLE.VT_DISPATCH:
			return variant.getAutomation();
		case OLE.VT_UNKNOWN:
			return variant;
		default:
			if ((type & OLE.VT_BYREF) != 0) {
				return new Integer(variant.getByRef());
			}
		}
		return null;
	}

	public Object open() {
		Shell parent = getParent();
		// The title comes from getText(), which overrides Dialog's text with the resource string.
		final Shell dialogShell = new Shell(parent, 16778320);
		dialogShell.setText(getText());
		dialogShell.setSize(500, 500);
		dialogShell.setLayout(new FillLayout());
		createControl(dialogShell);
		if (parent != null) {
			Point parentLocation = parent.getLocation();
			// The dialog is centred on its parent. A parent at (100,100) of size 900x700 puts a
			// 500x500 dialog at (300,200).
			dialogShell.setLocation(parentLocation.x + (parent.getSize().x - dialogShell.getSize().x) / 2,
					parentLocation.y + (parent.getSize().y - dialogShell.getSize().y) / 2);
		}
		dialogShell.open();
		Display display = parent.getDisplay();
		// Blocks until the shell is disposed, either by the close box or by answering NO after
		// creating a template.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// Removing the handler here stops later submissions from writing into this closed dialog's
		// state.
		HttpServer.getInstance().removeHandler("/submitData", httpHandler);
		return null;
	}

	protected String generateTemplate() {
		//第一个选择的结点设置为isIceContent=true&isIceRow=true
		//它的所有父节点设置为isIceContent=true
		//同级节点中按选择的id分别设置为isIceContent=true及对应字段标记
		NodeList list = HTMLUtil.findNodesByAttribute(currentNodeList, "id", ids[0]);
		// The first node whose id equals ids[0] is the row; it and every ancestor get
		// isIceContent, and the row also gets isIceRow.
		Tag row = (Tag) list.elementAt(0);
		row.setAttribute("isIceContent", "true");
		row.setAttribute("isIceRow", "true");
		Tag parent = (Tag) row.getParent();
		while (parent != null) {
			parent.setAttribute("isIceContent", "true");
			parent = (Tag) parent.getParent();
		}
		//保证选取节点在同一级
		Tag tag = null;
		for (int i = 0; i < HTMLUtil.FIELD_FLAG_NAMES.length; i++) {
			// Only siblings of the row are searched. FIELD_FLAG_NAMES[i] is paired with ids[i+1];
			// for example, i=0 uses ids[1]. Only the first match is marked.
			list = HTMLUtil.findNodesByAttribute(row.getParent().getChildren(), "id", ids[i + 1]);
			if (list != null && list.size() > 0) {
				tag = (Tag) list.elementAt(0);
				tag.setAttribute("isIceContent", "true");
				tag.setAttribute(HTMLUtil.FIELD_FLAG_NAMES[i], "true");
			}
		}
		if (this.optionalIds != null) {
			for (int i = 0; i < this.optionalIds.length; i++) {
				if (this.optionalIds[i] != null && !this.optionalIds[i].trim().equals("")) {
					Logger.log("optional id:" + this.optionalIds[i]);
					// Optional ids are also looked up among the row's siblings only, and blank
					// entries are skipped.
					list = HTMLUtil.findNodesByAttribute(row.getParent().getChildren(), "id", optionalIds[i]);
					if (list != null && list.size() > 0) {
						tag = (Tag) list.elementAt(0);
						tag.setAttribute("Optional", "true");
					}
				}
			}
		}
		StringBuffer buff = new StringBuffer();
		HTMLUtil.outputTemplateNodeList(currentNodeList, buff);
		if (Util.DEBUG) {
			Logger.log(buff.toString());
		}
		// The template is stored under the typed name and the current location text, and the id
		// returned is kept for getTemplateId.
		this.templateId = HTMLTemplateManager.addTemplate(this.nameText.getText(), this.location.getText(), buff
				.toString());
		return buff.toString();
	}

	/**
	 * Takes effect only if called before open(), when createControl copies it into the location
	 * field.
	 */
	public void setLocation(String locationUrl) {
		this.locationUrl = locationUrl;
	}

	public String getTemplateId() {
		return this.templateId;
	}

	public String getText() {
		return RssReader.getResourceString("GrapNewsDialog.title");
	}
}
