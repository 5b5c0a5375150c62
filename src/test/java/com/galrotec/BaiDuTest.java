/*
 * Runs the search channels, the forum reply flow, page charsets and account forgetting end to end.
 * StandIn is started on ports 80 and 443 once for the class and stopped after all tests. The reply
 * tests share the BaiDuPostService singleton, so each one logs in itself instead of relying on an
 * earlier test's session.
 */
package com.galrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrotec.ui.App;
import com.galrotec.ui.BaiDuTieDialog;
import com.galrotec.util.HTMLUtil;
import com.galrotec.util.Util;
import com.galrotec.web.Account;
import com.galrotec.web.AccountService;
import com.galrotec.web.service.BaiDuPostService;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BaiDuPost;
import standin.StandIn;

/** The search channels and the forum, against the stand-in of the Baidu sites. */
public class BaiDuTest {
	static StandIn standIn;

	@BeforeClass
	public static void start() throws Exception {
		// The folders must exist before the collector and AccountService write under config/ and
		// data/.
		Feeds.makeFolders();
		standIn = new StandIn();
		// Binding ports below 1024 may need extra privileges on some systems.
		standIn.start(80, 443);
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	/** Two checked engines of "Add RSS search" for 北京, 2 news each: one channel, both fetched. */
	@Test
	public void searchChannelMergesItsEngines() throws Exception {
		// Two engine urls are joined by a comma into one xmlUrl. They give the same word, each in
		// its own charset, gb2312 and utf-8.
		String url = "http://news.baidu.com/ns?word=%B1%B1%BE%A9&ie=gb2312&cl=2&rn=2&ct=0&tn=newsrss&class=0,"
				+ "http://news.baidu.com/ns?word=%E5%8C%97%E4%BA%AC&ie=utf-8&cl=3&rn=2&ct=0&tn=newsrss&class=0";
		// Ampersands are escaped because Feeds.outline puts the url into an XML attribute without
		// escaping it.
		ChannelsModel model = Feeds.opml(Feeds.outline("Search", url.replace("&", "&amp;")));
		BlockingQueue<ChannelChangeEvent> events = new LinkedBlockingQueue<ChannelChangeEvent>();
		RssCollector collector = Feeds.collect(model, events);
		try {
			// The single channel yields one seed per engine url.
			assertEquals(2, model.getSeeds().size());
			// The first event is skipped. The second is expected to carry the channel after both
			// engines have been merged into it.
			assertNotNull(events.poll(20, TimeUnit.SECONDS));
			ChannelChangeEvent second = events.poll(20, TimeUnit.SECONDS);
			assertNotNull(second);
			HashSet<String> titles = new HashSet<String>();
			Vector items = second.getSource().getNewsItems();
			for (int i = 0; i < items.size(); i++) {
				titles.add(((NewsItem) items.get(i)).getTitle());
			}
			// A set is compared because the two engines may finish in either order.
			assertEquals(new HashSet<String>(Arrays.asList("北京冬季供暖全面启动", "北京迎来今冬第一场雪", "北京胡同里的冬天", "我在北京看雪")), titles);
		} finally {
			// Stopping the collector keeps its worker threads from running on into later tests.
			collector.stop();
		}
	}

	@Test
	public void replyIsPostedAndShownInTheThread() {
		BaiDuPostService service = BaiDuPostService.getInstance();
		assertTrue(service.login("reader", "secret"));
		String thread = "http://post.baidu.com/f?kz=2";
		BaiDuTieData data = new BaiDuTieData();
		// The form fills data.v, and the expected image link is built from that value.
		String imageLink = service.readReplyForm(thread, data);
		assertEquals("http://post.baidu.com/verify?v=" + data.v, imageLink);
		// str2 receives the code that BaiDuPost.code derives from v, and co receives the reply
		// text.
		data.str2 = BaiDuPost.code(data.v);
		data.co = "在售票网站买";
		// the reply dialog keeps the picture address typed in it, https as well
		Shell parent = new Shell(Display.getDefault());
		BaiDuTieDialog dialog = new BaiDuTieDialog(parent);
		// The task is queued before open, so it runs inside the dialog's event loop once the
		// dialog shell exists. It types into the third Text field and presses OK.
		parent.getDisplay().asyncExec(() -> {
			App.find(parent.getShells()[0], Text.class, null).get(2).setText("https://post.baidu.com/p.png");
			App.select(App.find(parent.getShells()[0], Button.class, "OK").get(0));
		});
		// open blocks until OK closes the dialog, after which getPicUrl holds the typed https
		// address.
		dialog.open();
		parent.dispose();
		data.str1 = dialog.getPicUrl();
		assertTrue(service.reply(data));
		// The reply page must show the user name, the text and the image built from str1.
		assertTrue(HTMLUtil.getHTML(thread).contains("<td>reader</td><td><b></b><br>在售票网站买<br><img src=\"https://post.baidu.com/p.png\"></td>"));
	}

	@Test
	public void replyRefusedWithWrongCodeOrWithoutLogin() {
		BaiDuPostService service = BaiDuPostService.getInstance();
		String thread = "http://post.baidu.com/f?kz=3";
		assertTrue(service.login("reader", "secret"));
		BaiDuTieData data = new BaiDuTieData();
		service.readReplyForm(thread, data);
		// Appending "0" spoils the code, so the server must refuse the reply.
		data.str2 = BaiDuPost.code(data.v) + "0";
		data.co = "wrong code";
		assertFalse(service.reply(data));

		// An empty password fails, but login has still replaced the client. The next reply
		// therefore goes out without the earlier session's cookies.
		assertFalse(service.login("reader", ""));
		service.readReplyForm(thread, data);
		data.str2 = BaiDuPost.code(data.v);
		data.co = "not logged in";
		assertFalse(service.reply(data));
		String page = HTMLUtil.getHTML(thread);
		// Neither refused reply may appear in the thread.
		assertFalse(page.contains("wrong code") || page.contains("not logged in"));
	}

	/**
	 * Create Template reads a forum page in GB2312, as the forum channel does; a failed fetch gives an empty page.
	 * An HTML channel without template reads a page that names its charset in that charset.
	 */
	@Test
	public void pagesAreReadInTheirCharset() throws Exception {
		// The board name is encoded in GB2312, the charset the forum reads.
		String board = "http://post.baidu.com/f?kw=" + URLEncoder.encode("音乐", "GB2312");
		assertTrue(HTMLUtil.getMarkedHtmlFromNodeList(HTMLUtil.getMarkedNodeList(board)).contains(">新歌今天发布了<"));
		// Nothing is served on port 9, so the fetch fails and the marked HTML comes out as an
		// empty string.
		assertEquals("", HTMLUtil.getMarkedHtmlFromNodeList(HTMLUtil.getMarkedNodeList("http://post.baidu.com:9/f?kw=rss")));

		RssSeed page = new RssSeed("http://news.baidu.com/ns?word=" + URLEncoder.encode("上海", "UTF-8") + "&ie=utf-8&rn=1", 2, 0L, 0, null);
		NewsItem item = (NewsItem) ((ChannelDocument) Util.getDocument(page)).getItems().get(0);
		assertTrue(item.getDescription(), item.getDescription().contains("上海地铁新线路开通"));
	}

	/** The login dialog forgets an account by removing it and saving, also when it was the last one. */
	@Test
	public void forgottenAccountStaysForgotten() {
		// This is a fresh service, not AccountServiceFactory's shared one. The save after the
		// removal must write the now empty list, or load would bring the account back.
		AccountService accounts = new AccountService();
		accounts.addAccount("com.galrotec.web.BaiDuPost", new Account());
		accounts.save();
		accounts.removeAccount("com.galrotec.web.BaiDuPost");
		accounts.save();
		accounts.load();
		assertNull(accounts.getAccount("com.galrotec.web.BaiDuPost"));
	}
}
