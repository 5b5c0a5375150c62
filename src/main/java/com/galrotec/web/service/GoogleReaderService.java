package com.galrotec.web.service;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;
import com.galrotec.NewsItem;
import com.galrotec.util.Logger;
import com.galrotec.web.OnlineRssService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Client for the Google Reader web API. login must succeed first, since every other call uses the
 * HttpClient, session cookies and token it sets up.
 */
public class GoogleReaderService implements OnlineRssService {
     static final String LOGON_SITE = "www.google.com";
     static final int LOGON_PORT = 443;
     protected HttpClient _client = null;
     private String _token = null;
     private String _uid = null;
     private static GoogleReaderService _instance = null;
 
     /**
      * no parm needed for google reader since it's web-based
      * 
      * @see com.galrotec.web.OnlineRssService#init(java.lang.Object)
      */
     public void init(Object data) {
 
     }
 
     /**
      * Login to google site.
      * 
      * @see com.galrotec.web.OnlineRssService#login(java.lang.String,
      *      java.lang.String)
      */
     public boolean login(String username, String password) {
         boolean ret = false;
         Logger.log("login:" + username);
         // Each login builds a new client, so cookies from an earlier session are dropped.
         _client = new HttpClient();
         // Relative paths in later requests, such as the OPML import and subscription edit,
         // resolve against this host over https.
         _client.getHostConfiguration().setHost(LOGON_SITE, LOGON_PORT, "https");
         _client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
         PostMethod authpost = new PostMethod("/accounts/ServiceLoginAuth");
 
         // Prepare login parameters
         NameValuePair continueURL = new NameValuePair("continue", "https://"+LOGON_SITE+"/reader");
         NameValuePair service = new NameValuePair("service", "reader");
         NameValuePair nui = new NameValuePair("nui", "1");
         NameValuePair email = new NameValuePair("Email", username);
         NameValuePair passwd = new NameValuePair("Passwd", password);
         NameValuePair persistentCookie = new NameValuePair("PersistentCookie","yes");
         NameValuePair rmShown = new NameValuePair("rmShown","1");
 
         authpost.setRequestBody(new NameValuePair[] { continueURL, service, nui,email,passwd,persistentCookie,rmShown});
 
         try {
             _client.executeMethod(authpost);
             Logger.log("login status code:" + authpost.getStatusCode());
             // a successful login sets cookies in the response header
              Header [] headers = authpost.getResponseHeaders("Set-Cookie");
              for (int i=0;i<headers.length;i++)
              {
                  Logger.log(headers[i].getName()+":"+headers[i].getValue());
              }
             
             // Login fails on a status of 400 or above or when no Set-Cookie header came back. Any
             // other response counts as success, and only then are the token and user id fetched.
             if (authpost.getStatusCode() >= 400
                     || headers == null || headers.length == 0) {
                 String responseStr=authpost.getResponseBodyAsString();
                 Logger.log("login failed:"+responseStr);
                 authpost.releaseConnection();
                 ret = false;
             } else {
                 authpost.releaseConnection();
                 Logger.log("login ok");
                 // get token now
                 GetMethod getToken = new GetMethod(
                         "https://www.google.com/reader/api/0/token");
                 _client.executeMethod(getToken);
                 // The whole response body is kept as the token and sent as the T parameter on
                 // every edit and upload.
                 _token = getToken.getResponseBodyAsString();
                 Logger.log("get token:" + _token);
                 getToken.releaseConnection();
 
                 // get user id
                 GetMethod getView = new GetMethod(
                 "https://www.google.com/reader/view");
                 _client.executeMethod(getView);
                 String viewStr=getView.getResponseBodyAsString();
                 int begin=viewStr.indexOf("_USER_ID = \'");
                 if (begin!=-1)
                 {
                     // Skips the 12-character marker "_USER_ID = '" and keeps the next 20
                     // characters. For example, a marker at index 100 gives the id from 112 up to
                     // but not including 132. If the marker is absent, _uid keeps its earlier
                     // value.
                     _uid=viewStr.substring(begin+ 12, begin+32);
                     Logger.log("get user id:"+_uid);
                 }
                 getView.releaseConnection();
                 ret = true;
             }
 
         } catch (Exception e) {
             e.printStackTrace();
         }
 
         return ret;
     }
 
