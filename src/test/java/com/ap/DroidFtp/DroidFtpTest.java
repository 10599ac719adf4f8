/*
 * Drives the DroidFtp screen end to end under Robolectric. Before each test, setUp fills a fresh
 * temp home with files of fixed sizes and dates, serves it through Apache FtpServer on a free
 * loopback port as "user", saves a server row named "test" pointing there, and sets the download
 * folder. Tests launch the activity with that name and call waitFor, which idles the main looper
 * until background work shows on screen. They then check rows, toasts, dialogs and the real files.
 * SITE CHMOD is added to the server so that chmod can be exercised.
 */
package com.ap.DroidFtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import ftpserver.SiteChmod;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs DroidFtp under Robolectric against Apache FtpServer on 127.0.0.1, serving a temp folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DroidFtpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * home is the user's root on the server, and dl is where the app saves downloads.
	 */
	private File home, dl;
	private FtpServer server;
	/**
	 * Kept so that tests can count the open sessions and drop them from the server side.
	 */
	private Listener listener;
	/**
	 * Zero on the first start, so the server picks a free port. After that it holds the real port,
	 * so restartServer and saveServer reuse it.
	 */
	private int port;
	private DroidFtp activity;
	private ActivityController<DroidFtp> controller;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		dl = tmp.newFolder("dl");
		// These sizes and years fix the sort orders checked later. By date: docs 2018, b 2019, c
		// 2020, a 2021. By size: docs as a folder, then b 100, c 1500, a 3000.
		write("a.txt", 3000, 2021);
		write("b.txt", 100, 2019);
		write("c.txt", 1500, 2020);
		write("docs/notes.txt", 10, 2020);
		write("docs/inner/deep.txt", 20, 2020);
		// Set after the children are written, because writing inside a folder moves its
		// modification time to now.
		new File(home, "docs").setLastModified(date(2018));
		// Rate 0, which Apache FtpServer treats as no transfer limit.
		startServer(0);
		// Runs after startServer, so the saved row carries the port actually bound.
		saveServer("secret");
		// The app's default preferences file, so downloads land in dl.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ap.DroidFtp_preferences", 0)
				.edit().putString("downloadDir", dl.getPath()).commit();
	}

	@After
	public void tearDown() throws Exception {
		// Waits for any open progress dialog to close before stopping the server, so no task is
		// cut off mid-call.
		settle();
		server.stop();
	}

	// The README's start command runs this test and reads the rows it prints.
	@Test
	public void connectListsStartFolder() throws Exception {
		launch();
		for (String row : rows()) System.out.println(row);
		assertEquals("/", text(R.id.dirText));
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "docs/"), names());
		// a.txt has 3000 bytes, which is 2 whole KB (3000 / 1024), and was dated 1 Jan 2021 at
		// midnight.
		assertTrue(rows().get(0).matches("a\\.txt +\\|2021-01-01 00:00\\| +2K"));
	}

	@Test
	public void wrongPasswordOrClosedPortEnds() throws Exception {
		saveServer("wrong");
		// setup rather than launch, because a failed login never sets a list adapter.
		start().setup();
		waitFor(() -> activity.isFinishing());
		assertTrue(ShadowToast.showedToast("Unable to establish connection"));
		// With the server stopped, the second attempt uses the right password and fails only on
		// the closed port.
		server.stop();
		saveServer("secret");
		start().setup();
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void browseEntersGoesUpAndHome() throws Exception {
		launch();
		click("docs/");
		waitFor(() -> names().equals(Arrays.asList("inner/", "notes.txt")));
		assertEquals("/docs", text(R.id.dirText));
		click("inner/");
		waitFor(() -> names().equals(Arrays.asList("deep.txt")));
		// Back moves up one folder, from /docs/inner to /docs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> names().equals(Arrays.asList("inner/", "notes.txt")));
		activity.findViewById(R.id.homeButton).performClick();
		waitFor(() -> names().contains("docs/"));
		assertEquals("/", text(R.id.dirText));
		// docs is still listed after being removed on disk, so entering it fails on the server.
		deleteAll(new File(home, "docs"));
		click("docs/");
		waitFor(() -> ShadowToast.showedToast("Unable to change directory"));
	}

	@Test
	public void headersSortAscendingThenDescending() throws Exception {
		launch();
		// c.txt has 1500 bytes: whole KB 1, shown as 1K rather than the row before's text.
		assertTrue(rows().get(2).endsWith("     1K"));
		// The list starts in ascending name order, so the first click on the name header reverses
		// it: docs/ first and a.txt last. Each later header click sorts ascending, and a second
		// click on the same header sorts descending.
		sortBy(R.id.sortName, "docs/", "c.txt", "b.txt", "a.txt");
		sortBy(R.id.sortDate, "docs/", "b.txt", "c.txt", "a.txt");
		sortBy(R.id.sortDate, "a.txt", "c.txt", "b.txt", "docs/");
		sortBy(R.id.sortSize, "docs/", "b.txt", "c.txt", "a.txt");
		sortBy(R.id.sortSize, "a.txt", "c.txt", "b.txt", "docs/");
	}

	@Test
	public void rotationRewrapsCachedRows() throws Exception {
		write("a_long_file_name.txt", 10, 2020);
		launch();
		// In portrait the name breaks after 14 characters. It is row 1 because "." sorts before
		// "_", so a.txt comes first.
		assertTrue(rows().get(1).startsWith("a_long_file_na\nme.txt "));
		// Removed on disk before rotating. b.txt still shows afterwards, which proves the rows
		// were rewrapped from the cache and not fetched again.
		new File(home, "b.txt").delete();
		// Rotation 1 is 90 degrees, and the wider rows no longer wrap the name.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(1);
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		waitFor(() -> rows().get(1).startsWith("a_long_file_name.txt "));
		assertTrue(names().contains("b.txt"));
	}

	@Test
	public void refreshShowsChanges() throws Exception {
		launch();
		write("new.txt", 5, 2020);
		// Menu item 1 refreshes the listing from the server.
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> names().contains("new.txt"));
		// The first refresh finds the session lost; the next can't read the folder and still ends.
		for (FtpIoSession session : listener.getActiveSessions()) session.closeNow();
		shadowOf(activity).clickMenuItem(1);
		settle();
		shadowOf(activity).clickMenuItem(1);
		settle();
	}

	@Test
	public void downloadFileAsksBeforeOverwriting() throws Exception {
		launch();
		// A file gone since the listing isn't fetched, and leaves later downloads free.
		new File(home, "b.txt").delete();
		// Context item 6 downloads one file.
		contextItem("b.txt", 6);
		settle();
		// Coming back to the screen gets each transfer line only once.
		controller.pause().resume();
		contextItem("a.txt", 6);
		waitFor(() -> ShadowToast.showedToast("Download Successful"));
		assertArrayEquals(bytes(new File(home, "a.txt")), bytes(new File(dl, "a.txt")));
		// Only one line, although b.txt was tried and the screen was paused and resumed.
		assertEquals(Arrays.asList("a.txt Complete"), lines());
		// Changes the local copy, so the next download of a.txt meets an existing file.
		Files.write(new File(dl, "a.txt").toPath(), new byte[] { 1 });
		// Clears the earlier success toast, so the next wait sees only the new one.
		ShadowToast.reset();
		contextItem("a.txt", 6);
		waitFor(() -> dialogSays("Overwrite existing?"));
		ok();
		waitFor(() -> ShadowToast.showedToast("Download Successful"));
		assertArrayEquals(bytes(new File(home, "a.txt")), bytes(new File(dl, "a.txt")));
	}

	@Test
	public void downloadFolderRecursively() throws Exception {
		launch();
		// Context item 12 downloads a folder, rebuilding docs/inner under dl.
		contextItem("docs/", 12);
		waitFor(() -> ShadowToast.showedToast("Download Successful"));
		assertArrayEquals(bytes(new File(home, "docs/inner/deep.txt")), bytes(new File(dl, "docs/inner/deep.txt")));
		assertArrayEquals(bytes(new File(home, "docs/notes.txt")), bytes(new File(dl, "docs/notes.txt")));
	}

	@Test
	public void uploadPicksLocalFileAndAsksBeforeOverwriting() throws Exception {
		// BrowseDir starts in this folder. notes.txt shares its name with the file in docs/, which
		// triggers the overwrite question.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "up.txt").toPath(), "uploaded".getBytes());
		Files.write(new File(storage, "notes.txt").toPath(), "replaced".getBytes());
		launch();
		click("docs/");
		waitFor(() -> names().contains("notes.txt"));
		upload("up.txt");
		// Waits for both the toast and the refreshed listing that now includes up.txt.
		waitFor(() -> ShadowToast.showedToast("Upload Successful") && names().contains("up.txt"));
		assertEquals("uploaded", new String(bytes(new File(home, "docs/up.txt"))));
		upload("notes.txt");
		waitFor(() -> dialogSays("Overwrite existing?"));
		// Reset after the dialog appears but before OK, so only this upload's toast can satisfy
		// the wait.
		ShadowToast.reset();
		ok();
		waitFor(() -> ShadowToast.showedToast("Upload Successful"));
		assertEquals("replaced", new String(bytes(new File(home, "docs/notes.txt"))));
		// A name seen only in docs/ is new in the start folder.
		settle();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> names().contains("docs/"));
		// The start folder has no notes.txt, so no question is asked and the file is written at
		// once.
		upload("notes.txt");
		waitFor(() -> names().contains("notes.txt"));
		assertEquals("replaced", new String(bytes(new File(home, "notes.txt"))));
	}

	@Test
	public void transfersPageCancelsClearsAndFlings() throws Exception {
		// At 20000 bytes a second, the 400000-byte file takes about 20 s, so cancel lands
		// mid-copy.
		restartServer(20000);
		write("big.bin", 400000, 2020);
		launch();
		// Context item 1 starts the transfer whose name appears in downloadName.
		contextItem("big.bin", 1);
		waitFor(() -> "big.bin".equals(text(R.id.downloadName)));
		activity.findViewById(R.id.cancel).performClick();
		waitFor(() -> ShadowToast.showedToast("Download Failed"));
		assertEquals(Arrays.asList("big.bin Failed"), lines());
		activity.findViewById(R.id.clear).performClick();
		assertEquals(0, lines().size());
		android.widget.ViewFlipper flipper = activity.findViewById(R.id.details);
		// A leftward swipe, from the right edge to x 0, shows the flipper's next page. The swipe
		// back returns to page 0.
		fling(flipper.getWidth(), 0);
		assertEquals(1, flipper.getDisplayedChild());
		fling(0, flipper.getWidth());
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void deleteFileAndEmptyFolder() throws Exception {
		new File(home, "empty").mkdir();
		launch();
		// Context item 7 deletes after a confirmation dialog titled with the name.
		contextItem("b.txt", 7);
		assertEquals("Delete b.txt ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ok();
		waitFor(() -> ShadowToast.showedToast("b.txt Deleted") && !names().contains("b.txt"));
		// Context item 4 removes a folder, which works here because empty has no entries.
		contextItem("empty/", 4);
		ok();
		waitFor(() -> !names().contains("empty/"));
		assertFalse(new File(home, "b.txt").exists() || new File(home, "empty").exists());
	}

	@Test
	public void renameOrRefuseEmptyName() throws Exception {
		launch();
		// Context item 8 renames. An empty name is refused with a toast, and the file keeps its
		// name.
		contextItem("b.txt", 8);
		type("");
		assertTrue(ShadowToast.showedToast("b.txt could not be renamed"));
		contextItem("b.txt", 8);
		type("z.txt");
		waitFor(() -> names().contains("z.txt"));
		assertTrue(new File(home, "z.txt").exists());
	}

	@Test
	public void makeDirectoryOrRefuseEmptyName() throws Exception {
		launch();
		// Menu item 3 makes a folder. The refusal toast begins with the empty name, hence the
		// leading space.
		shadowOf(activity).clickMenuItem(3);
		type("");
		assertTrue(ShadowToast.showedToast(" could not be created"));
		shadowOf(activity).clickMenuItem(3);
		type("made");
		waitFor(() -> names().contains("made/"));
		assertTrue(new File(home, "made").isDirectory());
	}

	@Test
	public void chmodSetsModeAndReportsRefusal() throws Exception {
		// Slow server, so big.bin is still copying when chmod is tried a second time.
		restartServer(20000);
		write("data.bin", 10, 2020);
		write("big.bin", 400000, 2020);
		launch();
		contextItem("data.bin", 13);
		type("640");
		// Octal 640 is 6 = rw-, 4 = r-- and 0 = ---.
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, "data.bin").toPath())));
		contextItem("data.bin", 13);
		// 999 is not an octal mode, so the server refuses it and a toast reports the failure.
		type("999");
		assertEquals("Chmod Failed", ShadowToast.getTextOfLatestToast());
		// During a transfer chmod goes through the second session and still reports a refusal.
		contextItem("big.bin", 1);
		waitFor(() -> "big.bin".equals(text(R.id.downloadName)));
		contextItem("data.bin", 13);
		type("999");
		assertEquals("Chmod Failed", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.cancel).performClick();
		waitFor(() -> ShadowToast.showedToast("Download Failed"));
	}

	@Test
	public void viewOpensViewerOrRefusesLargeFile() throws Exception {
		Files.write(new File(home, "lines.txt").toPath(), "one\ntwo\n".getBytes());
		Files.write(new File(home, "page.html").toPath(), "<p>hi</p>".getBytes());
		// A 3-by-2 PNG written with ImageIO, so the viewer's drawable size can be checked.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "png", new File(home, "pic.png"));
		// 512000 bytes is exactly 500 KB (500 × 1024), which the viewer must turn down.
		write("large.png", 512000, 2020);
		launch();
		Intent text = view("lines.txt");
		TextView shown = (TextView) ((android.widget.ScrollView) started(ViewTextFile.class, text)).getChildAt(0);
		assertEquals("one\ntwo\n", shown.getText().toString());
		Intent html = view("page.html");
		android.webkit.WebView web = (android.webkit.WebView) started(ViewHtmlFile.class, html);
		// The loaded data ends with a newline that the file itself doesn't have.
		assertEquals("<p>hi</p>\n", shadowOf(web).getLastLoadDataWithBaseURL().data);
		Intent png = view("pic.png");
		android.widget.ImageView pic = (android.widget.ImageView) started(ViewImageFile.class, png);
		assertEquals(3, pic.getDrawable().getIntrinsicWidth());
		assertEquals(2, pic.getDrawable().getIntrinsicHeight());
		contextItem("large.png", 9);
		waitFor(() -> ShadowToast.showedToast("At this time image view is limited to files < 500Kb"));
	}

	@Test
	public void setAsHomeDirSavesBaseFolder() throws Exception {
		launch();
		// Context item 11 saves the folder as the server's base folder.
		contextItem("docs/", 11);
		assertTrue(ShadowToast.showedToast("Changed home directory to /docs/"));
		click("docs/");
		waitFor(() -> names().contains("inner/"));
		click("inner/");
		waitFor(() -> names().equals(Arrays.asList("deep.txt")));
		// Home now goes to /docs instead of the root.
		activity.findViewById(R.id.homeButton).performClick();
		waitFor(() -> names().equals(Arrays.asList("inner/", "notes.txt")));
		// A fresh launch reads the saved row again and starts in /docs.
		launch();
		assertEquals("/docs", text(R.id.dirText));
		// With the session lost and the server gone, no folder is read and nothing is saved.
		for (FtpIoSession session : listener.getActiveSessions()) session.closeNow();
		server.stop();
		click("inner/");
		waitFor(() -> ShadowToast.showedToast("Unable to change directory"));
		contextItem("inner/", 11);
		assertTrue(ShadowToast.showedToast("Unable to change home directory"));
	}

	@Test
	public void disconnectClosesBothSessions() throws Exception {
		launch();
		contextItem("docs/", 12);
		waitFor(() -> ShadowToast.showedToast("Download Successful"));
		settle();
		// Two sessions: the one used for browsing and the one the folder download opened, both
		// still open.
		assertEquals(2, listener.getActiveSessions().size());
		// Menu item 4 disconnects and ends the screen. The server then sees both sessions close.
		shadowOf(activity).clickMenuItem(4);
		assertTrue(activity.isFinishing());
		waitFor(() -> listener.getActiveSessions().isEmpty());
	}

	@Test
	public void reconnectAfterServerDroppedSession() throws Exception {
		launch();
		for (FtpIoSession session : listener.getActiveSessions()) session.closeNow();
		write("new.txt", 5, 2020);
		// The first action finds the session lost; the next one rebuilds it.
		click("docs/");
		waitFor(() -> ShadowToast.showedToast("Unable to change directory"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// new.txt shows because the rebuilt session lists the folder again.
		waitFor(() -> names().equals(Arrays.asList("a.txt", "b.txt", "c.txt", "docs/", "new.txt")));
		// Only the rebuilt session is open, the dropped one being gone.
		assertEquals(1, listener.getActiveSessions().size());
	}

	// Helpers.

	private void startServer(int rate) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		// Bound to loopback only, so nothing outside the machine reaches the test server.
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		listener = listenerFactory.createListener();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		// The same limit for upload and download. 0 means unlimited, as in setUp.
		authorities.add(new TransferRatePermission(rate, rate));
		user.setAuthorities(authorities);
		factory.getUserManager().save(user);
		CommandFactoryFactory commands = new CommandFactoryFactory();
		// Apache FtpServer looks up SITE subcommands under "SITE_" plus the name, so this handles
		// SITE CHMOD.
		commands.addCommand("SITE_CHMOD", new SiteChmod());
		factory.setCommandFactory(commands.createCommandFactory());
		server = factory.createServer();
		server.start();
		// Read after start, because only then does the listener know the port it bound when 0 was
		// asked.
		port = listener.getPort();
	}

	/** A server whose transfers run at rate bytes a second, so a copy is still running when a test acts. */
	private void restartServer(int rate) throws Exception {
		server.stop();
		startServer(rate);
	}

	private void saveServer(String pass) {
		// Opening the provider makes the helper create the servers table, so the insert below has
		// a table to fill.
		new DroidFtpDbProvider(RuntimeEnvironment.getApplication()).open().close();
		android.database.sqlite.SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("droidftp.db", 0, null);
		// The insert replaces any row with the same name, so saveServer can be called again, as in
		// wrongPasswordOrClosedPortEnds. It uses the current port.
		db.execSQL("INSERT OR REPLACE INTO servers (name, hostname, port, username, pass, basedir) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { "test", "127.0.0.1", port, "user", pass, "" });
		db.close();
	}

	private ActivityController<DroidFtp> start() {
		// The sName extra selects the row that saveServer wrote.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DroidFtp.class).putExtra("sName", "test");
		controller = Robolectric.buildActivity(DroidFtp.class, intent);
		activity = controller.get();
		return controller;
	}

	private void launch() throws Exception {
		start().setup();
		// An adapter appears only once the first listing has arrived.
		waitFor(() -> activity.getListAdapter() != null);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 20 s, idling the main looper each round so that posted
		// results run. It fails the test if the condition never holds.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		fail("timed out");
	}

	/** Waits until the last dialog is gone, so that the screen's work has ended. */
	private void settle() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// With no adapter yet, the list is empty instead of throwing.
		for (int i = 0; activity.getListAdapter() != null && i < activity.getListAdapter().getCount(); i++) {
			rows.add((String) activity.getListAdapter().getItem(i));
		}
		return rows;
	}

	/** The names of the rows, unwrapped, folders with their "/". */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Takes the part before the first "|", trimmed, with wrap breaks removed. For example,
		// "a_long_file_na\nme.txt ..." gives "a_long_file_name.txt".
		for (String row : rows()) names.add(row.split("\\|")[0].trim().replace("\n", ""));
		return names;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The lines of the downloads page. */
	private List<String> lines() {
		android.widget.LinearLayout page = activity.findViewById(R.id.dlLin);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < page.getChildCount(); i++) lines.add(((TextView) page.getChildAt(i)).getText().toString());
		return lines;
	}

	private void click(String name) {
		int row = names().indexOf(name);
		// A name that isn't listed gives row -1.
		activity.getListView().performItemClick(null, row, row);
	}

	/** Long-presses the row, then picks the context menu item. */
	private void contextItem(String name, int itemId) {
		ListView list = activity.getListView();
		int row = names().indexOf(name);
		// Calls the long-click listener directly, so the screen records the row before the menu
		// item acts on it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		activity.onContextItemSelected(new RoboMenuItem(itemId));
	}

	private void sortBy(int header, String... names) throws Exception {
		activity.findViewById(header).performClick();
		waitFor(() -> names().equals(Arrays.asList(names)));
	}

	private void upload(String name) throws Exception {
		// Menu item 2 opens BrowseDir. Its intent is then run in a separate activity.
		shadowOf(activity).clickMenuItem(2);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		BrowseDir browse = Robolectric.buildActivity(BrowseDir.class, pick).setup().get();
		for (int i = 0; i < browse.getListAdapter().getCount(); i++) {
			// File rows carry the bare name, while folder rows end in "/".
			if (browse.getListAdapter().getItem(i).equals(name)) browse.getListView().performItemClick(null, i, i);
		}
		// The picker ends only after a file row is tapped, so a missing name fails here.
		assertTrue(browse.isFinishing());
	}

	private Intent view(String name) throws Exception {
		contextItem(name, 9);
		// The viewer starts only after the file is fetched, hence the wait for the intent.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The content view of the viewer that the intent starts. */
	private android.view.View started(Class<? extends android.app.Activity> viewer, Intent intent) {
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		android.app.Activity shown = Robolectric.buildActivity(viewer, intent).setup().get();
		// The view the viewer passed to setContentView is the first child of the content frame.
		return ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
	}

	private boolean dialogSays(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage());
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so that work posted by the button click runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest dialog's field and presses OK. */
	private void type(String input) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(input);
		ok();
	}

	/** A quick horizontal swipe on the screen, from x to toX. */
	private void fling(float x, float toX) {
		// Three events 10 ms apart at y = 10, with a move halfway, so the gesture is read as a
		// quick horizontal swipe.
		activity.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
		activity.onTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, (x + toX) / 2, 10, 0));
		activity.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, toX, 10, 0));
	}

	private void write(String path, int size, int year) throws Exception {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Bytes depend on the index and the path length, so files of equal size still differ, and
		// a copy matches only its own source.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + path.length());
		Files.write(file.toPath(), data);
		// Set after writing, because the write itself moves the time to now.
		file.setLastModified(date(year));
	}

	private static long date(int year) {
		// Midnight on 1 January in the default time zone, which the listing shows as "YYYY-01-01
		// 00:00".
		return new java.util.GregorianCalendar(year, 0, 1).getTimeInMillis();
	}

	private static byte[] bytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			// A missing file reads as empty, so a byte comparison fails instead of throwing.
			return new byte[0];
		}
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		// Children go first, because File.delete can't remove a folder that still has entries.
		for (int i = 0; children != null && i < children.length; i++) deleteAll(children[i]);
		file.delete();
	}
}
