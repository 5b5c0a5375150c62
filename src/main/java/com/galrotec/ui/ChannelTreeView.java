/*
 * Builds and keeps up to date an SWT tree of channels taken from a ChannelsModel, with a toolbar
 * of view-mode radio buttons, a refresh button and a type-ahead find field above it. A Hashtable
 * from each Channel to its TreeItem is filled by every generate method, by
 * populateTreeFromChannel, addTreeItem and moveTreeItem, and is the lookup used by update, remove,
 * select and move operations. Leaf channels that are shown get this view added as their
 * ChannelListener, and update callbacks post their widget work through Display.asyncExec.
 * Selecting an item marks it read, counts a click and tells the registered
 * ChannelTreeViewListeners. Drag and drop, the delete key, double click and right click are turned
 * into model moves or into action objects that receive a context Hashtable.
 */
package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.ChannelChangeEvent;
import com.galrotec.ChannelListener;
import com.galrotec.ChannelsModel;
import com.galrotec.ChannelsModelListener;
import com.galrotec.ui.action.ChannelAddAction;
import com.galrotec.ui.action.ChannelGroupAddAction;
import com.galrotec.ui.action.ChannelPropertyAction;
import com.galrotec.ui.action.ChannelRemoveAction;
import com.galrotec.ui.action.ChannelRenameAction;
import com.galrotec.ui.action.ChannelUpdateAction;
import com.galrotec.ui.action.CollapseAllAction;
import com.galrotec.ui.action.ExpandAllAction;
import com.galrotec.ui.action.ExportChannelAction;
import com.galrotec.ui.action.ImportChannelAction;
import com.galrotec.ui.action.RefreshTreeAction;
import com.galrotec.ui.action.SeparatorAction;
import com.galrotec.ui.typeahead.ChannelTypeAheadDataProvider;
import com.galrotec.ui.typeahead.TextTypeAheadController;
import com.galrotec.ui.typeahead.TypeAheadSelectionListener;
import com.galrotec.util.ChannelComparatorAlpha;
import com.galrotec.util.ChannelComparatorRefresh;
import com.galrotec.util.ChannelComparatorUseRatio;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ChannelTreeView implements ChannelsModelListener, ChannelListener {
	/**
	 * View mode values handed to setViewMode and generateTree(int); TREE_MODE keeps the group
	 * hierarchy, every other mode builds a flat list of non-folder channels ordered by a
	 * comparator.
	 */
	public static final int TREE_MODE = 0;
	public static final int ALPHA_SORT = 1;
	public static final int HIT_RATIO_UP = 2;
	public static final int HIT_RATIO_DOWN = 3;
	public static final int REFRESH_DESC = 4;
	public static final int UNREAD_HIT_RATIO =5;
	
    private MenuManager menuManager=null;

    private Tree tree=null;
    Text findText=null;
    private ToolBar treeToolBar=null;
    /**
     * Channel to TreeItem lookup for whatever the current mode shows; a channel hidden by the mode
     * has no entry, so lookups for it return null and callers skip it.
     */
    private Hashtable channelToTreeitem=new Hashtable();
    
    private ChannelsModel model=null;
    private HTMLToolTipHandler tooltipHandler=null;

    private Font normalFont=null;
    private Font unreadFont=null;
    private Vector listeners=null;
    /**
     * Set and cleared by the drag source and drop target listeners around each drag.
     */
    private boolean isDragging=false;
    private boolean isDropping=false;
    /**
     * Items captured at drag start; the drop handler moves these, not the transferred text, and it
     * is reset to null when the drag finishes.
     */
    private TreeItem[] dndSelection=null;
    /**
     * Long date and long time format used for the last-refresh line in item tooltips.
     */
    private DateFormat df=null;
    private int viewMode=TREE_MODE;
    /**
     * Last selected channel, kept so refresh can find and reselect its new item after the tree is
     * rebuilt.
     */
    private Channel selChannel=null;
    
    
    /**
     * True when the SWT platform string is "carbon"; switches on the extra column-0 font call, the
     * separate normal font and ctrl-click as a context-menu trigger.
     */
    private static boolean isMac="carbon".equals(SWT.getPlatform());

    /**
     * Children are created in order toolbar, find field, tree, and each gets GridData, so they
     * stack in that order in the parent's grid layout.
     */
    public ChannelTreeView(Composite parent, int style,ChannelsModel model) {
        super();
        listeners=new Vector();
        isDragging=false;
        isDropping=false;
        dndSelection=null;
        df=DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        // The model must be set before createQuickFind runs, because the type-ahead data provider
        // is built from getModel().
        this.model=model;        
        
        GridData treeToolData=new GridData(GridData.FILL_HORIZONTAL);
        createTreeToolBar(parent,treeToolData);
        GridData findData=new GridData(GridData.FILL_HORIZONTAL);
        createQuickFind(parent,findData);
        tree=new Tree(parent,style);
        GridData treeData=new GridData(GridData.FILL_BOTH);
        tree.setLayoutData(treeData);
        // Runs after the tree exists because the fonts are derived from the tree shell's font.
        initResource();
        // Both a plain selection and a default selection (such as Enter or double click) take the
        // same path.
        tree.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent event) {
                performSelectionChanged();
            }
            public void widgetDefaultSelected(SelectionEvent event) {
                performSelectionChanged();
            }
        });
        // Only folder items swap icon and write their expanded state back into the Channel, which
        // is what populateTreeFromChannel reads to restore it on the next rebuild.
        tree.addTreeListener(new TreeAdapter(){
            public void treeExpanded(TreeEvent event) {
                TreeItem ti=(TreeItem)event.item;
                Channel ch=(Channel)ti.getData();
                if(ch.getType()==Channel.CHANNEL_FOLDER){
                    ti.setImage(IconCache.stockImages[5]);
                    ch.setExpanded(true);
                }
            }
            public void treeCollapsed(TreeEvent event) {
                TreeItem ti=(TreeItem)event.item;
                Channel ch=(Channel)ti.getData();
                if(ch.getType()==Channel.CHANNEL_FOLDER){
                    ti.setImage(IconCache.stockImages[2]);
                    ch.setExpanded(false);
                }
            }
            
        });
        
        tree.addKeyListener(new KeyListener(){
            public void keyPressed(KeyEvent e) {
                // Only the first selected item is put in the context, so with several items
                // selected the remove action is given just one.
                if (e.keyCode == SWT.DEL
                        && tree.getSelectionCount()!=0) {
                    Hashtable context=new Hashtable();
                    if(Util.DEBUG){
                        Logger.log("key del pressed:");
                    }
                    context.put("source",ChannelTreeView.this);
                    context.put("selectedItem",tree.getSelection()[0]);
                    ChannelRemoveAction ca=new ChannelRemoveAction();
                    ca.setContext(context);
                    ca.actionFired();
                }
            }
            public void keyReleased(KeyEvent e) {
                
            }
            
        });

        tree.addDisposeListener(new DisposeListener(){
            public void widgetDisposed(DisposeEvent arg0) {
                // Frees the bold font created in initResource when the tree widget goes away.
                releaseResource();
            }
        });
        tooltipHandler=new HTMLToolTipHandler(tree.getShell());
        tooltipHandler.activateHoverHelp(tree);
        initializeContextMenu(tree);
        createTreeDragSource(tree);
        createTreeDropTarget(tree);
        // The first build is deferred to the UI event loop, so it runs after the constructor
        // returns and uses whatever viewMode holds at that time.
        tree.getDisplay().asyncExec(new Runnable(){
            public void run() {
                generateTree(viewMode);
            }
        });
    }
    
    /**
     * Works on the first selected item only; returns quietly when nothing is selected.
     */
    protected void performSelectionChanged(){
        TreeItem selItems[]=tree.getSelection();
        if(selItems==null || selItems.length==0 )return;
        TreeItem selItem=selItems[0];
        //mark as read
        selItem.setFont(normalFont);
        // On the "carbon" platform the font is also set on column 0 so the read style is shown
        // there.
        if(isMac)selItem.setFont(0,normalFont);
        Object obj=selItem.getData();
        if(obj instanceof Channel){
            Channel channel=(Channel)obj;
            channel.addClickNum(1);
        }
        // The data is cast to Channel without the instanceof check used just above, so every item
        // is expected to carry a Channel.
        selChannel=(Channel)selItem.getData();
        notifySelectedChannel(selItem.getData());            
    }

   
    /**
     * Rebuilds the whole tree for the current mode. Listeners are detached before the map is
     * cleared because the map keys are the only record of which channels this view was attached
     * to. The remembered channel is reselected only if the new mode shows it; for example a
     * channel that is now read will not appear in UNREAD_HIT_RATIO mode, so nothing is selected.
     */
    public void refresh(){
        tree.removeAll();
        removeAllChannelListener();
        channelToTreeitem.clear();
        generateTree(viewMode);
        if(selChannel!=null){
            Object selItem=channelToTreeitem.get(selChannel);
            if(selItem!=null){
                tree.showItem((TreeItem)selItem);
                tree.setSelection((TreeItem)selItem);
            }
        }
    }
    
    protected void removeAllChannelListener(){
        if(channelToTreeitem==null||channelToTreeitem.size()==0)return;  
        // Walks every channel key in the map, folders included, and removes this view as its
        // listener.
        Enumeration e=channelToTreeitem.keys();
        Channel tempChannel=null;
        while(e.hasMoreElements()){
            tempChannel=(Channel)e.nextElement();
            tempChannel.removeChannelListener(this);
        }
    }

    
    
    
    /**
     * Dispatches on the mode value; a value matching none of the constants adds no items, leaving
     * the tree empty after refresh.
     */
    protected void generateTree(int mode){
        switch(mode){
            case TREE_MODE:
                generateTree();
                break;
            case ALPHA_SORT:
                generateAlphaSortTree();
                break;
            case HIT_RATIO_UP:
                generateHitUpTree();
                break;
            case HIT_RATIO_DOWN:
                generateHitDownTree();
                break;
            case REFRESH_DESC:
                generateRefreshTree();
                break;
            case UNREAD_HIT_RATIO:
                generateUnreadHit();
                break;
        }
    }
    
    /**
     * Hierarchical build: each top-level channel becomes a root item and populateTreeFromChannel
     * recurses into folders.
     */
    protected void generateTree(){
        Vector channels=model.getChannels();
        Channel tempChannel=null;
        for(int i=0;i<channels.size();i++){
            tempChannel=(Channel)channels.get(i);
            TreeItem ti=new TreeItem(tree,SWT.NONE);
            channelToTreeitem.put(tempChannel,ti);
            ti.setData(tempChannel);
            populateTreeFromChannel(tempChannel,ti);
            }
    }
    
    /**
     * Flat build: every channel from getAllChannels is sorted with ChannelComparatorAlpha, folders
     * are skipped, and each remaining channel becomes a root item, so populateTreeFromChannel
     * takes its leaf branch.
     */
    protected void generateAlphaSortTree(){
        Vector channels=model.getAllChannels();
        Collections.sort(channels,new ChannelComparatorAlpha());
        Channel tempChannel=null;
        for(int i=0;i<channels.size();i++){
            tempChannel=(Channel)channels.get(i);
            if(tempChannel.getType()==Channel.CHANNEL_FOLDER)continue;
            TreeItem ti=new TreeItem(tree,SWT.NONE);
            channelToTreeitem.put(tempChannel,ti);
            ti.setData(tempChannel);
            populateTreeFromChannel(tempChannel,ti);
            }
    }
    
    /**
     * Same sort as generateHitUpTree but read from the end, so the order is reversed; a sorted
     * list a, b, c is shown as c, b, a.
     */
    protected void generateHitDownTree(){
        Vector channels=model.getAllChannels();
        Collections.sort(channels,new ChannelComparatorUseRatio());
        Channel tempChannel=null;
        for(int i=channels.size()-1;i>=0;i--){
            tempChannel=(Channel)channels.get(i);
            if(tempChannel.getType()==Channel.CHANNEL_FOLDER)continue;
            TreeItem ti=new TreeItem(tree,SWT.NONE);
            channelToTreeitem.put(tempChannel,ti);
            ti.setData(tempChannel);
            populateTreeFromChannel(tempChannel,ti);
            }
    }
    
    /**
     * Root items follow the ascending order ChannelComparatorUseRatio gives.
     */
    protected void generateHitUpTree(){
        Vector channels=model.getAllChannels();
        Collections.sort(channels,new ChannelComparatorUseRatio());
        Channel tempChannel=null;
        for(int i=0;i<channels.size();i++){
            tempChannel=(Channel)channels.get(i);
            if(tempChannel.getType()==Channel.CHANNEL_FOLDER)continue;
            TreeItem ti=new TreeItem(tree,SWT.NONE);
            channelToTreeitem.put(tempChannel,ti);
            ti.setData(tempChannel);
            populateTreeFromChannel(tempChannel,ti);
            }
    }
    
    /**
     * Channels sorted with ChannelComparatorRefresh and shown last-to-first, so the order is the
     * reverse of the comparator's.
     */
    protected void generateRefreshTree(){
        Vector channels=model.getAllChannels();
        Collections.sort(channels,new ChannelComparatorRefresh());
        Channel tempChannel=null;
        for(int i=channels.size()-1;i>=0;i--){
            tempChannel=(Channel)channels.get(i);
            if(tempChannel.getType()==Channel.CHANNEL_FOLDER)continue;
            TreeItem ti=new TreeItem(tree,SWT.NONE);
            channelToTreeitem.put(tempChannel,ti);
            ti.setData(tempChannel);
            populateTreeFromChannel(tempChannel,ti);
            }
    }
    /**
     * Same reversed use-ratio order as generateHitDownTree, but only channels whose isRead() is
     * false get an item. A channel read afterwards keeps its item until the next refresh.
     */
    protected void generateUnreadHit(){
        Vector channels=model.getAllChannels();
        Collections.sort(channels,new ChannelComparatorUseRatio());
        Channel tempChannel=null;
        for(int i=channels.size()-1;i>=0;i--){
            tempChannel=(Channel)channels.get(i);
            if(tempChannel.getType()==Channel.CHANNEL_FOLDER)continue;
            if(!tempChannel.isRead()){
                TreeItem ti=new TreeItem(tree,SWT.NONE);
                channelToTreeitem.put(tempChannel,ti);
                ti.setData(tempChannel);
                populateTreeFromChannel(tempChannel,ti);
            }
            
            }
    }    
    /**
     * Both fonts come from the first FontData of the shell font. On "carbon" a NORMAL-style copy
     * is created first and becomes normalFont; the same FontData is then switched to BOLD for
     * unreadFont, so the order of these calls decides which style each font gets.
     */
    protected void initResource(){
        normalFont=tree.getShell().getFont();
        FontData fd=normalFont.getFontData()[0];
        if(isMac){
            fd.setStyle(SWT.NORMAL);
            normalFont=new Font(Display.getDefault(),fd);
        }
        fd.setStyle(SWT.BOLD);
        unreadFont=new Font(Display.getDefault(),fd);
    }
    
    /**
     * Only unreadFont is disposed here.
     */
    protected void releaseResource(){
        if(unreadFont!=null&&!unreadFont.isDisposed()){
            unreadFont.dispose();
        }
    }
    
    
    /**
     * Two-column row with a search icon label and a text field; a TextTypeAheadController suggests
     * channels from the model as the user types.
     */
    private void createQuickFind(Composite parent, Object data) {
        Composite composite=new Composite(parent,SWT.NONE);
        composite.setLayoutData(data);
        composite.setLayout(new GridLayout(2,false));
        Label findLabel=new Label(composite,SWT.NONE);
        findLabel.setImage(IconCache.stockImages[15]);
        findLabel.setLayoutData(new GridData());
        findText=new Text(composite,SWT.BORDER);
        findText.setToolTipText(RssReader.getResourceString("treeview.findtext.tooltip"));
        findText.setLayoutData(new GridData(771));
        ChannelTypeAheadDataProvider adp=new ChannelTypeAheadDataProvider(getModel());
        TextTypeAheadController tc=new TextTypeAheadController(findText,adp);
        tc.addSelectionListener(new TypeAheadSelectionListener(){
            public void itemSelected(Object selItem) {
                Channel selChannel=null;
                if(selItem instanceof Channel){
                    selChannel=(Channel)selItem;
                    TreeItem ti=getTreeItemByChannel(selChannel);
                    // a channel that the current view mode does not show cannot be selected
                    if(ti==null)return;
                    // Setting the selection in code does not raise a selection event in SWT, so
                    // performSelectionChanged is called directly to mark the channel read and
                    // notify listeners.
                    tree.setSelection(ti);
                    tree.setFocus();
                    performSelectionChanged();
                }
            }
            
        });
    }

    /**
     * Left toolbar holds the mode radio items, right toolbar the refresh push button. The first
     * radio item starts selected to match the default TREE_MODE, and each radio handler calls
     * setViewMode only when the mode actually changes, avoiding a needless rebuild.
     */
    private void createTreeToolBar(final Composite parent, Object data) {
        
        Composite composite=new Composite(parent,SWT.NONE);
        composite.setLayoutData(data);
        composite.setLayout(new GridLayout(2,false));
        treeToolBar=new ToolBar(composite,SWT.RIGHT|SWT.HORIZONTAL);
        treeToolBar.setLayoutData(new GridData(1));
        ToolBar refreshToolBar=new ToolBar(composite,SWT.HORIZONTAL|SWT.RIGHT_TO_LEFT);
        refreshToolBar.setLayoutData(new GridData(771));
        ToolItem ti=null;
        // Radio items in the same toolbar form one group, so selecting one deselects the others.
        ti=new ToolItem(treeToolBar,SWT.RADIO);
        ti.setSelection(true);
        ti.setImage(IconCache.stockImages[19]);
        ti.setToolTipText(RssReader.getResourceString("treeview.tool.treeMode"));
        ti.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
                if(viewMode!=TREE_MODE)
                setViewMode(TREE_MODE);
            }
            
        });
        ti=new ToolItem(treeToolBar,SWT.RADIO);
        ti.setImage(IconCache.stockImages[22]);
        ti.setToolTipText(RssReader.getResourceString("treeview.tool.alphaSortMode"));
        ti.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
                if(viewMode!=ALPHA_SORT)
                setViewMode(ALPHA_SORT);
            }
            
        });
        ti=new ToolItem(treeToolBar,SWT.RADIO);
        ti.setImage(IconCache.stockImages[21]);
        ti.setToolTipText(RssReader.getResourceString("treeview.tool.hitDownMode"));
        ti.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
                if(viewMode!=HIT_RATIO_DOWN)
                setViewMode(HIT_RATIO_DOWN);
            }
            
        });
        ti=new ToolItem(treeToolBar,SWT.RADIO);
        ti.setImage(IconCache.stockImages[30]);
        ti.setToolTipText(RssReader.getResourceString("treeview.tool.refreshDescMode"));
        ti.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
                if(viewMode!=REFRESH_DESC)
                setViewMode(REFRESH_DESC);
            }
            
        });
        ti=new ToolItem(treeToolBar,SWT.RADIO);
        ti.setImage(IconCache.stockImages[32]);
        ti.setToolTipText(RssReader.getResourceString("treeview.tool.unreadHit"));
        ti.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
                if(viewMode!=UNREAD_HIT_RATIO)
                setViewMode(UNREAD_HIT_RATIO);
            }
            
        });
        
        ti=new ToolItem(refreshToolBar,SWT.PUSH|SWT.RIGHT);
        ti.setImage(IconCache.stockImages[26]);
        ti.setToolTipText(RssReader.getResourceString("treeview.tool.refresh"));
        ti.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
                // Rebuilds the tree in the current mode without changing it.
                refresh();
            }
            
        });
    }

    
           
    /**
     * Drag source offering text; a drag starts only with a non-empty selection in TREE_MODE, since
     * flat modes have no groups to drop into.
     */
    private DragSource createTreeDragSource(final Tree tree){
        DragSource dndSource = new DragSource(tree,DND.DROP_MOVE|DND.DROP_COPY);
        dndSource.setTransfer(new Transfer[] {TextTransfer.getInstance()});
        
        dndSource.addDragListener(new DragSourceListener() {
            public void dragStart(DragSourceEvent event) {
                dndSelection = tree.getSelection();
                event.doit=dndSelection.length > 0 && viewMode==TREE_MODE; 
                isDragging=true;
            }
            public void dragFinished(DragSourceEvent event) {
                dndSelection = null;
                isDragging=false;
            }
            public void dragSetData(DragSourceEvent event) {
                if (dndSelection == null||dndSelection.length==0) return;
                // The transferred text is only the first item's label; the drop handler uses it
                // just as a non-null check and takes the channels from dndSelection.
                event.data = dndSelection[0].getText();
            }
        });
        return dndSource;
    }
    
    private DropTarget createTreeDropTarget(final Tree tree){
        DropTarget dndTarget=new DropTarget(tree,DND.DROP_COPY|DND.DROP_MOVE);
        dndTarget.setTransfer(new Transfer[] {TextTransfer.getInstance()});
        dndTarget.addDropListener(new DropTargetAdapter() {
            public void dragEnter(DropTargetEvent event) {
                isDropping=true;
            }
            public void dragLeave(DropTargetEvent event) {
                isDropping=false;
            }
            // Re-validated on every hover so event.detail shows whether a drop is allowed here;
            // scroll and expand feedback let the user reach items out of view or inside collapsed
            // groups.
            public void dragOver(DropTargetEvent event) {
               TreeItem targetTreeItem = getTargetTreeItem(event);
               dropTargetValidate(event, targetTreeItem);
               event.feedback |= DND.FEEDBACK_SCROLL|DND.FEEDBACK_EXPAND;
            }
            public void drop(DropTargetEvent event){
                // A drop with no captured selection, such as text dragged in from elsewhere, is
                // ignored.
                if (dndSelection == null||dndSelection.length==0) return;
                TreeItem targetTreeItem = getTargetTreeItem(event);
                if(dropTargetValidate(event, targetTreeItem))
                    dropTargetHandleDrop(event, targetTreeItem);
            }

            private TreeItem getTargetTreeItem(DropTargetEvent event) {
                 // Drop event coordinates are display-relative, so they are converted to tree
                 // coordinates before asking which item is under the pointer; over empty space the
                 // result is null.
                 Point coords = new Point(event.x,event.y);
                 TreeItem targetItem = tree.getItem(tree.toControl(coords));
                 return targetItem;
            }
            // A drop is accepted only onto an existing item that is neither the first dragged item
            // nor below it, so a group cannot be moved into its own subtree. Any other requested
            // operation is turned into a move. The return value also requires tree mode.
            private boolean dropTargetValidate(DropTargetEvent event,TreeItem targetTreeItem){
                
                if (targetTreeItem != null&&dndSelection!=null&&dndSelection.length!=0&&targetTreeItem!=dndSelection[0]&&!isChild(dndSelection[0], targetTreeItem)) {
                    //anything other than copy or move is treated as a move
                    if (event.detail != DND.DROP_COPY
                            && event.detail != DND.DROP_MOVE) {
                        event.detail = DND.DROP_MOVE;
                    }
                }
                else event.detail = DND.DROP_NONE;
                return event.detail!=DND.DROP_NONE&&viewMode==TREE_MODE;
            }
            // Validation is run again at drop time before any change. Every dragged item is then
            // moved onto the same target in selection order, while validation compared only the
            // first dragged item with the target.
            private void dropTargetHandleDrop(DropTargetEvent event,TreeItem targetTreeItem){
                if(!dropTargetValidate(event,targetTreeItem))return;
                
                String currentData=(String)event.data;
                if(currentData==null) 
                    event.detail=DND.DROP_NONE;
                if(event.detail==DND.DROP_NONE)return;
                Channel targetChannel=(Channel)targetTreeItem.getData();
                Channel sourceChannel=null;
                for(int i=0;i<dndSelection.length;i++){
                    sourceChannel=(Channel)dndSelection[i].getData();
                    getModel().moveChannel(sourceChannel,targetChannel);
                    moveTreeItem(dndSelection[i],targetTreeItem);
                }               
            }
            
         });
        return dndTarget;

    }
    
    
    /**
     * True when ti1 is a strict ancestor of ti2, found by walking ti2's parents up to the root.
     * With A containing B containing C, isChild(A, C) passes B, then finds A and returns true;
     * isChild(C, A) reaches a null parent at once and returns false; an item is never its own
     * child.
     */
    private boolean isChild(TreeItem ti1,TreeItem ti2){
        TreeItem parentItem=ti2.getParentItem();
        while(parentItem!=null){
            if(parentItem==ti1)return true;
            parentItem=parentItem.getParentItem();
        }
        return false;
    }
    
    /**
     * The read flag is set before listeners run, so they see the channel already read; listeners
     * are called in the order they were added.
     */
    protected void notifySelectedChannel(Object obj){
        ((Channel)obj).setRead(true);
        for(int i=0;i<listeners.size();i++){
            ((ChannelTreeViewListener)listeners.get(i)).channelSelected((Channel)obj);
        }
    }
    
    /**
     * Folder text shows the child count, e.g. "News(3)"; leaf text shows unread and total counts,
     * e.g. "Feed(2/10)". Each child item is put in the map and nested folders recurse. Only leaves
     * get the TIP_TEXT data read by the tooltip handler, the bold font when unread, and this view
     * as their listener.
     */
    protected void populateTreeFromChannel(Channel channel,TreeItem ti){
        // type 0 is a channel group holding child channels
        if(channel.getType()==Channel.CHANNEL_FOLDER){
            ti.setText(channel.getTitle()+"("+channel.getChildren().size()+")");
            if(channel.isExpanded()){
                ti.setImage(IconCache.stockImages[5]);
            }
            else{
                ti.setImage(IconCache.stockImages[2]);
            }
            Vector children=channel.getChildren();
            Channel tempChannel=null;
            TreeItem newTi=null;
            for(int j=0;j<children.size();j++){
                tempChannel=(Channel)children.get(j);
                newTi=new TreeItem(ti,SWT.NONE);
                channelToTreeitem.put(tempChannel,newTi);
                newTi.setData(tempChannel);
                if(tempChannel.getType()==Channel.CHANNEL_FOLDER){
                    newTi.setText(tempChannel.getTitle()+"("+tempChannel.getChildren().size()+")");
                    if(!tempChannel.isExpanded()){
                        newTi.setImage(IconCache.stockImages[2]);
                    }
                    else{
                        newTi.setImage(IconCache.stockImages[5]);
                    }
                    populateTreeFromChannel(tempChannel,newTi);
                    // Expansion is applied after the nested call has created this folder's
                    // children, so there are items to show.
                    newTi.setExpanded(tempChannel.isExpanded());
                }
                else{
                    newTi.setText(tempChannel.getTitle()+"("+tempChannel.getUnreadNum()+"/"+tempChannel.getTotal()+")");
                    newTi.setImage(IconCache.stockImages[3]);
                    newTi.setData("TIP_TEXT","URL:"+tempChannel.getXmlUrl());
                    if(!tempChannel.isRead()){
                        newTi.setFont(unreadFont);
                    }
                    tempChannel.addChannelListener(this);
                }
            }
            // Set after the child loop for the same reason: the folder's items must exist before
            // it is expanded.
            ti.setExpanded(channel.isExpanded());
        }
        else{
            ti.setText(channel.getTitle()+"("+channel.getUnreadNum()+"/"+channel.getTotal()+")");
            ti.setImage(IconCache.stockImages[3]);
            ti.setData("TIP_TEXT","URL:"+channel.getXmlUrl());
            if(!channel.isRead()){
                ti.setFont(unreadFont);
            }
            channel.addChannelListener(this);
        }
        
    }
  
    
    /**
     * May be called off the UI thread, so the widget changes are posted with asyncExec. Each
     * channel shown gets the busy icon and a tooltip with its URL and last refresh time; channels
     * without an item, or whose item is already disposed, are skipped.
     */
    public void channelsUpdateBegin(Object[] channelObjs) {
        if(Util.DEBUG){
            Logger.log("channel tree view being update");
        }
        final Object[] channels=channelObjs;
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                TreeItem ti=null;
                Channel channel=null;
                for(int i=0;i<channels.length;i++){
                    channel=(Channel)channels[i];
                    ti=(TreeItem)channelToTreeitem.get(channel);
                    if(ti!=null&&!ti.isDisposed()){
                        ti.setImage(IconCache.stockImages[13]);
                        if (Util.DEBUG) {
                            Logger
                                    .log("channel tree view being update: set image ok");
                        }
                        Date lasttime = new Date(channel.getLastRefreshTime());
                        ti.setData("TIP_TEXT","URL:"+channel.getXmlUrl()+"\n"+
                                RssReader.getResourceString("lastModifiedTime")+ df
                                .format(lasttime));
                    }
                }
            }
        });
        
    }

    /**
     * Posted to the UI thread; updateTreeItem replaces the busy icon with the status icon and
     * refreshes text and font.
     */
    public void channelsUpdateEnd(Object[] channelObjs) {
        if(Util.DEBUG){
            Logger.log("channel tree view end update");
        }
        final Object[] channels=channelObjs;
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                TreeItem ti=null;
                Channel channel=null;
                for(int i=0;i<channels.length;i++){
                    channel=(Channel)channels[i];
                    ti=(TreeItem)channelToTreeitem.get(channel);
                    if(ti!=null&&!ti.isDisposed()){
                        updateTreeItem(ti);
                    }
                    }
            }
        });
    }

    /**
     * Depth-first: children of a folder are removed first, each dropping its map entry before
     * disposal. The parent is read before dispose because a disposed item can no longer be
     * queried, and it is updated so its child count text drops by one; for a root item the parent
     * is null and that update returns at once. The model and channel listeners are not touched.
     */
    public void removeTreeItem(TreeItem ti){
        Channel ch=(Channel)ti.getData();
        if(ch.getType()==Channel.CHANNEL_FOLDER){
            TreeItem items[]=ti.getItems();
            for(int i=0;i<items.length;i++){
                removeTreeItem(items[i]);
            }
        }
        channelToTreeitem.remove(ch);
        TreeItem parentTreeItem=ti.getParentItem();
        ti.dispose();
        updateTreeItem(parentTreeItem);
    }
    
    /**
     * Redraws one item from its Channel. Folders get the child count and an icon chosen from the
     * widget's expanded state; leaves get the bold or normal font from isRead, the unread/total
     * text, and icon 3 when getLastRefreshStatus() is true or icon 9 otherwise. Null, disposed or
     * data-less items are ignored.
     */
    public void updateTreeItem(TreeItem ti){
        if(ti==null||ti.isDisposed())return;
        Channel channel=(Channel)ti.getData();
        if(channel==null) return;
        if(channel.getType()==Channel.CHANNEL_FOLDER){
            ti.setText(channel.getTitle()+"("+channel.getChildren().size()+")");
             if(ti.getExpanded()){
                 ti.setImage(IconCache.stockImages[5]);
             }
             else{
                 ti.setImage(IconCache.stockImages[2]);
             }
        }
        else{
            if(!channel.isRead()){
                ti.setFont(unreadFont);
            }
            else {
                ti.setFont(normalFont);
            }
            ti.setText(channel.getTitle()+"("+channel.getUnreadNum()+"/"+channel.getTotal()+")");
            if(channel.getLastRefreshStatus()){
                ti.setImage(IconCache.stockImages[3]);
            }
            else {
                ti.setImage(IconCache.stockImages[9]);
            }
        }
    }
    
    public void addChannelTreeViewListener(ChannelTreeViewListener tvl){
        // Listeners are kept in a Vector and called by notifySelectedChannel.
        listeners.add(tvl);
    }
    
    public void removeChannelTreeViewListener(ChannelTreeViewListener tvl){
        listeners.remove(tvl);
    }
    
    /**
     * Double click on an item opens the property action; a click on empty space does nothing.
     */
    protected void initializeContextMenu(Control parentControl){
        tree.addMouseListener(new MouseListener(){
            public void mouseDoubleClick(MouseEvent e) {
                
                TreeItem item = tree.getItem(new Point(e.x, e.y));
                if(item==null )return;
                Hashtable context=new Hashtable();
                if(Util.DEBUG){
                    Logger.log("Mouse double click:"+e.widget);
                }
                context.put("source",ChannelTreeView.this);
                if(tree.getItem(new Point(e.x, e.y))!=null){
                    context.put("selectedItem",tree.getItem(new Point(e.x, e.y)));
                }
                ChannelPropertyAction ca=new ChannelPropertyAction();
                ca.setContext(context);
                ca.actionFired();
            }
            public void mouseDown(MouseEvent e) {
                
            }
            public void mouseUp(MouseEvent e) {
                // Context menu trigger: right button release, or on "carbon" a left click with
                // Ctrl held.
                if(e.button==3||(isMac&&e.button==1&&(e.stateMask&SWT.CTRL)!=0)){
                    // The menu and its actions are built once on first use and reused; only the
                    // context is replaced on each click.
                    if(menuManager==null){
                        Shell sh=tree.getShell();
                        menuManager=new MenuManager(sh);
                        menuManager.addAction(new ChannelUpdateAction());
                        menuManager.addAction(new ChannelRemoveAction());
                        menuManager.addAction(new SeparatorAction());
                        menuManager.addAction(new ChannelGroupAddAction());                    
                        menuManager.addAction(new ChannelAddAction());
                        menuManager.addAction(new ChannelRenameAction());
                        menuManager.addAction(new SeparatorAction());
                        menuManager.addAction(new ExpandAllAction());
                        menuManager.addAction(new CollapseAllAction());
                        menuManager.addAction(new SeparatorAction());
                        menuManager.addAction(new ExportChannelAction());
                        menuManager.addAction(new ImportChannelAction());
                        menuManager.addAction(new SeparatorAction());
                        menuManager.addAction(new RefreshTreeAction());
                        menuManager.addAction(new SeparatorAction());
                        ChannelPropertyAction proAction=new ChannelPropertyAction();
                        menuManager.addAction(proAction);
                    }
                    Hashtable context=new Hashtable();
                    if(Util.DEBUG){
                        Logger.log("Mouse right click:"+e.widget);
                    }
                    context.put("source",ChannelTreeView.this);
                    // selectedItem is put in only when the click is over an item, so actions must
                    // cope with a context lacking it.
                    if(tree.getItem(new Point(e.x, e.y))!=null){
                        context.put("selectedItem",tree.getItem(new Point(e.x, e.y)));
                    }
                    if(Util.DEBUG){
                        Logger.log("x:"+e.x+" y:"+e.y);
                        Logger.log("click on:"+tree.getItem(new Point(e.x, e.y)));
                    }
                    menuManager.setContext(context);
                    menuManager.setVisible(true);
                }
            }
        });
    }

    /**
     * @return model Returns the model.
     */
    public ChannelsModel getModel() {
        return model;
    }

    /**
     * Re-sends the current selection to listeners and marks it read, without the font change or
     * click count of performSelectionChanged.
     */
    public void notifySelection(){
        TreeItem selItems[]=tree.getSelection();
        if(selItems==null || selItems.length==0 )return;
        TreeItem selItem=selItems[0];
        notifySelectedChannel(selItem.getData());
    }

    /**
     * @return tree Returns the tree.
     */
    public Tree getTree() {
        return tree;
    }

    /**
     * Adds a new channel under parentItem, or as a root item when parentItem is null, in which
     * case the model receives a null parent channel. The map entry is written first, then the
     * model, then the subtree is drawn and the parent's count text refreshed.
     */
    public void addTreeItem(TreeItem parentItem,Channel newChannel) {
        TreeItem treeItem=null;
        Channel parentChannel=null;
        
        if(parentItem==null){
            treeItem=new TreeItem(tree,SWT.NONE);            
        }
        else {
            treeItem=new TreeItem(parentItem,SWT.NONE);
            parentChannel=(Channel)parentItem.getData();
        }
        treeItem.setData(newChannel);
        channelToTreeitem.put(newChannel,treeItem);
        getModel().addChannel(parentChannel,newChannel);
        populateTreeFromChannel(newChannel,treeItem);
        updateTreeItem(parentItem);
    }


    
    /**
     * Rebuilds the dragged subtree at its new place. A folder target receives the source as its
     * last child; any other target gets the source inserted at the target's own position among its
     * siblings, pushing the target down, e.g. siblings x, t, y with s dropped on t become x, s, t,
     * y. The index is read after the source is removed, so it reflects the shortened sibling list.
     */
    public void moveTreeItem(TreeItem sourceTi,TreeItem targetTi) {
        Channel sourceChannel=(Channel)sourceTi.getData();
        Channel targetChannel=(Channel)targetTi.getData();
        removeTreeItem(sourceTi);
        getModel().moveChannel(sourceChannel,targetChannel);
        TreeItem newTreeItem=null;
        TreeItem parentTargetTi=null;
       
        if(targetChannel.getType()!=Channel.CHANNEL_FOLDER){
            parentTargetTi=targetTi.getParentItem();
            if(parentTargetTi==null){
                newTreeItem=new TreeItem(tree,SWT.NONE,getIndex(tree.getItems(),targetTi));
            }
            else{
                newTreeItem=new TreeItem(parentTargetTi,SWT.NONE,getIndex(parentTargetTi.getItems(),targetTi));
            }
        }
        else{
                newTreeItem=new TreeItem(targetTi,SWT.NONE);
            }
        newTreeItem.setData(sourceChannel);
        channelToTreeitem.put(sourceChannel,newTreeItem);
        // The subtree is redrawn from the channel data, which re-adds map entries and listeners
        // for every leaf inside it.
        populateTreeFromChannel(sourceChannel,newTreeItem);
        if(targetChannel.getType()==Channel.CHANNEL_FOLDER)
            updateTreeItem(targetTi);
        else
            updateTreeItem(parentTargetTi);
    }

    /**
     * Identity search for ti in items; returns -1 when it is not there.
     */
    private int getIndex(TreeItem[] items,TreeItem ti) {
        
        for(int i=0;i<items.length;i++){
            if(ti==items[i])
                return i;
        }
        return -1;
    }

    /**
     * Posted to the UI thread. Every item is expanded, and items that have children get icon 5 and
     * recurse; the icon choice goes by having children rather than by channel type, so an empty
     * folder keeps its icon.
     */
    public void expandAll(){
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                TreeItem allItems[]=tree.getItems();
                for(int i=0;i<allItems.length;i++){
                    allItems[i].setExpanded(true);
                    if(allItems[i].getItemCount()!=0){
                        allItems[i].setImage(IconCache.stockImages[5]);
                        expandTreeItem(allItems[i]);
                    }

                }                
            }
        });
    }
    
    /**
     * Mirror of expandAll: items are collapsed and those with children get icon 2 and recurse.
     */
    public void collapseAll(){
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                TreeItem allItems[]=tree.getItems();
                for(int i=0;i<allItems.length;i++){
                    allItems[i].setExpanded(false);
                    if(allItems[i].getItemCount()!=0){

                        allItems[i].setImage(IconCache.stockImages[2]);
                        collapseTreeItem(allItems[i]);
                    }

                }                
            }
        });
    }
    
    protected void expandTreeItem(TreeItem treeitem){
        TreeItem items[]=treeitem.getItems();
        for(int j=0;j<items.length;j++){
            items[j].setExpanded(true);
            if(items[j].getItemCount()!=0){
            items[j].setImage(IconCache.stockImages[5]);
            expandTreeItem(items[j]);
            }
        }
    }
    
    protected void collapseTreeItem(TreeItem treeitem){
        TreeItem items[]=treeitem.getItems();
        for(int j=0;j<items.length;j++){
            items[j].setExpanded(false);
            if(items[j].getItemCount()!=0){
            items[j].setImage(IconCache.stockImages[2]);
            collapseTreeItem(items[j]);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.galrotec.ChannelListener#channelContentChanged(com.galrotec.ChannelChangeEvent)
     */
    public void channelContentChanged(ChannelChangeEvent e) {

                
        // Runs for channels this view listens to; the lookup and redraw are posted to the UI
        // thread, and a channel no longer in the map is ignored.
        final Channel channel=e.getSource();
        final ChannelChangeEvent be=e;
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                TreeItem ti=null;
                Object obj=ChannelTreeView.this.channelToTreeitem.get(channel);
                if(obj!=null){
                    ti=(TreeItem)obj;
                    // For added news items the channel's last data refresh time is stamped with
                    // the current clock before the item is redrawn.
                    if(be.getType()==ChannelChangeEvent.NEWSITEM_ADDED){
                        obj=ti.getData();
                        if(obj instanceof Channel){
                            long currentTime=System.currentTimeMillis();
                            ((Channel)obj).setLastDataRefreshTime(currentTime);
                            if(Util.DEBUG){
                                Logger.log("channel content added:"+obj+":"+currentTime);
                            }
                        }
                    }
                    if(ti!=null&&!ti.isDisposed())
                        updateTreeItem(ti);
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see com.galrotec.ChannelListener#channelRefreshFailed(com.galrotec.ChannelChangeEvent)
     */
    public void channelRefreshFailed(ChannelChangeEvent e) {

    }

    /**
     * Selects and scrolls to the channel's item if the current mode shows it. Because the
     * selection is set in code, no selection event follows, so listeners are not told and read
     * state is unchanged.
     */
    public void selectChannel(Channel channel) {
        TreeItem ti=(TreeItem)channelToTreeitem.get(channel);
        if(ti!=null){
            tree.setSelection(new TreeItem[] {ti});
            tree.showItem(ti);
        }
    }

    /**
     * Removes only the widgets and map entries for the channel; the model is left as it is.
     */
    public void removeChannel(Channel channel) {
        TreeItem ti=(TreeItem)channelToTreeitem.get(channel);
        if(ti!=null){
            removeTreeItem(ti);
        }
    }

    /**
     * Always rebuilds, even when the mode is unchanged; the toolbar handlers guard against that
     * case themselves.
     */
    public void setViewMode(int mode) {
        this.viewMode=mode;
        refresh();
    }

    /**
     * @return viewMode Returns the viewMode.
     */
    public int getViewMode() {
        return viewMode;
    }

    public TreeItem getTreeItemByChannel(Channel channel) {
        // Null when the channel has no item in the current mode.
        return (TreeItem)channelToTreeitem.get(channel);
    }

    public void setFocus() {
        // Focus goes to the find field rather than the tree, so typing starts a search.
        findText.setFocus();
    }
}
