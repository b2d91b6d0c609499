/*
 * Checks the update flow driven by the versions the server reports. A latest version above the
 * app's shows a notice that can be held off. A minimum above it hides the cancel button and forces
 * a download through DownloadManager, then an install from a content URI, then an exit. The @After
 * puts the server's versions back for later tests. Robolectric's DownloadManager fetches nothing,
 * so the second test plays the download service: it copies the URL to the request's destination,
 * marks it successful and delivers ACTION_DOWNLOAD_COMPLETE to each receiver registered for it.
 */
package jp.cyteren.APEXMoviePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServer;

/** The update notice of getplayerversion, the download of the new version and its install. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
	/**
	 * exitStatus records the app's exit; the forced update must end with status 0.
	 */
	@Rule public Device device = new Device();

	@After
	public void currentVersionAgain() {
		// The server is shared across tests, so the current version is restored with no update
		// pending.
		StubServer.start().setLatestVersion("1.3.5");
		StubServer.start().setMinimumVersion("1.0.0");
	}

	private static Dialog notice() {
		// The wait's result is ignored, so the method returns null when no notice appears within
		// 10 s.
		AppRunner.waitFor(() -> Device.dialog(R.id.noticeTitle) != null, 10000);
		return Device.dialog(R.id.noticeTitle);
	}

	@Test
	public void noticeCanBeHeldOff() {
		// 1.4.0 is above the app's 1.3.5, so a notice is shown but can be cancelled.
		StubServer.start().setLatestVersion("1.4.0");
		ActivityController<MainActivity> app = AppRunner.start();
		Dialog d = notice();
		assertEquals("Update available", ((TextView) d.findViewById(R.id.noticeTitle)).getText().toString());
		assertEquals("A new version of the player is available.\nPlease update.",
				((TextView) d.findViewById(R.id.noticeMessage)).getText().toString());
		d.findViewById(R.id.cancelButton).performClick();
		AppRunner.idle();
		assertNull(Device.dialog(R.id.noticeTitle));

		app.pause().resume();   // every resume asks again; the notice stays held off
		// A condition that is never true just idles the app for 2 s, giving a late notice time to
		// appear.
		AppRunner.waitFor(() -> false, 2000);
		assertNull(Device.dialog(R.id.noticeTitle));
	}

	@Test
	public void shutdownDownloadsAndInstallsTheNewVersion() throws Exception {
		StubServer.start().setLatestVersion("1.4.0");
		// A minimum of 1.4.0 makes the update required, so the notice has no cancel button.
		StubServer.start().setMinimumVersion("1.4.0");
		Application ctx = RuntimeEnvironment.getApplication();
		MainActivity main = AppRunner.start().get();
		Dialog d = notice();
		assertEquals(View.GONE, d.findViewById(R.id.cancelButton).getVisibility());
		shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// as on a device, the public folders lie in the external storage (Robolectric puts them elsewhere)
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		d.findViewById(R.id.updateButton).performClick();
		AppRunner.idle();
		// The update click shows a spinner while the download is pending.
		assertEquals(View.VISIBLE, Device.dialog(R.id.loadingSpinner).findViewById(R.id.loadingSpinner).getVisibility());

		// the system's download service: fetch the request's URL into its destination, then report
		ShadowDownloadManager dm = shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, dm.getRequestCount());
		long id = 0;
		while (dm.getRequest(id) == null) id++;
		DownloadManager.Request req = dm.getRequest(id);
		assertEquals("https://movieshop.example/app/movieplayer-1.4.0.apk", shadowOf(req).getUri().toString());
		File apk = new File(shadowOf(req).getDestination().getPath());
		apk.getParentFile().mkdirs();
		// The test fetches the request's URL itself and writes it to the destination the app
		// chose.
		try (InputStream in = new URL(shadowOf(req).getUri().toString()).openStream()) {
			Files.copy(in, apk.toPath());
		}
		shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// delivered as a device does to a receiver registered by an activity: with the activity as context
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		for (ShadowApplication.Wrapper w : shadowOf(ctx).getRegisteredReceivers())
			if (w.intentFilter.hasAction(done.getAction())) w.broadcastReceiver.onReceive(main, done);
		AppRunner.idle();

		// The completed download must start an ACTION_VIEW install of a content URI from the app's
		// file provider with read permission granted, then the app exits.
		Intent install = shadowOf(ctx).getNextStartedActivity();
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content", install.getData().getScheme());
		assertEquals("jp.cyteren.android.dugaplayer.provider", install.getData().getAuthority());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(apk.length() > 0);
		assertEquals(Integer.valueOf(0), device.exitStatus);
	}
}
