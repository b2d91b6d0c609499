/*
 * Checks the player controls on a title of two 2-second MP4 files and what the app posts to the
 * server for them. The controls covered are chapters, recordings, the resume offer, seek previews,
 * clip repeat and shuffle, zoom and the previous-scene button. Most tests start from
 * playGreenValley, press controls with performClick or through the seek bar's listener, then poll
 * the per-user stores of the shared StubServer. The helpers entries and resume read those stores.
 * Positions are in milliseconds, and because each file lasts 2 s, 2000 ms is the first moment of
 * sd_002. A new MediaPlayer in PlaySteps.players shows that the app switched file or clip.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.PlayMovieInfo;
import jp.cyteren.APEXMoviePlayer.fragments.MovieMP4Frg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The player's controls on a streamed title of two 2-second files (Green Valley), and what reaches the server's stores. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControlsTest {

	/**
	 * A single server for the whole class; tests read what the app stored through store(user,
	 * name).
	 */
	static final stubs.StubServer SRV = stubs.StubServer.start();

	/**
	 * Signs in, opens the title, reports the surface ready and requires the MediaPlayer to have
	 * started, so callers begin at 0 s.
	 */
	static MainActivity playGreenValley() {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		return main;
	}

	/** Lets the movie play until the player shows this time (it follows the media player's whole seconds, so a second may be skipped). */
	static void shows(MainActivity main, String time) {
		// The label shows whole seconds as 00:00:SS, so the wait passes on the first poll that
		// shows the wanted time.
		TextView now = main.findViewById(R.id.currentTime);
		assertTrue(AppRunner.waitFor(() -> time.equals(now.getText().toString()), 20000));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> entries(String store) {
		// store returns Object; the chapters and records stores are lists of string maps, hence
		// the unchecked cast.
		return (List<Map<String, String>>) SRV.store("u1001", store);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Map<String, String>> resume() {
		// The resume store maps a key to its fields; for this title the key is "1003|".
		return (Map<String, Map<String, String>>) SRV.store("u1001", "resume");
	}

	@Test
	public void aChapterAndTheResumePositionAreSavedAndTheNextPlayOffersToResume() {
		MainActivity main = playGreenValley();
		// At 00:00:02 the chapter is marked, and leaving the player saves the resume position, so
		// both must hold 2000.
		shows(main, "00:00:02");
		main.findViewById(R.id.chapterButton).performClick();
		main.onBackPressed();
		assertTrue(AppRunner.waitFor(() -> entries("chapters").stream()
				.anyMatch(c -> "1003".equals(c.get("ContentsID")) && "2000".equals(c.get("PositionMilliSec"))), 20000));
		assertTrue(AppRunner.waitFor(() -> resume().containsKey("1003|")
				&& "2000".equals(resume().get("1003|").get("PositionMilliSec")), 20000));

		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		// Opening the same title again must offer to resume, so the test waits for the dialog's
		// yes button.
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialog() != null && AppRunner.dialog().findViewById(R.id.resumeYesButton) != null, 20000));
		Dialog d = AppRunner.dialog();
		// Counts players before the click, so a larger count proves a new MediaPlayer was made for
		// the resumed file.
		int before = PlaySteps.players.size();
		d.findViewById(R.id.resumeYesButton).performClick();
		assertTrue(AppRunner.waitFor(() -> PlaySteps.players.size() > before && PlaySteps.started(), 20000));
		assertTrue("2 s is the start of the second file", PlaySteps.source().endsWith("/1003/mp4/sd_002.mp4"));
	}

	@Test
	public void theAppSentAwayAndBackKeepsOneScreenOffReceiver() throws Exception {
		// The app is started by hand here rather than through signIn, so the shared server is
		// reset first.
		SRV.reset();
		PlaySteps.device();
		ActivityController<MainActivity> app = AppRunner.start();
		MainActivity main = app.get();
		Device.login("alice@example.com", "alice-pass");
		PlaySteps.menu(main, R.id.ppvlistView);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		// A full lifecycle round trip: stop and restart must not register the screen-off receiver
		// a second time.
		app.pause().stop().restart().start().resume();
		AppRunner.idle();
		// Counts distinct receivers whose filter has ACTION_SCREEN_OFF, so one receiver under
		// several filters counts once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).map(w -> w.broadcastReceiver).distinct().count());
	}

	@Test
	public void aRecordingRunsFromItsStartToItsStop() {
		MainActivity main = playGreenValley();
		main.findViewById(R.id.recButton).performClick();
		shows(main, "00:00:02");
		main.findViewById(R.id.recButton).performClick();
		// Recording from the first click at 0 s to the second at 2 s must store a record from 0 to
		// 2000 ms.
		assertTrue(AppRunner.waitFor(() -> entries("records").stream().anyMatch(r -> "1003".equals(r.get("ContentsID"))
				&& "0".equals(r.get("RecordStartMilliSec")) && "2000".equals(r.get("RecordEndMilliSec"))), 20000));
	}

	@Test
	public void aMarkedChapterPlaysFromTheChaptersListAndNextWrapsToTheStartAndTheEndLeavesWithPositionZero() {
		MainActivity main = playGreenValley();
		// The chapter is marked 2.6 s in, inside sd_002, which begins at 2 s.
		PlaySteps.playFor(2600);
		main.findViewById(R.id.chapterButton).performClick();
		main.onBackPressed();
		assertTrue(AppRunner.waitFor(() -> entries("chapters").stream().anyMatch(c -> "1003".equals(c.get("ContentsID"))), 20000));
		// The activity is finished and a new one started, so the chapter list must come from the
		// server.
		main.finish();
		// The next start of the app fetches the chapters with their titles.
		MainActivity next = AppRunner.start().get();
		PlaySteps.menu(next, R.id.chapterlistView);
		PlaySteps.row(next, "Green Valley").findViewById(R.id.playButton).performClick();
		PlaySteps.awaitPlayer(next, MovieMP4Frg.class);
		PlaySteps.surfaceReady(next);
		assertTrue(PlaySteps.started());
		assertTrue("the chapter at 2 s is the start of the second file", PlaySteps.source().endsWith("/sd_002.mp4"));
		// From the last chapter, next wraps to the start of the title, that is sd_001.
		next.findViewById(R.id.nextsceneButton).performClick();
		assertTrue(PlaySteps.started());
		assertTrue(PlaySteps.source().endsWith("/sd_001.mp4"));

		// 4.5 s passes the 4 s end of the two files; leaving at the end stores resume position 0.
		PlaySteps.playFor(4500);
		assertTrue(AppRunner.waitFor(() -> resume().containsKey("1003|") && "0".equals(resume().get("1003|").get("PositionMilliSec")), 20000));
	}

	@Test
	public void seekingShowsThePreviewSheetTileAndPlaysFromThere() {
		MainActivity main = playGreenValley();
		SeekBar bar = main.findViewById(R.id.seekBar);
		ImageView preview = main.findViewById(R.id.previewImage);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		// Progress 3 is set and reported as a user change on every poll until the preview image is
		// visible and has a tile loaded.
		assertTrue(AppRunner.waitFor(() -> {
			bar.setProgress(3);
			l.onProgressChanged(bar, 3, true);
			return preview.getVisibility() == android.view.View.VISIBLE && preview.getDrawable() != null;
		}, 20000));
		// Releasing at 3 s plays from sd_002, since 3 s lies 1 s into the second file.
		l.onStopTrackingTouch(bar);
		assertTrue(PlaySteps.started());
		assertTrue(PlaySteps.source().endsWith("/sd_002.mp4"));
		// The raw position of at least 1000 ms confirms playback went on inside that file.
		assertTrue(AppRunner.waitFor(() -> PlaySteps.player().getCurrentPositionRaw() >= 1000, 20000));

		// The player rebuilt from its saved state keeps the quality, bit rate and product type, and caches the sheets in the same place.
		Fragment f = main.getFragmentManager().findFragmentById(R.id.frame_top);
		// Saves the fragment's state the way a rebuild would, then rebuilds a PlayMovieInfo from
		// the saved string.
		Bundle saved = new Bundle();
		f.onSaveInstanceState(saved);
		PlayMovieInfo was = ReflectionHelpers.getField(f, "mPMInfo");
		// The first tile sheet's file is noted, then every cached sheet is deleted; the wait below
		// needs that file to appear again at the same path.
		File sheet = new File(was.PreviewPathList.get(0).get(0));
		was.deletePreviewAll();
		PlayMovieInfo back = new PlayMovieInfo(saved.getString("PlayMovieInfo"));
		// Quality, BitRate and ProductTypeId must survive the string round trip.
		assertEquals(Arrays.asList("Middle", "400", "1"), Arrays.asList(back.Quality, back.BitRate, back.ProductTypeId));
		assertTrue(AppRunner.waitFor(sheet::exists, 20000));
	}

	@Test
	public void aClipPlaysItsRangeAndRepeatAndShuffleAreKept() {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		PlaySteps.menu(main, R.id.reclistView);
		PlaySteps.row(main, "Green Valley").findViewById(R.id.playButton).performClick();
		PlaySteps.awaitPlayer(main, MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		// The clip opened from the records list is 1 s long, so the seek bar's maximum is 1.
		assertEquals(1, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
		main.findViewById(R.id.repeatButton).performClick();
		assertEquals("a repeat change turns shuffle off", AppConf.Shuffle.OFF, AppConf.RecListShuffle);
		main.findViewById(R.id.shuffleButton).performClick();
		assertEquals(AppConf.Shuffle.ON, AppConf.RecListShuffle);
		assertEquals("shuffle repeats all", AppConf.Repeat.ALL, AppConf.RecListRepeat);
		int before = PlaySteps.players.size();
		PlaySteps.playFor(2500);
		// After 2.5 s the 1 s clip has ended, and with repeat ALL a further MediaPlayer is made
		// for the next clip.
		assertTrue("repeat ALL plays the next clip", AppRunner.waitFor(() -> PlaySteps.players.size() > before, 20000));
	}

	@Test
	public void zoomFillsTheAreaAndZoomingOutFitsTheVideoAgain() {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		// With a 160 by 90 video, fit scales by the smaller ratio and fill by the larger; in a 320
		// by 240 area, fit is 2 for a 320 by 180 surface and fill is 2.67 for 426 by 240.
		PlaySteps.videoSize(160, 90);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		android.view.View area = main.findViewById(R.id.linearVideoLayout), surface = main.findViewById(R.id.surfaceView);
		float fit = Math.min(area.getWidth() / 160f, area.getHeight() / 90f), fill = Math.max(area.getWidth() / 160f, area.getHeight() / 90f);
		// The two scales must differ, otherwise the area has the video's aspect and the toggle
		// would change nothing visible.
		assertTrue(fit != fill);
		assertEquals((int) (160 * fit), surface.getLayoutParams().width);
		main.findViewById(R.id.ratioButton).performClick();
		assertEquals((int) (160 * fill), surface.getLayoutParams().width);
		assertEquals((int) (90 * fill), surface.getLayoutParams().height);
		main.findViewById(R.id.ratioButton).performClick();
		assertEquals((int) (160 * fit), surface.getLayoutParams().width);
		assertEquals((int) (90 * fit), surface.getLayoutParams().height);
	}

	@Test
	public void previousChapterSkipsAChapterJustPlayedAndPlaysOnFromThere() {
		MainActivity main = playGreenValley();
		// A chapter is marked at 1.5 s; 1.7 s more brings playback to 3.2 s, inside sd_002.
		PlaySteps.playFor(1500);
		main.findViewById(R.id.chapterButton).performClick();
		PlaySteps.playFor(1700);
		assertTrue(PlaySteps.source().endsWith("/sd_002.mp4"));
		// The chapter is only 1.7 s back, under 3 s, so previous skips it and plays from 0 in
		// sd_001.
		main.findViewById(R.id.prevsceneButton).performClick();
		assertTrue(PlaySteps.started());
		int n = PlaySteps.players.size();
		// 1.5 s more stays inside the 2 s first file, so no new player may appear.
		PlaySteps.playFor(1500);
		assertEquals("a chapter less than 3 s back is skipped, so play runs on from 0", n, PlaySteps.players.size());
		assertTrue(PlaySteps.source().endsWith("/sd_001.mp4"));
	}

	/** Waits for the player screen that replaces this one and for its clip to play; returns the clip's length in seconds. */
	static int nextClipLength(MainActivity main, android.app.Fragment old) {
		// On the first call old is null, so any fragment in frame_top passes.
		assertTrue(AppRunner.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.frame_top) != old, 20000));
		PlaySteps.awaitPlayer(main, MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		assertTrue(PlaySteps.source().endsWith("/sd_001.mp4"));
		// The seek bar's maximum is the clip's length in seconds.
		return ((SeekBar) main.findViewById(R.id.seekBar)).getMax();
	}

	@Test
	public void previousRecPlaysTheRecordBeforeAndWrapsToTheLast() {
		MainActivity main = playGreenValley();
		main.findViewById(R.id.recButton).performClick();
		shows(main, "00:00:02");
		main.findViewById(R.id.recButton).performClick();
		main.onBackPressed();
		// The 2 s record just made must join one record already in the store, making two.
		assertTrue("a 2 s record beside the 1 s one", AppRunner.waitFor(() -> entries("records").size() == 2, 20000));
		PlaySteps.menu(main, R.id.reclistView);
		PlaySteps.row(main, "Green Valley").findViewById(R.id.playButton).performClick();
		int first = nextClipLength(main, null);
		// The two records last 1 s and 2 s, so 3 minus the first clip's length is the other; two
		// presses of previous give the other record, then wrap back to the first.
		for (int expected : new int[] {3 - first, first}) {
			android.app.Fragment old = main.getFragmentManager().findFragmentById(R.id.frame_top);
			main.findViewById(R.id.prevsceneButton).performClick();
			assertEquals(expected, nextClipLength(main, old));
		}
	}
}
