/*
 * Builds the system page of a settings tab folder with three inputs filled from the Configuration
 * singleton: default OPML file name, worker count and refresh-on-start. save writes them back. The
 * constructor creates the tab item, builds the controls in a new composite and then attaches it,
 * so the inputs exist before save can run.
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

public class SystemConfigTab {
  
  /**
   * These inputs are read by save; they stay null until createControl runs from the constructor.
   */
  private Text defaultOpmlFile = null;
  private Text workerNum = null;
  private Button refreshOnStart = null;

  public SystemConfigTab( TabFolder parent ) {
    TabItem tabItem = new TabItem( parent, SWT.TOP );
    tabItem.setText( getText() );
    Composite composite = new Composite( parent, SWT.NONE );
    createControl(composite);
    tabItem.setControl(composite);
  }
  

  /**
   * Uses a two-column grid, with each label on the left and its input on the right; the labels
   * grab vertical space so the three rows spread over the tab's height.
   */
  protected void createControl( Composite composite ) {
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    composite.setLayout(gridLayout);
    GridData data = null;
    
    Label defaultOpmlFileLabel = new Label(composite, SWT.NONE);
    defaultOpmlFileLabel.setText(RssReader.getResourceString("ConfigDialog.tab.system.defaultOpml"));
    data = new GridData();
    data.horizontalAlignment=GridData.CENTER;
    data.grabExcessVerticalSpace = true;
    data.grabExcessHorizontalSpace = true;
    defaultOpmlFileLabel.setLayoutData(data);
    
    defaultOpmlFile = new Text(composite, SWT.BORDER);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    defaultOpmlFile.setText(Configuration.getInstance().getDefault_opml_name());
    defaultOpmlFile.setLayoutData(data);
    
    Label workerNumLabel = new Label(composite, SWT.NONE);
    workerNumLabel.setText(RssReader.getResourceString("ConfigDialog.tab.system.workerNum"));
    data = new GridData();
    data.horizontalAlignment=GridData.CENTER;
    data.grabExcessVerticalSpace = true;
    workerNumLabel.setLayoutData(data);
    
    workerNum = new Text(composite, SWT.BORDER);
    workerNum.setText(""+Configuration.getInstance().getWorkerNum());
    data = new GridData();
    // widthHint keeps the worker-count field narrow, about 40 pixels wide.
    data.widthHint = 40;
    workerNum.setLayoutData(data);
    
    Label refreshOnStartLabel = new Label(composite, SWT.NONE);
    refreshOnStartLabel.setText(RssReader.getResourceString("ConfigDialog.tab.system.refreshOnStart"));
    data = new GridData();
    data.horizontalAlignment=GridData.CENTER;
    data.grabExcessVerticalSpace = true;
    refreshOnStartLabel.setLayoutData(data);
    
    refreshOnStart = new Button(composite, SWT.CHECK);
    refreshOnStart.setSelection(Configuration.getInstance().isRefreshOnStart());
    data = new GridData();
    refreshOnStart.setLayoutData(data);
  }
  
  protected String getText() {
    return RssReader.getResourceString("ConfigDialog.tab.system.title");
  }
  
  /**
   * Each setting is written in its own try block, so one failure does not stop the rest. For
   * example, a worker count of "abc" makes Integer.valueOf throw NumberFormatException, which is
   * printed; setWorkerNum is never called and refresh-on-start is still saved.
   */
  public void save() {
    try {
      Configuration.getInstance().setDefault_opml_name(defaultOpmlFile.getText());
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
    try {
      Configuration.getInstance().setWorkerNum(Integer.valueOf(workerNum.getText()).intValue());
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }  
    try {
      Configuration.getInstance().setRefreshOnStart(refreshOnStart.getSelection());
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }
}
