/*
 * Logs into an account over HTTPS with a cookie-keeping HttpClient and then posts a new topic to a
 * fixed discussion group using that session. pasteArticle relies on login having run first,
 * because login creates the shared _client. A post takes two requests: a GET of the new-post form
 * to read its hidden WebToken, then a POST of the form fields with that token, the subject and the
 * body. Failures are logged and swallowed and are reported as false.
 */
package com.galrotec.web.service;

import com.galrotec.util.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class GoogleGroupsService {
	static final String LOGON_SITE = "www.google.com";
	static final int LOGON_PORT = 443;
	/**
	 * Set by login and reused by pasteArticle, so that the session cookies carry over to the
	 * posting requests.
	 */
	protected HttpClient _client = null;
	
	private static GoogleGroupsService _instance = null;
	
	public void init(Object data) {
		
	}
	
	public boolean login(String username, String password) {
		boolean ret = false;
		Logger.log("login:"+username);
		_client = new HttpClient();
		_client.getHostConfiguration().setHost(LOGON_SITE, LOGON_PORT,"https");
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		
		PostMethod authpost = new PostMethod("/accounts/ServiceLoginAuth");
		// Prepare HTTP post
		NameValuePair continueURL = new NameValuePair("continue","http://groups.google.com/group/examplegroup");
		NameValuePair service = new NameValuePair("service","reader");
		NameValuePair nui = new NameValuePair("nui","1");
		NameValuePair email = new NameValuePair("Email",username);
		NameValuePair passwd = new NameValuePair("Passwd",password);
		NameValuePair persistentCookie = new NameValuePair("PersistentCookie","yes");
		NameValuePair rmShown = new NameValuePair("rmShown","1");
		authpost.setRequestBody(new NameValuePair[] { continueURL,service,nui,email,passwd,persistentCookie,rmShown });
		try {
			// Execute request
			_client.executeMethod(authpost);
			Logger.log("login status code:"+authpost.getStatusCode());
			Header[] headers = authpost.getResponseHeaders("Set-Cookie");
			for (int i=0;i<headers.length;i++) {
				Logger.log(headers[i].getName()+":"+headers[i].getValue());
			}
			// Same success test as the other login method: the status must be below 400 and at
			// least one Set-Cookie header must be present.
			if (authpost.getStatusCode() >= 400 || headers == null || headers.length == 0) {
				authpost.getResponseBodyAsString();
				ret = false;
			}
			else {
				Logger.log("login ok");
				ret = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on the success, failure and exception paths alike.
			authpost.releaseConnection();
		}
		return ret;
	}
	
	public boolean pasteArticle(String subject, String content) {
		boolean ret = false;
		String token = null;
		
		GetMethod getNewArticlePage = new GetMethod("http://groups.google.com/group/examplegroup/post?_done=%2Fgroup%2Fexamplegroup%3F&_doneTitle=Back+to+topics&");
		try {
			_client.executeMethod(getNewArticlePage);
			String newArticlePage = getNewArticlePage.getResponseBodyAsString();
			// The token is the text between the marker's opening quote and the next quote followed
			// by >; for example, value="abc"> yields abc. If the marker is missing, the method
			// returns false, and the finally block still releases the connection.
			int begin = newArticlePage.indexOf("<input type=hidden name=WebToken value=\"");
			if (begin == -1) {
				return ret;
			}
			int end = newArticlePage.indexOf("\">", begin);
			token = newArticlePage.substring(begin+"<input type=hidden name=WebToken value=\"".length(), end);
			Logger.log("get token:"+token);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			getNewArticlePage.releaseConnection();
		}
		// The token is still null if the GET threw an exception, so nothing is posted without a
		// token.
		if (token == null) {
			return ret;
		}
		
		Logger.log("begin post");
		try {
			// Turns each UTF-8 byte into one char. If the form body is then encoded as ISO-8859-1,
			// the server receives the original UTF-8 bytes, which matches orig_charset=UTF-8; for
			// example, é becomes the two chars Ã©.
			subject = new String(subject.getBytes("UTF-8"),"ISO-8859-1");
			content = new String(content.getBytes("UTF-8"),"ISO-8859-1");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		PostMethod addPost = new PostMethod("http://groups.google.com/group/examplegroup/post");
		addPost.setRequestBody(new NameValuePair[] { 
			new NameValuePair("WebToken",token)
			,new NameValuePair("_done","/group/examplegroup?hl=zh-CN&amp;")
			,new NameValuePair("_doneTitle","Back to topics")
			,new NameValuePair("inreplyto","")
			,new NameValuePair("minreplyto","")
			,new NameValuePair("noheader","")
			,new NameValuePair("orig_charset","UTF-8")
			,new NameValuePair("lang","en")
			,new NameValuePair("hl","zh-CN")
			,new NameValuePair("reply_to","group")
			,new NameValuePair("subject",subject)
			,new NameValuePair("body",content)
			,new NameValuePair("bccme","")
			,new NameValuePair("Action.Post"," 发送帖子 ")
		});
		try {
			int status = _client.executeMethod(addPost);
			// Any status up to and including 300 counts as a successful post.
			if (status <= 300) {
				ret = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			addPost.releaseConnection();
		}

		return ret;
	}
	
	/**
	 * Creates one shared instance on the first call and returns that instance from then on.
	 */
	public static GoogleGroupsService getInstance() {
		if (_instance == null) {
			_instance = new GoogleGroupsService();
		}
		return _instance;
	}
}
