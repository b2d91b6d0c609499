/*
 * Checks the side menu's content lists under Robolectric against the local test server. The tests
 * cover each list's rows, total, title and thumbnails, search and clear, each list's sort control
 * and the monthly course filter. They also cover pull to refresh, the fallback to the downloaded
 * list when offline, the menu's new-arrival badges, handing a row to the player, paging, and how
 * the XML and JSON decoders treat cut-off or escaped replies. startApp resets the server and the
 * cached download list of FileController's singleton before each test, since that cache lives on
 * across tests in one JVM. downloaded() writes the three record files of a finished download and
 * registers it, so a test can fill the downloaded list without downloading. titles and count read
 * what the adapter draws, and assertRows polls them until they match.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.fragments.BaseFragment;
import jp.cyteren.APEXMoviePlayer.fragments.MovieBaseFrg;
import jp.cyteren.Lib.JsonDecoder;
import jp.cyteren.Lib.XmlDecoder;

/** The seven content lists that the side menu opens, against the stand-in's data for Alice (u1001). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest {

	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		// The server is reset before the app starts, so every test sees the same starting lists.
		stubs.StubServer.start().reset();
		// A new process would know no downloads yet: forget those an earlier test of this JVM left on record.
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(FileController.class, "mInstance"), "mDownloadList", null);
		main = AppRunner.start().get();
	}

	private void alice() {
		// Signs in with the account whose server data the expected lists in these tests match.
		Device.login("alice@example.com", "alice-pass");
	}

	/** Opens the side menu of the shown screen (unless it already shows) and touches an item. */
	private void open(int item) {
		if (!Device.view(main, R.id.ppvlistView).isShown()) {
			Device.view(main, R.id.sideMenuButton).performClick();
			// A 400 ms pause for the menu to slide in.
			AppRunner.waitFor(() -> false, 400);
		}
		Device.menu(main, item);
	}

	/** The titles of the rows the list holds, as its adapter draws them. */
	static List<String> titles(BaseFragment f) {
		List<String> out = new ArrayList<>();
		ListView lv = f.getView().findViewById(R.id.listGroup);
		ListAdapter a = lv.getAdapter();
		// Counts in adapter positions, starting after the header views and stopping before the
		// footers; with no adapter the result is empty.
		for (int i = lv.getHeaderViewsCount(); a != null && i < a.getCount() - lv.getFooterViewsCount(); i++)
			out.add(((TextView) row(lv, i).findViewById(R.id.productTitle)).getText().toString());
		return out;
	}

	static View row(ListView lv, int i) {
		// Builds a fresh view for position i, with no recycled view, so a row can be read even
		// when it is off screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	static String count(BaseFragment f, int id) {
		// Text of a TextView in the fragment, found by id; used for the total, the heading and the
		// course label.
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/** Waits until the list shows these rows and this total. */
	private void assertRows(int total, String... titles) {
		BaseFragment f = main.mListFrg;
		String want = "Total: " + total + " items";
		// The result of the wait is ignored; the two asserts then fail with what is actually shown
		// if it never matched.
		AppRunner.waitFor(() -> titles(f).equals(Arrays.asList(titles)) && count(f, R.id.contlistTotalCount).equals(want), 10000);
		assertEquals(Arrays.asList(titles), titles(f));
		assertEquals(want, count(f, R.id.contlistTotalCount));
	}

	private String title() {
		// The list's heading, such as "Movies：Purchased" with its full-width colon.
		return count(main.mListFrg, R.id.contlistTittleTextView);
	}

	/** A finished download on the device, as ListSubDialog leaves it. */
	private static void downloaded(String cid, String name, String date) {
		// All three contract limits are set to the latest possible time so the download stays
		// valid. QueueStatus Finish marks the download complete, and DownloadDate orders the
		// downloaded list's date sort.
		FileController.writeContentsDataFile(cid, map("ContentsID", cid, "ContentsName", name, "CategoryName", "Travel",
				"AdultFlag", "0", "ProductID", "P" + cid, "ImageURL", "https://cms.moviestore.example/img/" + cid + ".jpg"));
		FileController.writeKeiyakuDataFile(cid, map("ContentsID", cid, "SalesType", "1", "ProductTypeID", "1",
				"DownloadLimitDate", "99991231235959", "PlayLimitDate", "99991231235959", "UnSubdate", "99991231235959"));
		FileController.writeDownloadDataFile(cid, "hd", map("Quality", "hd", "QueueStatus", "Finish", "DownloadPercent", "100",
				"DownloadDate", date, "Bitrate", "800"));
		// Registers cid in FileController's list of downloads.
		FileController.setDownloadList(cid);
	}

	private static HashMap<String, Object> map(String... kv) {
		// Takes alternating key and value arguments; an odd count throws on the last key, which
		// has no value.
		HashMap<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * The default PPV order; "Oldest first" gives exactly its reverse, as the sort test shows.
	 */
	private static final String[] PPV = {"Orange Room", "Green Valley", "Blue Mountain", "Red Harbour", "Grey Station"};
	private static final String[] SAMPLES = {"Purple Night", "Orange Room", "Yellow River", "Green Valley", "Blue Mountain", "Red Harbour", "Grey Station"};

	@Test
	public void eachListTypeShowsItsRowsAndThumbnails() {
		alice();
		// One download, so that the downloaded list and history have Green Valley.
		downloaded("1003", "Green Valley", "20240101120000");
		open(R.id.ppvlistView);
		assertRows(5, PPV);
		assertEquals("Movies：Purchased", title());
		ListView lv = main.mListFrg.getView().findViewById(R.id.listGroup);
		// The header count plus 3 is the fourth data row, Red Harbour in PPV order.
		ImageView thumb = row(lv, lv.getHeaderViewsCount() + 3).findViewById(R.id.imageThumb);
		// The thumbnail loads in the background; the wait lasts until the image is visible and
		// holds a bitmap.
		assertTrue(AppRunner.waitFor(() -> thumb.getVisibility() == View.VISIBLE && thumb.getDrawable() instanceof BitmapDrawable, 10000));
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertEquals(240, b.getWidth());
		// Bits 16 to 23 are the red channel; above 0xa0 at (120, 170) shows that the red image was
		// decoded.
		assertTrue("Red Harbour's thumbnail is red", (b.getPixel(120, 170) >> 16 & 0xff) > 0xa0);

		open(R.id.monthlylistView);
		assertRows(2, "Purple Night", "Yellow River");
		assertEquals("Movies：Monthly", title());
		open(R.id.favoritelistView);
		assertRows(2, "Yellow River", "Red Harbour");
		open(R.id.bookmarklistView);
		assertRows(1, "Blue Mountain");
		open(R.id.historylistView);
		assertRows(1, "Green Valley");
		open(R.id.samplelistView);
		assertRows(7, SAMPLES);
		open(R.id.downloadlistView);
		assertRows(1, "Green Valley");
		assertEquals("Movies：Downloaded", title());

		// A new process lists the finished downloads, also past a record that has no queue status.
		FileController.writeDownloadDataFile("1002", "hd", map("Quality", "hd", "DownloadPercent", "0"));
		// Clearing the cache makes getDownloadList rebuild the list from the records on disk. The
		// 1002 record has no QueueStatus, so it must neither break the scan nor be listed.
		ReflectionHelpers.setField(ReflectionHelpers.getStaticField(FileController.class, "mInstance"), "mDownloadList", null);
		assertEquals(Arrays.asList("1003"), FileController.getDownloadList());
	}

	@Test
	public void searchThenClear() {
		alice();
		open(R.id.ppvlistView);
		assertRows(5, PPV);
		EditText search = main.mListFrg.getView().findViewById(R.id.searchText);
		// The search runs on the Enter key-up event; lower-case "green" still finds Green Valley.
		search.setText("green");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertRows(1, "Green Valley");
		Device.view(main, R.id.clearButton).performClick();
		assertRows(5, PPV);
		// Clear also empties the search field and brings back all five rows.
		assertEquals("", search.getText().toString());
	}

	private void sortBy(int button, String label) {
		// Taps a sort button, lets the choice dialog appear, then picks the label.
		Device.view(main, button).performClick();
		AppRunner.idle();
		Device.choose(label);
	}

	@Test
	public void sortControlsAndCourseFilter() throws Exception {
		alice();
		// Two downloads with different dates give the downloaded list's date sort something to
		// order.
		downloaded("1003", "Green Valley", "20240101120000");
		downloaded("1002", "Blue Mountain", "20240201120000");
		open(R.id.ppvlistView);
		assertRows(5, PPV);
		sortBy(R.id.ractdayButton, "Oldest first");
		assertRows(5, "Grey Station", "Red Harbour", "Blue Mountain", "Green Valley", "Orange Room");

		open(R.id.favoritelistView);
		assertRows(2, "Yellow River", "Red Harbour");
		sortBy(R.id.adddateButton, "Oldest first");
		assertRows(2, "Red Harbour", "Yellow River");

		// A play of 1001 recorded on the server puts Red Harbour first in history, most recent
		// play first.
		elsewhere("setplayhistory", "<ContentsID>1001</ContentsID><SiteKB>1</SiteKB>");
		open(R.id.historylistView);
		assertRows(2, "Red Harbour", "Green Valley");
		sortBy(R.id.playdateButton, "Oldest first");
		assertRows(2, "Green Valley", "Red Harbour");

		open(R.id.samplelistView);
		assertRows(7, SAMPLES);
		sortBy(R.id.opendateButton, "Oldest first");
		List<String> rev = new ArrayList<>(Arrays.asList(SAMPLES));
		java.util.Collections.reverse(rev);
		// "Oldest first" on the samples exactly reverses their default order.
		assertRows(7, rev.toArray(new String[0]));

		open(R.id.downloadlistView);
		assertRows(2, "Blue Mountain", "Green Valley");
		sortBy(R.id.dldateButton, "Oldest first");
		assertRows(2, "Green Valley", "Blue Mountain");

		open(R.id.monthlylistView);
		assertRows(2, "Purple Night", "Yellow River");
		// Choosing a course filters the monthly list to that course's one row and shows the course
		// name.
		sortBy(R.id.monthlyButton, "Classics course");
		assertRows(1, "Yellow River");
		assertEquals("Classics course", count(main.mListFrg, R.id.monthlyTextView));
	}

	/** Another device of Alice's sends a request to the server, as the app does. */
	static void elsewhere(String mode, String fields) throws Exception {
		// The request is an XmlRequest naming user u1001 with the session value that the server's
		// login gives for that user, followed by the caller's fields.
		HttpURLConnection c = (HttpURLConnection) new URL("https://cms.example/prog/movieplayer.php?mode=" + mode).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("<XmlRequest><DRMSessionUser>u1001</DRMSessionUser><DRMSessionVars>" + stubs.StubServer.start().login("u1001")
					+ "</DRMSessionVars>" + fields + "</XmlRequest>").getBytes(StandardCharsets.UTF_8));
		}
		// Reading the reply sends the request; it must carry Status OK.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<Status>OK</Status>"));
	}

	private void pullToRefresh() throws Exception {
		SwipeRefreshLayout s = main.mListFrg.getView().findViewById(R.id.swipeRefreshLayout);
		// Calls the layout's private mListener as a swipe would; reflection needs setAccessible
		// because the field is private.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
	}

	@Test
	public void pullToRefreshFetchesAgain() throws Exception {
		alice();
		open(R.id.favoritelistView);
		assertRows(2, "Yellow River", "Red Harbour");
		// The favourite added on the server is not shown until the refresh; after it, Green Valley
		// comes first.
		elsewhere("setfavoritelist", "<FavoriteList><FavoriteSetData><ContentsID>1003</ContentsID><SiteKB>1</SiteKB>"
				+ "<Action>add</Action></FavoriteSetData></FavoriteList>");
		pullToRefresh();
		assertRows(3, "Green Valley", "Yellow River", "Red Harbour");
	}

	@Test
	public void offlineFallsBackToTheDownloadedList() throws Exception {
		alice();
		downloaded("1003", "Green Valley", "20240101120000");
		open(R.id.ppvlistView);
		assertRows(5, PPV);
		// With no active network, the refresh switches the screen to the downloaded list and its
		// heading.
		shadowOf((ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pullToRefresh();
		assertRows(1, "Green Valley");
		assertEquals("Movies：Downloaded", title());
	}

	@Test
	public void newArrivalBadges() throws Exception {
		// An earlier test's "page seen" marks land a second after its last load; let them pass first.
		Thread.sleep(2500);
		alice();
		// Nothing has been seen yet: each badge counts its whole list (PPV 5, monthly 2, favourites 2,
		// bookmarks 1, chapters 1, recs 1, notices 2), and nothing is downloaded.
		Map<Integer, String> want = new HashMap<>();
		want.put(R.id.ppvlistNewText, "5");
		want.put(R.id.monthlylistNewText, "2");
		want.put(R.id.favoritelistNewText, "2");
		want.put(R.id.bookmarklistNewText, "1");
		want.put(R.id.chapterlistNewText, "1");
		want.put(R.id.reclistNewText, "1");
		want.put(R.id.infoNewText, "2");
		// Waits for the badges to appear, then checks each one; the downloaded badge stays hidden
		// because nothing is downloaded.
		AppRunner.waitFor(() -> Device.view(main, R.id.ppvlistNewText).isShown(), 10000);
		for (Map.Entry<Integer, String> e : want.entrySet()) {
			TextView t = (TextView) Device.view(main, e.getKey());
			assertTrue(t.isShown());
			assertEquals(e.getValue(), t.getText().toString());
		}
		assertTrue(!Device.view(main, R.id.downloadlistNewText).isShown());

		// The list header counts the other lists' arrivals; once seen, the PPV badge goes.
		open(R.id.ppvlistView);
		assertRows(5, PPV);
		TextView top = (TextView) Device.view(main, R.id.newArrivalsText);
		// Expected 9 is the sum of the other badges, 2 + 2 + 1 + 1 + 1 + 2, with PPV's own 5 left
		// out.
		AppRunner.waitFor(() -> top.isShown() && top.getText().toString().equals("9"), 10000);
		assertEquals("9", top.getText().toString());
		// A 1.5 s pause lets the page-seen mark go out before the menu is opened again.
		AppRunner.waitFor(() -> false, 1500);
		Device.view(main, R.id.sideMenuButton).performClick();
		assertTrue(AppRunner.waitFor(() -> Device.view(main, R.id.monthlylistNewText).isShown(), 10000));
		assertTrue(!Device.view(main, R.id.ppvlistNewText).isShown());
	}

	@Test
	public void playFromARowHandsOnToThePlayer() {
		alice();
		main.getApplication().getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);  // see AnalyticsCastTest
		open(R.id.ppvlistView);
		assertRows(5, PPV);
		ListView lv = main.mListFrg.getView().findViewById(R.id.listGroup);
		// The fourth data row is Red Harbour (1001).
		row(lv, lv.getHeaderViewsCount() + 3).findViewById(R.id.playButton).performClick();
		// Playing first records the title in the server's history, then the player fragment
		// appears.
		assertTrue(AppRunner.waitFor(() -> ((Map<?, ?>) stubs.StubServer.start().store("u1001", "history")).containsKey("1001"), 10000));
		assertTrue(AppRunner.waitFor(() -> main.mMovieHLSFrg instanceof MovieBaseFrg, 20000));
	}

	@Test
	public void aCutOffReplyReadsAsNoReply() {
		String cut = "<MoviePlayerGetFavoriteListResponse><Status>OK</Sta";
		// A reply cut off mid-tag decodes to an empty map and a null result, never to a partial
		// one.
		assertTrue(XmlDecoder.createXmlMap(cut).isEmpty());
		assertNull(XmlDecoder.decode(cut));
	}

	@Test
	public void jsonRepliesDecode() {
		JsonDecoder json = new JsonDecoder();
		Map<?, ?> m = (Map<?, ?>) json.decode("{\n  \"na\\u006de\\\"\": \"a\\tb\\nc \\u0024\",\n  \"list\": [ ],\n  \"map\": {}\n}");
		assertEquals("a\tb\nc $", m.get("name\""));
		assertEquals(Arrays.asList(), m.get("list"));
		assertEquals(new HashMap<>(), m.get("map"));
		// Array numbers come back as strings.
		assertEquals(Arrays.asList("1", "2"), json.decode("[1, 2]"));
	}

	@Test
	public void pagesOfTwentyRows() {
		// Carol (u1003) bought 25 titles; the list asks for 20 rows, then for the rest as it shows them.
		Device.login("carol@example.com", "carol-pass");
		open(R.id.ppvlistView);
		String[] all = new String[25];
		// The titles run from Title 2001 to Title 2025 in order. All 25 rows and the total must be
		// present, so the page after the first twenty has to have been fetched.
		for (int i = 0; i < 25; i++) all[i] = "Title " + (2001 + i);
		assertRows(25, all);
	}
}
