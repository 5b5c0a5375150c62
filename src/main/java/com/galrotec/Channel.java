/*
 * Models one node of a subscription tree: either a folder that holds child channels, or an RSS or
 * HTML feed that holds news items. Items live in memory in a table that maps a publication date to
 * the items sharing that date. The table is filled lazily from a ChannelDocument by loadNewsItems
 * the first time an item accessor or addNewsItems needs it, and saveNewsItems writes it back only
 * while the isDirty flag is set. Adding, removing or modifying items sends a ChannelChangeEvent to
 * the registered ChannelListener objects, and a failed refresh notifies them through a separate
 * callback. The tree is serialised recursively as nested outline elements, with full state by
 * toXmlStr or as plain OPML by toOpmlStr.
 */
package com.galrotec;

import com.galrotec.ui.Configuration;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Equality is by identity key rather than by every field: folders compare by title and feeds by
 * xmlUrl, as equals shows.
 */
public class Channel implements Cloneable {
    /**
     * Type codes stored in type. A new Channel starts as CHANNEL_FOLDER, and the serialisers treat
     * any other value as a leaf feed.
     */
    public static final int CHANNEL_FOLDER = 0;
    public static final int CHANNEL_RSS = 1;
    public static final int CHANNEL_HTML = 2;

    /**
     * Indexed by the type code when the type attribute is written. The empty entry for folders is
     * never written, because folders omit that attribute.
     */
    public static final String[] CHANNEL_TYPE_STR = {"", "rss", "html"};

    /**
     * Read once from Configuration when the class is initialised. The constructor reads the
     * configuration again rather than using these fields.
     */
    public static int CHANNEL_DEFAULT_INTERVAL = Configuration.getInstance().getChannel_interval();

    public static int CHANNEL_DEFAULT_MAXITEMNUM = Configuration.getInstance().getChannel_maxNum();

    String title = null;
    String text = null;

    String description = null;

    String generator = null;

    String link = null;

    int type = 0;

    long pubDate = 0;

    String version = null;

    String xmlUrl = null;

    /**
     * Item count. It is recomputed from dateToNewsItems while items are loaded; otherwise it is
     * whatever setTotal or the last listing stored.
     */
    int total = 0;

    /**
     * Count of items that are neither read nor viewed. addNewsItems and removeNewsItems adjust it
     * one item at a time, and getUnreadNewsItems recomputes it.
     */
    int unreadNum = 0;

    boolean isRead = false;

    long lastRefreshTime = 0;

    /**
     * Set to the current time only when addNewsItems finds new items outside of loading. It is
     * serialised as refTime when positive.
     */
    long lastDataRefreshTime = 0;

    String filter = null;

    /**
     * Upper bound on the number of items that saveNewsItems writes; zero or less keeps them all.
     */
    int maxNum = 0;

    int interval = 0;

    boolean expanded = false;

    boolean needPrompt = false;

    /**
     * Also names this channel's item file under the configured data path, as used by
     * removeNewsItemsFromDisk.
     */
    String id = null;

    private boolean lastRefreshStatus = false;

    Channel parent = null;

    Vector children = null;

    /**
     * Keys are publication Date objects and values are Vectors of NewsItem. Items that arrive
     * without a date are stored under the epoch, Date(0).
     */
    Hashtable dateToNewsItems = null;

    Vector listeners = null;

    /**
     * Tells whether dateToNewsItems currently holds the stored items. Item accessors call
     * loadNewsItems while it is false.
     */
    boolean isLoaded = false;

    /**
     * Set when in-memory items have changed since the last load or save. saveNewsItems does
     * nothing while it is false.
     */
    boolean isDirty = false;

    /**
     * Accumulated by addClickNum and written as the click attribute only when positive.
     */
    int clickNum = 0;

    String templateId = null;