     /**
      * there is no way to update or delete channel one by one in google
      * reader, please upload a opml file
      */
     public boolean addChannels(List list) {
         // Every channel in the list goes into one OPML document and one upload. An empty list
         // uploads an empty body.
         String opmlStr="<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>";
         Iterator it = list.iterator();
         Channel channel = null;
         while (it.hasNext()) {
             channel = (Channel) it.next();
             // A channel with a parent is wrapped in an outline titled after the parent, which
             // carries the folder into the import. Each such channel gets its own wrapper, even
             // when siblings share a parent.
             if (channel.getParent() == null) {
                 opmlStr+=channel.toOpmlStr();
             } else {
                 opmlStr+="<outline title=\""+Channel.xmlEncode(channel.getParent().getTitle())+"\">";
                 opmlStr+=channel.toOpmlStr();
                 opmlStr+="</outline>";
             }
         }
         opmlStr+="</body></opml>";
         
         return uploadOpmlFile(opmlStr);
     }
 
     public boolean addChannel(Channel channel) {
         boolean ret = false;
         // Type 1 is a single feed, added through the edit API. Type 0 is a folder, uploaded as
         // OPML. Any other type returns false without a request.
         if (channel.getType()==Channel.CHANNEL_RSS)
         {
             ret=addLeafChannel(channel);
         }else if (channel.getType()==Channel.CHANNEL_FOLDER)
         {
             String opmlStr="<?xml version=\"1.0\" encoding=\"utf-8\" ?><opml version=\"1.1\"><head><title>Rss</title></head><body>";
             opmlStr+=channel.toOpmlStr();
             opmlStr+="</body></opml>";
             ret=uploadOpmlFile(opmlStr);
         }
         return ret;
     }
 
     public boolean uploadOpmlFile(String opmlString) {
         boolean ret=false;
         Logger.log("uploadOpmlFile:"+opmlString);
         // Create a method instance.
         PostMethod filePost = new PostMethod("/reader/subscriptions/import?action=opml-upload&T="+_token);
         try {
             // The OPML is written to a temporary file because FilePart posts a file's contents.
             File f = File.createTempFile("rss","opml");
             FileOutputStream os=new FileOutputStream(f);
             os.write(opmlString.getBytes("utf-8"));
             os.close();
             
             Part[] parts = {
                     new FilePart("opml-file",
                             f)
             };
 
             filePost.setRequestEntity(
                     new MultipartRequestEntity(parts, filePost.getParams())
                     );
             // The temporary file is removed only when the JVM exits, so each upload leaves one
             // file until then.
             f.deleteOnExit();
             
             int status = _client.executeMethod(filePost);
             Logger.log("file post status:"+status);
             // Any status up to and including 300 is reported as success.
             if (status<=300)
                 ret=true;
             filePost.releaseConnection();
         } catch (Exception e) {
             e.printStackTrace();
         }
 
     return ret;
     }
 
