/*
 * Shows a modal dialog where the user picks an online feed service, enters credentials and chooses
 * sync directions. On OK it logs in, compares the local channels model with the server's, and
 * either applies the differences or only lists them. createControl builds the widgets and wires
 * the listeners, and open creates the shell, calls createControl and runs the event loop until the
 * shell is disposed. The tree view and local model passed in through setTreeView and
 * setLocalChannelsModel belong to the caller and are edited in place, so both setters must be
 * called before OK is pressed.
 */
package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.ChannelChangeEvent;
import com.galrotec.ChannelsModel;
import com.galrotec.util.ChannelsModelDiffUtil;
import com.galrotec.util.Logger;
import com.galrotec.web.Account;
import com.galrotec.web.AccountService;
import com.galrotec.web.AccountServiceFactory;
import com.galrotec.web.OnlineRssService;
import com.galrotec.web.OnlineRssServiceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Uses the parent shell and title text held by the SWT Dialog base, while open builds its own
 * shell around them.
 */
public class SyncServerDialog extends Dialog {

  /**
   * Returned by open and getResult; within this class only setResult assigns it, so open returns
   * whatever the caller set beforehand, null by default.
   */
  Object result = null;
  
  //sync options
  private boolean isSyncToServer = true;
  /**
   * The sync flags seed the checkbox states in createControl and are overwritten from the
   * checkboxes on each OK press, so setters only change the initial display when called before
   * open.
   */
  private boolean isSyncToServerRemove = false;
  private boolean isSyncToLocal = true;
  private boolean isSyncToLocalRemove = false;
  
  /**
   * Captured from the form on OK; they are not written back into the widgets.
   */
  private String username = null;
  private String password = null;
  private boolean isSavePassword = false;
  
  private Group serviceGroup = null;
  private Label serviceLabel = null;
  private Combo serviceCombo = null;
  
  private Group usernamePassGroup = null;
  private Label usernameLabel = null;
  private Text usernameText = null;
  private Label passwordLabel = null;
  private Text passwordText = null;
  private Button savePasswordBtn = null;
  
  private Group syncOptionGroup = null;
  private Button syncPreviewBtn = null;
  private Button syncToServerBtn = null;
  private Button syncToServerRemoveBtn = null;
  private Button syncToLocalBtn = null;
  private Button syncToLocalRemoveBtn = null;
  
  private Text progressArea = null;
  
  /**
   * The local side of the comparison; it must be set before OK is pressed or the diff receives
   * null.
   */
  private ChannelsModel _localChannelsModel = null;
  
  /**
   * Its model and tree items are what get edited when changes are applied locally.
   */
  private ChannelTreeView _treeView = null;
  
  /**
   * Parallel to the combo's entries: serviceIds[i] is the id of the service shown at combo index
   * i, so combo selection indices index straight into this array.
   */
  private String[] serviceIds = null;
  
  public SyncServerDialog(Shell parent, int style) {
    super(parent, style);
  }
  
  public SyncServerDialog(Shell parent) {
    this(parent, 0);
  }
  
