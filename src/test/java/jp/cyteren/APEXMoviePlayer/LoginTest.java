/*
 * Drives MainActivity under Robolectric against a stub server that each test resets before the app
 * starts. Sign-ins by mail form, PIN and the partner web flow are judged together on the static
 * UserInfo flags, the side menu and the stored session name. Sign-outs are judged by the flag
 * clearing, the login dialog coming back and the stored session version being emptied. The
 * forced-logout tests sign in, open two lists, then reset the stub server so it forgets the
 * session, and let the next request or session check end it.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.fragments.BaseFragment;

/** Signing in (mail, PIN, partner), the wrong and empty forms, logging out, and the forced logouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	/**
	 * Kept so that tests can recreate, pause and resume the very activity that main points to.
	 */
	private ActivityController<MainActivity> ctl;
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		// Each test starts from a stub server with no sessions, so a sign-in from an earlier test
		// cannot count here.
		stubs.StubServer.start().reset();
		ctl = AppRunner.start();
		main = ctl.get();
	}

	/**
	 * The mail field marks the login dialog, and the test fails at once if the start did not show
	 * it.
	 */
	private Dialog login() {
		Dialog d = Device.dialog(R.id.mailaddressEditText);
		assertNotNull("the start shows the login dialog", d);
		return d;
	}

	/** The side menu of the shown screen names the user and offers logout. */
	private void assertSignedInAs(String name) {
		assertTrue(UserInfo.Authorized);
		assertEquals(name, UserInfo.UserName);
		assertNull(Device.dialog(R.id.mailaddressEditText));
		assertEquals(name, ((TextView) Device.view(main, R.id.userNameText)).getText().toString());
		assertTrue(Device.view(main, R.id.sideLogoutButton).isShown());
		// A missing key reads as "", so this passes only if the name itself was stored under
		// DRMSessionName.
		assertEquals(name, main.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("DRMSessionName", ""));
	}

	private void assertSignedOut() {
		// Logout finishes off the test thread, so this polls up to 10 s for both the cleared flag
		// and the returned dialog.
		assertTrue(AppRunner.waitFor(() -> !UserInfo.Authorized && Device.dialog(R.id.mailaddressEditText) != null, 10000));
		// The default "x" makes an absent key fail: only a present, empty DRMSessionVers passes.
		assertEquals("", main.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("DRMSessionVers", "x"));
	}

	@Test
	public void signInWithMailAndPassword() {
		Device.login("alice@example.com", "alice-pass");
		assertSignedInAs("Alice");
	}

	@Test
	public void signInWithPin() {
		// Switches the dialog to its PIN form, where the stub server maps code 222222 to the user
		// Bob.
		Dialog d = login();
		d.findViewById(R.id.pinAuthTextView).performClick();
		((EditText) d.findViewById(R.id.pincodeEditText)).setText("222222");
		d.findViewById(R.id.pinLoginButton).performClick();
		assertTrue(AppRunner.waitFor(() -> UserInfo.Authorized, 10000));
		// The condition is never true, so this only lets 500 ms pass for the side menu to show the
		// name after the flag flips.
		AppRunner.waitFor(() -> false, 500);
		assertSignedInAs("Bob");
	}

	@Test
	public void partnerSignInEndsOnTheFinishPage() throws Exception {
		Dialog d = login();
		d.findViewById(R.id.rakutenAuthTextView).performClick();
		d.findViewById(R.id.rakutenLoginButton).performClick();
		WebView wv = d.findViewById(R.id.rakutenWebView);
		String start = shadowOf(wv).getLastLoadedUrl();
		// The partner form's address is the rest of the start URL after "url=", taken as it is
		// without decoding.
		assertTrue(start, start.startsWith("https://videosite.example/proc/rakuten_setredirect.php?url="));
		// The browser's part: the partner's form, sent with the user's mail and password, ends on the finish URL.
		URL form = new URL(start.substring(start.indexOf("url=") + 4));
		HttpURLConnection c = (HttpURLConnection) form.openConnection();
		// Redirects are not followed so that the first reply's Location header, the finish URL,
		// can be read.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write("mail=alice%40example.com&password=alice-pass".getBytes(StandardCharsets.UTF_8));
		}
		String finish = c.getHeaderField("Location");
		assertTrue(finish, finish.contains("mode=rakutenlogin_finish&"));
		// Robolectric's WebView loads nothing, so the client is told by hand that the finish page
		// ended, as the engine would.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, finish);
		assertTrue(AppRunner.waitFor(() -> UserInfo.Authorized, 10000));
		AppRunner.waitFor(() -> false, 500);
		assertSignedInAs("Alice");
	}

	@Test
	public void wrongPasswordAndEmptyFieldKeepTheDialog() {
		Dialog d = login();
		EditText mail = d.findViewById(R.id.mailaddressEditText), pass = d.findViewById(R.id.passwordEditText);
		mail.setText("alice@example.com");
		pass.setText("wrong");
		d.findViewById(R.id.loginButton).performClick();
		String wrong = main.getString(R.string.LoginForm_IncorrectUserOrPassword);
		// A failed sign-in is reported only by this toast, so the test waits for its text and then
		// checks the dialog stayed.
		assertTrue(AppRunner.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(UserInfo.Authorized);
		assertTrue(d.isShowing());

		// An empty field sends nothing and says nothing.
		ShadowToast.reset();
		// Only the password is emptied; the mail field still holds the address.
		pass.setText("");
		d.findViewById(R.id.loginButton).performClick();
		// Nothing is expected to happen, so the full second is waited out before checking that no
		// toast appeared.
		AppRunner.waitFor(() -> false, 1000);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(UserInfo.Authorized);
		assertTrue(d.isShowing());
	}

	@Test
	public void logoutFromTheSideMenu() {
		Device.login("alice@example.com", "alice-pass");
		Device.view(main, R.id.sideLogoutButton).performClick();
		Device.press(AlertDialog.BUTTON_POSITIVE);
		assertSignedOut();
		assertEquals(main.getString(R.string.General_LogoutDone), ShadowToast.getTextOfLatestToast());
	}

	/** Turning the device: the old screen's daily check ends, the new screen runs its own, and logout still works. */
	@Test
	public void afterRotationOneSessionCheckRunsAndLogoutWorks() {
		Device.login("alice@example.com", "alice-pass");
		// The old thread is captured before recreate replaces main and its fields.
		Thread first = main.mCheckSessionThread;
		main = ctl.recreate().get();
		AppRunner.idle();
		// The old activity's check must stop within 5 s while the new one's runs, so exactly one
		// check is alive.
		assertTrue(AppRunner.waitFor(() -> !first.isAlive(), 5000));
		assertTrue(main.mCheckSessionThread.isAlive());
		Device.view(main, R.id.sideLogoutButton).performClick();
		Device.press(AlertDialog.BUTTON_POSITIVE);
		assertSignedOut();
	}

	@Test
	public void logoutFromSettings() {
		Device.login("alice@example.com", "alice-pass");
		Device.menu(main, R.id.configView);
		assertTrue(main.mConfigFrg.isVisible());
		// The settings screen has its own logout button, reached through the config fragment's
		// view.
		main.mConfigFrg.getView().findViewById(R.id.logoutButton).performClick();
		Device.press(AlertDialog.BUTTON_POSITIVE);
		assertSignedOut();
	}

	/** Signs in, opens two lists, then the server forgets the session. */
	private void sessionEndsOn(int first, int last, Supplier<BaseFragment> shown) throws Exception {
		Device.login("alice@example.com", "alice-pass");
		Device.menu(main, first);
		Device.menu(main, last);
		// The supplier is read on each poll because the fragment field may still be null when
		// waiting starts.
		assertTrue(AppRunner.waitFor(() -> shown.get() != null && shown.get().isVisible(), 5000));
		// Resetting drops every session, so the next request with the old session is answered as
		// invalid.
		stubs.StubServer.start().reset();
	}

	private void sessionEndsOnTheList() throws Exception {
		sessionEndsOn(R.id.chapterlistView, R.id.ppvlistView, () -> main.mListFrg);
	}

	/** After a forced logout the list screen is the one shown, under the login dialog. */
	private void assertOnlyTheListShows() {
		assertTrue(main.mListFrg.isVisible());
		// The blank and chapter screens must both be hidden, not just covered by the list.
		for (BaseFragment f : new BaseFragment[] {main.mBlankFrg, main.mListChapterFrg}) assertTrue(f.isHidden());
	}

	@Test
	public void invalidSessionReplyForcesLogout() throws Exception {
		sessionEndsOnTheList();
		// This tap sends a request with the forgotten session, and the invalid reply must log the
		// user out.
		Device.view(main, R.id.clearButton).performClick();
		assertSignedOut();
		assertOnlyTheListShows();
	}

	private void dailySessionCheck() throws Exception {
		// checkSession is private, so reflection calls it at once on the test thread instead of
		// waiting a day.
		Method check = MainActivity.class.getDeclaredMethod("checkSession");
		check.setAccessible(true);
		check.invoke(main);
	}

	@Test
	public void dailySessionCheckNgForcesLogout() throws Exception {
		sessionEndsOnTheList();
		dailySessionCheck();
		assertSignedOut();
		assertOnlyTheListShows();
	}

	@Test
	public void forcedLogoutWhilePausedChangesScreensOnResume() throws Exception {
		sessionEndsOn(R.id.ppvlistView, R.id.chapterlistView, () -> main.mListChapterFrg);
		// Paused first, so the forced logout arrives while the activity cannot change screens.
		ctl.pause();
		dailySessionCheck();
		assertTrue(AppRunner.waitFor(() -> !UserInfo.Authorized, 10000));
		AppRunner.waitFor(() -> false, 300);
		// The chapter screen still shows while paused; the switch is deferred to resume.
		assertFalse("no screen changes while paused", main.mListChapterFrg.isHidden());
		ctl.resume();
		AppRunner.waitFor(() -> false, 300);
		assertOnlyTheListShows();
		// After resume the list shows and the login dialog is up again.
		assertNotNull(Device.dialog(R.id.mailaddressEditText));
	}
}
