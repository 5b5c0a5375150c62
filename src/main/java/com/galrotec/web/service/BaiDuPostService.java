/*
 * Signs in, reads a thread's reply form and posts replies, in that order. login posts the name and
 * password over HTTPS and keeps the new HttpClient with its cookies. readReplyForm parses the
 * first form of a thread page as GB2312 and copies each input and textarea into the public field
 * of BaiDuTieData that has the same name. It returns the absolute link of the form's first image.
 * reply sends every non-null public field of that data through the client from the last login.
 */
package com.galrotec.web.service;

import com.galrotec.BaiDuTieData;
import com.galrotec.util.HTMLUtil;
import com.galrotec.util.Logger;
import com.galrotec.util.Util;

import java.lang.reflect.Field;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.TextareaTag;
import org.htmlparser.util.NodeList;

/**
 * Signs in to the forum and posts replies to its threads. The session lives in the HttpClient
 * made at login, so replies go out with its cookies.
 */
public class BaiDuPostService {
	static final String LOGON_SITE = "passport.baidu.com";
	static final int LOGON_PORT = 443;
	static final String POST_URL = "http://post.baidu.com/f";
	static final String ENCODING = "GB2312";
	/**
	 * Null until the first login, so reply refuses without one. Each login builds a fresh client,
	 * so a failed login also drops the cookies of an earlier successful one.
	 */
	protected HttpClient _client = null;

	private static BaiDuPostService _instance = null;

	public static BaiDuPostService getInstance() {
		if (_instance == null) {
			_instance = new BaiDuPostService();
		}
		return _instance;
	}

	public boolean login(String username, String password) {
		boolean ret = false;
		Logger.log("login:"+username);
		_client = new HttpClient();
		// The relative "/login" path resolves against this host. reply's POST_URL is absolute and
		// names its own host.
		_client.getHostConfiguration().setHost(LOGON_SITE, LOGON_PORT, "https");
		_client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

		PostMethod authpost = new PostMethod("/login");
		// The form is encoded as GB2312, the forum's charset, so non-ASCII names and passwords
		// arrive as the server expects.
		authpost.getParams().setContentCharset(ENCODING);
		authpost.addParameter("username", username);
		authpost.addParameter("password", password);
		try {
			_client.executeMethod(authpost);
			Logger.log("login status code:"+authpost.getStatusCode());
			// Both conditions must hold: any status below 400 (a redirect counts) and at least one
			// Set-Cookie header. An empty header array or an exception leaves ret false.
			ret = authpost.getStatusCode() < 400 && authpost.getResponseHeaders("Set-Cookie").length > 0;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// This runs in finally, so the connection is released even when executeMethod throws.
			authpost.releaseConnection();
		}
		return ret;
	}

	/**
	 * Reads the reply form of the thread page at url into the fields of data named as its inputs.
	 * @return the link of the form's verify-code image, or null
	 */
	public String readReplyForm(String url, BaiDuTieData data) {
		String imageLink = null;
		try {
			Parser parser = Parser.createParser(HTMLUtil.getHTML(url), ENCODING);
			// Only the first form on the page is used. A page without forms returns null and
			// leaves data untouched.
			NodeList forms = parser.extractAllNodesThatMatch(new NodeClassFilter(FormTag.class));
			if (forms.size() == 0) {
				return null;
			}
			FormTag form = (FormTag) forms.elementAt(0);
			NodeList inputs = form.getFormInputs();
			for (int i = 0; i < inputs.size(); i++) {
				Tag input = (Tag) inputs.elementAt(i);
				// An input without a matching field is only logged. A later input with the same
				// name overwrites an earlier one.
				setField(data, input.getAttribute("name"), input.getAttribute("value"));
			}
			NodeList textareas = form.getFormTextareas();
			for (int i = 0; i < textareas.size(); i++) {
				TextareaTag textarea = (TextareaTag) textareas.elementAt(i);
				// For a textarea the value is its body text, not a value attribute.
				setField(data, textarea.getAttribute("name"), textarea.getValue());
			}
			NodeList images = form.searchFor(ImageTag.class, true);
			if (images.size() > 0) {
				// The search is recursive and takes the first image. Its src is resolved against
				// the page url, so a relative link becomes absolute.
				imageLink = Util.toAbsoluteUrl(url, ((ImageTag) images.elementAt(0)).getAttribute("src"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return imageLink;
	}

	private static void setField(BaiDuTieData data, String name, String value) {
		try {
			// getField finds only public fields. A null name, an unknown name or a non-String
			// field type throws, and that exception is caught here.
			BaiDuTieData.class.getField(name).set(data, value);
		}
		catch (Exception e) {
			Logger.log("not a reply field:"+name);
		}
	}

	/**
	 * Posts the fields of data that are set, in the session of the last login.
	 */
	public boolean reply(BaiDuTieData data) {
		boolean ret = false;
		// No login has been attempted, so this returns false without touching the network.
		if (_client == null) {
			return ret;
		}
		PostMethod addPost = new PostMethod(POST_URL);
		addPost.getParams().setContentCharset(ENCODING);
		try {
			// Class.getFields returns fields in no particular order, so the order of the posted
			// parameters is not fixed.
			Field[] fields = BaiDuTieData.class.getFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].get(data) != null) {
					addPost.addParameter(fields[i].getName(), (String) fields[i].get(data));
				}
			}
			int status = _client.executeMethod(addPost);
			Logger.log("reply status code:"+status);
			// Only statuses below 300 succeed, so a redirect after posting counts as failure,
			// unlike in login.
			ret = status < 300;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			addPost.releaseConnection();
		}
		return ret;
	}
}