  /**
   * Lays everything out in one column: service group, credentials group, options group, progress
   * text and the button row; the combo and serviceIds are filled before the first retrievePassword
   * call because that call reads serviceIds at the selected index.
   */
  protected void createControl(Shell parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns=1;
    composite.setLayout(gridLayout);
    
    serviceGroup = new Group(composite, SWT.NONE);
    GridData serviceData = new GridData(GridData.FILL_HORIZONTAL);
    serviceGroup.setLayoutData(serviceData);
    serviceGroup.setText(RssReader.getResourceString("SyncServerDialog.label.service.group"));
    GridLayout serviceLayout = new GridLayout();
    serviceLayout.numColumns=2;
    serviceGroup.setLayout(serviceLayout);
    
    serviceLabel = new Label(serviceGroup, SWT.NONE);
    serviceLabel.setText(RssReader.getResourceString("SyncServerDialog.label.service"));
    
    serviceCombo = new Combo(serviceGroup, SWT.BORDER|SWT.READ_ONLY);
    GridData serviceComboData = new GridData(GridData.FILL_HORIZONTAL);
    serviceCombo.setLayoutData(serviceComboData);
    //populate combo with services
    HashMap services = OnlineRssServiceFactory.getAllServices();
    // The combo and serviceIds are filled in the same pass so their indices stay aligned; for
    // example, two services give combo items 0 and 1 and a serviceIds array of length 2. HashMap
    // iteration order is unspecified, so the order of services in the combo may vary.
    Collection values = services.values();
    serviceIds = new String[values.size()];
    Iterator it = values.iterator();
    Properties prop = null;
    int index = 0;
    while ( it.hasNext() ) {
      prop = (Properties)(it.next());
      serviceCombo.add(prop.getProperty("displayName"));
      serviceIds[ index ] = prop.getProperty("id");
      index++;
    }
    
    usernamePassGroup = new Group(composite, SWT.NONE);
    GridData userData = new GridData(GridData.FILL_HORIZONTAL);
    userData.grabExcessHorizontalSpace = true;
    usernamePassGroup.setLayoutData(userData);
    usernamePassGroup.setText(RssReader.getResourceString("SyncServerDialog.label.username.group"));
    GridLayout userGroupLayout = new GridLayout();
    userGroupLayout.numColumns=2;
    usernamePassGroup.setLayout(userGroupLayout);
    
    usernameLabel = new Label(usernamePassGroup, SWT.NONE);
    usernameLabel.setText(RssReader.getResourceString("SyncServerDialog.label.username"));
    usernameText = new Text(usernamePassGroup, SWT.BORDER);
    GridData usernameData = new GridData(GridData.FILL_HORIZONTAL);
    usernameText.setLayoutData(usernameData);
    
    passwordLabel = new Label(usernamePassGroup, SWT.NONE);
    passwordLabel.setText(RssReader.getResourceString("SyncServerDialog.label.password"));
    passwordText = new Text(usernamePassGroup, SWT.BORDER | SWT.PASSWORD);
    GridData passwordData = new GridData(GridData.FILL_HORIZONTAL);
    passwordText.setLayoutData(passwordData);
    
    savePasswordBtn = new Button(usernamePassGroup, SWT.CHECK);
    savePasswordBtn.setText(RssReader.getResourceString("SyncServerDialog.label.savepassword"));
    GridData savePasswordData = new GridData(GridData.FILL_HORIZONTAL);
    savePasswordData.horizontalAlignment = SWT.END;
    // Spanning both columns puts the checkbox on its own row, aligned right.
    savePasswordData.horizontalSpan = 2;
    savePasswordBtn.setLayoutData(savePasswordData);
    
    syncOptionGroup = new Group(composite, SWT.NONE);
    syncOptionGroup.setText(RssReader.getResourceString("SyncServerDialog.label.option"));
    GridData syncOptionData = new GridData(GridData.FILL_HORIZONTAL);
    syncOptionData.grabExcessHorizontalSpace = true;
    syncOptionGroup.setLayoutData(syncOptionData);
    GridLayout syncOptionLayout = new GridLayout();
    syncOptionLayout.numColumns=2;
    syncOptionGroup.setLayout(syncOptionLayout);
    
    syncPreviewBtn = new Button(syncOptionGroup, SWT.CHECK);
    syncPreviewBtn.setText(RssReader.getResourceString("SyncServerDialog.label.preview"));
    GridData syncPreviewData = new GridData(GridData.FILL_HORIZONTAL);
    syncPreviewData.horizontalAlignment = SWT.BEGINNING;
    syncPreviewData.horizontalSpan = 2;
    syncPreviewBtn.setLayoutData(syncPreviewData);
    

    // With two columns, the to-server pair forms one row and the to-local pair the next, each main
    // option beside its remove option.
    syncToServerBtn = new Button(syncOptionGroup, SWT.CHECK);
    syncToServerBtn.setSelection(isSyncToServer);
    syncToServerBtn.setText(RssReader.getResourceString("SyncServerDialog.label.syncToServer"));
    syncToServerRemoveBtn = new Button(syncOptionGroup, SWT.CHECK);
    syncToServerRemoveBtn.setSelection(isSyncToServerRemove);
    syncToServerRemoveBtn.setText(RssReader.getResourceString("SyncServerDialog.label.syncToServerRemove"));
    
    syncToLocalBtn = new Button(syncOptionGroup, SWT.CHECK);
    syncToLocalBtn.setSelection(isSyncToLocal);
    syncToLocalBtn.setText(RssReader.getResourceString("SyncServerDialog.label.syncToLocal"));
    syncToLocalRemoveBtn = new Button(syncOptionGroup, SWT.CHECK);
    syncToLocalRemoveBtn.setSelection(isSyncToLocalRemove);
    syncToLocalRemoveBtn.setText(RssReader.getResourceString("SyncServerDialog.label.syncToLocalRemove"));
    
    //set the default selection of username/password in case of saved password
    serviceCombo.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent event) {
        perform( event );
      }
      public void widgetSelected(SelectionEvent event) {
        perform( event );
      }
      // Reloads the stored credentials whenever another service is picked, replacing whatever was
      // typed.
      private void perform(SelectionEvent event) {
        retrievePassword();
      }
    });
    
    // With no services the combo stays unselected and no credentials are loaded.
    if ( serviceIds.length > 0 ) {
      serviceCombo.select( 0 );
      retrievePassword();
    }
    
    // Receives a log of what the sync does, or would do in preview; heightHint gives it a
    // 150-pixel preferred height since it starts empty.
    progressArea = new Text( composite, SWT.BORDER|SWT.WRAP|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL );
    GridData progressData = new GridData( GridData.FILL_HORIZONTAL );
    progressData.heightHint=150;
    progressArea.setLayoutData( progressData);
    
    //button area
    Composite buttonPanel = new Composite(composite, SWT.NONE);
    GridData data = new GridData();
    data.horizontalAlignment=SWT.FILL;
    buttonPanel.setLayoutData(data );
    
    // justify spreads the buttons across the row and pack false gives them equal size.
    RowLayout rowlayout = new RowLayout();
    rowlayout.justify = true;
    rowlayout.pack = false;
    buttonPanel.setLayout(rowlayout);

    Button okButton = new Button( buttonPanel, SWT.NONE );
    okButton.setText(RssReader.getResourceString("ChannelDialog.button.ok"));
    // The OK handler reads the form, stores or forgets the credentials, logs in, computes the diff
    // and applies it. It never disposes the shell, so after a run the dialog stays open with its
    // progress log and can be run again.
    okButton.addSelectionListener( new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent event) {
        perform( event );
      }
      public void widgetSelected(SelectionEvent event) {
        perform( event );
      }
      private void perform(SelectionEvent event) {
        isSyncToServer = syncToServerBtn.getSelection();
        isSyncToServerRemove = syncToServerRemoveBtn.getSelection();
        isSyncToLocal = syncToLocalBtn.getSelection();
        isSyncToLocalRemove = syncToLocalRemoveBtn.getSelection();
        isSavePassword = savePasswordBtn.getSelection();
        boolean isPreview = syncPreviewBtn.getSelection();
        
        username = usernameText.getText();
        password = passwordText.getText();
        int serviceIndex = serviceCombo.getSelectionIndex();
        //save or forget the account for the service
        Account account = null;
        // The account store is updated and saved before login is tried, so credentials are kept or
        // removed even when the login later fails.
        AccountService accountService = AccountServiceFactory.getService();
        if ( isSavePassword ) {
          account = new Account();
          account.setUserName( username );
          account.setPassword( password );
          accountService.addAccount( serviceIds[serviceIndex], account );
        }
        else {
          accountService.removeAccount( serviceIds[serviceIndex] );
        }
        accountService.save();
        //look up the service and log in
        OnlineRssService service = OnlineRssServiceFactory.getService(serviceIds[serviceIndex]);
        // An unknown service id stops the run before any progress text is written.
        if ( service == null ) {
          MessageBox msg = new MessageBox(getParent(), SWT.OK);
          msg.setMessage(RssReader.getResourceString("SyncServerDialog.msg.nosuchservice"));
          msg.setText(RssReader.getResourceString("SyncServerDialog.msg.title.loginFail"));
          msg.open();
          return;
        }
        progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.login"));
        // A failed login stops here, leaving the login progress line in the log with no success
        // line after it.
        boolean isLoginSucc = service.login(username, password);
        if ( !isLoginSucc ) {
          MessageBox msg = new MessageBox(getParent(), SWT.OK);
          msg.setMessage(RssReader.getResourceString("SyncServerDialog.msg.loginFail"));
          msg.setText(RssReader.getResourceString("SyncServerDialog.msg.title.loginFail"));
          msg.open();
          return;
        }
        progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.loginOK"));
        //login OK, do the sync
        ChannelsModel serverModel = service.getAllChannels();
        // The diff is computed with the service's supported category level; the code below assumes
        // the returned array holds at least four vectors.
        Vector [] diffs = ChannelsModelDiffUtil.getChannelsModelDiff(_localChannelsModel, serverModel, service.getSupportedCategoryLevel());
        Channel channel = null;
        // Every entry of all four vectors is written to the log before anything is applied.
        for ( int i = 0; i < 4; i ++ ) {
          Logger.log("####vector i:" + i); 
          for ( int j = 0; j < diffs[i].size(); j++ ) {
            channel = (Channel)(diffs[i].get(j));
            Logger.log(channel.getTitle() + ":" + channel.getXmlUrl());
          }
        }
        //diffs[0] - addList(server-local)
        //diffs[1] - delList(server - local)
        //diffs[2] - list for update channel object(server)
        //diffs[3] - list for update channel object(local)
        if ( isSyncToServer ) {
          //## remove server channel
          if ( isSyncToServerRemove ) {
            // Server removals run only when both to-server and its remove option are set. Here and
            // in every branch below, the progress line is written either way, and the mutating
            // call runs only when isPreview is false.
            for ( int i = 0; i < diffs[1].size(); i++ ) {
              channel = (Channel)(diffs[1].get(i));
              progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.removingServerChannel") +channel.getTitle() + ":" + channel.getXmlUrl() + "\n" );
              Logger.log("remove server channel:" + channel.getTitle() + ":" + channel.getXmlUrl());
              if ( !isPreview ) {
                service.removeChannel(channel);
              }
            }
          }
          //## add channel to server
          if ( diffs[0].size() != 0 ) {
            progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.addingServerChannel"));
            if ( !isPreview ) {
              // Additions go to the server in one batch call, and are listed in the progress area
              // after the call.
              service.addChannels(diffs[0]);
            }
            for ( int i = 0; i < diffs[0].size(); i++ ) {
              channel = (Channel)(diffs[0].get(i));
              progressArea.append(channel.getTitle() + ":" + channel.getXmlUrl() + "\n" );
            }
          }
          //## update server channel
          if ( diffs[2].size() != 0 ) {
            // Updated channel objects are pushed to the server one at a time.
            for ( int i = 0; i < diffs[2].size(); i++ ) {
              channel = (Channel)(diffs[2].get(i));
              progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.updatingServerChannel") +channel.getTitle() + ":" + channel.getXmlUrl() + "\n" );
              if ( !isPreview ) {
                service.updateChannel(channel);
              }
              Logger.log("update server channel:" + channel.getTitle() + ":" + channel.getXmlUrl());
            }
          }
        }
        if ( isSyncToLocal ) {
          //## add channel to local, only when they are not being removed from the server
          if ( diffs[1].size() != 0 && !( isSyncToServer && isSyncToServerRemove ) ) {
            for ( int i = 0; i < diffs[1].size(); i++ ) {
              channel = (Channel)(diffs[1].get(i));
              progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.addingLocalChannel") +channel.getTitle() + ":" + channel.getXmlUrl() + "\n" );
              if ( !isPreview ) {
                // In preview nothing reaches the tree; addChannelToTree only adds a tree item.
                addChannelToTree( channel );
              }
              Logger.log("add local channel:" + channel.getTitle() + ":" + channel.getXmlUrl());
            }
          }
          //## update local channel, only when not syncing to server
          if ( !isSyncToServer ) {
            // Local updates and removals run only when to-server is off, since with it on the
            // server is brought in line with the local side instead.
            if ( diffs[3].size() != 0 ) {
              for ( int i = 0; i < diffs[3].size(); i++ ) {
                channel = (Channel)(diffs[2].get(i));
                if ( !isPreview ) {
                  // Only the title is copied across; the change event raised below lets the tree
                  // view redraw the channel.
                  channel.setTitle( ((Channel)(diffs[3].get(i))).getTitle() );
                }
                progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.updatingLocalChannel") +((Channel)(diffs[3].get(i))).getTitle() + ":" + channel.getXmlUrl() + "\n" );
                // The event carries an empty item vector; it is built even in preview but
                // dispatched only when not previewing.
                ChannelChangeEvent eventchange = new ChannelChangeEvent(channel, new Vector(), ChannelChangeEvent.NEWSITEM_ADDED);
                if ( !isPreview ) {
                  _treeView.channelContentChanged(eventchange);
                }
                Logger.log("update local channel:" + channel.getTitle() + ":" + channel.getXmlUrl());
              }
            }
          }
          //## remove channel from local, only when not syncing to server
          if ( !isSyncToServer ) {
            if ( isSyncToLocalRemove ) {
              // Local removal walks diffs[0], the channels the server lacks, and removes each from
              // the local side.
              for ( int i = 0; i < diffs[0].size(); i++ ) {
                channel = (Channel)(diffs[0].get(i));
                Logger.log("remove local channel:" + channel.getTitle() + ":" + channel.getXmlUrl());
                //find runtime channel object and remove from tree and model
                //folders that are not leaf folders are not removed
                Channel runtimeChannel = _treeView.getModel().findChannel(channel, true );
                // The diff entry is used to look up the live instance in the tree's model; entries
                // that are not found are skipped without a progress line.
                if ( runtimeChannel == null ) {
                  continue;
                }
                // Skipped folders write no progress line, so the log lists only channels that are
                // actually removed.
                if ( runtimeChannel.getType() == Channel.CHANNEL_FOLDER && 
                  !runtimeChannel.isLeafFolder() ) {
                  continue;
                }
                progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.removingLocalChannel") +channel.getTitle() + ":" + channel.getXmlUrl() + "\n" );
                if ( !isPreview ) {
                  // The channel is removed from the tree view first, then from its model, both
                  // using the live instance found above.
                  _treeView.removeChannel(runtimeChannel);
                  _treeView.getModel().removeChannel(runtimeChannel);
                }
              }
            }
          }
        }
        // Appended whenever the run gets past login, including preview runs.
        progressArea.append(RssReader.getResourceString("SyncServerDialog.msg.progress.sychComplete"));
      }
    });
    
    // Cancel disposes the shell holding the button, which ends the event loop in open.
    Button cancelButton = new Button( buttonPanel, SWT.NONE );
    cancelButton.setText(RssReader.getResourceString("ChannelDialog.button.cancel"));
    cancelButton.addSelectionListener( new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent event) {
        Button source = (Button) event.getSource();
        source.getShell().dispose();
      }
      public void widgetSelected(SelectionEvent event) {
        Button source = (Button) event.getSource();
        source.getShell().dispose();
      }
    });
    
  }
  
  /**
   * Precondition: a combo entry is selected, since the index goes straight into serviceIds. With a
   * saved account it fills both fields and ticks save-password; otherwise it clears both and
   * unticks, so switching services never leaves the previous service's values in the form.
   */
  protected void retrievePassword() {
    String serviceId = serviceIds[ serviceCombo.getSelectionIndex() ];
    //get the saved password
    Account account = AccountServiceFactory.getService().getAccount( serviceId );
    if ( account != null ) {
      usernameText.setText( account.getUserName() );
      passwordText.setText( account.getPassword() );
      savePasswordBtn.setSelection( true );
    }
    else {
      usernameText.setText( "" );
      passwordText.setText( "" );
      savePasswordBtn.setSelection( false );
    }
  }
  
  /**
   * Blocks until the dialog's shell is disposed, pumping events itself, then returns result.
   */
  public Object open() {
    Shell parent = getParent();
    Shell shell = new Shell(parent, SWT.TITLE|SWT.BORDER|SWT.APPLICATION_MODAL|SWT.CLOSE);
    shell.setText( getText() );
    // The pack call below replaces this size with the preferred size of the content.
    shell.setSize(300, 300);
    shell.setLayout(new FillLayout());
    
    createControl(shell);

    shell.pack();
    //### align to center of parent window
    Point parentLocation = parent.getLocation();
    // Centres on the parent. For example, a parent at (100, 50) sized 800x600 with a packed shell
    // of 300x400 gives x = 100 + (800-300)/2 = 350 and y = 50 + (600-400)/2 = 150; a shell larger
    // than its parent lands left of or above it.
    shell.setLocation(parentLocation.x + (parent.getSize().x  - shell.getSize().x)/2,
        parentLocation.y + (parent.getSize().y - shell.getSize().y)/2);
    shell.open();
    Display display = parent.getDisplay();
    // Sleeps whenever no event is pending, until the shell is disposed.
    while ( !shell.isDisposed() ) {
      if ( !display.readAndDispatch() )
        display.sleep();
    }
    return result;
  }

  /**
   * After open returns, these flags hold the checkbox states from the last OK press, or their
   * initial values if OK was never pressed.
   */
  public boolean isSyncToLocal() {
    return isSyncToLocal;
  }

  public void setSyncToLocal(boolean isSyncToLocal) {
    this.isSyncToLocal = isSyncToLocal;
  }

  public boolean isSyncToLocalRemove() {
    return isSyncToLocalRemove;
  }

  public void setSyncToLocalRemove(boolean isSyncToLocalRemove) {
    this.isSyncToLocalRemove = isSyncToLocalRemove;
  }

  public boolean isSyncToServer() {
    return isSyncToServer;
  }

  public void setSyncToServer(boolean isSyncToServer) {
    this.isSyncToServer = isSyncToServer;
  }

  public boolean isSyncToServerRemove() {
    return isSyncToServerRemove;
  }

  public void setSyncToServerRemove(boolean isSyncToServerRemove) {
    this.isSyncToServerRemove = isSyncToServerRemove;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }

  /**
   * Must be called before OK is pressed, together with setTreeView.
   */
  public void setLocalChannelsModel( ChannelsModel model ) {
    this._localChannelsModel = model;
  }
  
  public void setTreeView( ChannelTreeView treeview ) {
    this._treeView = treeview;
  }

  /**
   * Places a channel from the server diff under the tree item of its parent's local counterpart,
   * found through the tree's model. If the channel has no parent, or the parent has no local
   * counterpart, parentItem stays null and addTreeItem receives null.
   */
  private void addChannelToTree(Channel channel ) {
    TreeItem parentItem = null;
    //get parent item
    Channel parent = channel.getParent();
    if ( parent != null ) {
      Channel runtimeChannel = _treeView.getModel().findChannel(parent, false);
      if ( runtimeChannel != null ) {
        parentItem = _treeView.getTreeItemByChannel(runtimeChannel);
      }
    }
    _treeView.addTreeItem( parentItem, channel );
  }

}