    /**
     * Starts as an empty, read folder with prompting on, limits taken from the current
     * configuration and no items loaded, so the first item access triggers loadNewsItems.
     */
    public Channel() {
        this.type = CHANNEL_FOLDER;
        this.total = 0;
        this.isRead = true;
        this.maxNum = Configuration.getInstance().getChannel_maxNum();
        this.interval = Configuration.getInstance().getChannel_interval();
        this.expanded = false;
        this.needPrompt = true;
        // The id is the creation time in milliseconds, a dash, then the object's identity hash.
        this.id = System.currentTimeMillis() + "-" + this.hashCode();
        lastRefreshStatus = true;


        children = new Vector();
        dateToNewsItems = new Hashtable();
        listeners = new Vector();
        isLoaded = false;
        isDirty = false;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String m_filter) {
        this.filter = m_filter;
    }


    public int getInterval() {
        return interval;
    }

    public void setInterval(int m_interval) {
        this.interval = m_interval;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean m_isRead) {
        this.isRead = m_isRead;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long m_lastRefreshTime) {
        this.lastRefreshTime = m_lastRefreshTime;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int m_maxNum) {
        this.maxNum = m_maxNum;
    }

    public String getText() {
        return text;
    }

    public void setText(String m_text) {
        this.text = m_text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String m_title) {
        this.title = m_title;
    }


    /**
     * Recounts only while items are loaded, summing the size of every per-date vector; for
     * example, dates holding 3 and 2 items give 5. An unloaded channel returns the stored count
     * without reading its item file.
     */
    public synchronized int getTotal() {
        if (isLoaded) {
            total = 0;
            Object[] items = dateToNewsItems.keySet().toArray();
            for (int i = 0; i < items.length; i++) {
                Vector dateNewsItems = (Vector) dateToNewsItems.get(items[i]);
                total += dateNewsItems.size();
            }
        }

        return total;
    }

    public void setTotal(int m_total) {
        this.total = m_total;
    }

    public int getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(int m_unreadNum) {
        this.unreadNum = m_unreadNum;
    }

    public int getType() {
        return type;
    }

