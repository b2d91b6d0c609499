package jp.cyteren.APEXMoviePlayer;

import android.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The user's steps to a playing movie: sign in, find a row, press its play button. */
final class PlaySteps {

	private PlaySteps() {}

	/** Starts the app and signs in with the mail form of the login dialog; returns once the list shows rows. */
	static MainActivity signIn(String mail, String password) {
		try { stubs.StubServer.start().reset(); } catch (Exception e) { throw new IllegalStateException(e); }
		device();
		MainActivity main = AppRunner.start().get();
		android.app.Dialog d = AppRunner.dialog();
		((EditText) d.findViewById(R.id.mailaddressEditText)).setText(mail);
		((EditText) d.findViewById(R.id.passwordEditText)).setText(password);
		d.findViewById(R.id.loginButton).performClick();
		if (!AppRunner.waitFor(() -> AppRunner.dialog() == null && main.findViewById(R.id.ppvlistView) != null, 20000))
			throw new IllegalStateException("not signed in: " + AppRunner.describe(main));
		menu(main, R.id.ppvlistView);
		return main;
	}

	/** Taps a side-menu item (the menu reacts to touch, not to clicks) and waits for rows, if a list. */
	static void menu(MainActivity main, int id) {
		View item = main.findViewById(id);
		for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
			item.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
		AppRunner.waitFor(() -> list(main) != null && list(main).isShown() && list(main).getAdapter() != null
				&& list(main).getAdapter().getCount() > 0, 20000);
	}

	/** The device's media players, newest last; each plays any source for MEDIA_MS. */
	static final java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
	static final int MEDIA_MS = 2000;

	static void device() {
		players.clear();
		// The cast library's router outlives a test in this sandbox; the platform router it calls must exist anew.
		org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		// The device's clock runs only as the test lets it: view animations must not move it on by their length in one step.
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
	}

