/*
 * Shows a modal form for creating or editing one channel. The form is preloaded from fields the
 * caller sets before open(), and those same fields are overwritten from the widgets when OK is
 * pressed. open() builds the shell, centres it over the parent, and can start a background title
 * lookup for the URL. It then runs the event loop until the shell is disposed. A non-null return
 * from open() means OK was pressed. The template combo is backed by a parallel list of template
 * ids and is enabled only for the channel type at combo index 1.
 */
package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.util.HTMLTemplate;
import com.galrotec.util.HTMLTemplateManager;
import com.galrotec.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

/**
 * modal dialog for channel editing
 */
public class ChannelDialog extends Dialog {

	/**
	 * This stays null until OK is pressed, when it becomes a marker object. Callers compare
	 * open()'s return value with null to tell OK apart from Cancel or closing the window.
	 */
	Object result = null;
	private boolean autoFillTitle = false;
	private String title = null;

	private String url = null;

	private String filter = null;

	/**
	 * Interval and maximum count are kept as raw text exactly as typed; whoever reads them after
	 * open() does any parsing.
	 */
	private String interval = null;

	private String maxNum = null;

	private String lastRefreshTime = null;

	private boolean needPrompt = false;
	
	private int channelType = 0;
	
	private String templateId = null;
	
	/**
	 * This list runs parallel to the entries of templateCmb: the id at position i belongs to the
	 * name at combo index i. That is how a combo selection is turned back into a template id.
	 */
	private Vector templateIds = new Vector();
	
	private Text nameText = null;

	private Text urlText = null;

	private Text filterText = null;

	private Text intervalText = null;

	private Text maxNumText = null;

	private Button needPromptBtn = null;
	
	private Combo channelTypeCmb = null;

	private Combo templateCmb = null;
	private Button createTemplateBtn = null;
	/**
	 * Constructor for ChannelDialog.
	 * 
	 * @param parent
	 */
	public ChannelDialog(Shell parent, int style) {
		super(parent, style);
		// These defaults give an empty form with prompting on and the RSS channel type. Callers
		// change them through the setters before calling open().
		autoFillTitle = false;
		title = "";

		url = "";

		filter = "";

		interval = "";

		maxNum = "";

		lastRefreshTime = "";

		needPrompt = true;
		
		channelType = Channel.CHANNEL_RSS;
	}

