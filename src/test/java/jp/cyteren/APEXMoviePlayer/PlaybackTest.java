/*
 * Plays one title in each of three streaming formats and follows it to the point where the player
 * is handed its source. Each test signs in, opens a title through PlaySteps.play with the fragment
 * class it expects, and polls with AppRunner.waitFor until the player has something to check. The
 * MP4 and HLS tests read the URL that the shadowed MediaPlayer or VideoView received. The DASH
 * test reads the fragment's private ExoPlayer by reflection and follows it to the licence error.
 * It then uses seekTo and low memory to check that a fresh player is built and shared with
 * DASHPlayer.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;
import java.util.TreeMap;

import jp.cyteren.APEXMoviePlayer.controller.DASHPlayer;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.fragments.MovieDASHFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieHLSFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieMP4Frg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Streaming from a list row: getmovietype, getmoviedetail, then getmovieurl or getdashsession, to the player's source (DASH: to the licence refusal). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

	@Test
	public void streamingMp4PlaysTheFirstFileUrl() {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		// isEmpty is tested first so that player() is only called once a MediaPlayer has been
		// recorded.
		assertTrue(AppRunner.waitFor(() -> !PlaySteps.players.isEmpty()
				&& PlaySteps.player().getState() == ShadowMediaPlayer.State.STARTED, 20000));
		// The shadow's DataSource keeps the URL in a private field named dataSource, so it is read
		// by reflection.
		String src = ReflectionHelpers.getField(PlaySteps.player().getDataSource(), "dataSource");
		// The \w+ segment accepts any word there, so only the fixed parts are pinned: title 1003
		// and its first file, sd_001.
		assertTrue(src, src.matches("https://cms\\.moviestore\\.example/m/u1001/\\w+/1003/mp4/sd_001\\.mp4"));
	}

	@Test
	public void streamingHlsPlaysThePlaylistUrlWithTheSession() throws Exception {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		MovieHLSFrg f = PlaySteps.play(main, "Red Harbour", MovieHLSFrg.class);
		VideoView vv = f.getView().findViewById(R.id.videoView);
		ShadowVideoView video = shadowOf(vv);
		// The path is set after the server calls return, so the test polls for it for up to 20 s.
		assertTrue(AppRunner.waitFor(() -> video.getVideoPath() != null, 20000));
		String path = video.getVideoPath();
		// Only the prefix up to drmsessionvars= and the suffix are checked, so the session value
		// between them can be anything.
		assertTrue(path, path.startsWith("https://cms.moviestore.example/prog/hlsplayer.php?mode=getplaylist&pid=P1001&quality=sd&file=001"
				+ "&sample=0&drmsessionuser=u1001&drmsessionvars=") && path.endsWith("&applicationid=YOUR_APPLICATION_ID&ext=.m3u8"));
		// fetch downloads the playlist itself, which must declare AES-128 encrypted segments.
		assertTrue(new String(PlaySteps.fetch(path)).contains("#EXT-X-KEY:METHOD=AES-128"));
		// The shadow VideoView does not prepare media itself, so the fragment's prepared listener
		// is fired by hand with a bare MediaPlayer; after idling, the fragment must have started
		// the video.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		AppRunner.idle();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void streamingDashLoadsTheManifestAndEndsAtTheRefusedLicence() {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		PlaySteps.avcDecoder();
		MovieDASHFrg f = PlaySteps.play(main, "Blue Mountain", MovieDASHFrg.class);
		PlaySteps.surfaceReady(main);
		// A one-element array lets the lambda store the player it reads, because locals captured
		// by a lambda must be effectively final.
		ExoPlayer[] p = new ExoPlayer[1];
		// The condition reassigns p[0] on every poll and passes only once mExoPlayer exists and
		// has loaded a DashManifest.
		assertTrue(AppRunner.waitFor(() -> (p[0] = ReflectionHelpers.getField(f, "mExoPlayer")) != null
				&& p[0].getCurrentManifest() instanceof DashManifest, 20000));
		String uri = p[0].getCurrentMediaItem().playbackProperties.uri.toString();
		// The literal + signs separate the param fields; \w+ accepts any session and \d+ any value
		// of t.
		assertTrue(uri, uri.matches("https://api\\.service\\.example/dashdownload\\.php\\?param=action-manifest\\+pid-P1002\\+session-\\w+\\+fileno-001&t=\\d+&kidmod=1"));
		// The clip names Widevine: the player posts the CDM's key request to the licence server with
		// the app's parameters; the stand-in refuses, and the player stops at that error, still loading.
		assertTrue(AppRunner.waitFor(() -> p[0].getPlayerError() != null, 20000));
		Throwable e = p[0].getPlayerError();
		while (e.getCause() != null) e = e.getCause();
		assertEquals(403, ((HttpDataSource.InvalidResponseCodeException) e).responseCode);
		// After the error the player is idle while the fragment's loading bar stays visible.
		assertEquals(Player.STATE_IDLE, p[0].getPlaybackState());
		assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(f, "mLoadingBar").getVisibility());
		// start() returns the running server here as in the other tests; get(0) is the first
		// licence request it recorded.
		Map<String, String> asked = stubs.StubServer.start().licenceRequests().get(0);
		// The body is the key request, so only its size is checked; removing it lets the remaining
		// fields be compared whole.
		assertTrue(asked.toString(), Integer.parseInt(asked.remove("bodyBytes")) > 0);
		assertEquals(new TreeMap<>(Map.of("path", "/prog/widevine", "method", "POST", "productid", "P1002", "version", "1.0.0",
				"applicationid", "APPLICATION_ID", "osplatform", "Win32", "osversion", "", "drmsessionuser", "u1001",
				"drmsessionvars", UserInfo.SessionId)), asked);

		// Seeked to the end and back into its file, the stopped player is prepared anew.
		seekTo(main, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
		// Seeking to the last second and then back to second 1 must replace the errored player
		// with a new one that is not idle.
		seekTo(main, 1);
		ExoPlayer again = ReflectionHelpers.getField(f, "mExoPlayer");
		assertNotSame(p[0], again);
		assertNotEquals(Player.STATE_IDLE, again.getPlaybackState());
		// After low memory freed it, a seek hands the new player to the shared wrapper.
		main.onLowMemory();
		// The seek after onLowMemory must build a player and give the same instance to the
		// DASHPlayer singleton.
		seekTo(main, 1);
		ExoPlayer next = ReflectionHelpers.getField(f, "mExoPlayer");
		assertNotNull(next);
		assertSame(next, ReflectionHelpers.getField(DASHPlayer.getInstance(), "mExoPlayer"));
	}

	/** Drags the seek bar to sec and lets go. */
	private static void seekTo(MainActivity main, int sec) {
		SeekBar bar = main.findViewById(R.id.seekBar);
		// The shadow exposes the listener the screen registered; calling start, setProgress and
		// stop in that order replays a touch drag.
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(sec);
		l.onStopTrackingTouch(bar);
		// Lets posted work run before the caller reads the player state.
		AppRunner.idle();
	}
}
