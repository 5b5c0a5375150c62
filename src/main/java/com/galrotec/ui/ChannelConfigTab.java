/*
 * Shows the global channel defaults from the shared Configuration instance on a settings tab and
 * writes edited values back to it. The constructor adds a tab item, builds a two-column grid of
 * label and input rows, and attaches it as the tab's content. The widgets hold the values current
 * at build time. save() must be called afterwards to copy the widget contents back into
 * Configuration.
 */
package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ChannelConfigTab
{
    /**
     * The content composite is created with the folder as parent, because SWT only shows a tab
     * item's control if it is a child of the same TabFolder.
     */
    public ChannelConfigTab(TabFolder parent)
    {
        TabItem channelTab = new TabItem(parent, SWT.RIGHT_TO_LEFT | SWT.TOP);
        channelTab.setText(getText());
        Composite tab =  new Composite(parent, SWT.NONE);
        createControl(tab);
        channelTab.setControl(tab);
    }
    /**
     * Each row adds a label and then its input to a two-column grid, so the order of creation
     * decides which label sits beside which control.
     */
    protected void createControl(Composite parent)
    {
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        parent.setLayout(layout);
        GridData gridData = null;
        // interval 
        Label intervalLabel = new Label(parent, SWT.NONE);
        intervalLabel.setText(RssReader.getResourceString("ChannelDialog.label.interval"));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = true;
        gridData.grabExcessHorizontalSpace = true;
        intervalLabel.setLayoutData(gridData);

        intervalText = new Text(parent , SWT.BORDER);
        gridData = new GridData();
        gridData.widthHint = 40;
        gridData.grabExcessHorizontalSpace = true;

        // The stored interval is divided by 60000 to show whole minutes, so 1800000 displays as
        // 30. Integer division drops any remainder, so 90000 shows as 1.
        intervalText.setText("" + (Configuration.getInstance().getChannel_interval()/60000));
        intervalText.setLayoutData(gridData);

        // maximum number
        Label maxNumLabel = new Label(parent, SWT.NONE);
        maxNumLabel.setText(RssReader.getResourceString("ChannelDialog.label.maxNum"));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = true;
        maxNumLabel.setLayoutData(gridData);
        maxNumText = new Text(parent, SWT.BORDER);
        maxNumText.setText(""+Configuration.getInstance().getChannel_maxNum());
        gridData = new GridData();
        gridData.widthHint = 40;
        maxNumText.setLayoutData(gridData);

        // need prompt
        Label promptlabel = new Label(parent , SWT.NONE);
        promptlabel.setText(RssReader.getResourceString("ChannelDialog.label.needPrompt"));
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = true;
        promptlabel.setLayoutData(gridData);
        needPromptBtn = new Button(parent , SWT.CHECK);
        needPromptBtn.setSelection(Configuration.getInstance().isChannel_prompt());
        gridData = new GridData();
        needPromptBtn.setLayoutData(gridData);
    }
    protected String getText()
    {
       return RssReader.getResourceString("ConfigDialog.tab.channel.title");
    }
        
    /**
     * save configuration.
     *
     */
    public void save()
    {
        // interval value, entered in minutes.
        try
        {
            // Minutes are multiplied by 60000 to convert back to the stored unit, so entering 30
            // stores 1800000. Empty or non-numeric text throws NumberFormatException, which is
            // caught, so the previous interval stays.
            Configuration.getInstance().setChannel_interval(Integer.valueOf(intervalText.getText()).intValue()*60000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // just ignore it
        }

        // max number value.
        try
        {
            // This is parsed and stored separately from the interval, so a bad interval entry does
            // not stop this value or the prompt flag from being saved. A failed parse leaves the
            // previous maximum untouched.
            Configuration.getInstance().setChannel_maxNum(Integer.valueOf(maxNumText.getText()));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // just ignore it.
        }
        // need prompt
        Configuration.getInstance().setChannel_prompt(needPromptBtn.getSelection());
    }
    /**
     * createControl sets these and save reads them, so save must only run after the tab has been
     * built and while these widgets are not disposed.
     */
    private Text intervalText = null;
    private Text maxNumText = null;
    private Button needPromptBtn = null;
}
