/*
 * Checks playing downloaded titles. HLS and DASH downloads are served by the app's local HTTP
 * servers on localhost ports 10007 and 10009, an MP4 plays straight from its file, and local play
 * is refused when the server says the contract has ended. download() lays out a finished
 * download's files through PlaySteps and registers it. signIn waits until the contract map holds
 * the title, since local play checks it, and offline() and online() switch the active network of
 * the shadowed ConnectivityManager. The range tests send raw requests through PlaySteps.answer,
 * and assertServed splits each reply at its blank line into head and body.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.VideoView;

import java.nio.charset.StandardCharsets;

import com.google.android.exoplayer2.ExoPlayer;

import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.fragments.MovieDASHFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieHLSFrg;
import jp.cyteren.APEXMoviePlayer.fragments.MovieMP4Frg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Playing a download: the local HLS and DASH servers, an MP4 from its file, the contract and offline checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlaybackTest {

	/**
	 * The form the downloader stores: the local server fills in the three placeholders when
	 * serving. Two segments are listed, though the tests store only seg000.
	 */
	static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"{HLSKEY}\",IV={HLSIV}\n"
			+ "#EXTINF:4.0,\n{ROOTURL}/001/seg000.ts\n#EXTINF:4.0,\n{ROOTURL}/001/seg001.ts\n#EXT-X-ENDLIST\n";

	@Test
	public void downloadedHlsIsServedByTheLocalServerWithTheKeyFromTheServer() throws Exception {
		// Sixteen known bytes, compared byte for byte with what is served.
		byte[] seg = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		download("1001", "hls/sd/001", "hls/sd/001/hlsplayer.m3u8", PLAYLIST, "hls/sd/001/seg000.ts", seg);
		MainActivity main = signIn("1001");
		MovieHLSFrg f = PlaySteps.play(main, "Red Harbour", MovieHLSFrg.class);
		ShadowVideoView video = shadowOf((VideoView) f.getView().findViewById(R.id.videoView));
		assertTrue(AppRunner.waitFor(() -> video.getVideoPath() != null, 20000));
		String base = "http://localhost:10007/hlsserver/1001/hls/sd/001/";
		assertEquals(base + "hlsplayer.m3u8", video.getVideoPath());

		String served = new String(PlaySteps.fetch(video.getVideoPath()), StandardCharsets.UTF_8);
		stubs.StubServer srv = stubs.StubServer.start();
		// The served key URI points at the local server's keyfile, and the IV is the server's hex
		// value with 0x in front.
		assertTrue(served, served.contains("URI=\"" + base + "keyfile\",IV=0x" + srv.hlsKey("1001", "iv")));
		assertTrue(served, served.contains("\n" + base + "seg000.ts\n"));
		// seg001 is listed in the stored playlist but absent on disk, so it must not be served.
		assertFalse("a missing segment is left out", served.contains("seg001.ts"));
		StringBuilder key = new StringBuilder();
		// Writes the served key as lower-case hex to compare it with the server's string.
		for (byte b : PlaySteps.fetch(base + "keyfile")) key.append(String.format("%02x", b));
		assertEquals(srv.hlsKey("1001", "key").toLowerCase(), key.toString());
		assertArrayEquals(seg, PlaySteps.fetch(base + "seg000.ts"));

		// Calling the prepared listener by hand makes the fragment start the video.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		AppRunner.idle();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void downloadedDashIsServedByTheLocalServerWithTheTemplateMadeRelative() throws Exception {
		byte[] init = downloadDash();
		MainActivity main = signIn("1002");
		PlaySteps.downloadedList(main);
		MovieDASHFrg f = PlaySteps.play(main, "Blue Mountain", MovieDASHFrg.class);
		PlaySteps.surfaceReady(main);
		ExoPlayer[] p = new ExoPlayer[1];
		// Polls the fragment's private mExoPlayer until it has a media item; the one-element array
		// lets the lambda keep the player it found.
		assertTrue(AppRunner.waitFor(() -> (p[0] = ReflectionHelpers.getField(f, "mExoPlayer")) != null
				&& p[0].getCurrentMediaItem() != null, 20000));
		String base = "http://localhost:10009/dashserver/1002/dash/sd/001/";
		assertEquals(base + "stream.mpd", p[0].getCurrentMediaItem().playbackProperties.uri.toString());

		String served = new String(PlaySteps.fetch(base + "stream.mpd"), StandardCharsets.UTF_8);
		// The templates are served relative to the MPD's folder, while the saved MPD holds the
		// server's absolute base.
		assertTrue(served, served.contains("initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\""));
		assertArrayEquals(init, PlaySteps.fetch(base + "video/sd/init.mp4"));
	}

	@Test
	public void theLocalHlsServerSendsTheRangeAskedAndGoesOnAfterAFailedRequest() throws Exception {
		byte[] seg = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		download("1001", "hls/sd/001", "hls/sd/001/hlsplayer.m3u8", PLAYLIST, "hls/sd/001/seg000.ts", seg);
		PlaySteps.play(signIn("1001"), "Red Harbour", MovieHLSFrg.class);
		String base = "http://localhost:10007/hlsserver/1001/hls/sd/001/";
		PlaySteps.fetch(base + "hlsplayer.m3u8");

		// Range 2-5 gives 4 bytes from offset 2, with "bytes 2-5/16".
		assertServed(seg, 2, 4, "bytes 2-5/16", PlaySteps.answer(base + "seg000.ts", "2-5", 0));
		// An open range "10-" runs to the last byte: 6 bytes, 10 to 15.
		assertServed(seg, 10, 6, "bytes 10-15/16", PlaySteps.answer(base + "seg000.ts", "10-", 0));
		// A missing segment, then a playlist of a folder that was never downloaded, which gets
		// 403.
		PlaySteps.answer(base + "seg009.ts", null, 0);
		assertTrue(PlaySteps.answer(base.replace("/001/", "/002/") + "hlsplayer.m3u8", null, 0).startsWith("HTTP/1.1 403"));
		// A request that comes late, after a missing segment and a missing playlist.
		assertServed(seg, 0, 16, "200 OK", PlaySteps.answer(base + "seg000.ts", null, 300));
	}

	@Test
	public void theLocalDashServerSendsTheRangeAskedAndGoesOnAfterAFailedRequest() throws Exception {
		// Adds an empty seg-1.m4s to the download.
		byte[] init = downloadDash("dash/sd/001/video/sd/seg-1.m4s", new byte[0]);
		MainActivity main = signIn("1002");
		PlaySteps.downloadedList(main);
		PlaySteps.play(main, "Blue Mountain", MovieDASHFrg.class);
		String base = "http://localhost:10009/dashserver/1002/dash/sd/001/";
		PlaySteps.fetch(base + "stream.mpd");

		int n = init.length;
		assertServed(init, 2, 4, "bytes 2-5/" + n, PlaySteps.answer(base + "video/sd/init.mp4", "2-5", 0));
		// For an init of n bytes, "n-6-" gives the last six; n = 100 would give "bytes 94-99/100".
		assertServed(init, n - 6, 6, "bytes " + (n - 6) + "-" + (n - 1) + "/" + n, PlaySteps.answer(base + "video/sd/init.mp4", (n - 6) + "-", 0));
		// An empty file gives 200 OK with an empty body.
		assertServed(new byte[0], 0, 0, "200 OK", PlaySteps.answer(base + "video/sd/seg-1.m4s", null, 0));
		PlaySteps.answer(base + "video/sd/seg-2.m4s", null, 0);
		assertTrue(PlaySteps.answer(base.replace("/001/", "/002/") + "stream.mpd", null, 0).startsWith("HTTP/1.1 403"));
		// A request that comes late, after an empty segment, a missing one and a missing MPD.
		assertServed(init, 0, n, "200 OK", PlaySteps.answer(base + "video/sd/init.mp4", null, 300));
	}

	/** The answer has this status or range line and, as its body, len bytes of data from off. */
	private static void assertServed(byte[] data, int off, int len, String range, String answer) {
		// With no blank line, indexOf gives -1, so body is 1 and the body > 1 check fails.
		int body = answer.indexOf("\n\n") + 2;
		assertTrue(answer, body > 1 && answer.substring(0, body).contains(range + "\n"));
		// ISO-8859-1 maps each byte to one char, so binary bytes compare unchanged.
		assertEquals(new String(data, off, len, StandardCharsets.ISO_8859_1), answer.substring(body));
	}

	@Test
	public void downloadedMp4PlaysFromItsFileWithoutAServer() throws Exception {
		java.io.File dir = download("1003", "mp4/sd_001.mp4", "mp4/sd_001.mp4", new byte[] {0, 0, 0, 24});
		MainActivity main = signIn("1003");
		PlaySteps.downloadedList(main);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		// The source is the file path itself, not a localhost address.
		assertEquals(new java.io.File(dir, "mp4/sd_001.mp4").getPath(), PlaySteps.source());
	}

	@Test
	public void aDownloadWhoseContractHasEndedIsRefusedAndItsFileNotPlayed() throws Exception {
		// The copy of the contract saved with the download still allows play; getvalidkeiyakulist says it has ended.
		download("1006", "mp4/sd_001.mp4", "mp4/sd_001.mp4", new byte[] {0, 0, 0, 24});
		MainActivity main = signIn("1006");
		// Offline, the app cannot ask the server again and must use what it loaded at sign-in.
		offline();
		PlaySteps.downloadedList(main);
		PlaySteps.row(main, "Grey Station").findViewById(R.id.playButton).performClick();
		// A 2 s pause for the refusal to show.
		AppRunner.waitFor(() -> false, 2000);
		assertEquals(main.getString(R.string.ListControl_Expired), ShadowToast.getTextOfLatestToast());
		assertTrue(PlaySteps.players.isEmpty());
		assertFalse(main.getFragmentManager().findFragmentById(R.id.frame_top) instanceof MovieMP4Frg);
	}

	@Test
	public void aDownloadedMp4StartsOfflineWithNoSavedResumePosition() throws Exception {
		java.io.File dir = download("1003", "mp4/sd_001.mp4", "mp4/sd_001.mp4", new byte[] {0, 0, 0, 24});
		signIn("1003");
		offline();
		// Two levels up from the title's folder is the user's root, where the saved contract map
		// and the resume lists are kept.
		java.io.File root = dir.getParentFile().getParentFile();
		assertTrue(new java.io.File(root, "validkeiyakumap").exists());
		// Removing both resume lists checks that offline play starts without any saved position.
		new java.io.File(root, "resumelist_old").delete();
		new java.io.File(root, "resumelist_new").delete();
		// A fresh activity start while offline.
		MainActivity main = AppRunner.start().get();
		PlaySteps.menu(main, R.id.downloadlistView);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		assertTrue(PlaySteps.started());
		assertEquals(new java.io.File(dir, "mp4/sd_001.mp4").getPath(), PlaySteps.source());
	}

	@Test
	public void aDownloadMadeAfterSignInResumesOfflineWhereAnotherDeviceStopped() throws Exception {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		java.io.File root = download("1003", "mp4/sd_001.mp4", "mp4/sd_001.mp4", new byte[] {0, 0, 0, 24}).getParentFile().getParentFile();
		// Another session stores a resume position of 2000 ms for 1003 on the server.
		ListsTest.elsewhere("setresumepos", "<ContentsID>1003</ContentsID><PositionMilliSec>2000</PositionMilliSec><SampleFlag>0</SampleFlag>");
		// Opening a list loads the lists again, the resume positions of the downloads among them.
		PlaySteps.downloadedList(main);
		assertTrue(AppRunner.waitFor(() -> ListDataManager.getInstance().validKeiyakuMap().containsKey("1003"), 20000));
		// Waits for the resume list to be saved, since offline play can only read it from disk.
		AppRunner.waitFor(() -> new java.io.File(root, "resumelist_old").exists(), 10000);
		offline();
		main = AppRunner.start().get();
		PlaySteps.menu(main, R.id.downloadlistView);
		PlaySteps.play(main, "Green Valley", MovieMP4Frg.class);
		PlaySteps.surfaceReady(main);
		// Offline, the resume question still appears, so the position came from the saved list.
		assertTrue(AppRunner.waitFor(() -> AppRunner.dialog() != null && AppRunner.dialog().findViewById(R.id.resumeYesButton) != null, 20000));
	}

	/** Takes the device off the network; returns the network it had, for online(). */
	static NetworkInfo offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// Clearing the shadow's active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		return net;
	}

	static void online(NetworkInfo net) {
		// Restores the network that offline() returned; passing null keeps the device offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
	}

	/** Lays out a finished download and adds it to the app's list of downloads, as the downloader does when one ends. */
	static java.io.File download(String cid, String filePath, Object... files) throws java.io.IOException {
		java.io.File dir = PlaySteps.download("u1001", cid, filePath, 4, files);
		// Registers the title as the downloader does when a download ends, so the downloaded list
		// shows it.
		FileController.setDownloadList(cid);
		return dir;
	}

	/** Lays out the stand-in's DASH download of 1002, its MPD as the downloader saves it, with these more files; returns its init segment. */
	private static byte[] downloadDash(Object... more) throws java.io.IOException {
		java.nio.file.Path media = java.nio.file.Paths.get(System.getProperty("stub.dir"), "media/1002/dash/sd/001");
		// Filling {BASE} with the server's absolute address gives the MPD as it is saved, so the
		// local server has to make the templates relative itself.
		String mpd = new String(java.nio.file.Files.readAllBytes(media.resolve("stream.mpd")), StandardCharsets.UTF_8)
				.replace("{BASE}", "https://cms.moviestore.example/m/u1001/s1/1002/dash/sd/001");
		byte[] init = java.nio.file.Files.readAllBytes(media.resolve("video/sd/init.mp4"));
		// Alternating path and content entries, the form download takes; the pairs in more are
		// appended after them.
		java.util.List<Object> files = new java.util.ArrayList<>(java.util.List.of("dash/sd/001/stream.mpd", mpd, "dash/sd/001/video/sd/init.mp4", init));
		files.addAll(java.util.List.of(more));
		download("1002", "dash/sd/001", files.toArray());
		return init;
	}

	/** Signs in and waits until the lists' load has brought the contracts of the download, which local play checks. */
	private static MainActivity signIn(String cid) {
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		assertTrue(AppRunner.waitFor(() -> ListDataManager.getInstance().validKeiyakuMap().containsKey(cid), 20000));
		return main;
	}
}
