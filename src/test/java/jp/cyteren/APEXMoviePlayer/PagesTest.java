/*
 * Opens the info, help and policy pages from the side menu and checks the URL each WebView loaded
 * and the info page's loading overlay. Robolectric's WebView loads nothing, so the tests either
 * call the WebViewClient's start and finish callbacks by hand or ask the shadow to run them on
 * every load. One test cancels the login dialog to check the info page and its pull-to-refresh
 * while signed out.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The info, help and policy pages in their WebViews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {
	/**
	 * Expected first URLs of the info and help pages, each checked more than once.
	 */
	static final String INFO = "https://portal.example/info/player.html?client=app";
	static final String GUIDE = "https://portal.example/help/player.html?client=app";

	/**
	 * Each call starts a new activity and signs in with the stub server's account.
	 */
	private static MainActivity signedIn() {
		MainActivity main = AppRunner.start().get();
		Device.login("alice@example.com", "alice-pass");
		return main;
	}

	@Test
	public void infoPageShowsItsOverlayWhileLoading() {
		MainActivity main = signedIn();
		Device.menu(main, R.id.infoView);
		WebView web = (WebView) Device.view(main, R.id.infoWebView);
		assertEquals(INFO, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView loads nothing: the test reports the page's start and end as the engine does
		WebViewClient client = shadowOf(web).getWebViewClient();
		View overlay = Device.view(main, R.id.infoLoadingLayout);
		// The overlay is visible between the page's start and its end, and gone after.
		client.onPageStarted(web, INFO, null);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		client.onPageFinished(web, INFO);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void infoPagePulledSignedOutReloadsAndClearsItsOverlay() throws Exception {
		MainActivity main = AppRunner.start().get();
		// Cancelling the login dialog leaves the app signed out with the menu usable.
		Device.dialog(R.id.mailaddressEditText).findViewById(R.id.cancelButton).performClick();
		AppRunner.idle();
		Device.menu(main, R.id.infoView);
		WebView web = (WebView) Device.view(main, R.id.infoWebView);
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();   // from now on each load starts and ends
		// the user's pull ends in the layout's refresh listener
		Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pulled.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pulled.get(Device.view(main, R.id.swipeRefreshLayout))).onRefresh();
		AppRunner.idle();
		// The pull reloads the same info URL, and since the shadow ran both callbacks, the overlay
		// ends hidden.
		assertEquals(INFO, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, Device.view(main, R.id.infoLoadingLayout).getVisibility());
	}

	@Test
	public void helpSelectorAndPolicyPage() {
		MainActivity main = signedIn();
		Device.menu(main, R.id.helpView);
		WebView help = (WebView) Device.view(main, R.id.helpWebView);
		assertEquals(GUIDE, shadowOf(help).getLastLoadedUrl());
		// The selector button opens a choice list, and Device.choose picks an entry by its label.
		Device.view(main, R.id.selectionButton).performClick();
		AppRunner.idle();
		Device.choose("Terms and privacy");
		assertEquals("https://portal.example/info/rule-dp.html?client=app", shadowOf(help).getLastLoadedUrl());
		assertEquals("Terms and privacy", ((TextView) Device.view(main, R.id.selectionTextView)).getText().toString());
		Device.view(main, R.id.selectionButton).performClick();
		AppRunner.idle();
		Device.choose("User guide");
		// Choosing the guide again takes the help page back to its first URL.
		assertEquals(GUIDE, shadowOf(help).getLastLoadedUrl());

		Device.menu(main, R.id.policyView);
		WebView policy = (WebView) Device.view(main, R.id.policyWebView);
		// The policy page loads from its own host, not the help page's terms URL.
		assertEquals("https://app-portal.example/info/rule-dp.html?client=app", shadowOf(policy).getLastLoadedUrl());
	}
}
