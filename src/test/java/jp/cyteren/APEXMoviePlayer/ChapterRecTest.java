/*
 * Drives the chapter and rec list screens through their UI against the StubServer: loading rows
 * after sign-in, playing from a row, dragging a rec by its handle in edit mode, deleting through a
 * row's submenu dialog, and loading while offline. Before each test the server is reset and the
 * app is launched again. recElsewhere and ListsTest.elsewhere add server data the way another
 * device of the user would. Each check covers both what the list shows (titles plus the "Total: N
 * items" header, via assertRows) and what the server stored for u1001 (via stored). The row
 * helpers add the list's header count, because list positions include header rows.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.fragments.BaseFragment;
import jp.cyteren.APEXMoviePlayer.fragments.MovieBaseFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieMP4Frg;

/** The chapter and rec lists: loading, playing from a row, reordering recs, deleting through the row menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterRecTest {

	/**
	 * Set anew by startApp before each test; the offline test replaces it with a second launch.
	 */
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		stubs.StubServer.start().reset();
		// Robolectric clears the system media router between tests while the app's cast router lives on.
		org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
		main = AppRunner.start().get();
	}

	private void signIn() {
		Device.login("alice@example.com", "alice-pass");
	}

	/** Another device of the user keeps a rec, as the player's setrecordpos does. */
	private static void recElsewhere(String cid, int start, int end) throws Exception {
		// For example, recElsewhere("1001", 1000, 4000) sends setrecordpos with a rec of content
		// 1001 from 1000 to 4000 ms, with SampleFlag 0.
		ListsTest.elsewhere("setrecordpos", "<ContentsID>" + cid + "</ContentsID><RecordStartMilliSec>" + start
				+ "</RecordStartMilliSec><RecordEndMilliSec>" + end + "</RecordEndMilliSec><SampleFlag>0</SampleFlag>");
	}

	private static ListView list(BaseFragment f) {
		return f.getView().findViewById(R.id.listGroup);
	}

	/** Waits until the list shows these titles and the header this total. */
	private void assertRows(BaseFragment f, int countId, String... titles) {
		// For example, three titles give "Total: 3 items", and no titles give "Total: 0 items".
		String want = "Total: " + titles.length + " items";
		// The waitFor result is ignored on purpose, so a timeout fails in the assertEquals below
		// and shows both the expected and the actual lists.
		AppRunner.waitFor(() -> ListsTest.titles(f).equals(Arrays.asList(titles)) && ListsTest.count(f, countId).equals(want), 10000);
		assertEquals(Arrays.asList(titles), ListsTest.titles(f));
		assertEquals(want, ListsTest.count(f, countId));
	}

	private View row(BaseFragment f, int i) {
		ListView lv = list(f);
		// i counts data rows only; with one header view, data row 0 is at list position 1.
		return ListsTest.row(lv, lv.getHeaderViewsCount() + i);
	}

	private static List<String> stored(String store) {
		List<String> ids = new ArrayList<>();
		// Each stored entry is a map, and its ContentsID is taken as a string, so the result lists
		// the ids in the server's order.
		for (Object m : (List<?>) stubs.StubServer.start().store("u1001", store)) ids.add(((Map<?, ?>) m).get("ContentsID").toString());
		return ids;
	}

	private static void press(String label) {
		// Each press looks again for the newest dialog that holds listSubItemLayout, so the Yes
		// after Delete must also be found in such a dialog.
		for (Button b : buttons(Device.dialog(R.id.listSubItemLayout).findViewById(R.id.listSubItemLayout)))
			if (label.equals(b.getText().toString())) {
				b.performClick();
				AppRunner.idle();
				return;
			}
		// The first button whose text equals the label is clicked; if none matches, the test fails
		// here.
		throw new AssertionError("no button " + label);
	}

	private static List<Button> buttons(View v) {
		List<Button> out = new ArrayList<>();
		// A depth-first walk in tree order, so the buttons come out in layout order.
		if (v instanceof Button) out.add((Button) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(buttons(((android.view.ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void chapterListLoadsAndPlays() {
		signIn();
		Device.menu(main, R.id.chapterlistView);
		BaseFragment f = main.mListChapterFrg;
		assertRows(f, R.id.chapterlistTotalCount, "Red Harbour");
		// The chapter row shows its bookmark position in h:m:s form.
		assertTrue(((TextView) row(f, 0).findViewById(R.id.chapterPosTextView)).getText().toString().contains("00:00:02"));
		row(f, 0).findViewById(R.id.playButton).performClick();
		// instanceof is false for null, so this also waits for the HLS player fragment to be
		// created.
		assertTrue(AppRunner.waitFor(() -> main.mMovieHLSFrg instanceof MovieBaseFrg, 20000));
	}

	@Test
	public void recListLoadsAndPlays() {
		signIn();
		Device.menu(main, R.id.reclistView);
		BaseFragment f = main.mListRecFrg;
		assertRows(f, R.id.reclistTotalCount, "Green Valley");
		assertEquals("00:00:01", ((TextView) row(f, 0).findViewById(R.id.recTimeTextView)).getText().toString());
		row(f, 0).findViewById(R.id.playButton).performClick();
		assertTrue(AppRunner.waitFor(() -> main.mMovieMP4Frg instanceof MovieBaseFrg, 20000));
	}

	private static MotionEvent ev(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0.
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** The laid-out row view of data row i. */
	private static View shown(ListView lv, int i) {
		// getChildAt indexes only the laid-out rows, so the first visible position is subtracted;
		// with one header and the first visible position 0, data row 1 is child 2.
		return lv.getChildAt(lv.getHeaderViewsCount() + i - lv.getFirstVisiblePosition());
	}

	@Test
	public void recDraggedInEditModeStaysAfterDone() throws Exception {
		recElsewhere("1001", 1000, 4000);
		recElsewhere("1002", 2000, 3000);
		signIn();
		Device.menu(main, R.id.reclistView);
		BaseFragment f = main.mListRecFrg;
		// Newest first: the two recs added here come above the one the server already holds
		// (1003), giving 1002, 1001, 1003.
		assertRows(f, R.id.reclistTotalCount, "Blue Mountain", "Red Harbour", "Green Valley");
		Device.view(main, R.id.editButton).performClick();
		// Gives edit mode time to show the sort handles.
		AppRunner.waitFor(() -> false, 300);

		// The newest rec is dragged by its handle below the oldest one.
		ListView lv = list(f);
		View handle = shown(lv, 0).findViewById(R.id.sortButton);
		assertTrue(handle.isShown());
		// A down, a pause and a move on the handle start the drag; after that the list intercepts
		// the gesture, which is why the next moves go to the list.
		handle.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5, 5));
		Thread.sleep(150);
		handle.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 5, 5));
		AppRunner.waitFor(() -> false, 200);
		for (int i = 1; i <= 2; i++) {
			View target = shown(lv, i);
			// Each move goes to the vertical middle of data row i, so pointToPosition finds that
			// row, and the dragged rec is walked down one row at a time.
			lv.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 10, target.getTop() + target.getHeight() / 2f));
			AppRunner.waitFor(() -> false, 200);
		}
		// The up goes to the handle with its own coordinates; the drop uses the last position the
		// moves reached.
		handle.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5, 5));
		AppRunner.idle();
		// The dragged rec is now last.
		assertEquals(Arrays.asList("Red Harbour", "Green Valley", "Blue Mountain"), ListsTest.titles(f));

		// Leaving edit mode must keep the new order through the reload that follows.
		Device.view(main, R.id.editButton).performClick();
		assertRows(f, R.id.reclistTotalCount, "Red Harbour", "Green Valley", "Blue Mountain");
		// The server keeps recs oldest first.
		assertTrue(AppRunner.waitFor(() -> stored("records").equals(Arrays.asList("1002", "1003", "1001")), 5000));

		// Edit mode left for another screen ends, and pull-to-refresh works again.
		View swipe = f.getView().findViewById(R.id.swipeRefreshLayout);
		Device.view(main, R.id.editButton).performClick();
		// While edit mode is on, pull-to-refresh is disabled.
		assertFalse(swipe.isEnabled());
		Device.view(main, R.id.sideMenuButton).performClick();
		AppRunner.waitFor(() -> false, 400);
		Device.menu(main, R.id.chapterlistView);
		assertTrue(f.isHidden());
		// Opening another screen from the side menu hides the rec list and must end edit mode,
		// which turns pull-to-refresh back on.
		assertTrue(swipe.isEnabled());
	}

	@Test
	public void deleteThroughTheRowMenu() throws Exception {
		recElsewhere("1001", 1000, 4000);
		signIn();
		Device.menu(main, R.id.chapterlistView);
		BaseFragment chp = main.mListChapterFrg;
		assertRows(chp, R.id.chapterlistTotalCount, "Red Harbour");
		// The row menu opens a dialog, and its Delete button then asks for confirmation.
		row(chp, 0).findViewById(R.id.submenuButton).performClick();
		AppRunner.idle();
		press(main.getString(R.string.ListSub_Delete));
		press(main.getString(R.string.General_DialogYes));
		// No titles means an empty list and "Total: 0 items".
		assertRows(chp, R.id.chapterlistTotalCount);
		assertTrue(AppRunner.waitFor(() -> stored("chapters").isEmpty(), 5000));

		Device.view(main, R.id.sideMenuButton).performClick();
		// Gives the side menu time to open before an item is touched.
		AppRunner.waitFor(() -> false, 400);
		Device.menu(main, R.id.reclistView);
		BaseFragment rec = main.mListRecFrg;
		// The rec added here (1001) comes above the one the server held already (1003).
		assertRows(rec, R.id.reclistTotalCount, "Red Harbour", "Green Valley");
		row(rec, 0).findViewById(R.id.submenuButton).performClick();
		AppRunner.idle();
		press(main.getString(R.string.ListSub_Delete));
		press(main.getString(R.string.General_DialogYes));
		assertRows(rec, R.id.reclistTotalCount, "Green Valley");
		// Only the rec that was not deleted is left on the server.
		assertTrue(AppRunner.waitFor(() -> stored("records").equals(Arrays.asList("1003")), 5000));
	}

	@Test
	public void withParentalControlAnOfflineLoadAfterABookmarkMadeInThePlayerKeepsTheOthers() throws Exception {
		// Another device adds a chapter of 1002 at 3000 ms.
		ListsTest.elsewhere("setchapterpos", "<ContentsID>1002</ContentsID><PositionMilliSec>3000</PositionMilliSec><SampleFlag>0</SampleFlag>");
		// Parental control is set in the saved preferences and in the AppConf field both.
		Device.conf().edit().putBoolean("ParentalControl", true).commit();
		AppConf.ParentalControl = true;
		PlaySteps.device();
		signIn();
		Device.menu(main, R.id.chapterlistView);
		BaseFragment chp = main.mListChapterFrg;
		assertRows(chp, R.id.chapterlistTotalCount, "Blue Mountain", "Red Harbour");
		PlaySteps.menu(main, R.id.ppvlistView);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		PlayerControlsTest.shows(main, "00:00:01");
		// The chapter button adds a bookmark for Green Valley (1003) while it plays.
		main.findViewById(R.id.chapterButton).performClick();
		main.onBackPressed();
		assertTrue(AppRunner.waitFor(() -> main.mMovieMP4Frg == null, 10000));
		// The chapter list is opened while offline, so it loads without the network; then the
		// network comes back.
		android.net.NetworkInfo net = LocalPlaybackTest.offline();
		PlaySteps.menu(main, R.id.chapterlistView);
		LocalPlaybackTest.online(net);
		PlaySteps.menu(main, R.id.ppvlistView);
		PlaySteps.menu(main, R.id.chapterlistView);
		// Opening another screen and coming back loads the list again; the bookmark from the
		// player must sit on top, with both older chapters kept.
		assertRows(chp, R.id.chapterlistTotalCount, "Green Valley", "Blue Mountain", "Red Harbour");
		assertEquals(Arrays.asList("1003", "1002", "1001"), stored("chapters"));
	}

	@Test
	public void offlineTheListsLoadWithoutTheirSavedContentsAndARecMadeThenIsUploaded() throws Exception {
		// Content 1003 is saved locally, so it can play offline later.
		LocalPlaybackTest.download("1003", "mp4/sd_001.mp4", "mp4/sd_001.mp4", new byte[] {0, 0, 0, 24});
		PlaySteps.device();
		signIn();
		File root = new File(UserInfo.UserRootDir);
		// Waits until 1003 is a valid contract and both saved list files exist, so deleting them
		// below has an effect.
		assertTrue(AppRunner.waitFor(() -> ListDataManager.getInstance().validKeiyakuMap().containsKey("1003")
				&& new File(root, "contentslist_chp").exists() && new File(root, "contentslist_rec").exists(), 20000));
		android.net.NetworkInfo net = LocalPlaybackTest.offline();
		new File(root, "contentslist_chp").delete();
		new File(root, "contentslist_rec").delete();
		// A new launch while offline, with both saved list files removed, must still load one item
		// in each list.
		main = AppRunner.start().get();
		PlaySteps.menu(main, R.id.chapterlistView);
		assertTrue(AppRunner.waitFor(() -> "Total: 1 items".equals(ListsTest.count(main.mListChapterFrg, R.id.chapterlistTotalCount)), 10000));
		PlaySteps.menu(main, R.id.reclistView);
		assertTrue(AppRunner.waitFor(() -> "Total: 1 items".equals(ListsTest.count(main.mListRecFrg, R.id.reclistTotalCount)), 10000));

		// A rec made offline while no rec list was ever fetched.
		new File(root, "reclist_old").delete();
		PlaySteps.menu(main, R.id.downloadlistView);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		// The first press starts a rec, and the second press, after playback reaches 00:00:01,
		// ends it.
		main.findViewById(R.id.recButton).performClick();
		PlayerControlsTest.shows(main, "00:00:01");
		main.findViewById(R.id.recButton).performClick();
		main.onBackPressed();
		assertTrue(AppRunner.waitFor(() -> main.mMovieMP4Frg == null, 10000));
		// Back online, the rec list reload must show the rec made offline next to the earlier one.
		LocalPlaybackTest.online(net);
		PlaySteps.menu(main, R.id.reclistView);
		assertRows(main.mListRecFrg, R.id.reclistTotalCount, "Green Valley", "Green Valley");
		// Two entries for 1003 on the server show that the offline rec was uploaded.
		assertEquals(Arrays.asList("1003", "1003"), stored("records"));
	}
}
