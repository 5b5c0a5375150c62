/*
 * Tests the online reader services, the account store and group posting against a StandIn server
 * that is started once for the class on ports 80 and 443. Each sync test builds a local
 * ChannelsModel from OPML and diffs it with what the service returns. It then applies the diff as
 * the sync dialog does. The diff vectors are, by index: what only the local tree has (uploaded),
 * what only the server has (removed), what differs (updated), and a fourth that these tests only
 * expect to be empty. Both reader services, googleReader and bloglines, run through the same steps
 * and must give the same results.
 */
package com.galrotec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrotec.Channel;
import com.galrotec.ChannelsModel;
import com.galrotec.Feeds;
import com.galrotec.ui.App;
import com.galrotec.ui.ChannelTreeView;
import com.galrotec.ui.Configuration;
import com.galrotec.ui.IconCache;
import com.galrotec.ui.RssReader;
import com.galrotec.ui.SyncServerDialog;
import com.galrotec.util.ChannelsModelDiffUtil;
import com.galrotec.web.service.GoogleGroupsService;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

public class OnlineServicesTest {
	private static StandIn standIn;

	@BeforeClass
	public static void start() throws Exception {
		Feeds.makeFolders();
		// REPLACE_EXISTING keeps a rerun from failing when extension.xml has already been copied
		// into the config folder.
		Files.copy(new File("config/extension.xml").toPath(),
				new File(Configuration.getInstance().getConfig_path(), "extension.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		standIn = new StandIn();
		standIn.start(80, 443);
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	/**
	 * The channels are compared at the folder depth that the service supports, and the server is
	 * read again on each call, so a second diff shows the effect of the changes made since the
	 * first.
	 */
	private static Vector[] diff(OnlineRssService service, ChannelsModel local) {
		return ChannelsModelDiffUtil.getChannelsModelDiff(local, service.getAllChannels(), service.getSupportedCategoryLevel());
	}

	/** as SyncServerDialog does it: upload what only the tree has, then remove and rename on the server */
	@Test
	public void syncUploadsRemovesAndRenamesOnEachServer() {
		for (String id : new String[] { "googleReader", "bloglines" }) {
			OnlineRssService service = OnlineRssServiceFactory.getService(id);
			// An empty password is refused, so only the second login signs in.
			assertFalse(service.login("ann", ""));
			assertTrue(service.login("ann", "secret"));
			// Channel One sits in folder News and Two at the top level.
			ChannelsModel local = Feeds.opml("<outline title=\"News\">" + Feeds.outline("One", "http://127.0.0.1:9/one")
					+ "</outline>" + Feeds.outline("Two", "http://127.0.0.1:9/two"));
			// Uploads what only the local tree has; four empty vectors in the next diff show that
			// the server now matches exactly.
			assertTrue(service.addChannels(diff(service, local)[0]));
			assertEquals(id, "[[], [], [], []]", Arrays.toString(diff(service, local)));

			// News is emptied and Two keeps its URL but gets a non-ASCII title, so One exists only
			// on the server and Two differs by its title.
			local = Feeds.opml("<outline title=\"News\"></outline>" + Feeds.outline("Zwei ü", "http://127.0.0.1:9/two"));
			Vector[] diffs = diff(service, local);
			Channel onlyOnServer = (Channel) diffs[1].get(0);
			assertEquals(id, "News/One", onlyOnServer.getParent().getTitle() + "/" + onlyOnServer.getTitle());
			assertTrue(service.removeChannel(onlyOnServer));
			assertTrue(service.updateChannel((Channel) diffs[2].get(0)));
			// After the remove and the update, exactly one channel, titled Zwei ü, must remain,
			// which shows that the non-ASCII title survived the round trip.
			Vector server = service.getAllChannels().getAllChannels();
			assertEquals(id, 1, server.size());
			assertEquals(id, "Zwei ü", ((Channel) server.get(0)).getTitle());
		}
	}

	/** the sync dialog with remove on the server checked: what only the server has goes, and is not added here */
	@Test
	public void syncDialogRemovingOnTheServerAddsNothingHere() {
		OnlineRssService service = OnlineRssServiceFactory.getService("googleReader");
		assertTrue(service.login("ann", "secret"));
		// Puts a channel on the server that the local model lacks, so the dialog has something to
		// remove there.
		assertTrue(service.addChannels(diff(service, Feeds.opml(Feeds.outline("Server only", "http://127.0.0.1:9/server")))[0]));
		ChannelsModel local = Feeds.opml(Feeds.outline("Here", "http://127.0.0.1:9/here"));
		new IconCache().initResources(Display.getDefault());
		Shell parent = new Shell(Display.getDefault());
		try {
			SyncServerDialog dialog = new SyncServerDialog(parent);
			dialog.setLocalChannelsModel(local);
			dialog.setTreeView(new ChannelTreeView(parent, SWT.NONE, local));
			// open() blocks, so the dialog is driven from a queued runnable. The newest child
			// shell of parent is the dialog. The runnable picks the googleReader entry by its
			// displayName, types the account, ticks remove-on-server, presses OK and then Cancel
			// so that open() returns.
			parent.getDisplay().asyncExec(() -> {
				Shell shell = parent.getShells()[parent.getShells().length - 1];
				Combo services = App.find(shell, Combo.class, null).get(0);
				services.select(services.indexOf(((Properties) OnlineRssServiceFactory.getAllServices().get("googleReader")).getProperty("displayName")));
				App.select(services);
				App.find(shell, Text.class, null).get(0).setText("ann");
				App.find(shell, Text.class, null).get(1).setText("secret");
				App.find(shell, Button.class, RssReader.getResourceString("SyncServerDialog.label.syncToServerRemove")).get(0).setSelection(true);
				App.select(App.find(shell, Button.class, "OK").get(0));
				App.select(App.find(shell, Button.class, "Cancel").get(0));
			});
			dialog.open();
		} finally {
			parent.dispose();
		}
		// The local model still holds only Here, so nothing came down from the server, while the
		// server holds Here alone: Server only was removed and Here uploaded.
		assertEquals(1, local.getAllChannels().size());
		Vector server = service.getAllChannels().getAllChannels();
		assertEquals(1, server.size());
		assertEquals("Here", ((Channel) server.get(0)).getTitle());
		// Removes Here again so that it does not stay on the server for ann.
		assertTrue(service.removeChannel((Channel) server.get(0)));
	}

	@Test
	public void folderWithMarkupInItsTitleIsUploaded() {
		for (String id : new String[] { "googleReader", "bloglines" }) {
			OnlineRssService service = OnlineRssServiceFactory.getService(id);
			assertTrue(service.login("bob", "secret"));
			// The folder title is entity-escaped in the OPML, and its decoded form News & "Views"
			// <en> contains characters that must be escaped again on upload.
			String folder = "<outline title=\"News &amp; &quot;Views&quot; &lt;en&gt;\">" + Feeds.outline("One", "http://127.0.0.1:9/one");
			// a new folder, then a new channel in the folder the server has
			for (String outlines : new String[] { folder, folder + Feeds.outline("Two", "http://127.0.0.1:9/two") }) {
				// Each pass closes the folder element. An empty diff after the upload shows that
				// the server's folder title matches the local one, so on the second pass only Two
				// is uploaded into the existing folder.
				ChannelsModel local = Feeds.opml(outlines + "</outline>");
				assertTrue(id, service.addChannels(diff(service, local)[0]));
				assertEquals(id, "[[], [], [], []]", Arrays.toString(diff(service, local)));
			}
		}
	}

	@Test
	public void labelIsAddedOnEachServer() throws Exception {
		for (String id : new String[] { "googleReader", "bloglines" }) {
			OnlineRssService service = OnlineRssServiceFactory.getService(id);
			assertTrue(service.login("cy", "secret"));
			Channel one = (Channel) Feeds.opml(Feeds.outline("One", "http://127.0.0.1:9/one")).getAllChannels().get(0);
			assertTrue(service.addChannel(one));
			// addLabel is reached by reflection with the exact parameter types Channel and String;
			// setAccessible allows the call whatever its access modifier.
			Method addLabel = service.getClass().getDeclaredMethod("addLabel", Channel.class, String.class);
			addLabel.setAccessible(true);
			// invoke returns the boolean boxed, so it is compared with true as an object.
			assertEquals(id, true, addLabel.invoke(service, one, "Good reads ü"));
			Channel onServer = (Channel) service.getAllChannels().getAllChannels().get(0);
			// The label appears as the parent folder of the channel in the server's list.
			assertEquals(id, "Good reads ü/One", onServer.getParent().getTitle() + "/" + onServer.getTitle());
		}
	}

	@Test
	public void accountIsSavedAndForgotten() {
		Account account = new Account();
		account.setUserName("ann");
		account.setPassword("secret");
		AccountServiceFactory.getService().addAccount("googleReader", account);
		AccountServiceFactory.getService().save();
		// A separate AccountService that loads from disk shows that save wrote the account, not
		// only the shared instance.
		AccountService read = new AccountService();
		read.load();
		assertEquals("secret", read.getAccount("googleReader").getPassword());

		AccountServiceFactory.getService().removeAccount("googleReader");
		AccountServiceFactory.getService().save();
		// Loading again into the same object must drop the account that was removed on disk.
		read.load();
		assertNull(read.getAccount("googleReader"));
	}

	@Test
	public void commentIsPostedToTheGroup() throws Exception {
		GoogleGroupsService groups = GoogleGroupsService.getInstance();
		// An empty user name is refused even with a password.
		assertFalse(groups.login("", "secret"));
		assertTrue(groups.login("ann", "secret"));
		assertTrue(groups.pasteArticle("Hello ü", "Nice reader, 谢谢"));
		// Reads the group page back over HTTP; the non-ASCII subject and text must appear
		// unchanged, together with the author's name.
		String page = new String(new URL("http://groups.google.com/group/examplegroup").openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<h2>Hello ü</h2><p>by ann</p><pre>Nice reader, 谢谢</pre>"));
	}
}