    public void setType(int m_type) {
        this.type = m_type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String m_version) {
        this.version = m_version;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String m_xmlUrl) {
        this.xmlUrl = m_xmlUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String m_description) {
        this.description = m_description;
    }

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String m_generator) {
        this.generator = m_generator;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String m_link) {
        this.link = m_link;
    }

    public String getTemplateId() {
        return templateId;
    }


    public void setTemplateId(String m_templateId) {
        templateId = m_templateId;
    }

    /**
     * Returns the live vector. Changes a caller makes to it directly bypass addChild, so the
     * parent of an added channel is not set.
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * Collects direct children first, then appends the subtree of each folder child in order. For
     * example, a root with children [A (a folder holding x), b] yields [A, b, x].
     */
    public Vector getAllChildren() {
        Vector ret = new Vector();
        Channel child = null;
        Vector allchildren = null;
        if (children != null) {
            if (children.size() == 0)
                return ret;
            ret.addAll(children);
        }

        for (int i = 0; i < children.size(); i++) {
            child = (Channel) children.get(i);
            if (child.getType() == CHANNEL_FOLDER) {
                allchildren = child.getAllChildren();
                if (allchildren != null)
                    ret.addAll(allchildren);
            }
        }
        return ret;
    }

    public void setChildren(Vector m_children) {
        this.children = m_children;
    }

    public Channel getParent() {
        return parent;
    }

    public void setParent(Channel m_parent) {
        this.parent = m_parent;
    }

    /**
     * Keeps both directions of the tree link by setting the child's parent to this channel.
     */
    public void addChild(Channel child) {
        this.children.add(child);
        child.setParent(this);
    }

    /**
     * Vector.insertElementAt throws ArrayIndexOutOfBoundsException when index is greater than the
     * current child count.
     */
    public void insertChildAt(Channel child, int index) {
        this.children.insertElementAt(child, index);
        child.setParent(this);
    }

    /**
     * Only removes the child from this vector; the child's parent reference is left unchanged.
     */
    public void removeChild(Channel child) {
        this.children.remove(child);
    }

    /**
     * Loads items if needed, then concatenates the per-date vectors with the Date keys sorted
     * ascending, so the oldest date comes first. Within one date, items keep their vector order.
     * As a side effect, total is set to the full item count.
     */
    public synchronized Vector getNewsItems() {
        if (!isLoaded) {
            loadNewsItems();
        }
        Vector resultItems = new Vector();
        Object[] items = dateToNewsItems.keySet().toArray();
        Arrays.sort(items);
        for (int i = 0; i < items.length; i++) {
            Vector dateNewsItems = (Vector) dateToNewsItems.get(items[i]);
            if (dateNewsItems != null) {
                resultItems.addAll(dateNewsItems);
            }

        }
        total = resultItems.size();
        return resultItems;
    }


    /**
     * Returns the items whose date lies strictly between from and to; a null bound means unbounded
     * on that side. For example, with from at 1000 ms, items keyed at 1000 ms are excluded and
     * items keyed at 1001 ms are included.
     */
    public synchronized Vector getNewsItemsofDates(Date from, Date to) {
        if (!isLoaded) {
            loadNewsItems();
        }
        Vector resultItems = new Vector();
        Object[] items = dateToNewsItems.keySet().toArray();
        Arrays.sort(items);
        int dateItemCount = 0;
        int totalNum = 0;

        Date realFrom = from;
        Date realTo = to;

        if (from == null)
            realFrom = new Date(0);
        if (to == null)
            realTo = new Date(Long.MAX_VALUE);

        Vector dateNewsItems = null;
        for (int i = 0; i < items.length; i++) {
            dateNewsItems = (Vector) dateToNewsItems.get(items[i]);
            if (dateNewsItems != null) {
                dateItemCount = dateNewsItems.size();
                // totalNum counts every item, not just those in range, so total still reflects the
                // whole channel afterwards.
                totalNum += dateItemCount;

                // items without a publication date are keyed by the epoch and always included
                if ((realFrom.before((Date) items[i]) && realTo.after((Date) items[i])) || new Date(0).equals(items[i])) {
                    resultItems.addAll(dateNewsItems);
                }
            }
        }
        total = totalNum;
        return resultItems;
    }

    /**
     * Loads items if needed, then returns the items that are neither read nor viewed, oldest date
     * first. It resets both total and unreadNum from this full scan.
     */
    public synchronized Vector getUnreadNewsItems() {
        if (!isLoaded) {
            loadNewsItems();
        }
        Vector resultItems = new Vector();
        Object[] items = dateToNewsItems.keySet().toArray();
        Arrays.sort(items);
        NewsItem item = null;
        int dateItemCount = 0;
        int totalNum = 0;
        for (int i = 0; i < items.length; i++) {
            Vector dateNewsItems = (Vector) dateToNewsItems.get(items[i]);
            if (dateNewsItems != null) {
                dateItemCount = dateNewsItems.size();
                totalNum += dateItemCount;

                for (int j = 0; j < dateItemCount; j++) {
                    item = (NewsItem) dateNewsItems.get(j);
                    if (!item.isRead() && !item.isViewed()) {
                        resultItems.add(item);
                    }
                }
            }

        }
        total = totalNum;
        unreadNum = resultItems.size();
        return resultItems;
    }

    /**
     * Treats the items as fresh data, so new items fire an event and mark the channel dirty.
     */
    public synchronized boolean addNewsItems(Vector newsItems) {

        return addNewsItems(newsItems, false);
    }

    /**
     * Merges items into the date table, skipping any item that fails the filter or is already
     * present. It returns true when at least one item was added. With isLoading true it is being
     * fed from storage: no event fires, the dirty flag and refresh time are left alone, and
     * unreadNum is rebuilt from zero.
     */
    public synchronized boolean addNewsItems(Vector newsItems, boolean isLoading) {
        Vector newItems = new Vector();

        if (newsItems == null)
            return false;

        // The loading path skips this call, so loadNewsItems can call back into this method
        // without recursing.
        if (!isLoaded && !isLoading) {
            loadNewsItems();
        }
        if (isLoading) {
            unreadNum = 0;
        }

        boolean foundNewItem = false;
        NewsItem item = null;
        // Walks the input from its last element to its first. When several input items share a
        // date that is not yet in the table, the last of them seeds the new vector.
        for (int i = newsItems.size() - 1; i >= 0; i--) {
            item = (NewsItem) newsItems.get(i);
            // Mutates the caller's item, giving it the epoch so it can serve as a table key and
            // always pass getNewsItemsofDates.
            if (item.getPubDate() == null) {
                item.setPubDate(new Date(0));
            }
            if (!isItemFitFilter(item))
                continue;

            Vector dateNewsItems = null;
            boolean isOldItem = false;
            // A date not yet in the table needs no duplicate check, so the item starts a new
            // one-element vector and is counted immediately.
            if (dateToNewsItems.get(item.getPubDate()) != null) {
                dateNewsItems = (Vector) dateToNewsItems.get(item.getPubDate());
            } else {
                dateNewsItems = new Vector(1);
                dateNewsItems.add(item);
                dateToNewsItems.put(item.getPubDate(), dateNewsItems);
                foundNewItem = true;
                if (!item.isRead() && !item.isViewed()) {
                    unreadNum++;
                }
                newItems.add(item);
                continue;
            }

            // Duplicates are detected only among items with the same date, using NewsItem.equals.
            for (int j = 0; j < dateNewsItems.size(); j++) {
                if (item.equals(dateNewsItems.get(j))) {
                    isOldItem = true;
                    break;
                }
            }

            if (!isOldItem) {
                foundNewItem = true;

                // An item fetched earlier than the current first item of its date goes to the
                // front; otherwise it is appended. A missing fetch date on either side also means
                // appending.
                NewsItem firstitem = dateNewsItems.isEmpty() ? null : (NewsItem) dateNewsItems.get(0);
                if ((firstitem != null)
                        && (firstitem.getFetchDate() != null)
                        && (item.getFetchDate() != null)
                        && (firstitem.getFetchDate().after(item.getFetchDate()))) {
                    dateNewsItems.add(0, item);
                } else {
                    dateNewsItems.add(item);
                }
                newItems.add(item);
                if (!item.isRead() && !item.isViewed()) {
                    unreadNum++;
                }
            }
        }
        // Listeners run synchronously on the calling thread while this channel's monitor is still
        // held.
        if (foundNewItem && !isLoading) {
            ChannelChangeEvent event = new ChannelChangeEvent(this, newItems,
                    ChannelChangeEvent.NEWSITEM_ADDED);
            setLastDataRefreshTime(System.currentTimeMillis());
            notifyContentChange(event);
        }
        if (foundNewItem && !isLoading) {
            isDirty = true;
        }

        return foundNewItem;
    }

    /**
     * For each input item, removes the first equal item stored under that item's date and adjusts
     * unreadNum if the removed one was unread. A date vector that becomes empty stays in the
     * table. One NEWSITEM_REMOVED event carries every item actually removed; nothing fires if none
     * matched.
     */
    public synchronized void removeNewsItems(Vector newsItems) {
        Vector removedItems = new Vector();

        NewsItem newsItem = null;
        for (int i = 0; i < newsItems.size(); i++) {
            NewsItem item = (NewsItem) newsItems.get(i);
            Vector dateNewsItems = null;
            if (item != null) {
                dateNewsItems = (Vector) dateToNewsItems.get(item.getPubDate());
                if (dateNewsItems != null) {
                    for (int j = 0; j < dateNewsItems.size(); j++) {
                        newsItem = (NewsItem) dateNewsItems.get(j);
                        if (item.equals(newsItem)) {
                            removedItems.add(newsItem);
                            if (!newsItem.isRead() && !newsItem.isViewed()) {
                                unreadNum--;
                            }
                            dateNewsItems.remove(j);
                            break;
                        }
                    }
                }
            }
        }

        if (removedItems.size() != 0) {
            isDirty = true;
            ChannelChangeEvent event = new ChannelChangeEvent(this, removedItems,
                    ChannelChangeEvent.NEWSITEM_REMOVED);
            notifyContentChange(event);
        }
    }


    /**
     * Does not touch the date table. The caller has already changed the items, and this only marks
     * the channel dirty and announces NEWSITEM_MODIFIED for a non-empty vector.
     */
    public synchronized void modifyNewsItems(Vector newsItems) {
        if (newsItems.size() != 0) {
            isDirty = true;
            ChannelChangeEvent event = new ChannelChangeEvent(this, newsItems,
                    ChannelChangeEvent.NEWSITEM_MODIFIED);
            notifyContentChange(event);
        }

    }

    public void removeNewsItems(NewsItem newsitem) {
    }

    /**
     * The same listener may be added twice, in which case it is notified twice.
     */
    public void addChannelListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeChannelListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls listeners in registration order. An exception from one listener stops the remaining
     * ones and propagates to the caller.
     */
    protected void notifyContentChange(ChannelChangeEvent event) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChannelListener) listeners.get(i)).channelContentChanged(event);
        }
    }

    /**
     * Fires on the same listeners as content changes, but through channelRefreshFailed.
     */
    protected void notifyRefreshFailed(ChannelChangeEvent event) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ChannelListener) listeners.get(i)).channelRefreshFailed(event);
        }
    }


    public void clearListeners() {
        listeners.clear();
    }


    /**
     * Writes this channel as an outline element that carries its full persisted state, recursing
     * into children for folders. Attributes holding default values (null, zero, read, prompting
     * on, collapsed) are omitted to keep the output short.
     */
    public String toXmlStr() {
        StringBuffer xmlStr = new StringBuffer();
        int tempTotal = 0;
        xmlStr.append("<outline ");
        xmlStr.append("title=\"" + xmlEncode(title) + "\" ");
        xmlStr.append("id=\"" + id + "\" ");
        if (text != null) {
            xmlStr.append("text=\"" + xmlEncode(this.text) + "\" ");
        }
        if (description != null) {
            xmlStr.append("description=\"" + xmlEncode(this.description) + "\" ");
        }
        if (generator != null) {
            xmlStr.append("generator=\"" + xmlEncode(this.generator) + "\" ");
        }
        if (link != null) {
            xmlStr.append("link=\"" + xmlEncode(this.link) + "\" ");
        }
        if (type != CHANNEL_FOLDER) {
            xmlStr.append("type=\"" + CHANNEL_TYPE_STR[this.type] + "\" ");
        }
        if (version != null) {
            // The version value is written as is, without going through xmlEncode.
            xmlStr.append("version=\"" + this.version + "\" ");
        }
        if (xmlUrl != null) {
            xmlStr.append("xmlUrl=\"" + xmlEncode(this.xmlUrl) + "\" ");
        }
        // getTotal recounts when items are loaded, so the written total matches the in-memory
        // items.
        tempTotal = getTotal();
        if (tempTotal != 0) {
            xmlStr.append("total=\"" + tempTotal + "\" ");
        }
        if (unreadNum != 0) {
            xmlStr.append("unreadNum=\"" + unreadNum + "\" ");
        }
        if (!isRead) {
            xmlStr.append("isRead=\"" + this.isRead + "\" ");
        }
        if (!needPrompt) {
            xmlStr.append("needPrompt=\"" + this.needPrompt + "\" ");
        }
        if (filter != null) {
            xmlStr.append("filter=\"" + xmlEncode(this.filter) + "\" ");
        }
        if (maxNum != 0) {
            xmlStr.append("maxNum=\"" + maxNum + "\" ");
        }
        if (expanded != false) {
            xmlStr.append("expanded=\"" + expanded + "\" ");
        }
        if (this.interval != 0) {
            xmlStr.append("interval=" + "\"" + interval + "\" ");
        }
        if (this.clickNum > 0) {
            xmlStr.append("click=" + "\"" + clickNum + "\" ");
        }
        if (templateId != null)
            xmlStr.append("templateId=" + "\"" + xmlEncode(templateId) + "\" ");
        // refTime is written last and has no trailing space, because the tag is closed right after
        // it.
        if ((lastDataRefreshTime > 0)) {
            xmlStr.append("refTime=" + "\"" + lastDataRefreshTime + "\"");
        }
        // Feeds are self-closing elements, while folders wrap their children's elements in order.
        if (type != CHANNEL_FOLDER) {
            xmlStr.append("/>");
        } else {
            xmlStr.append(">\n");
            for (int i = 0; i < children.size(); i++) {
                xmlStr.append(((Channel) children.get(i)).toXmlStr());
            }
            xmlStr.append("</outline>\n");
        }
        return xmlStr.toString();
    }

    /**
     * Writes only the descriptive OPML attributes, leaving out the id, counters and settings.
     * Feeds use an explicit closing tag here instead of a self-closing one.
     */
    public String toOpmlStr() {
        StringBuffer xmlStr = new StringBuffer();
        xmlStr.append("<outline ");
        xmlStr.append("title=\"" + xmlEncode(title) + "\" ");
        if (text != null) {
            xmlStr.append("text=\"" + xmlEncode(this.text) + "\" ");
        }
        if (description != null) {
            xmlStr.append("description=\"" + xmlEncode(this.description) + "\" ");
        }
        if (generator != null) {
            xmlStr.append("generator=\"" + xmlEncode(this.generator) + "\" ");
        }
        if (link != null) {
            xmlStr.append("link=\"" + xmlEncode(this.link) + "\" ");
        }
        if (type != CHANNEL_FOLDER) {
            xmlStr.append("type=\"" + CHANNEL_TYPE_STR[this.type] + "\" ");
        }
        if (xmlUrl != null) {
            xmlStr.append("xmlUrl=\"" + xmlEncode(this.xmlUrl) + "\" ");
        }
        if (type != CHANNEL_FOLDER) {
            xmlStr.append("></outline>");
        } else {
            xmlStr.append(">\n");
            for (int i = 0; i < children.size(); i++) {
                xmlStr.append(((Channel) children.get(i)).toOpmlStr());
            }
            xmlStr.append("</outline>\n");
        }
        return xmlStr.toString();
    }

    public String toString() {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("title:" + title);
        strBuffer.append(" text:" + text);
        strBuffer.append(" description:" + description);
        strBuffer.append(" generator:" + generator);
        strBuffer.append(" link:" + link);
        strBuffer.append(" type:" + type);
        strBuffer.append(" pubDate:" + pubDate);
        strBuffer.append(" xmlUrl:" + xmlUrl);
        strBuffer.append(" total:" + total);
        strBuffer.append(" filter:" + filter);
        strBuffer.append(" maxNum:" + maxNum);
        strBuffer.append(" interval:" + interval);
        strBuffer.append(" clickNum:" + clickNum);
        return strBuffer.toString();
    }

    /**
     * Escapes only the four characters &, ", < and >. For example, a&"b becomes a&amp;&quot;b.
     * Apostrophes are safe only because every attribute is double-quoted.
     */
    public static String xmlEncode(String source) {
        StringBuffer target = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == '&') {
                target.append("&amp;");
            } else if (source.charAt(i) == '"') {
                target.append("&quot;");
            } else if (source.charAt(i) == '<') {
                target.append("&lt;");
            } else if (source.charAt(i) == '>') {
                target.append("&gt;");
            } else {
                target.append(source.charAt(i));
            }
        }
        return target.toString();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean m_expanded) {
        this.expanded = m_expanded;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Writes the items through a ChannelDocument, but only when they are loaded and dirty, then
     * clears the dirty flag. Calling it twice with no change in between saves once.
     */
    public synchronized void saveNewsItems() {
        if (!isLoaded) {
            return;
        }
        if (!isDirty)
            return;
        if (Util.DEBUG) {
            Logger.log("save item:" + title + ":" + id);
        }
        ChannelDocument channelDoc = new ChannelDocument();
        channelDoc.setChannel(this);
        // getNewsItems returns a new vector sorted oldest date first, so trimming it here drops
        // the oldest items from the file without changing the in-memory table.
        Vector items = getNewsItems();
        if (maxNum > 0) {
            if (items.size() > maxNum) {
                // For example, 12 items with maxNum 10 gives removeNum 2, and the two oldest items
                // are removed from the front.
                int removeNum = items.size() - maxNum;
                for (int i = 0; i < removeNum; i++) {
                    items.remove(0);
                }
            }
        }
        channelDoc.setItems(items);
        channelDoc.save();
        isDirty = false;

    }

    /**
     * Reads the stored items into the table through the loading path of addNewsItems, which fires
     * no event and recounts unreadNum. Only after that does it mark the channel loaded and clean.
     */
    public synchronized void loadNewsItems() {
        if (Util.DEBUG) {
            Logger.log("load item:" + title + ":" + id);
        }
        ChannelDocument channelDoc = new ChannelDocument();
        channelDoc.setChannel(this);
        channelDoc.load();
        addNewsItems(channelDoc.getItems(), true);
        isLoaded = true;
        isDirty = false;
    }

    /**
     * Saves pending changes first so nothing is lost, then empties every date vector and the
     * table. The next item access reloads from storage.
     */
    public synchronized void unloadNewsItems() {
        if (!isLoaded)
            return;
        saveNewsItems();
        Collection itemVectors = dateToNewsItems.values();
        Iterator it = itemVectors.iterator();
        Vector items = null;
        while (it.hasNext()) {
            items = (Vector) it.next();
            // Vectors returned by getNewsItems are separate copies, so clearing these does not
            // empty lists that callers already hold.
            items.clear();
        }
        dateToNewsItems.clear();
        isLoaded = false;

    }

    public synchronized void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }


    /**
     * Deletes the file named by this channel's id under the configured data path. File.delete
     * reports failure only through its return value, which is ignored here; any exception is
     * printed and not rethrown.
     */
    public void removeNewsItemsFromDisk() {
        try {
            File file = new File(Configuration.getInstance().getData_path() + File.separator + this.getId());
            file.delete();
            if (Util.DEBUG) {
                Logger.log("file deleted:" + Configuration.getInstance().getData_path() + File.separator + this.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getLastRefreshStatus() {
        return lastRefreshStatus;
    }

    /**
     * Only a failed status notifies listeners, with an event carrying no items and type code 0;
     * success just records the flag.
     */
    public void setLastRefreshStatus(boolean lastRefreshStatus) {
        this.lastRefreshStatus = lastRefreshStatus;
        if (!lastRefreshStatus) {
            ChannelChangeEvent event = new ChannelChangeEvent(this, null, 0);
            notifyRefreshFailed(event);
        }
    }

    /**
     * Matches when the filter appears, ignoring case, in the title or otherwise in the
     * description. For example, filter "java" accepts the title "Java News". A null or empty
     * filter accepts every item.
     */
    protected boolean isItemFitFilter(NewsItem item) {

        if ((filter == null) || ("".equals(filter))) {
            return true;
        }
        if ((item.getTitle() != null) && (item.getTitle().toUpperCase().indexOf(filter.toUpperCase()) != -1)) {
            return true;
        } else if ((item.getDescription() != null) && (item.getDescription().toUpperCase().indexOf(filter.toUpperCase()) != -1)) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isNeedPrompt() {
        return needPrompt;
    }

    public void setNeedPrompt(boolean m_needPrompt) {
        this.needPrompt = m_needPrompt;
    }

    /**
     * Pushes this channel's interval, prompt setting and item limit down to every descendant,
     * depth first.
     */
    public void applyPropToAllChild() {
        for (int i = 0; i < children.size(); i++) {
            Channel child = (Channel) children.get(i);
            child.setInterval(interval);
            child.setNeedPrompt(needPrompt);
            child.setMaxNum(maxNum);
            child.applyPropToAllChild();
        }
    }

    /**
     * A folder equals another folder with the same non-null title. An RSS or HTML feed equals any
     * RSS or HTML feed with the same non-null xmlUrl, so a feed with an RSS type code can equal
     * one with an HTML type code. A folder never equals a feed.
     */
    public boolean equals(Object object) {
        boolean ret = false;
        Channel channel = null;
        if ((object == null) || (!(object instanceof Channel))) {
            return ret;
        }
        channel = (Channel) object;
        if (getType() == CHANNEL_FOLDER) {
            if (getType() == channel.getType()) {
                if ((getTitle() != null) && (getTitle().equals(channel.getTitle()))) {
                    ret = true;
                }
            }
        } else if ((getType() == CHANNEL_HTML) || (getType() == CHANNEL_RSS)) {
            if ((CHANNEL_RSS == channel.getType()) || (channel.getType() == CHANNEL_HTML)) {
                if ((getXmlUrl() != null) && (getXmlUrl().equals(channel.getXmlUrl()))) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Collects every non-folder descendant depth first, in the order the children appear.
     */
    public Vector getLeafChildChannels() {
        Vector leafChildren = new Vector();
        Channel channel = null;
        for (int i = 0; i < children.size(); i++) {
            channel = (Channel) children.get(i);
            if (channel.getType() != CHANNEL_FOLDER) {
                leafChildren.add(channel);
            } else {
                leafChildren.addAll(channel.getLeafChildChannels());
            }

        }
        return leafChildren;
    }

    /**
     * Flattens the folder tree into a list of clones in pre-order. Each folder clone holds clones
     * of only that folder's direct feed children, and nested folders appear as separate entries
     * after their parent. The original tree is left untouched.
     */
    public Vector getLevelOneChildChannels() {
        Vector levelOneChildren = new Vector();
        Channel channel = null;
        Channel tempChannel = null;
        Channel childChannel = null;
        Channel cloneChild = null;
        Vector directChildren = null;
        for (int i = 0; i < children.size(); i++) {
            channel = (Channel) children.get(i);
            if (channel.getType() == CHANNEL_FOLDER) {

                tempChannel = (Channel) channel.clone();
                directChildren = channel.getChildren();
                for (int j = 0; j < directChildren.size(); j++) {
                    childChannel = (Channel) directChildren.get(j);
                    if (childChannel.getType() != CHANNEL_FOLDER) {
                        cloneChild = (Channel) childChannel.clone();
                        tempChannel.addChild(cloneChild);
                    }
                }
                levelOneChildren.add(tempChannel);
                levelOneChildren.addAll(channel.getLevelOneChildChannels());
            }
        }

        return levelOneChildren;
    }

    public int getClickNum() {
        return this.clickNum;
    }

    public void addClickNum(int i) {
        this.clickNum += i;
    }

    public long getLastDataRefreshTime() {
        return lastDataRefreshTime;
    }

    public void setLastDataRefreshTime(long time) {
        this.lastDataRefreshTime = time;
    }

    /**
     * Copies the descriptive and configuration fields onto a fresh Channel. The clone therefore
     * gets a new id, no children, no listeners and no loaded items, and the counters and refresh
     * times keep their constructor values.
     */
    public Object clone() {
        Channel cloneChannel = new Channel();

        cloneChannel.setDescription(getDescription());
        cloneChannel.setExpanded(expanded);
        cloneChannel.setFilter(getFilter());
        cloneChannel.setGenerator(getGenerator());
        cloneChannel.setInterval(getInterval());
        cloneChannel.setLink(getLink());
        cloneChannel.setMaxNum(getMaxNum());
        cloneChannel.setNeedPrompt(isNeedPrompt());
        cloneChannel.setRead(isRead());
        cloneChannel.setTemplateId(getTemplateId());
        cloneChannel.setText(getText());
        cloneChannel.setTitle(getTitle());
        cloneChannel.setType(getType());
        cloneChannel.setXmlUrl(getXmlUrl());

        return cloneChannel;
    }

    /**
     * True when no direct child is a folder, which includes a folder with no children; deeper
     * levels are not examined.
     */
    public boolean isLeafFolder() {
        boolean ret = true;
        int childcount = this.getChildren().size();
        Channel channel = null;
        for (int i = 0; i < childcount; i++) {
            channel = (Channel) children.get(i);

            if (channel.getType() == CHANNEL_FOLDER) {
                ret = false;
                break;
            }
        }
        return ret;
    }

}
