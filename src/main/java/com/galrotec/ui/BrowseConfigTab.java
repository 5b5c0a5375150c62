/*
 * Builds the browse settings page of a configuration TabFolder and writes the user's choices back
 * to the Configuration singleton. The constructor adds a tab item whose control is a composite
 * filled by createControl. createControl reads the current settings into check boxes, two numeric
 * text fields and a pair of radio buttons. save() later reads those widgets and calls the matching
 * setters, so it must run after the constructor has created them and before they are disposed.
 */
package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * 浏览信息选项卡
 */
public class BrowseConfigTab {

    /**
     * Create the composite and it's controls
     *
     * @param parent TabFolder
     */
    public BrowseConfigTab(TabFolder parent) {
        // The tab item is created first so the page appears in the folder; the composite has the
        // folder as its parent, as setControl requires.
        TabItem tabItem = new TabItem(parent, SWT.TOP);
        tabItem.setText(getText());
        Composite composite = new Composite(parent, SWT.NONE);
        createControl(composite);
        tabItem.setControl(composite);
    }

    /**
     * Lays out two two-column label/control groups (prompt window and channel display) plus a
     * vertical radio group for click behaviour, each control initialised from Configuration.
     */
    protected void createControl(Composite composite) {
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        composite.setLayout(gridLayout);

        Group promptGroup = new Group(composite, SWT.NONE);
        promptGroup.setText(RssReader.getResourceString("ConfigDialog.tab.browse.promptWindow"));
        promptGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout promptGroupLayout = new GridLayout();
        promptGroupLayout.numColumns = 2;
        promptGroup.setLayout(promptGroupLayout);

        GridData data = null;
        
        Label enablePromptWindowLabel = new Label(promptGroup, SWT.NONE);
        enablePromptWindowLabel.setText(RssReader.getResourceString("ConfigDialog.tab.browse.enablePromptWindow"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        // Labels that grab vertical space spread the group's rows over the height that FILL_BOTH
        // gives the group.
        data.grabExcessVerticalSpace = true;
        data.grabExcessHorizontalSpace = true;
        enablePromptWindowLabel.setLayoutData(data);

        enablePromptWindowBtn = new Button(promptGroup, SWT.CHECK);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        // Every control starts from the current Configuration value, so opening the tab shows the
        // saved settings.
        enablePromptWindowBtn.setSelection(Configuration.getInstance().isShowPromptWindow());
        enablePromptWindowBtn.setLayoutData(data);
                
        Label repeatPlayLabel = new Label(promptGroup, SWT.NONE);
        repeatPlayLabel.setText(RssReader.getResourceString("ConfigDialog.tab.browse.repeatPlay"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = true;
        data.grabExcessHorizontalSpace = true;
        repeatPlayLabel.setLayoutData(data);

        repeatPlayBtn = new Button(promptGroup, SWT.CHECK);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        repeatPlayBtn.setSelection(Configuration.getInstance().isChannel_prompt_cycle());
        repeatPlayBtn.setLayoutData(data);

        Label autoClosePromptWindowLabel = new Label(promptGroup, SWT.NONE);
        autoClosePromptWindowLabel.setText(RssReader.getResourceString("ConfigDialog.tab.browse.autoClosePromptWindow"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = true;
        autoClosePromptWindowLabel.setLayoutData(data);

        autoClosePromptWindowBtn = new Button(promptGroup, SWT.CHECK);
        autoClosePromptWindowBtn.setSelection(Configuration.getInstance().isAutoClosePromptWindow());
        data = new GridData();
        autoClosePromptWindowBtn.setLayoutData(data);

        Label playSpeedLabel = new Label(promptGroup, SWT.NONE);
        playSpeedLabel.setText(RssReader.getResourceString("ConfigDialog.tab.browse.promptWindowNewsPlaySpeed"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = true;
        playSpeedLabel.setLayoutData(data);

        playSpeedText = new Text(promptGroup, SWT.BORDER);
        // Shown in seconds: the stored play speed is divided by 1000 with integer division, so
        // 2500 shows as 2, and save multiplies the entered value back by 1000.
        playSpeedText.setText(""+(Configuration.getInstance().getPlaySpeed()/1000));
        data = new GridData();
        data.widthHint = 40;
        playSpeedText.setLayoutData(data);

        Group channelGroup = new Group(composite, SWT.NONE);
        channelGroup.setText(RssReader.getResourceString("ConfigDialog.tab.browse.channelShowOption"));
        channelGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout channelGroupLayout = new GridLayout();
        channelGroupLayout.numColumns = 2;
        channelGroup.setLayout(channelGroupLayout);


        Label enableChannelShowLabel = new Label(channelGroup, SWT.NONE);
        enableChannelShowLabel.setText(RssReader.getResourceString("ConfigDialog.tab.browse.enableChannelShow"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = true;
        data.grabExcessHorizontalSpace = true;
        enableChannelShowLabel.setLayoutData(data);

        enableChannelShowBtn = new Button(channelGroup, SWT.CHECK);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        enableChannelShowBtn.setSelection(Configuration.getInstance().getChannelShow());
        enableChannelShowBtn.setLayoutData(data);

        Label maxItemsLabel = new Label(channelGroup, SWT.NONE);
        maxItemsLabel.setText(RssReader.getResourceString("ConfigDialog.tab.browse.maxItems"));
        data = new GridData();
        data.horizontalAlignment = GridData.CENTER;
        data.grabExcessVerticalSpace = true;
        maxItemsLabel.setLayoutData(data);
        
        maxItemsText = new Text(channelGroup, SWT.BORDER);
        // The item count is shown unchanged; save parses it back with Integer.valueOf.
        maxItemsText.setText(""+Configuration.getInstance().getShowCount());
        data = new GridData();
        data.widthHint = 40;
        maxItemsText.setLayoutData(data);

        Group clickShowGroup = new Group(composite, SWT.NONE);
        clickShowGroup.setText(RssReader.getResourceString("ConfigDialog.tab.browse.showNews"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 2;
        clickShowGroup.setLayoutData(data);
        RowLayout layout = new RowLayout();
        layout.type = SWT.VERTICAL;
        layout.fill = true;
        layout.justify = false;
        layout.pack = false;
        clickShowGroup.setLayout(layout);

        // The two radio buttons share one group, so SWT keeps exactly one of them selected; the
        // abstract button starts as the inverse of isClick_show_content.
        clickShowAbstractBtn = new Button(clickShowGroup, SWT.RADIO);
        clickShowAbstractBtn.setText(RssReader.getResourceString("ConfigDialog.tab.browse.clickShowAbstract"));
        clickShowAbstractBtn.setSelection(!Configuration.getInstance().isClick_show_content());

        clickShowHtmlPageBtn = new Button(clickShowGroup, SWT.RADIO);
        clickShowHtmlPageBtn.setText(RssReader.getResourceString("ConfigDialog.tab.browse.clickShowHtmlPage"));
        clickShowHtmlPageBtn.setSelection(Configuration.getInstance().isClick_show_content());
                
    }
    
    /**
     * Return the tab item text
     *
     * @return String
     */
    protected String getText() {
        // Used by the constructor as the tab label, looked up from the resource bundle.
        return RssReader.getResourceString("ConfigDialog.tab.browse.title");
    }
    
    /**
     * Applies widget values to Configuration in two independent try blocks, so a failure in the
     * flag setters does not stop the numeric ones from being saved.
     */
    public void save() {
        try {
            Configuration.getInstance().setShowPromptWindow(enablePromptWindowBtn.getSelection());
            Configuration.getInstance().setAutoClosePromptWindow(autoClosePromptWindowBtn.getSelection());
            // Only the HTML-page radio is read; the abstract option is implied as its opposite.
            Configuration.getInstance().setClick_show_content(clickShowHtmlPageBtn.getSelection());
            Configuration.getInstance().setChannelShow(enableChannelShowBtn.getSelection());
            Configuration.getInstance().setChannel_prompt_cycle(repeatPlayBtn.getSelection());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Integer.valueOf throws NumberFormatException on empty or non-numeric text, which is
            // caught and printed below. Play speed is parsed first, so a bad value there also
            // skips the item count. For example, entering 3 stores 3000.
            Configuration.getInstance().setPlaySpeed(Integer.valueOf(playSpeedText.getText()).intValue()*1000);
            Configuration.getInstance().setShowCount(Integer.valueOf(maxItemsText.getText()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * These widget fields are assigned in createControl and remain null until the constructor has
     * run it.
     */
    private Text maxItemsText = null;
    private Button enableChannelShowBtn = null;
    private Button repeatPlayBtn = null;
    private Button enablePromptWindowBtn = null;
    private Button autoClosePromptWindowBtn = null;
    private Text playSpeedText = null;
    private Button clickShowAbstractBtn = null;
    private Button clickShowHtmlPageBtn = null;

}