	public ChannelDialog(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * The listeners added here read the widget fields this method assigns. Each labelled block
	 * adds exactly two cells, so label and control line up in the two-column grid.
	 */
	protected void createControl(Shell parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		GridData gridData = null;

		// name
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader.getResourceString("ChannelDialog.label.name"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			nameText = new Text(composite, SWT.BORDER);

			// The null checks here and on the other text fields cover a caller passing null
			// through a setter; the widget is then left blank.
			if (title != null)
				nameText.setText(title);
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			nameText.setLayoutData(gridData);
		}

		// url
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader.getResourceString("ChannelDialog.lable.url"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			urlText = new Text(composite, SWT.BORDER);
			if (url != null)
				urlText.setText(url);
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.widthHint = 350;
			urlText.setLayoutData(gridData);
		}

		// filter
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader.getResourceString("ChannelDialog.lable.filter"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			filterText = new Text(composite, SWT.BORDER);

			if (filter != null) {
				filterText.setText(filter);
			}
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			filterText.setLayoutData(gridData);
		}

		// interval
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader
					.getResourceString("ChannelDialog.label.interval"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			intervalText = new Text(composite, SWT.BORDER);

			gridData = new GridData();
			gridData.widthHint = 40;
			if (interval != null) {
				intervalText.setText(interval);
			}
			intervalText.setLayoutData(gridData);
		}

		// maximum number
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader.getResourceString("ChannelDialog.label.maxNum"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			maxNumText = new Text(composite, SWT.BORDER);
			if (maxNum != null) {
				maxNumText.setText(maxNum);
			}
			gridData = new GridData();
			gridData.widthHint = 40;
			maxNumText.setLayoutData(gridData);
		}

		// need prompt check box.
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader
					.getResourceString("ChannelDialog.label.needPrompt"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			needPromptBtn = new Button(composite, SWT.CHECK);
			needPromptBtn.setSelection(needPrompt);

			gridData = new GridData();
			needPromptBtn.setLayoutData(gridData);
		}
		
		// channel type
		{
			Label l = new Label(composite , SWT.NONE);
			l.setText(RssReader.getResourceString("ChannelDialog.label.channelType"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);
			
			channelTypeCmb =new  Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Entry 0 of CHANNEL_TYPE_STR is skipped, so combo index i shows type i+1. For that
			// reason the current type is selected at channelType-1, and the OK handler undoes the
			// offset with index+1.
			for(int i=0;i<Channel.CHANNEL_TYPE_STR.length-1;i++)
				channelTypeCmb.add(Channel.CHANNEL_TYPE_STR[i+1]);
			channelTypeCmb.select(channelType-1);
			gridData = new GridData();
			channelTypeCmb.setLayoutData(gridData);
			channelTypeCmb.addSelectionListener(new SelectionListener()
					{
						public void widgetDefaultSelected(SelectionEvent evt)
						{
							perform(evt);
						}
						public void widgetSelected(SelectionEvent evt)
						{
							perform(evt);
						}
						private void perform(SelectionEvent evt)
						{
							// Under that offset, index 1 is type value 2. Only for that type can a
							// template be chosen or created.
							if(channelTypeCmb.getSelectionIndex() == 1)
							{
								templateCmb.setEnabled(true);
								createTemplateBtn.setEnabled(true);
							}
							else
							{
								templateCmb.setEnabled(false);
								createTemplateBtn.setEnabled(false);
							}
						}
					});
		}
		// template
		{
			Label l = new Label(composite , SWT.NONE);
			l.setText(RssReader.getResourceString("ChannelDialog.label.template"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);
			
			Composite comp = new Composite(composite , SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL|GridData.FILL_VERTICAL);
			comp.setLayoutData(gridData);
			comp.setLayout(new RowLayout());
			
			templateCmb = new Combo(comp, SWT.READ_ONLY);
			
			// This selects the entry whose id matches any template id the caller set before
			// open().
			refreshTemplateCombo();
			
			
			createTemplateBtn = new Button(comp, SWT.PUSH);
			createTemplateBtn.setText(RssReader.getResourceString("ChannelDialog.button.createTemplate"));
			createTemplateBtn.addSelectionListener(new SelectionListener()
					{
						public void widgetDefaultSelected(SelectionEvent evt)
						{
							perform(evt);
						}
						public void widgetSelected(SelectionEvent evt)
						{
							perform(evt);
						}
						
						private void perform(SelectionEvent evt)
						{
							// This passes the URL currently typed in the form, not the url field,
							// so an address edited before OK is pressed is used.
							GrapNewsDialog dlg = new GrapNewsDialog(createTemplateBtn.getShell());
							dlg.setLocation(urlText.getText());
							dlg.open();
							// A null id means no template was produced. Otherwise the new id is
							// remembered and the combo is rebuilt, so the new template appears and
							// is selected.
							if( dlg.getTemplateId() != null)
							{
								templateId = dlg.getTemplateId();
								refreshTemplateCombo();
							}
						}
					});
		}

		// last refresh time
		{
			Label l = new Label(composite, SWT.NONE);
			l.setText(RssReader
					.getResourceString("ChannelDialog.label.lastTime"));
			gridData = new GridData();
			gridData.horizontalAlignment = GridData.CENTER;
			l.setLayoutData(gridData);

			Text lastTimeText = new Text(composite, SWT.BORDER);
			// This field is display only: it is disabled and never read back, so the dialog does
			// not change lastRefreshTime.
			lastTimeText.setEnabled(false);

			if (lastRefreshTime != null) {
				lastTimeText.setText(lastRefreshTime);
			}
		}

		// buttons
		{
			Composite c = new Composite(composite, SWT.NONE);
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.horizontalSpan = 2;

			c.setLayoutData(gridData);

			RowLayout rowlayout = new RowLayout();
			// justify spreads the two buttons across the full-width row, and pack=false gives them
			// equal size.
			rowlayout.justify = true;
			rowlayout.pack = false;
			c.setLayout(rowlayout);

			// button ok
			{
				Button button = new Button(c, SWT.NONE);
				button.setText(RssReader
						.getResourceString("ChannelDialog.button.ok"));
				button.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent evt) {
						perform(evt);
					}

					public void widgetSelected(SelectionEvent evt) {
						perform(evt);
					}

					private void perform(SelectionEvent evt) {
						// Every widget value is copied into the fields before the shell is
						// disposed, because disposed widgets cannot be read and the getters serve
						// the caller from these fields.
						title = nameText.getText();

						url = urlText.getText();

						filter = filterText.getText();

						interval = intervalText.getText();

						maxNum = maxNumText.getText();

						needPrompt = needPromptBtn.getSelection();
						
						// This reverses the combo offset; for example, index 1 becomes type 2.
						channelType = channelTypeCmb.getSelectionIndex()+1;
						
						// A template id is taken only when an entry is selected. With no
						// selection, or for other types, the earlier templateId is kept as it was.
						if( channelType == Channel.CHANNEL_HTML)
							if( templateCmb.getSelectionIndex() >= 0)
								templateId = (String) templateIds.get(templateCmb.getSelectionIndex());

						((Button) evt.getSource()).getShell().dispose();

						// result is set after dispose but still before open() returns, because the
						// event loop checks isDisposed only after this handler finishes.
						result = new Object();
					}
				});
			}

			// button cancel
			{
				Button button = new Button(c, SWT.NONE);
				button.setText(RssReader
						.getResourceString("ChannelDialog.button.cancel"));
				// Cancel closes the dialog without touching any field. result stays null unless it
				// was set through setResult, and the getters return the values the caller
				// supplied.
				button.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent evt) {
						((Button) evt.getSource()).getShell().dispose();
					}

					public void widgetSelected(SelectionEvent evt) {
						((Button) evt.getSource()).getShell().dispose();
					}
				});
			}
		}
		// templates only apply to channel type 2
		if( channelType != Channel.CHANNEL_HTML)
		{
			// This sets the initial state for other types. After this, the type combo's listener
			// toggles these two controls.
			templateCmb.setEnabled(false);
			createTemplateBtn.setEnabled(false);
		}
	}
	
	/**
	 * The combo is rebuilt from scratch in the map's iteration order, so indexes are valid only
	 * until the next refresh. index records the entry whose id equals templateId; if none matches,
	 * including when templateId is null, the combo is left without a selection.
	 */
	private void refreshTemplateCombo()
	{
		HTMLTemplate template = null;
		HashMap templates = HTMLTemplateManager.getAllTemplates();
		Iterator it = templates.keySet().iterator();
		int i = 0;
		int index = -1;
		templateCmb.removeAll();
		templateIds.clear();
		while( it.hasNext())
		{
			template = (HTMLTemplate)templates.get(it.next());
			templateCmb.add(template.getName());
			templateIds.add(template.getId());
			if( template.getId().equals(templateId))
			{
				index = i;
			}
			i++;
		}
		if( index != -1)
			templateCmb.select(index);
	}
	public Object open() {
		Shell parent = getParent();
		// APPLICATION_MODAL blocks input to the application's other windows until this shell
		// closes.
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		shell.setText(getText());
		shell.setSize(300, 300);
		shell.setLayout(new FillLayout());

		createControl(shell);
		// pack() replaces the fixed 300x300 size with the form's preferred size, which the
		// centring below relies on.
		shell.pack();
		Point pt = parent.getLocation();
		// The dialog is centred over the parent. For example, a parent at x=100 with width 800 and
		// a dialog 400 wide gives 100 + (800 - 400) / 2 = 300.
		shell.setLocation(pt.x + (parent.getSize().x - shell.getSize().x) / 2,
				pt.y + (parent.getSize().y - shell.getSize().y) / 2);

		if (autoFillTitle) {
			// Fetching and parsing run off the UI thread so the dialog stays responsive. The title
			// is written through asyncExec because SWT widgets may only be changed on the UI
			// thread. The lookup uses the url field as it was set before open(), not later edits.
			Thread getTitleThread = new Thread() {
				public void run() {
					Document doc = Util.getDocument(url,Channel.CHANNEL_RSS);
					final ChannelDocument channelDoc = ChannelDocument
							.parseChannelDocument(doc);
					// A null parse result leaves the name field as it is.
					if (channelDoc != null) {
						// The dialog may already be closed when parsing finishes, or be closed
						// before the posted update runs, so both this thread and the update on
						// the UI thread check for disposal.
						if( !nameText.isDisposed())
						{
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								if( !nameText.isDisposed())
									nameText.setText(channelDoc.getChannel()
											.getTitle());
							}
						});
						}
					}
				}
			};

			getTitleThread.start();
		}
		shell.open();
		Display display = parent.getDisplay();
		// This SWT modal loop processes events until OK or Cancel disposes the shell, so open()
		// blocks and returns only after the dialog is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(String maxNum) {
		this.maxNum = maxNum;
	}

	/**
	 * This is the same value that open() returns.
	 */
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The value is only shown in the disabled field; there is no getter for it.
	 */
	public void setLastRefreshTime(String lasttime) {
		this.lastRefreshTime = lasttime;
	}

	public boolean isAutoFillTitle() {
		return autoFillTitle;
	}

	public void setAutoFillTitle(boolean autoFillTitle) {
		this.autoFillTitle = autoFillTitle;
	}

	public boolean isNeedPrompt() {
		return this.needPrompt;
	}

	public void setNeedPrompt(boolean needPrompt) {
		this.needPrompt = needPrompt;
	}

	/**
	 * The value should lie between 1 and the number of entries in the type combo, because the
	 * combo selects index type-1.
	 */
	public void setChannelType(int type)
	{
		channelType = type;
	}
	
	public int getChannelType()
	{
		return channelType;
	}
	
	/**
	 * This id preselects the matching template when the combo is filled. After OK with the
	 * template-enabled type and a selection, it holds the chosen template's id.
	 */
	public void setTemplateId(String id)
	{
		templateId = id;
	}
	
	public String getTemplateId()
	{
		return templateId;
	}
}
