/*
 * Keeps a table of RSS seeds keyed by XML URL, a stack of seeds waiting to be fetched, a pool of
 * worker threads and an optional scheduler thread. The scheduler scans a copy of the table, pushes
 * seeds whose interval has passed onto the stack, and wakes idle workers by interrupting their
 * sleep. Workers pop seeds, fetch each document through Util.getDocument and tell listeners about
 * the start, the content and the end of each refresh. Adding or updating a seed pushes it straight
 * onto the stack and wakes the workers. setWorkerNum must be called before start, and stop reads
 * the worker vector that start builds.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class RssCollectorImpl implements RssCollector
{
  /**
   * Returns the live vector, which stays null until start runs.
   */
  public Vector getWorkers()
  {
    return m_workers;
  }

  /**
   * add a RssCollectorListener
   */
  public void addRssCollectorListener(com.galrotec.RssCollectorListener l)
  {
    // A null listener is ignored, so the notify loops never cast or call a null entry.
    if(l==null)
      return;
    m_listeners.add(l);
  }

  /**
   * add a RssCollectorRuntimeListener
   */
  public void addRssCollectorRuntimeListener(RssCollectorRuntimeListener l)
  {
    if(l==null)
      return;
    m_runtimeListeners.add(l);
  }

  /**
   * remove a RssCollectorListener
   */
  public void removeRssCollectorListener(com.galrotec.RssCollectorListener l)
  {
    if(l==null)
      return;
    m_listeners.remove(l);
  }

  /**
   * remove a RssCollectorRuntimeListener
   */
  public void removeRssCollectorRuntimeListener(RssCollectorRuntimeListener l)
  {
    if(l==null)
      return;
    m_runtimeListeners.remove(l);
  }

  /**
   * set rss seeds, this will replace the previous seeds
   * @param seeds the seeds
   */
  public void setRssSeeds(RssSeed[] seeds)
  {
    // Each seed's last update time is set to 0, so on the scheduler's first pass current minus 0
    // is at least any interval up to the current time. Every seed is therefore due at once. A
    // repeated URL keeps only the last seed.
    m_seeds.clear();
    for(int i=0;i<seeds.length;i++)
    {
      seeds[i].setLastUpdateTime(0);
      m_seeds.put(seeds[i].getXmlUrl(),seeds[i]);
    }
  }

  /**
   * Unlike the array overload, this keeps each seed's own last update time, so a seed is queued
   * only when its interval has passed.
   */
  public void setRssSeeds(java.util.Collection seeds)
  {
    m_seeds.clear();
    java.util.Iterator it = seeds.iterator();

    while(it.hasNext())
    {
      RssSeed seed = (RssSeed)it.next();
      m_seeds.put(seed.getXmlUrl(),seed);
    }
  }

  public void addRssSeed(RssSeed seed)
  {
    // Stamping the time now keeps the scheduler from queuing the seed again until its interval
    // passes, while the push and wakeup fetch it right away.
    seed.setLastUpdateTime(System.currentTimeMillis());
    m_seeds.put(seed.getXmlUrl(),seed);
    m_seedStack.push(seed);
    wakeupWorkers();
  }

  /**
   * set worker thread number, it should not be changed at runtime
   */
  public void setWorkerNum(int num)
  {
    // start, stop and wakeupWorkers all loop this many times over m_workers, so the count must
    // match the vector that start built.
    m_workerNum = num;
  }

  public int getWorkerNum()
  {
    return m_workerNum;
  }

  /**
   * The scheduler starts here only when the refresh-on-start flag is set. Without that flag,
   * startScheduler must be called before seeds are refreshed on a timer.
   */
  public void start()
  {
    Worker w = null;
    m_workers = new Vector(m_workerNum);
    //start workers
    for(int i=0;i<m_workerNum;i++)
    {
      // A worker is built with isBusy true, so wakeupWorkers skips it until its first drain pass
      // finishes.
      w = new Worker();
      m_workers.add(w);
      w.start();
    }
    //a flag, auto refresh on start
    if (Configuration.getInstance().isRefreshOnStart()) {
      //start scheduler
      this.startScheduler();
    }
  }

  /**
   * A worker in the middle of a fetch finishes that seed first, because isStopped is checked only
   * in the loop conditions. Clearing the stack keeps queued seeds from being fetched later.
   */
  public void stop()
  {
    //stop it
    for(int i=0;i<this.m_workerNum;i++)
    {
      ( (Worker)m_workers.get(i)).stopIt();
    }

    this.stopScheduler();
    m_seedStack.clear();
  }

  public void startScheduler()
  {
    // A stopped Thread cannot be restarted, so a new Scheduler is made. Calling this while one is
    // running does nothing.
    if (m_scheduler == null || m_scheduler.isStopped()) {
      //start scheduler
      m_scheduler = new Scheduler();
      m_scheduler.start();
    }
  }

  public void stopScheduler()
  {
    //stop schedule
    if (m_scheduler != null) {
      if (!m_scheduler.isStopped()) {
        m_scheduler.stopIt();
      }
    }

    // The pending stack is cleared even if no scheduler was ever started.
    m_seedStack.clear();
  }

  private void wakeupWorkers()
  {
    /**
     * should not interrupt all workers
     * */
    Worker w = null;
    // Interrupts idle workers until the number woken equals the number of queued seeds. For
    // example, with 3 jobs and workers busy, idle, idle, idle, it wakes the second, third and
    // fourth and then stops. With 0 jobs, the break comes after the first worker, so at most that
    // one is interrupted.
    int jobs = m_seedStack.size();
    int j = 0;
    for (int i = 0; i < m_workerNum; i++) {
      try {
        w = (Worker)m_workers.get(i);
        if (!w.isBusy()) {
          // A busy worker is not interrupted, because it will pop any new seed on its next turn of
          // the drain loop.
          w.interrupt();
          j++;
        }
        // wake up enoguh threads only
        if (j < jobs) {
          continue;
        }
        break;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * event callback functions
   */
  protected void seedRefreshBegin(RssSeed seed)
  {
    if (Util.DEBUG){
      com.galrotec.util.Logger.log("begin refresh seed:" + seed.getXmlUrl());
    }
    // The loop runs over a clone, so a listener added or removed during a callback does not
    // disturb this fail-fast iteration.
    Iterator i = ( (java.util.Vector)m_listeners.clone()).iterator();
    while (i.hasNext()) {
      RssCollectorListener l = (RssCollectorListener)i.next();
      l.seedRefreshBegin(seed);
    }
  }

  protected void seedRefreshEnd(RssSeed seed)
  {
    // Unlike the begin and content callbacks, this is logged even when debug is off.
    com.galrotec.util.Logger.log("end refresh seed:" + seed.getXmlUrl());
    Iterator i = ( (java.util.Vector)m_listeners.clone()).iterator();
    while (i.hasNext()) {
      RssCollectorListener l = (RssCollectorListener)i.next();
      l.seedRefreshEnd(seed);
    }
  }

  protected void contentReceived(com.galrotec.ContentReceivedEvent event)
  {
    if (Util.DEBUG){
      com.galrotec.util.Logger.log("content received:" + event.getSource().getXmlUrl());
    }
    Iterator i = (  (java.util.Vector) m_listeners.clone()).iterator();
    while (i.hasNext()) {
      RssCollectorListener l = (RssCollectorListener)i.next();
      l.contentReceived(event);
    }
  }

  protected java.util.Enumeration parseDocument(String doc, int seedId)
  {
    return null;
  }

  /**
   * This only drops the seed from the table. A copy already on the stack or being fetched is still
   * processed.
   */
  public void removeRssSeed(RssSeed seed)
  {
    m_seeds.remove(seed.getXmlUrl());
  }

  public void updateRssSeed(RssSeed seed)
  {
    if (Util.DEBUG){
      com.galrotec.util.Logger.log("update seed:" + seed.getXmlUrl() + ":" +
                              seed.getInterval());
    }
    // After the fetch is queued, the scheduler is interrupted so its next pass recomputes its
    // sleep using the seed's possibly changed interval.
    seed.setLastUpdateTime(System.currentTimeMillis());
    m_seeds.put(seed.getXmlUrl(), seed);
    m_seedStack.push(seed);
    wakeupWorkers();
    wakeupScheduler();
  }

  public void wakeupScheduler()
  {
    try {
      if (m_scheduler != null) {
        if (!m_scheduler.isStopped()) {
          // The interrupt ends the scheduler's sleep early, and its loop then scans the table
          // again.
          m_scheduler.interrupt();
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args)
  {
    // Demo: four seeds, three on a 10000 ms interval and the last on 30000 ms, served by two
    // workers, then stopped after 30 s.
    RssCollector imp = new RssCollectorImpl();
    RssSeed[] seeds = new RssSeed[4];
    for(int i=0;i<4;i++)
    {
      seeds[i] = new RssSeed("",0,0,10000,null);
    }
    seeds[0].setXmlUrl("http://www.csdn.net/Rss/RssFeed.aspx?rssid=1&bigclassid=8");
    seeds[1].setXmlUrl("http://rss.sina.com.cn/news/marquee/ddt.xml");
    seeds[2].setXmlUrl("http://rss.sina.com.cn/news/allnews/sports.xml");
    seeds[3].setXmlUrl("http://www.csdn.net/Rss/RssFeed.aspx?rssid=1&bigclassid=6");

    seeds[3].setInterval(30000);
    imp.setRssSeeds(seeds);
    imp.setWorkerNum(2);
    imp.start();

    try{
      Thread.sleep(30000);
      imp.stop();
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  public void seedAdded(RssSeed seed)
  {
    this.addRssSeed(seed);
  }

  public void seedRemoved(RssSeed seed)
  {
    // Unlike removeRssSeed, this always logs. Both remove only the table entry.
    com.galrotec.util.Logger.log("real remove seed:" + seed.getXmlUrl());
    m_seeds.remove(seed.getXmlUrl());
  }

  public void seedUpdated(RssSeed seed)
  {
    this.updateRssSeed(seed);
  }


  // /////////////////////////////////////////////////////////////////////
  /**
   * status:0-stopped,1-sleeping,2-running
   */
  public class Worker
      extends Thread implements IWorker
  {
    /**
     * Takes 2 while fetching, 1 while idle and 0 once stopped, the same codes sent in the runtime
     * events. m_data holds the seed being fetched, or null.
     */
    int m_status = 0;
    Object m_data = null;
    @Override
    public void run()
    {
      RssSeed seed = null;
      if (Util.DEBUG)
        com.galrotec.util.Logger.log("begin worker:" + this);

      // Each pass drains the stack, then sleeps until woken by an interrupt.
      while (!this.isStopped) {
        try {
          // Marked busy while draining, so wakeupWorkers spends its interrupts on sleeping
          // workers.
          isBusy = true;
          while (!isStopped && (seed = popSeed()) != null) {
            // begin to process the seed
            //set status running
            m_status = 2;
            m_data = seed;

            //set seed's last update time
            seed.setLastUpdateTime(System.currentTimeMillis());
            notifyRuntimeEvent(new RssCollectorRuntimeEvent(this.getName(), 2, seed));
            if (Util.DEBUG)
              com.galrotec.util.Logger.log("worker begin work:" + this);
            if (Util.DEBUG){
              com.galrotec.util.Logger.log("worker get seed:" + seed.getXmlUrl());
            }
            if (seed != null) {
              seedRefreshBegin(seed);
              // If the fetch or a listener throws, control jumps to the catch below, which still
              // sends content and end events for this seed.
              Object doc = com.galrotec.util.Util.getDocument(seed);

              com.galrotec.ContentReceivedEvent event = new com.galrotec.
                  ContentReceivedEvent();
              event.setSource(seed);
              event.setContent(doc);

              contentReceived(event);
              seedRefreshEnd(seed);
              //set seed's last update time
              seed.setLastUpdateTime(System.currentTimeMillis());
            }
          }
        }
        catch (Exception e) {
          // On failure listeners still get a content event with null content and a refresh end, so
          // every begin has a matching end.
          com.galrotec.ContentReceivedEvent event = new com.galrotec.ContentReceivedEvent();
          event.setSource(seed);
          event.setContent(null);
          contentReceived(event);
          seedRefreshEnd(seed);
          //set seed's last update time
          seed.setLastUpdateTime(System.currentTimeMillis());

          if (Util.DEBUG){
            com.galrotec.util.Logger.log("worker exception");
          }
          e.printStackTrace();
        }
        try {
          // Cleared before sleeping, so wakeupWorkers can now count and interrupt this worker.
          isBusy = false;
          if (Util.DEBUG)
            com.galrotec.util.Logger.log("worker begin to sleep:" + this);
          m_status = 1;
          m_data = null;
          notifyRuntimeEvent(new RssCollectorRuntimeEvent(this.getName(), 1, null));
          // Checked so a worker stopped during its last pass exits instead of sleeping forever,
          // and so a seed pushed while it was still marked busy is not left on the stack.
          if (!isStopped && m_seedStack.isEmpty()) {
            // The sleep has no real limit. It ends only by an interrupt from wakeupWorkers or
            // stopIt, and the catch below swallows that interrupt so the loop continues.
            sleep(Long.MAX_VALUE);
          }
        }
        catch (Exception e) {
          if (Util.DEBUG)
            com.galrotec.util.Logger.log("work interruptted:" + this);
        }
      }
      //ok, set it as stopped
      m_status = 0;
      m_data = null;
      // A final runtime event with status 0 tells runtime listeners that the thread has ended.
      notifyRuntimeEvent(new RssCollectorRuntimeEvent(this.getName(), 0, null));
    }
    public void stopIt()
    {
      // The flag is set before the interrupt, so the woken thread sees it in its loop condition
      // and exits.
      this.isStopped = true;
      this.interrupt();
    }

    public boolean isBusy()
    {
      return isBusy;
    }

    private boolean isStopped = false;
    private boolean isBusy = false;

    public Worker()
    {
      isStopped = false;
      // Starting as busy keeps wakeupWorkers from counting a thread that has not yet reached its
      // sleep.
      isBusy = true;
    }
    public int getStatus()
    {
      return m_status;
    }
    public Object getData()
    {
      return m_data;
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  protected void notifyRuntimeEvent(com.galrotec.RssCollectorRuntimeEvent e)
  {
    Iterator i = ( (java.util.Vector)m_runtimeListeners.clone()).iterator();
    while (i.hasNext()) {
      RssCollectorRuntimeListener l = (RssCollectorRuntimeListener)i.next();
      l.handleEvent(e);
    }
  }

  public class Scheduler extends Thread
  {
    @Override
    public void run()
    {
      //schedulor loop
      if (Util.DEBUG){
        com.galrotec.util.Logger.log("begin scheduler:");
      }
      RssSeed seed = null;

      while (!this.isStopped) {
        // Each scan lowers this to the earliest next due time. With no seeds it stays at the
        // maximum, and the scheduler sleeps until it is interrupted.
        long nextSchedulerTime = Long.MAX_VALUE;

        // Scans a clone, so puts and removes made during the scan do not affect the iteration.
        Hashtable seeds =  (Hashtable) m_seeds.clone();
        long current = System.currentTimeMillis();

        java.util.Collection seed_temp = seeds.values();

        // This first pass only logs the seeds and their positions.
        int j = 0;
        java.util.Iterator l = seed_temp.iterator();
        while (l.hasNext() && !isStopped) {
          seed = (RssSeed)l.next();
          if (Util.DEBUG){
            com.galrotec.util.Logger.log("seed :" + j + ":" + seed.getXmlUrl());
          }
          ++j;
        }

        java.util.Iterator i = seed_temp.iterator();
        while (i.hasNext() && !isStopped) {
          if (Util.DEBUG)
            com.galrotec.util.Logger.log("begin get seed");
          seed = (RssSeed)i.next();
          int interval = seed.getInterval();
          if (Util.DEBUG){
            com.galrotec.util.Logger.log("schedule seed:" + seed.getXmlUrl());
          }
          // Seed is due. For example, with a last update time of 0 and an interval of 10000, any
          // current time is due. The seed is queued unless an equal one is already on the stack,
          // and the next wakeup is at current plus interval.
          if (current - seed.getLastUpdateTime() >= seed.getInterval()) {
            //put it to the stack top
            if(!m_seedStack.contains(seed))
            {
              if (Util.DEBUG){
                com.galrotec.util.Logger.log("add seed to stack:" + seed.getXmlUrl());
              }
              m_seedStack.add(seed);
            }
            else if(Util.DEBUG){
              com.galrotec.util.Logger.log("seed in stack, no need to put:"+seed.getXmlUrl());
            }

            if (nextSchedulerTime > current + interval) {
              if (Util.DEBUG)
                com.galrotec.util.Logger.log("next schecdule");
              nextSchedulerTime = current + interval;
              if (Util.DEBUG){
                com.galrotec.util.Logger.log(
                    "update next schedule time:" + nextSchedulerTime);
              }

            }
            // Stamping now keeps the next scan from queuing this seed again before its interval
            // passes.
            seed.setLastUpdateTime(System.currentTimeMillis());
            if (Util.DEBUG){
              com.galrotec.util.Logger.log("check schedule time ok");
            }
          }
          else {
            if (Util.DEBUG){
              com.galrotec.util.Logger.log(
                  "current:" + current + " last:" + seed.getLastUpdateTime() +
                  ": interval:" + seed.getInterval());
            }
            // Seed not due yet, so its next due time is last plus interval. For example, last
            // 1000, interval 30000 and current 20000 give 31000, so the scheduler sleeps 11000.
            if (nextSchedulerTime > seed.getInterval() +
                seed.getLastUpdateTime()) {
              nextSchedulerTime = seed.getInterval() + seed.getLastUpdateTime();
              if (Util.DEBUG){
                com.galrotec.util.Logger.log(
                    "update next schedule time2:" + nextSchedulerTime);
              }
            }
          }
          com.galrotec.util.Logger.log(
              "next schedule time:" + nextSchedulerTime);
        }
        //wake up workers
        if (m_seedStack.size() != 0) {
          wakeupWorkers();
        }
        if (Util.DEBUG){
          com.galrotec.util.Logger.log("next:" + nextSchedulerTime + " current:" + current);
        }
        //sleep to the next schedule time
        if (nextSchedulerTime - current > 0) {
          try {
            if (Util.DEBUG){
              com.galrotec.util.Logger.log("schedule sleep:" + (nextSchedulerTime - current));
            }
            // Skips the sleep if stopIt ran during the scan, so the loop can exit.
            if(!this.isStopped)
              this.sleep(nextSchedulerTime - current);
          }
          catch (Exception e) {
            if (Util.DEBUG)
              com.galrotec.util.Logger.log("scheduler interrupt");
          }
        }
      }

    }
    public void stopIt()
    {
      this.isStopped = true;
      this.interrupt();
    }

    public boolean isStopped()
    {
      return this.isStopped;
    }

    private boolean isStopped = false;
    public Scheduler()
    {
      isStopped = false;
    }
  }

  //every worker will get only one seed from the collection
  protected RssSeed popSeed() {
    // Returns null when the stack is empty, which ends a worker's drain loop. The check and the
    // pop hold the stack's lock together, so two workers cannot both take its last seed.
    RssSeed seed = null;
    // The lock is taken on the Stack itself, the same monitor that its own synchronized methods
    // use.
    synchronized (m_seedStack) {
      if (!m_seedStack.isEmpty()) {
        seed = (RssSeed) m_seedStack.pop();
      }
    }
    return seed;

  }


  /**
   * Keyed by XML URL, so the table holds at most one seed per URL.
   */
  private Hashtable m_seeds = null;
  /**
   * LIFO: the most recently pushed or scheduled seed is fetched first.
   */
  private Stack m_seedStack = null;
  private Vector m_workers = null;
  private Scheduler m_scheduler = null;
  private int m_workerNum = 0;
  private java.util.Vector m_listeners = null;
  /**
   * Unlike the other collections, this one is created here and not in the constructor. Both
   * vectors exist before any add or remove method runs.
   */
  private Vector m_runtimeListeners = new Vector();

  public RssCollectorImpl()
  {
    m_seeds = new Hashtable();
    m_seedStack = new Stack();
    m_workers = null;
    m_scheduler = null;
    m_workerNum = 0;
    m_listeners = new java.util.Vector();
  }

}
