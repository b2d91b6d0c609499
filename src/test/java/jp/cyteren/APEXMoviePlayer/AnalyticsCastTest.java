/*
 * Checks that the app's analytics screen and event hits reach the StubServer with the expected
 * fields, and that the MP4 player's cast button works with the MediaRouter. Both tests first call
 * listShown, which starts the app, signs in and waits for the content list. They then act through
 * play, which clicks a row's play button. hit scans the recorded hits for the first one with a
 * matching type and screen name, and the assertions run only after waitFor has seen it. Receivers
 * is a route provider added to the router, so the test can read what the app asks it to discover.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.cyteren.APEXMoviePlayer.controller.CastManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import stubs.StubServer;

/** The analytics hits, and the cast parts that run without Google Play services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsCastTest {

	/** Presses the play button of the list row that shows this title. */
	private static boolean play(MainActivity main, String title) {
		// Only the rows laid out as children are searched, so a title scrolled out of view is not
		// found and play returns false.
		ListView list = (ListView) Device.view(main, R.id.listGroup);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// performClick returns true only when the button has a click listener, so a row
			// without one also makes play fail.
			if (AppRunner.texts(row).contains(title)) return row.findViewById(R.id.playButton).performClick();
		}
		return false;
	}

	private static MainActivity listShown() {
		MainActivity main = AppRunner.start().get();
		Device.login("alice@example.com", "alice-pass");
		Device.menu(main, R.id.ppvlistView);
		// The list counts as loaded once "Green Valley" appears anywhere among the window's
		// visible texts.
		assertTrue(AppRunner.waitFor(() -> AppRunner.texts(main.getWindow().getDecorView()).contains("Green Valley"), 10000));
		return main;
	}

	private static Map<String, String> hit(String type, String cd) {
		// Hits are checked in the order analyticsHits returns them, and the first match wins; if
		// nothing matches, the result is null.
		for (Map<String, String> h : StubServer.start().analyticsHits())
			if (type.equals(h.get("t")) && cd.equals(h.get("cd"))) return h;
		return null;
	}

	@Test
	public void screenAndEventHitsReachTheCollector() throws Exception {
		StubServer.start().reset();
		MainActivity main = listShown();
		Device.menu(main, R.id.configView);
		assertTrue(AppRunner.waitFor(() -> hit("screenview", "Settings") != null, 10000));
		Map<String, String> h = hit("screenview", "Settings");
		assertEquals("1", h.get("v"));
		assertEquals("UA-00000000-1", h.get("tid"));
		// The client id is kept so the later event hit can be checked against it.
		String cid = h.get("cid");
		assertFalse("the session credential stays in the app", cid.contains(UserInfo.SessionId));
		assertFalse(cid.isEmpty());
		assertEquals("u1001", h.get("uid"));
		assertEquals("com.example.movieplayer", h.get("aid"));
		assertEquals("APEX Movie Player", h.get("an"));
		assertEquals("1.3.5", h.get("av"));

		Device.menu(main, R.id.ppvlistView);
		// The condition never holds, so this call just runs the looper and background work for
		// about a second while the list comes back.
		AppRunner.waitFor(() -> false, 1000);
		assertTrue(play(main, "Green Valley"));
		assertTrue(AppRunner.waitFor(() -> hit("event", "ContentList") != null, 10000));
		h = hit("event", "ContentList");
		assertEquals("Movie", h.get("ec"));
		assertEquals("Play", h.get("ea"));
		assertEquals("P1003", h.get("el"));
		// The event must carry the same client id as the screenview, which shows that both hits
		// belong to one client.
		assertEquals(cid, h.get("cid"));
	}

	/** A route provider of the test: it sees what the app asks the MediaRouter to discover. */
	static class Receivers extends MediaRouteProvider {
		/**
		 * volatile makes a request stored by onDiscoveryRequestChanged on another thread visible
		 * to the test thread.
		 */
		volatile MediaRouteDiscoveryRequest asked;
		Receivers(Context c) { super(c); }
		@Override public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest r) { asked = r; }
	}

	private static boolean asksForCast(Receivers r) {
		String cast = CastMediaControlIntent.categoryForCast("CC1AD845");
		// False while nothing is being discovered (asked is null) or when the selector lacks the
		// cast category built for that receiver id.
		return r.asked != null && r.asked.getSelector().hasControlCategory(cast);
	}

	@Test
	public void playerOffersTheCastRouteButtonAndWatchesRoutes() {
		// Robolectric clears the system router between tests while androidx's MediaRouter lives on
		RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_ROUTER_SERVICE);
		MainActivity main = listShown();
		MediaRouter router = CastManager.getMediaRouter();
		Receivers receivers = new Receivers(main);
		// The provider is added before playback, so it is in place when the player's discovery
		// request arrives.
		router.addProvider(receivers);
		assertTrue(play(main, "Green Valley"));
		assertTrue(AppRunner.waitFor(() -> main.mMovieMP4Frg != null && main.mMovieMP4Frg.isVisible(), 10000));

		MediaRouteButton button = CastManager.getMediaRouteButton();
		// The shared route button must sit inside the player's chromecastLayout and use the
		// selector that CastManager exposes.
		assertSame(Device.view(main, R.id.chromecastLayout), button.getParent());
		assertEquals(CastManager.getMediaRouteSelector(), button.getRouteSelector());
		assertTrue(AppRunner.waitFor(() -> asksForCast(receivers), 5000));

		main.onBackPressed();   // leaving the player lets the routes go
		assertTrue(AppRunner.waitFor(() -> !asksForCast(receivers), 5000));
	}
}