	/** From now on the device's media players report a video of this size. */
	static void videoSize(int w, int h) {
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			players.add(shadow);
			org.robolectric.util.ReflectionHelpers.setField(shadow, "videoWidth", w);
			org.robolectric.util.ReflectionHelpers.setField(shadow, "videoHeight", h);
		});
	}

	static ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	/** Lets the clock run for ms, as the movie plays. */
	static void playFor(int ms) {
		for (int t = 0; t < ms; t += 100) org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** Waits until the newest media player plays. */
	static boolean started() {
		return AppRunner.waitFor(() -> !players.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED, 20000);
	}

	static String source() {
		return org.robolectric.util.ReflectionHelpers.getField(player().getDataSource(), "dataSource");
	}

	/** The device's H.264 decoder (Robolectric's codec list starts empty), for ExoPlayer to select the video track. */
	static void avcDecoder() {
		org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder().setName("stand-in.avc.decoder")
				.setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 1920, 1080))
						.setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
		com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
	}

	/** The device makes the video surface, which the MP4 and DASH players wait for. */
	static void surfaceReady(MainActivity main) {
		SurfaceView sv = main.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder h = Shadow.<ShadowSurfaceView>extract(sv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new java.util.ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
	}

	/** Lays out a finished download of one quality under the user's folder; files are path, bytes pairs. */
	static java.io.File download(String user, String cid, String filePath, int sec, Object... files) throws java.io.IOException {
		java.io.File dir = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "apexmovie/" + user + "/contents/" + cid);
		for (int i = 0; i < files.length; i += 2) {
			java.io.File f = new java.io.File(dir, (String) files[i]);
			f.getParentFile().mkdirs();
			java.nio.file.Files.write(f.toPath(), files[i + 1] instanceof String
					? ((String) files[i + 1]).getBytes(java.nio.charset.StandardCharsets.UTF_8) : (byte[]) files[i + 1]);
		}
		String[] t = TITLES.get(cid);
		java.nio.file.Files.write(new java.io.File(dir, "contentsdata.xml").toPath(), ("<?xml version=\"1.0\"?><ContentsData><ContentsID>" + cid
				+ "</ContentsID><ContentsName>" + t[0] + "</ContentsName><ProductID>P" + cid + "</ProductID><AdultFlag>0</AdultFlag></ContentsData>").getBytes());
		java.nio.file.Files.write(new java.io.File(dir, "keiyakudata.xml").toPath(), ("<?xml version=\"1.0\"?><DownloadKeiyakuData><ContentsID>" + cid
				+ "</ContentsID><ProductID>P" + cid + "</ProductID><ViewType>1</ViewType><SalesType>1</SalesType><ProductTypeID>1</ProductTypeID><DownloadType>"
				+ t[1] + "</DownloadType><DownloadLimitDate>99999999999999</DownloadLimitDate><PlayLimitDate>99999999999999</PlayLimitDate>"
				+ "<UnSubdate>99999999999999</UnSubdate></DownloadKeiyakuData>").getBytes());
		java.nio.file.Files.write(new java.io.File(dir, "downloadfile.xml").toPath(), ("<?xml version=\"1.0\"?><ArrayOfDownloadQueueItem>"
				+ "<DownloadQueueItem><Quality>sd</Quality><QueueStatus>Finish</QueueStatus><DownloadPercent>100</DownloadPercent>"
				+ "<DownloadDate>20261201120000</DownloadDate><Bitrate>400</Bitrate><DownloadFiles><DownloadFileItem><FilePath>" + filePath
				+ "</FilePath><PlaySec>" + sec + "</PlaySec></DownloadFileItem></DownloadFiles></DownloadQueueItem></ArrayOfDownloadQueueItem>").getBytes());
		return dir;
	}

	/** Name and download type of the titles the tests download, as in stubs/data/catalogue.txt. */
	static final java.util.Map<String, String[]> TITLES = java.util.Map.of("1001", new String[] {"Red Harbour", "phls"},
			"1002", new String[] {"Blue Mountain", "dash"}, "1003", new String[] {"Green Valley", "mp4"}, "1006", new String[] {"Grey Station", "mp4"});

	/** What the app's local server on this URL answers, as the device's player would fetch it (the server may still be starting). */
	static byte[] fetch(String url) {
		byte[][] got = new byte[1][];
		AppRunner.waitFor(() -> {
			try (java.io.InputStream in = new java.net.URL(url).openStream()) {
				got[0] = in.readAllBytes();
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		}, 20000);
		if (got[0] == null) throw new IllegalStateException("nothing served at " + url);
		return got[0];
	}

	/** The app's local server's whole answer, head and body up to its close, to a GET of this URL with this Range (none if null), sent pauseMs after connecting. */
	static String answer(String url, String range, int pauseMs) throws Exception {
		java.net.URL u = new java.net.URL(url);
		try (java.net.Socket s = new java.net.Socket(u.getHost(), u.getPort())) {
			s.setSoTimeout(5000);
			Thread.sleep(pauseMs);
			s.getOutputStream().write(("GET " + u.getPath() + " HTTP/1.1\r\nHost: " + u.getHost() + "\r\n"
					+ (range == null ? "" : "Range: bytes=" + range + "\r\n") + "\r\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}
	}

	/** Opens the Downloaded list from the side menu and waits for its title. */
	static void downloadedList(MainActivity main) {
		if (!Device.view(main, R.id.downloadlistView).isShown()) {
			Device.view(main, R.id.sideMenuButton).performClick();
			AppRunner.waitFor(() -> false, 400);
		}
		Device.menu(main, R.id.downloadlistView);
		String title = main.getString(R.string.PageName_Movies) + "：" + main.getString(R.string.SaleList_Download);
		if (!AppRunner.waitFor(() -> AppRunner.texts(main.getWindow().getDecorView()).contains(title), 20000))
			throw new IllegalStateException("no Downloaded list: " + AppRunner.describe(main));
	}

	/** The list that shows now (hidden screens keep theirs in the window). */
	static ListView list(MainActivity main) {
		return shown(main.getWindow().getDecorView());
	}

	private static ListView shown(View v) {
		if (v.getId() == R.id.listGroup && v.isShown()) return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = shown(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** The row of the list that shows this title, as the adapter draws it. */
	static View row(MainActivity main, String title) {
		View[] found = new View[1];
		AppRunner.waitFor(() -> (found[0] = findRow(main, title)) != null, 20000);
		if (found[0] == null) throw new IllegalStateException("no row " + title + ": " + AppRunner.describe(main));
		return found[0];
	}

	private static View findRow(MainActivity main, String title) {
		ListView lv = list(main);
		ListAdapter a = lv == null ? null : lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			TextView t = v.findViewById(R.id.productTitle);
			if (t != null && title.equals(t.getText().toString())) return v;
		}
		return null;
	}

	/** Presses the row's play button and waits for the player fragment of that type. */
	static <T extends Fragment> T play(MainActivity main, String title, Class<T> type) {
		row(main, title).findViewById(R.id.playButton).performClick();
		return awaitPlayer(main, type);
	}

	static <T extends Fragment> T awaitPlayer(MainActivity main, Class<T> type) {
		Fragment[] f = new Fragment[1];
		if (!AppRunner.waitFor(() -> (f[0] = main.getFragmentManager().findFragmentById(R.id.frame_top)) != null
				&& type.isInstance(f[0]) && f[0].isVisible(), 20000))
			throw new IllegalStateException("no " + type.getSimpleName() + ": " + AppRunner.describe(main));
		return type.cast(f[0]);
	}
}
