package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.nio.charset.StandardCharsets;

import jp.cyteren.APEXMoviePlayer.fragments.MovieHLSFrg;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/** Playing a download: the app's local HLS server, with the key from getkeyandiv. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlaybackTest {

	static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"{HLSKEY}\",IV={HLSIV}\n"
			+ "#EXTINF:4.0,\n{ROOTURL}/001/seg000.ts\n#EXTINF:4.0,\n{ROOTURL}/001/seg001.ts\n#EXT-X-ENDLIST\n";

	@Test
	public void downloadedHlsIsServedByTheLocalServerWithTheKeyFromTheServer() throws Exception {
		byte[] seg = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		PlaySteps.download("u1001", "1001", "hls/sd/001", 4, "hls/sd/001/hlsplayer.m3u8", PLAYLIST, "hls/sd/001/seg000.ts", seg);
		MainActivity main = PlaySteps.signIn("alice@example.com", "alice-pass");
		MovieHLSFrg f = PlaySteps.play(main, "Red Harbour", MovieHLSFrg.class);
		ShadowVideoView video = shadowOf((VideoView) f.getView().findViewById(R.id.videoView));
		assertTrue(AppRunner.waitFor(() -> video.getVideoPath() != null, 20000));
		String base = "http://localhost:10007/hlsserver/1001/hls/sd/001/";
		assertEquals(base + "hlsplayer.m3u8", video.getVideoPath());

		String served = new String(PlaySteps.fetch(video.getVideoPath()), StandardCharsets.UTF_8);
		stubs.StubServer srv = stubs.StubServer.start();
		assertTrue(served, served.contains("URI=\"" + base + "keyfile\",IV=0x" + srv.hlsKey("1001", "iv")));
		assertTrue(served, served.contains("\n" + base + "seg000.ts\n"));
		assertFalse("a missing segment is left out", served.contains("seg001.ts"));
		StringBuilder key = new StringBuilder();
		for (byte b : PlaySteps.fetch(base + "keyfile")) key.append(String.format("%02x", b));
		assertEquals(srv.hlsKey("1001", "key").toLowerCase(), key.toString());
		assertArrayEquals(seg, PlaySteps.fetch(base + "seg000.ts"));

		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		AppRunner.idle();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