     /**
      * google use Lable to classify channel, nor folder<br>
      * TODO: add channel to a label
      */
     private boolean addLeafChannel(Channel channel) {
         boolean ret = false;
         Logger.log("addLeafChannel:"+channel.getTitle());
         // Folders cannot be subscribed through the edit call, so they are rejected here before
         // any request is made.
         if (channel.getType()==Channel.CHANNEL_FOLDER)
         {
             Logger.log("try to add channel folder in addLeafChannel, return");
             return ret;
         }
         PostMethod addPost = new PostMethod(
         "/reader/api/0/subscription/edit");
         addPost.setRequestBody(new NameValuePair[] {
                 new NameValuePair("client", "lens"),
                 new NameValuePair("s", "feed/" + channel.getXmlUrl()),
                 new NameValuePair("i", "null"),
                 new NameValuePair("ac", "subscribe"),
                 new NameValuePair("t", channel.getTitle()),
                 new NameValuePair("T", _token) });
 
         try {
             int status = _client.executeMethod(addPost);
             Logger.log("Login form post: "
                     + addPost.getResponseBodyAsString());
             // If response is 300 or greater, then there was a problem.
             // Note - if the authentication failed, you will receive a
             // 200 response (yes, I know that's bad), so you'll have to
             // parse the response body for a message from the service.
             if (status <= 300)
                 ret = true;
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             // Release current connection to the connection pool once you are done
             addPost.releaseConnection();
         }
         return ret;
     }
 
     public ChannelsModel getAllChannels() {
         ChannelsModel channelsModel = null;
         Logger.log("getAllChannels");
         GetMethod getFeedList = new GetMethod(
         "https://www.google.com/reader/subscriptions/export");
 
         try {
             _client.executeMethod(getFeedList);
 
             InputStream is = getFeedList.getResponseBodyAsStream();
 
             // If the request or the parsing throws, the stack trace is printed and null is
             // returned.
             channelsModel = new ChannelsModel(is);
             Logger.log("Get all channels:" + channelsModel.toString());
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             // Release current connection to the connection pool once you are
             // done
             getFeedList.releaseConnection();
         }
         return channelsModel;
     }
 
     /**
      * TODO: not realized yet
      */
     public boolean markRead(Channel feed, NewsItem item) {
         return false;
     }
 
     /**
      * TODO: not realized yet
      */
     public boolean removeChannels(List list) {
         return false;
     }
 
     /**
      * Remove a channel; for a channel group all children are removed
      */
     public boolean removeChannel(Channel channel) {
         boolean ret=true;
         if (channel.getType()==Channel.CHANNEL_RSS)
         {
             ret=removeLeafChannel(channel);
         }else if (channel.getType()==Channel.CHANNEL_FOLDER)
         {
             // Children are removed one at a time, and a failure does not stop the remaining ones.
             // The result is false if any child failed. An empty folder, or a type other than 0 or
             // 1, returns true.
             Vector children=channel.getChildren();
             Channel child=null;
             boolean result=true;
             for (int i=0;i<children.size();i++)
             {
                 child=(Channel)children.get(i);
                 // Nested folders are handled by recursion, so only leaves reach
                 // removeLeafChannel.
                 result=this.removeChannel(child);
                 if (!result)
                     ret=false;
             }
         }
         return ret;
     }
 
     /**
      * remove a leaf node, this seems always ok to google reader<br/>
      * 
      * important T param in form is id, which is important to handshake
      */
     protected boolean removeLeafChannel(Channel channel) {
         boolean ret = false;
         Logger.log("removeLeafChannel:"+channel.getTitle());
         if (channel.getType()==Channel.CHANNEL_FOLDER)
         {
             Logger.log("try to remove channel folder in removeLeafChannel, return");
             return ret;
         }
         // This uses the same edit endpoint as subscribe, with ac set to unsubscribe, and
         // identifies the feed by its "feed/" plus XML URL.
         PostMethod post = new PostMethod("/reader/api/0/subscription/edit");
         post.setRequestBody(new NameValuePair[] {
                 new NameValuePair("client", "lens"),
                 new NameValuePair("s", "feed/" + channel.getXmlUrl()),
                 new NameValuePair("i", "null"),
                 new NameValuePair("ac", "unsubscribe"),
                 new NameValuePair("t", channel.getTitle()),
                 new NameValuePair("T", _token) });
 
         try {
             int status = _client.executeMethod(post);
             Logger.log("post: " + post.getResponseBodyAsString());
             // If response is 300 or greater, then there was a problem.
             // Note - if the authentication failed, you will receive a
             // 200 response (yes, I know that's bad), so you'll have to
             // parse the response body for a message from the service.
             if (status <= 300)
                 ret = true;
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             // Release current connection to the connection pool once you are
             // done
             post.releaseConnection();
         }
         return ret;
 
     }
 
