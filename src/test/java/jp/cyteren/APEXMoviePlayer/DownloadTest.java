/*
 * Drives each list row's submenu under Robolectric against the local test server. The tests check
 * that HLS, DASH and MP4 downloads finish with the right files on disk, that pausing keeps a
 * partial file and resuming completes it with or without range support, and that deletion asks
 * first. They also cover favourites reaching the server, the limit of three running downloads, and
 * which items a contract allows. signIn installs a SecurityManager whose checkWrite blocks writes
 * to one chosen path suffix until release(). slow() arms that block so a test can see a download
 * part way, and restore() frees it and removes the manager after each test. The helpers open, row,
 * submenu, items and pick walk from the side menu to a row's submenu dialog and its buttons.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;

/** The submenu of a list row: downloading (HLS, DASH, MP4), pausing, resuming and deleting, and favourites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

	/** A download part way, with bytes received. */
	private static final String PART = "Downloading \\([1-9].*%\\)";

	private MainActivity main;
	/**
	 * Path suffix whose writes are held; volatile because checkWrite reads it on the download
	 * threads while the test thread sets it.
	 */
	private static volatile String slowFile;
	/**
	 * Latch that held writers await; null means nothing is held, and one countDown frees every
	 * writer waiting on it at once.
	 */
	private static volatile CountDownLatch gate;

	@Before
	public void signIn() throws Exception {
		// The server is reset before the app starts, so the app's first loads see the server's
		// starting data.
		stubs.StubServer.start().reset();
		main = AppRunner.start().get();
		Device.login("alice@example.com", "alice-pass");
		// The device's part: writing a file whose name ends so waits until release() (or the writer is interrupted).
		System.setSecurityManager(new SecurityManager() {
			// Both permission checks allow everything, so checkWrite is the only check the manager
			// changes.
			@Override public void checkPermission(Permission p) {}
			@Override public void checkPermission(Permission p, Object ctx) {}
			@Override public void checkWrite(String file) {
				// Reads the volatile gate once into a local, so a release() that nulls it between
				// the test and await cannot lead to a null dereference.
				CountDownLatch g = gate;
				// On interrupt the check just returns, so the write goes ahead instead of failing.
				if (g != null && file.endsWith(slowFile)) try { g.await(); } catch (InterruptedException e) { return; }
			}
		});
	}

	@After
	public void restore() {
		// The gate is opened before the manager is removed, so no download thread stays blocked
		// into the next test.
		release();
		System.setSecurityManager(null);
	}

	/**
	 * Counting down frees all waiting writers, and nulling gate lets later writes pass at once; it
	 * does nothing when no gate is armed.
	 */
	private static void release() {
		if (gate != null) gate.countDown();
		gate = null;
	}

	/**
	 * slowFile is set before gate, because checkWrite looks at gate first: once a writer sees the
	 * new latch, it also sees the new suffix. A suffix of ".tmp" holds every temporary file.
	 */
	private static void slow(String name) {
		slowFile = name;
		gate = new CountDownLatch(1);
	}

	/**
	 * Opens the side menu only when its PPV item is hidden, pauses 400 ms for it to slide in, then
	 * touches the item.
	 */
	private void open(int item) {
		if (!Device.view(main, R.id.ppvlistView).isShown()) {
			Device.view(main, R.id.sideMenuButton).performClick();
			AppRunner.waitFor(() -> false, 400);
		}
		Device.menu(main, item);
	}

	/** The row that shows this title on screen (the list scrolled to it), or null. */
	private View row(String title) {
		// The first pass scrolls: if a row's data title matches but lies outside the visible
		// range, setSelection brings it on screen and idle lets the list lay it out.
		ListView lv = main.mListFrg.getView().findViewById(R.id.listGroup);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof Map && title.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("title"))
					&& (i < lv.getFirstVisiblePosition() || i > lv.getLastVisiblePosition())) {
				lv.setSelection(i);
				AppRunner.idle();
			}
		// The second pass searches only the laid-out children, since getChildAt covers the visible
		// rows alone; it returns the first child whose productTitle equals title.
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.productTitle);
			if (t != null && title.equals(t.getText().toString())) return lv.getChildAt(i);
		}
		return null;
	}

	/** The titles of all the rows the list holds. */
	private List<String> titles() {
		ListView lv = main.mListFrg.getView().findViewById(R.id.listGroup);
		List<String> out = new ArrayList<>();
		// Reads the adapter's data maps, not views, so rows off screen are counted too; items that
		// are not maps are skipped.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof Map) out.add(String.valueOf(((Map<?, ?>) lv.getItemAtPosition(i)).get("title")));
		return out;
	}

	/** Waits until the row of this title shows a text that matches regex. */
	private void assertRowShows(String title, String regex) {
		// Polls for up to 15 s. row() scrolls again on each poll, and String.matches must match a
		// text in full, not just part of it.
		assertTrue(title + " shows " + regex, AppRunner.waitFor(() -> {
			View r = row(title);
			return r != null && AppRunner.texts(r).stream().anyMatch(s -> s.matches(regex));
		}, 15000));
	}

	private Dialog submenu(String title) {
		// Waits until no submenu is open, so that a menu still closing from an earlier pick is not
		// returned in place of the new one.
		assertTrue(AppRunner.waitFor(() -> row(title) != null && Device.dialog(R.id.listSubItemLayout) == null, 10000));
		row(title).findViewById(R.id.submenuButton).performClick();
		AppRunner.idle();
		return Device.dialog(R.id.listSubItemLayout);
	}

	/** The items that the row's submenu offers; the menu is closed again. */
	private List<String> items(String title) {
		Dialog d = submenu(title);
		List<String> out = new ArrayList<>();
		ViewGroup g = d.findViewById(R.id.listSubItemLayout);
		for (int i = 0; i < g.getChildCount(); i++) out.add(((Button) g.getChildAt(i)).getText().toString());
		// Closing here leaves no dialog behind, which the next submenu() call waits for.
		d.findViewById(R.id.listSubCloseButton).performClick();
		AppRunner.idle();
		return out;
	}

	/** Opens the row's submenu and taps these items in turn; waits until the menu has closed. */
	private void pick(String title, String... labels) {
		Dialog d = submenu(title);
		for (String label : labels) {
			// The layout is looked up again for each label because a tap can replace the buttons,
			// as "Delete downloaded data" does with its "No" and "Yes" answers.
			ViewGroup g = d.findViewById(R.id.listSubItemLayout);
			View b = null;
			// If several buttons carry the label, the last one is tapped.
			for (int i = 0; i < g.getChildCount(); i++)
				if (label.equals(((Button) g.getChildAt(i)).getText().toString())) b = g.getChildAt(i);
			// The failure lists the texts the menu did offer.
			if (b == null) throw new AssertionError(title + " offers no " + label + ": " + AppRunner.texts(g));
			b.performClick();
			AppRunner.idle();
		}
		// Waiting for the dialog to close shows that the last tap was acted on.
		assertTrue(AppRunner.waitFor(() -> !d.isShowing(), 15000));
	}

	/** Opening a list reloads the favourites in the background; waits until they hold this title. */
	private static void favourite(String cid) {
		// The submenu offers Add or Remove from favorites according to this map, so item checks
		// must wait for it.
		assertTrue(AppRunner.waitFor(() -> ListDataManager.getInstance().favoriteMap().containsKey(cid), 10000));
	}

	private static File file(String cid, String path) {
		// Path under the user's root as contents/<cid>/<path>; with an empty path it is the
		// title's folder itself, as the deletion check uses.
		return new File(UserInfo.UserRootDir + "/contents/" + cid + "/" + path);
	}

	private static byte[] media(String path) throws Exception {
		// The server's source copy of a media file, read from the media folder under the stub.dir
		// system property, to compare downloads with.
		return Files.readAllBytes(Paths.get(System.getProperty("stub.dir"), "media", path));
	}

	private static Map<String, Object> record(String cid) {
		// The HD download record for cid; QueueStatus reads "Finish" or "Waiting".
		// readDownloadDataFile gives null when no record exists, which the LD check relies on.
		return FileController.readDownloadDataFile(cid, "hd");
	}

	@Test
	public void hlsDashAndMp4TitlesDownload() throws Exception {
		open(R.id.ppvlistView);
		// Holds the second MP4 file's temporary writes, so Green Valley stays part done while the
		// two streamed titles can finish.
		slow("/hd_002.mp4.tmp");
		for (String t : new String[] {"Red Harbour", "Blue Mountain", "Green Valley"}) pick(t, "Download (HD)");
		// Green Valley has the first of its two files: the row shows how far it got.
		assertRowShows("Green Valley", PART);
		// Once freed, the held write completes and every title reaches Downloaded.
		release();
		for (String t : new String[] {"Red Harbour", "Blue Mountain", "Green Valley"}) assertRowShows(t, "Downloaded");
		for (String cid : new String[] {"1001", "1002", "1003"}) {
			assertEquals("Finish", record(cid).get("QueueStatus"));
			// Each title also saved its content and contract XML, its summary and its jacket
			// image, none of them empty.
			for (String f : new String[] {"contentsdata.xml", "keiyakudata.xml", "preview/summary.xml", "jacket.jpg"})
				assertTrue(cid + "/" + f, file(cid, f).length() > 0);
		}

		// HLS: the playlist in the local server's form, the segments as served (AES-128).
		String m3u8 = new String(Files.readAllBytes(file("1001", "hls/hd/001/hlsplayer.m3u8").toPath()));
		// The stored playlist keeps the {HLSKEY}, {HLSIV} and {ROOTURL} placeholders that the
		// local server fills in when it serves the playlist.
		assertTrue(m3u8, m3u8.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"{HLSKEY}\",IV={HLSIV}") && m3u8.contains("{ROOTURL}/001/seg001.ts"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		stubs.StubServer srv = stubs.StubServer.start();
		// hex turns the server's key and IV strings into the bytes that AES-CBC needs.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(srv.hlsKey("1001", "key")), "AES"), new IvParameterSpec(hex(srv.hlsKey("1001", "iv"))));
		// Decrypting the stored segment must give the server's media file, which shows the segment
		// is stored as served, still encrypted.
		assertArrayEquals(media("1001/hls/hd/001/seg001.ts"), c.doFinal(Files.readAllBytes(file("1001", "hls/hd/001/seg001.ts").toPath())));
		// DASH: the manifest and each representation's init and media segments.
		assertTrue(file("1002", "dash/hd/001/stream.mpd").length() > 0);
		for (String f : new String[] {"init.mp4", "seg-1.m4s", "seg-2.m4s"})
			assertArrayEquals(f, media("1002/dash/hd/001/video/hd/" + f), Files.readAllBytes(file("1002", "dash/hd/001/video/hd/" + f).toPath()));
		// MP4: both files of the title.
		for (String f : new String[] {"hd_001.mp4", "hd_002.mp4"})
			assertArrayEquals(f, media("1003/mp4/" + f), Files.readAllBytes(file("1003", "mp4/" + f).toPath()));

		open(R.id.downloadlistView);
		// A TreeSet compares the titles without regard to their order in the list.
		TreeSet<String> want = new TreeSet<>(Arrays.asList("Red Harbour", "Blue Mountain", "Green Valley"));
		assertTrue(AppRunner.waitFor(() -> new TreeSet<>(titles()).equals(want), 10000));
	}

	/** Starts Green Valley's download and pauses it part way through its second file. */
	private void pausePartWay() throws Exception {
		open(R.id.ppvlistView);
		// Holds only hd_002's temporary file, so the pause lands during the second file after the
		// first is complete.
		slow("/hd_002.mp4.tmp");
		pick("Green Valley", "Download (HD)");
		assertRowShows("Green Valley", PART);
		pick("Green Valley", "Pause download");
		assertRowShows("Green Valley", "Paused \\([1-9].*");
		// A paused download is recorded as Waiting; it has no status of its own.
		assertEquals("Waiting", record("1003").get("QueueStatus"));
		long part = file("1003", "mp4/hd_002.mp4.tmp").length();
		// The kept part must be longer than zero and shorter than the full file; resuming carries
		// on from this part.
		assertTrue("part of the second file is kept: " + part, part > 0 && part < media("1003/mp4/hd_002.mp4").length);
		// Opening the gate lets the later resume write without blocking.
		release();
	}

	@Test
	public void pausedDownloadResumesWhereItStopped() throws Exception {
		pausePartWay();
		pick("Green Valley", "Resume download");
		assertRowShows("Green Valley", "Downloaded");
		assertEquals("Finish", record("1003").get("QueueStatus"));
		for (String f : new String[] {"hd_001.mp4", "hd_002.mp4"})
			assertArrayEquals(f, media("1003/mp4/" + f), Files.readAllBytes(file("1003", "mp4/" + f).toPath()));
		// The temporary file is gone once the complete file is in place.
		assertFalse(file("1003", "mp4/hd_002.mp4.tmp").exists());
	}

	@Test
	public void resumeFromAServerWithoutRangesTakesTheWholeFile() throws Exception {
		pausePartWay();
		// From here the server ignores Range headers and sends whole files; the byte-for-byte
		// check below fails if the kept part and the whole file are joined.
		stubs.StubServer.start().ignoreRange();
		pick("Green Valley", "Resume download");
		assertRowShows("Green Valley", "Downloaded");
		assertArrayEquals(media("1003/mp4/hd_002.mp4"), Files.readAllBytes(file("1003", "mp4/hd_002.mp4").toPath()));
	}

	@Test
	public void downloadIsDeletedAfterConfirmation() {
		open(R.id.ppvlistView);
		pick("Red Harbour", "Download (HD)");
		assertRowShows("Red Harbour", "Downloaded");
		open(R.id.downloadlistView);
		assertTrue(AppRunner.waitFor(() -> titles().equals(Arrays.asList("Red Harbour")), 10000));
		// Answering No leaves the segments in place.
		pick("Red Harbour", "Delete downloaded data", "No");
		assertTrue(file("1001", "hls/hd/001/seg000.ts").exists());

		pick("Red Harbour", "Delete downloaded data", "Yes");
		// Yes removes the title's whole folder, and the downloaded list empties.
		assertFalse(file("1001", "").exists());
		assertTrue(AppRunner.waitFor(() -> titles().isEmpty(), 10000));
		assertFalse("the app no longer counts it as downloaded", FileController.isDownloaded("1001"));
		open(R.id.ppvlistView);
		// Red Harbour starts out a favourite, so its restored menu offers all three qualities and
		// Remove from favorites.
		favourite("1001");
		assertEquals(Arrays.asList("Download (HD)", "Download (SD)", "Download (LD)", "Remove from favorites"), items("Red Harbour"));
	}

	@Test
	public void favouriteIsAddedAndRemoved() {
		stubs.StubServer srv = stubs.StubServer.start();
		open(R.id.ppvlistView);
		pick("Blue Mountain", "Add to favorites");
		// The user's favourites store on the server now holds 1002 alongside 1001 and 1004, which
		// it held at the start.
		assertEquals(new TreeSet<>(Arrays.asList("1001", "1002", "1004")), new TreeSet<>(((Map<?, ?>) srv.store("u1001", "favorites")).keySet()));

		open(R.id.favoritelistView);
		assertTrue(AppRunner.waitFor(() -> titles().contains("Blue Mountain"), 10000));
		// Waiting for the background reload to hold 1002 makes the submenu offer Remove rather
		// than Add.
		favourite("1002");
		pick("Blue Mountain", "Remove from favorites");
		// Only the two starting favourites remain, in their original order.
		assertTrue(AppRunner.waitFor(() -> titles().equals(Arrays.asList("Yellow River", "Red Harbour")), 10000));
		assertFalse(((Map<?, ?>) srv.store("u1001", "favorites")).containsKey("1002"));
	}

	@Test
	public void atMostThreeDownloadsRunTheRestWait() {
		open(R.id.ppvlistView);
		// A ".tmp" suffix holds every temporary write, so the first three downloads stay running
		// and none finishes.
		slow(".tmp");
		for (String t : new String[] {"Red Harbour", "Blue Mountain", "Green Valley"}) pick(t, "Download (HD)");
		pick("Orange Room", "Download (SD)");
		// The fourth download waits at 0.00% while the other three run, and its SD record is also
		// Waiting.
		assertRowShows("Orange Room", "Waiting \\(0\\.00%\\)");
		assertEquals("Waiting", FileController.readDownloadDataFile("1007", "sd").get("QueueStatus"));
		for (String t : new String[] {"Red Harbour", "Blue Mountain", "Green Valley"}) assertRowShows(t, "Connecting…|Downloading.*");
		release();
		// Once the gate is freed, the waiting download starts and finishes too.
		for (String t : new String[] {"Red Harbour", "Blue Mountain", "Green Valley", "Orange Room"}) assertRowShows(t, "Downloaded");
	}

	@Test
	public void downloadIsOfferedOnlyForADownloadableContract() {
		open(R.id.ppvlistView);
		assertEquals(Arrays.asList("Download (HD)", "Download (SD)", "Download (LD)", "Add to favorites"), items("Blue Mountain"));
		// A rental past its limits is neither downloadable nor playable.
		assertEquals(Arrays.asList("Add to favorites"), items("Grey Station"));
		// A sample row has no contract dates at all.
		open(R.id.samplelistView);
		assertEquals(Arrays.asList("Add to favorites"), items("Green Valley"));
	}

	@Test
	public void aQualityTheTitleLacksIsRefused() {
		open(R.id.ppvlistView);
		pick("Red Harbour", "Download (LD)");
		assertEquals(main.getString(R.string.ListSub_CantDownload), ShadowToast.getTextOfLatestToast());
		// The refused request writes no LD record, and the row shows no download starting.
		assertNull(FileController.readDownloadDataFile("1001", "ld"));
		assertFalse(AppRunner.texts(row("Red Harbour")).stream().anyMatch(s -> s.startsWith("Downloading") || s.startsWith("Connecting")));
	}

	private static byte[] hex(String s) {
		// Each pair of hex digits gives one byte, so "0aff" gives {10, -1}. An odd last digit is
		// dropped, because length / 2 rounds down.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
