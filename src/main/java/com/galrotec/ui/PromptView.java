/*
 * Runs a small always-on-top pop-up that steps through news items from a list of channel
 * documents, one headline at a time. Documents are appended with addChannelDocument, and show
 * defers init to the SWT UI thread, which builds the widgets, restores the remembered size and
 * location, and schedules a Timer task. That task and the toolbar buttons move one shared cursor
 * (channelPos, newsPos and the cached document, channel and item) through synchronized navigation
 * methods, then call refresh, which posts the label updates back to the UI thread. Clicks on the
 * two labels are passed on to registered PromptViewListener objects, and disposing the shell
 * clears the documents, frees the cursors and font, and stops the task.
 */
package com.galrotec.ui;

import com.galrotec.Channel;
import com.galrotec.ChannelDocument;
import com.galrotec.NewsItem;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PromptView {

  /**
   * Width and height used when no size is remembered from an earlier shell.
   */
  private static int DEFAULT_WIDTH = 300;

  private static int DEFAULT_HEIGHT = 106;

  /**
   * Failed automatic advances counted by PlayTask before it posts the auto-close check.
   */
  private static int MAX_DELAY_NUM = 4;

  /**
   * Lazily created shared instance; the constructor is public, so other instances can still exist
   * alongside it.
   */
  private static PromptView theInstance = null;

  //	widgets
  private CLabel channelTitle = null;

  private CLabel newsItemTitle = null;

  private ToolBar controlPanel = null;

  private ToolItem itemFirstChannel = null;

  private ToolItem itemPreChannel = null;

  private ToolItem itemFirstNews = null;

  private ToolItem itemPreNews = null;

  private ToolItem itemPause = null;

  private ToolItem itemNextNews = null;

  private ToolItem itemLastNews = null;

  private ToolItem itemNextChannel = null;

  private ToolItem itemLastChannel = null;

  private ToolItem itemCycle = null;

  private Shell shell = null;

  private Display display = null;

  //	 model data
  private Vector channelDocs = null;

  /**
   * Index into channelDocs of the document being shown.
   */
  private int channelPos = 0;

  /**
   * Index of the shown item within the current document; -1 before the first advance, so the first
   * nextNewsItem lands on item 0.
   */
  private int newsPos = 0;

  private Channel currentChannel = null;

  private NewsItem currentItem = null;

  ChannelDocument currentDoc = null;

  private Timer timer = null;

  /**
   * The scheduled PlayTask, or null while playback is stopped.
   */
  private TimerTask playTask = null;

  /**
   * True while a shell is open; show checks it so repeated calls do not open a second window, and
   * the dispose listener clears it.
   */
  private boolean ifInitialized = false;

  /**
   * True while the pointer is over either label; PlayTask skips its advance then, so the headline
   * does not change under the mouse.
   */
  private boolean mouseOnMessage = false;

  private Cursor handCursor = null;

  private Cursor arrowCursor = null;

  private Font normalFont = null;

  private Font underLineFont = null;

  private Color backgroundColor = null;

  /**
   * Location and size are not reset in init, so the values saved from one shell position the next
   * one.
   */
  private Point location = null;

  private Point size = null;

  private HTMLToolTipHandler tooltipHandler = null;

  /**
   * Failed automatic advances since startPlay or the last auto-close check; a successful advance
   * does not reset it.
   */
  private int delayTimes = 0;

  private Vector listeners = null;

  /**
   * When true, advancing past the last channel wraps to the first; read from Configuration and
   * saved back when the toggle changes.
   */
  private boolean isCycle = false;

  /**
   * Creates the shared instance on first call and returns the same one afterwards.
   */
  public static PromptView getInstance() {
    if (theInstance == null)
      theInstance = new PromptView();
    return theInstance;
  }

  /**
   * newsPos starts at -1 so the first automatic advance shows item 0; the Timer made here is
   * reused by every startPlay.
   */
  public PromptView() {
    super();
    channelDocs = new Vector();
    newsPos = -1;
    listeners = new Vector();
    this.timer = new Timer();
    this.isCycle = Configuration.getInstance().isChannel_prompt_cycle();
  }

  /**
   * The flag is tested inside the posted runnable, so the check and init both run on the UI thread
   * in posting order.
   */
  public void show(Shell parent) {
    final Shell fParent = parent;
    Display.getDefault().asyncExec(new Runnable() {

      public void run() {
        if (!ifInitialized) {
          init(fParent);
        }
      }
    });

  }

  /**
   * Builds a fresh shell and restarts playback; the navigation cursor is reset, but the remembered
   * location and size and the document list are kept.
   */
  protected synchronized void init(Shell parent) {
    if (ifInitialized && parent.isDisposed())
      return;

    currentChannel = null;
    currentItem = null;
    currentDoc = null;
    channelPos = 0;
    newsPos = -1;

    display = Display.getDefault();
    backgroundColor = display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);

    // NO_FOCUS and ON_TOP keep the pop-up above other windows without taking keyboard focus.
    shell = new Shell(parent, SWT.NO_FOCUS | SWT.ON_TOP | SWT.CLOSE | SWT.RESIZE);
    shell.setText(RssReader.getResourceString("prompt.window.title"));
    if(size == null) {
      shell.setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }else{
      shell.setSize(size);
    }

    shell.setBackground(backgroundColor);

    // createControls reads backgroundColor, so it must run after it is set; createResource reads
    // the shell font, so the shell must exist first.
    createControls(shell);
    createResource();

    //		set tooltip
    tooltipHandler = new HTMLToolTipHandler(shell, 400, 250);
    // refresh stores each item's description on this label under "TIP_TEXT".
    tooltipHandler.activateHoverHelp(newsItemTitle);

    shell.addDisposeListener(new DisposeListener() {

      public void widgetDisposed(DisposeEvent event) {
        // Locks the view like the navigation methods do, so a timer tick cannot be in the middle
        // of an advance while the documents are cleared and playback stops.
        synchronized(PromptView.this) {
          channelDocs.clear();
          releaseResource();
          stopPlay();
          ifInitialized = false;          
        }

      }
    });

    //save location and size
    shell.addControlListener(new ControlListener() {

      // Each move or resize is saved into location and size, which the next init reuses.
      public void controlMoved(ControlEvent event) {
        Logger.log("prompt window moved:" + shell.getLocation().x + ":" + shell.getLocation().y);
        location = shell.getLocation();
      }

      public void controlResized(ControlEvent event) {
        Logger.log("prompt window resized:" + shell.getSize().x + ":" + shell.getSize().y);
        size = shell.getSize();
        shell.layout();
      }
    });

    shell.layout();
    // With no saved location the shell goes to the bottom-right of the client area, e.g. a
    // 1280x1024 area and a 300x106 shell give (980, 918).
    final Rectangle clientArea = Display.getDefault().getClientArea();
    if(location == null) {
      shell.setLocation(clientArea.width - shell.getSize().x, clientArea.height - shell.getSize().y);
    }
    else {
      Logger.log("set location:" + location.x + ":" + location.y);
      //check bound
      if(location.x + shell.getSize().x <= clientArea.width) {
        shell.setLocation(location);
      }
      else {
        shell.setLocation(clientArea.width - shell.getSize().x, location.y);
      }
    }
    shell.setImage(IconCache.stockImages[6]);
    shell.setVisible(true);
    // Set before startPlay so the first timer tick runs against an initialized view.
    ifInitialized = true;

    // Records what was actually applied, so the values survive even if the window is never moved
    // or resized.
    location = shell.getLocation();
    Logger.log("get location:" + location.x + ":" + location.y);
    size = shell.getSize();

    // Drops any reference left from a previous shell before startPlay schedules a new task.
    playTask = null;
    startPlay();
  }

  /**
   * The cursors and underLineFont are created here and disposed in releaseResource; normalFont is
   * the shell's own font and is not disposed there.
   */
  private void createResource() {
    handCursor = new Cursor(display, SWT.CURSOR_HAND);
    arrowCursor = new Cursor(display, SWT.CURSOR_ARROW);
    normalFont = shell.getFont();

//    the link font is derived from the shell's default font
    FontData normalData = normalFont.getFontData()[0];

    String platform = SWT.getPlatform();

    boolean isWin32 = "win32".equals(platform);

    // Built from the first FontData entry of the shell's default font.
    underLineFont = new Font(display, normalData);

  }

  /**
   * Checks each resource for null and earlier disposal, so calling it twice, or before
   * createResource, does not dispose anything twice.
   */
  private synchronized void releaseResource() {
    if (handCursor != null && !handCursor.isDisposed()) handCursor.dispose();
    if (arrowCursor != null && ! arrowCursor.isDisposed()) arrowCursor.dispose();
    if (underLineFont != null && !underLineFont.isDisposed())  underLineFont.dispose();
  }

  /**
   * Lays out a one-column grid: channel title, item title, then a toolbar of navigation buttons
   * with a play toggle and a wrap toggle.
   */
  protected void createControls(Composite composite) {
    GridLayout layout = new GridLayout(1, false);
    composite.setLayout(layout);
    channelTitle = new CLabel(composite, SWT.NONE);
    channelTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    channelTitle.addMouseTrackListener(new MouseTrackAdapter() {

      public void mouseEnter(MouseEvent event) {
        highLightMessage(channelTitle);
      }

      public void mouseExit(MouseEvent event) {
        dullMessage(channelTitle);
      }
    });
    channelTitle.setBackground(backgroundColor);

    newsItemTitle = new CLabel(composite, SWT.NONE);
    newsItemTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    newsItemTitle.setBackground(backgroundColor);
    newsItemTitle.addMouseTrackListener(new MouseTrackAdapter() {

      public void mouseEnter(MouseEvent event) {
        highLightMessage(newsItemTitle);
      }

      public void mouseExit(MouseEvent event) {
        dullMessage(newsItemTitle);
      }
    });

    controlPanel = new ToolBar(composite, SWT.NONE);

    controlPanel.setLayoutData(new GridData());
    controlPanel.setLayout(new FillLayout());
    controlPanel.setBackground(backgroundColor);

    itemFirstChannel = new ToolItem(controlPanel, SWT.PUSH);
    itemFirstChannel.setText("1<<");

    itemPreChannel = new ToolItem(controlPanel, SWT.PUSH);
    itemPreChannel.setText("<<");

    itemFirstNews = new ToolItem(controlPanel, SWT.PUSH);
    itemFirstNews.setText("1<");

    itemPreNews = new ToolItem(controlPanel, SWT.PUSH);
    itemPreNews.setText("<");

    // A check item whose selected state means playing; pause() reads this state, and it starts
    // selected to match the task started by init.
    itemPause = new ToolItem(controlPanel, SWT.CHECK);
    itemPause.setText("O");
    itemPause.setSelection(true);

    itemNextNews = new ToolItem(controlPanel, SWT.PUSH);
    itemNextNews.setText(">");

    itemLastNews = new ToolItem(controlPanel, SWT.PUSH);
    itemLastNews.setText(">1");

    itemNextChannel = new ToolItem(controlPanel, SWT.PUSH);
    itemNextChannel.setText(">>");

    itemLastChannel = new ToolItem(controlPanel, SWT.PUSH);
    itemLastChannel.setText(">>1");

    itemCycle = new ToolItem(controlPanel, SWT.CHECK);
    itemCycle.setText("<>");
    // Shows the wrap setting loaded from Configuration.
    itemCycle.setSelection(isCycle);

    //tips
    itemFirstChannel.setToolTipText(RssReader.getResourceString("prompt.window.firstChannel"));
    itemPreChannel.setToolTipText(RssReader.getResourceString("prompt.window.preChannel"));
    itemFirstNews.setToolTipText(RssReader.getResourceString("prompt.window.firstNews"));
    itemPreNews.setToolTipText(RssReader.getResourceString("prompt.window.preNews"));
    itemPause.setToolTipText(RssReader.getResourceString("prompt.window.pause"));
    itemNextNews.setToolTipText(RssReader.getResourceString("prompt.window.nextNews"));
    itemLastNews.setToolTipText(RssReader.getResourceString("prompt.window.lastNews"));
    itemLastChannel.setToolTipText(RssReader.getResourceString("prompt.window.lastChannel"));
    itemNextChannel.setToolTipText(RssReader.getResourceString("prompt.window.nextChannel"));
    itemCycle.setToolTipText(RssReader.getResourceString("prompt.window.cycle"));

    //add listeners
    itemPause.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        pause();
      }

      public void widgetSelected(SelectionEvent event) {
        pause();
      }

    });

    itemCycle.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        perform();
      }

      public void widgetSelected(SelectionEvent event) {
        perform();
      }

      // Reads the toggle state into isCycle and saves it to the configuration right away, so later
      // shells start with the same setting.
      private void perform() {
        isCycle = itemCycle.getSelection();
        Configuration.getInstance().setChannel_prompt_cycle(isCycle);
        Configuration.getInstance().save();
      }

    });
    // Each navigation button runs the same action for selection and default selection.
    itemFirstChannel.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showFirstChannel();
      }

      public void widgetSelected(SelectionEvent event) {
        showFirstChannel();
      }

    });
    itemLastChannel.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showLastChannel();

      }

      public void widgetSelected(SelectionEvent event) {
        showLastChannel();

      }

    });
    itemFirstNews.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showFirstNews();

      }

      public void widgetSelected(SelectionEvent event) {
        showFirstNews();

      }

    });
    itemLastNews.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showLastNews();

      }

      public void widgetSelected(SelectionEvent event) {
        showLastNews();

      }

    });
    itemNextNews.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showNextNews();

      }

      public void widgetSelected(SelectionEvent event) {
        showNextNews();

      }

    });
    itemNextChannel.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showNextChannel();
      }

      public void widgetSelected(SelectionEvent event) {
        showNextChannel();

      }

    });
    itemPreNews.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showPreNews();

      }

      public void widgetSelected(SelectionEvent event) {
        showPreNews();

      }

    });
    itemPreChannel.addSelectionListener(new SelectionListener() {

      public void widgetDefaultSelected(SelectionEvent event) {
        showPreChannel();
      }

      public void widgetSelected(SelectionEvent event) {
        showPreChannel();
      }

    });

    // Clicks on the labels only notify listeners; navigation does not change.
    channelTitle.addMouseListener(new MouseAdapter() {

      public void mouseDown(MouseEvent event) {
        notifyChannelSelected();
      }

    });

    newsItemTitle.addMouseListener(new MouseAdapter() {

      public void mouseDown(MouseEvent event) {
        notifyNewsItemSelected();
      }

    });

  }

  /**
   * The font comparison skips setting the same font and colour again; the hand cursor is set on
   * the whole shell, and the flag pauses automatic advancing.
   */
  protected void highLightMessage(CLabel label) {
    if (!label.getFont().equals(underLineFont)) {
      label.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
      label.setFont(underLineFont);
    }
    shell.setCursor(handCursor);
    mouseOnMessage = true;
  }

  /**
   * Restores the normal font and list colour, puts back the arrow cursor and lets automatic
   * advancing resume.
   */
  protected void dullMessage(CLabel label) {
    if (!label.getFont().equals(normalFont)) {
      label.setForeground(display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
      label.setFont(normalFont);
    }
    shell.setCursor(arrowCursor);
    mouseOnMessage = false;
  }

  /**
   * Each show method moves the cursor under the view's lock and then posts a refresh; when a move
   * fails the cursor is unchanged and the same item is drawn again.
   */
  public void showPreChannel() {
    Logger.log("pre channel play");

    preChannel();
    refresh();
  }

  public void showPreNews() {
    preNewsItem();
    refresh();
  }

  /**
   * Unselected stops the task; selected starts a new one, which advances once at once because
   * startPlay schedules with no initial delay.
   */
  public void pause() {
    if (!itemPause.getSelection()) {
      stopPlay();
      Logger.log("stop play");
    }
    else {
      startPlay();
      Logger.log("start play");
    }
  }

  public void showFirstChannel() {
    firstChannel();
    refresh();
  }

  public void showLastChannel() {
    lastChannel();
    refresh();
  }

  /**
   * firstNews and lastNews work inside currentDoc, so they expect an earlier move to have set it.
   */
  public void showFirstNews() {
    firstNews();
    refresh();
  }

  public void showLastNews() {
    lastNews();
    refresh();
  }

  public void showNextNews() {
    Logger.log("next news clicked");
    nextNewsItem();

    refresh();
  }

  public void showNextChannel() {
    nextChannel();
    refresh();
  }

  /**
   * Appends at the end, so the new document becomes the last channel; refresh shows the new total
   * in the channel counter.
   */
  public void addChannelDocument(ChannelDocument channelDoc) {
    Logger.log("add channel doc:" + channelDoc.getChannel().getTitle());
    channelDocs.add(channelDoc);
  }

  /**
   * Cancels any running task, resets the failure count, then runs PlayTask at once and every
   * getPlaySpeed milliseconds after that.
   */
  private synchronized void startPlay() {
    stopPlay();
    delayTimes = 0;
    playTask = new PlayTask();
    timer.schedule(playTask, 0, Configuration.getInstance().getPlaySpeed());
  }

  /**
   * A cancelled TimerTask cannot be scheduled again, so startPlay always creates a new PlayTask.
   */
  private synchronized void stopPlay() {
    if (playTask != null) {
      playTask.cancel();
      playTask = null;
    }
  }

  /**
   * May be called from the Timer thread, so the widget updates are posted to the UI thread;
   * nothing is drawn until a move has set document, channel and item.
   */
  public void refresh() {
    Display.getDefault().asyncExec(new Runnable() {

      public void run() {
        if(currentDoc == null || currentChannel == null || currentItem == null) {
          return;
        }
        if(Util.DEBUG) {
          Logger.log("begin refresh:" + currentChannel.getTitle() + ":" + currentItem.getTitle());
        }
        synchronized(PromptView.this) {
          if(PromptView.this.channelTitle.isDisposed() || PromptView.this.newsItemTitle.isDisposed()){
            return;
          }
          // Positions are shown 1-based, e.g. channelPos 1 of 3 documents gives "Title(2/3)", and
          // the same format is used for the item.
          PromptView.this.channelTitle.setText(PromptView.this.currentChannel.getTitle() + "(" + (PromptView.this.channelPos + 1) + "/" + PromptView.this.channelDocs.size()
              + ")");
          PromptView.this.newsItemTitle.setText(PromptView.this.currentItem.getTitle() + "(" + (PromptView.this.newsPos + 1) + "/" + PromptView.this.currentDoc.getItems().size()
              + ")");
          PromptView.this.newsItemTitle.setData("TIP_TEXT", PromptView.this.currentItem.getDescription());
        }


      }

    });
  }

  /**
   * Moves one item forward, crossing into the next channel at the end of a document, e.g. with
   * documents of 3 and 2 items, (0,2) goes to (1,0); from (1,1) it wraps to (0,0) when isCycle is
   * set, otherwise it restores (1,1) and returns false.
   */
  private synchronized boolean nextNewsItem() {
    //		next news
    newsPos++;
    try {
      // With no documents, get throws and the method returns false, which PlayTask counts as a
      // failed advance.
      currentDoc = (ChannelDocument) channelDocs.get(channelPos);
    }catch(Exception e) {
      e.printStackTrace();
      return false;
    }

    if (currentDoc == null) {
      return false;
    }

    if (newsPos < currentDoc.getItems().size()) {
      currentChannel = currentDoc.getChannel();

      currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    }
    else {
      //			next channel
      channelPos++;

      if(channelPos < channelDocs.size()) {
      	//change to first news of the next channel
      	newsPos = 0;
      	currentDoc = (ChannelDocument) channelDocs.get(channelPos);
      	currentChannel = currentDoc.getChannel();
      	currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
      }else{
        if(isCycle) {
          return firstChannel();
        }else{
          channelPos--;
          newsPos--;
          return false;
        }
      }

    }
    return true;
  }

  /**
   * Moves one item back, crossing to the last item of the previous channel, e.g. (1,0) goes to (0,
   * size-1); at (0,0) it puts both positions back and returns false without wrapping.
   */
  private synchronized boolean preNewsItem() {
    //		previous news
    newsPos--;
    try {
      currentDoc = (ChannelDocument) channelDocs.get(channelPos);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    if (newsPos >= 0) {
      currentChannel = currentDoc.getChannel();
      currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    }
    else {
      //			previous channel
      channelPos--;
      if (channelPos >= 0) {

        currentDoc = (ChannelDocument) channelDocs.get(channelPos);
                currentChannel = currentDoc.getChannel();
                newsPos = currentDoc.getItems().size() - 1;
                currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
      }
      else {
        channelPos++;
        newsPos++;
        return false;
      }

    }

    return true;
  }

  /**
   * Stays in the current document and shows its first item.
   */
  private synchronized boolean firstNews() {
    newsPos = 0;
    currentChannel = currentDoc.getChannel();
    currentItem = (NewsItem) currentDoc.getItems().get(newsPos);

    return true;
  }

  private synchronized boolean lastNews() {
    newsPos = currentDoc.getItems().size() - 1;
    currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    return true;
  }

  /**
   * Shows the first item of the first document; the navigation wrap paths also end here.
   */
  private synchronized boolean firstChannel() {
    channelPos = 0;
    currentDoc = (ChannelDocument) channelDocs.get(channelPos);
    newsPos = 0;
    currentChannel = currentDoc.getChannel();
    currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    return true;
  }

  /**
   * Shows the first item, not the last, of the last document.
   */
  private synchronized boolean lastChannel() {
    channelPos = channelDocs.size() - 1;
    currentDoc = (ChannelDocument) channelDocs.get(channelPos);
    newsPos = 0;
    currentChannel = currentDoc.getChannel();
    currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    return true;
  }

  /**
   * Jumps to the first item of the next document; past the end it wraps through firstChannel when
   * isCycle is set, otherwise it keeps the position and returns false.
   */
  private synchronized boolean nextChannel() {
    //		next channel
    channelPos++;
    if(channelPos < channelDocs.size()) {
      //change to first news of the next channel
      currentDoc = (ChannelDocument) channelDocs.get(channelPos);
      newsPos = 0;
      currentChannel = currentDoc.getChannel();
      currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    }else{
      if(isCycle) {
        return firstChannel();
      }else {
        channelPos--;
        return false;
      }
    }
    return true;
  }

  /**
   * Jumps to the first item of the previous document; unlike nextChannel it never wraps, and at
   * channel 0 the position is kept and false returned.
   */
  private synchronized boolean preChannel() {
    //		previous channel
    channelPos--;
    if(channelPos >= 0 && channelPos < channelDocs.size()) {
      //change to first news of the previous channel
      currentDoc = (ChannelDocument) channelDocs.get(channelPos);
      newsPos = 0;
      currentChannel = currentDoc.getChannel();
      currentItem = (NewsItem) currentDoc.getItems().get(newsPos);
    }else{
      //not change
      channelPos++;
      return false;
    }
    return true;
  }

  public void setInterval(int second) {}

  /**
   * Listeners are called in the order they were added.
   */
  public void addListener(PromptViewListener listener) {
    listeners.add(listener);
  }

  public void removeListener(PromptViewListener listener) {
    listeners.remove(listener);
  }

  /**
   * Listeners receive the channel and item current at click time; before the first successful
   * move there is none, and nothing is sent.
   */
  protected void notifyChannelSelected() {
    if (currentChannel == null) return;
    Logger.log("prompt channel selelcted:" + currentChannel.getTitle());

    PromptViewEvent event = new PromptViewEvent(this, currentChannel, currentItem);
    for(int i = 0; i < listeners.size(); i++) {
      ((PromptViewListener) listeners.get(i)).channelSelected(event);
    }
  }

  /**
   * Same event as channel selection, carrying both the current channel and item, but delivered
   * through newsItemSelected.
   */
  protected void notifyNewsItemSelected() {
    if (currentItem == null) return;
    Logger.log("prompt newsitem selelcted" + currentItem.getTitle());

    PromptViewEvent event = new PromptViewEvent(this, currentChannel, currentItem);
    for(int i = 0; i < listeners.size(); i++) {
      ((PromptViewListener) listeners.get(i)).newsItemSelected(event);
    }
  }

  public Shell getShell() {
    return shell;
  }

  /**
   * Runs on the Timer thread, not the UI thread, so all widget work is posted through asyncExec or
   * refresh.
   */
  protected class PlayTask extends TimerTask {

    public void run() {
      //			do not change when user focus the mouse
      if (mouseOnMessage)
        return;

      // With MAX_DELAY_NUM at 4, for example reaching the end of a list that does not wrap, every
      // failed tick from the fourth on posts a runnable that disposes the shell if auto-close is
      // configured and resets the count.
      if (!nextNewsItem()) {
        delayTimes++;

        if(delayTimes >= MAX_DELAY_NUM) {
          Display.getDefault().asyncExec(new Runnable() {
            public void run() {
              if (Configuration.getInstance().isAutoClosePromptWindow() && shell != null && !shell.isDisposed()) {
                shell.dispose();
              }
              delayTimes = 0;
            }
          });
        }
      }

      // Runs after a failed advance too, which just redraws the current item.
      refresh();
    }

  }

}