     public int getSupportedCategoryLevel()
     {
         // Only one level of folders is supported, matching the single outline wrapper used in
         // addChannels.
         return 1;
     }
     
     /**
      * update the title of channel
      */
     public boolean updateChannel(Channel channel) {
         boolean ret = false;
         Logger.log("updateChannel:"+channel.getTitle());
         if (channel.getType()==Channel.CHANNEL_FOLDER)
         {
             Logger.log("try to update channel folder, return");
             return ret;
         }
         PostMethod post;
         post = new PostMethod("/reader/api/0/subscription/edit");
         // The returned charset is not used.
         post.getRequestCharSet();
         String title=channel.getTitle();
         try {
             // The title goes out as its UTF-8 bytes, which the form's ISO-8859-1 encoding passes
             // on unchanged. If that throws, the title is sent unchanged.
             title=new String(channel.getTitle().getBytes("UTF-8"),"ISO-8859-1");
         } catch (Exception e) {
         }
         
         post.setRequestBody(new NameValuePair[] {
                 new NameValuePair("client", "lens"),
                 new NameValuePair("s", "feed/" + channel.getXmlUrl()),
                 new NameValuePair("i", "null"),
                 new NameValuePair("ac", "edit"),
                 new NameValuePair("t", title),
                 new NameValuePair("T", _token) });
                 
 
         try {
             int status = _client.executeMethod(post);
             Logger.log("post: " + post.getResponseBodyAsString());
             // If response is 300 or greater, then there was a problem.
             // Note - if the authentication failed, you will receive a
             // 200 response (yes, I know that's bad), so you'll have to
             // parse the response body for a message from the service.
             if (status <= 300)
                 ret = true;
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             // Release current connection to the connection pool once you are
             // done
             post.releaseConnection();
         }
         return ret;
     }
 
     /**
      * Add a label to channel
      */
     protected boolean addLabel(Channel channel, String label) {
         boolean ret=false;
         Logger.log("addLabel:"+channel.getTitle());
         if (channel.getType()==Channel.CHANNEL_FOLDER)
         {
             Logger.log("try to label a channel folder, return");
             return ret;
         }
         PostMethod post;
         post = new PostMethod("/reader/api/0/subscription/edit");
 
         String encodedLabel=null;
         try {
             // The label goes into the label id, which has the form user/<uid>/label/<label>, as
             // its UTF-8 bytes, which the form's ISO-8859-1 encoding passes on unchanged.
             encodedLabel=new String(label.getBytes("UTF-8"), "ISO-8859-1");
         } catch (Exception e) {
             e.printStackTrace();
         }
         
         post.setRequestBody(new NameValuePair[] {
                 new NameValuePair("client", "lens"),
                 new NameValuePair("s", "feed/" + channel.getXmlUrl()),
                 new NameValuePair("i", "null"),
                 new NameValuePair("ac", "edit"),
                 new NameValuePair("t", channel.getTitle()),
                 new NameValuePair("a", "user/"+_uid+"/label/"+encodedLabel),
                 new NameValuePair("T", _token) });
 
         try {
             int status = _client.executeMethod(post);
             Logger.log("post: " + post.getResponseBodyAsString());
             // If response is 300 or greater, then there was a problem.
             // Note - if the authentication failed, you will receive a
             // 200 response (yes, I know that's bad), so you'll have to
             // parse the response body for a message from the service.
             if (status <= 300)
                 ret = true;
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             // Release current connection to the connection pool once you are
             // done
             post.releaseConnection();
         }
         return ret;
     }
     
     public static OnlineRssService getInstance()
     {
         // The instance is created on first use and shared afterwards, so a single login session
         // serves all callers.
         if (_instance==null)
             _instance=new GoogleReaderService();
         return _instance;
     }
 }
