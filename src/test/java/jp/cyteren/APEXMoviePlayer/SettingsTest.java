/*
 * Drives the settings screen from the app's start and checks what lasts in the preferences, on
 * disk and on the server. The areas are parental control, the passcode, the language, moving
 * downloads between storages, clearing server lists, and the version and disk-usage labels. The
 * Device rule records the app's exit in exitStatus and gives helpers that type passcodes, choose
 * list items and press dialog buttons. Tests whose action ends in an exit start the app again with
 * AppRunner.start() and read Device.conf(). Transfer tests build files under UserInfo.UserRootDir
 * and hold slow.bin with device.slow and release, so the copy can be caught while it runs.
 */
package jp.cyteren.APEXMoviePlayer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import androidx.documentfile.provider.DocumentFile;

import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.Lib.FileUtil;

/** The settings screen (ConfigFrg) from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * exitStatus stays null until the app exits; every exit checked here must report 0.
	 */
	@Rule public Device device = new Device();

	private static MainActivity settings() {
		MainActivity main = AppRunner.start().get();
		Device.login("alice@example.com", "alice-pass");
		Device.menu(main, R.id.configView);
		return main;
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Searches every text shown in the window for the title.
	 */
	private static boolean listShows(MainActivity main, String title) {
		return AppRunner.texts(main.getWindow().getDecorView()).contains(title);
	}

	/** Settings' parental-control switch: the passcode is asked for, then the app saves and exits. */
	private void toggleParentalControl(MainActivity main) {
		Device.menu(main, R.id.configView);
		Device.view(main, R.id.ptlCtrlButton).performClick();
		AppRunner.idle();
		// The passcode is asked for before the change, and confirming it saves the setting and
		// exits with status 0.
		Device.typeCode("1234");
		Device.press(BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(0), device.exitStatus);
	}

	@Test
	public void parentalControlAsksPasscodeAndHidesAdultTitles() {
		// With a passcode set before the start, each start asks for 1234 before anything else.
		Device.conf().edit().putBoolean("PasscodeAvail", true).putString("Passcode", "1234").commit();
		MainActivity main = AppRunner.start().get();
		Device.typeCode("1234");
		Device.login("alice@example.com", "alice-pass");
		Device.menu(main, R.id.ppvlistView);
		final MainActivity m1 = main;
		assertTrue(AppRunner.waitFor(() -> listShows(m1, "Green Valley"), 10000));
		assertTrue(listShows(main, "Orange Room"));

		toggleParentalControl(main);
		assertTrue(Device.conf().getBoolean("ParentalControl", false));

		// the next start: the list asks with DigiOnly and the adult title is gone
		device.exitStatus = null;
		main = AppRunner.start().get();
		Device.typeCode("1234");
		Device.menu(main, R.id.ppvlistView);
		final MainActivity m2 = main;
		assertTrue(AppRunner.waitFor(() -> listShows(m2, "Green Valley"), 10000));
		assertFalse(listShows(main, "Orange Room"));

		toggleParentalControl(main);
		assertFalse(Device.conf().getBoolean("ParentalControl", true));
	}

	@Test
	public void setsPasscode() {
		MainActivity main = settings();
		Device.view(main, R.id.passcodeButton).performClick();
		AppRunner.idle();
		// The new passcode is typed twice, once to enter and once to confirm.
		Device.typeCode("2468");
		Device.typeCode("2468");
		assertEquals("2468", Device.conf().getString("Passcode", ""));
		assertTrue(Device.conf().getBoolean("PasscodeAvail", false));
		assertEquals(main.getString(R.string.Settings_PasscodeSettingChange), text(main, R.id.passcodeTextView));
	}

	@Test
	public void languageChoiceBringsTheAppBackInIt() {
		// Choosing a language can change the default Locale, so it is put back in finally whatever
		// the test's outcome.
		Locale before = Locale.getDefault();
		try {
			MainActivity main = settings();
			Device.view(main, R.id.languageButton).performClick();
			AppRunner.idle();
			Device.choose("日本語 (Japanese)");
			Device.press(BUTTON_POSITIVE);
			// The choice is saved as "ja" and the app exits; the next start must use Japanese
			// resources.
			assertEquals(Integer.valueOf(0), device.exitStatus);
			assertEquals("ja", Device.conf().getString("Language", ""));

			main = AppRunner.start().get();
			assertEquals("ja", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
			Device.menu(main, R.id.configView);
			assertEquals("日本語", text(main, R.id.languageTextView));
			// The first child of the list menu item carries its label, which must now be in
			// Japanese.
			assertEquals("購入済み", ((TextView) ((android.view.ViewGroup) Device.view(main, R.id.ppvlistView)).getChildAt(0)).getText().toString());
		} finally {
			Locale.setDefault(before);
		}
	}

	/** Puts files in the user's folder; slow.bin is one the test can hold. */
	private static File downloads() throws Exception {
		File src = new File(UserInfo.UserRootDir);
		new File(src, "contents/1001").mkdirs();
		new File(src, "contents/1002").mkdirs();
		// The sizes 100, 300000 and 1000 bytes let the tests check each copied file by its length.
		Files.write(new File(src, "notes.bin").toPath(), new byte[100]);   // at the top: copied first
		Files.write(new File(src, "contents/1001/movie.bin").toPath(), new byte[300000]);
		Files.write(new File(src, "contents/1002/slow.bin").toPath(), new byte[1000]);
		return src;
	}

	private static File innRoot() {
		// The folder that the Internal storage choice copies the user's files into.
		return new File(Environment.getExternalStorageDirectory(), "apexmovie/u1001");
	}

	/** Chooses the internal storage and waits until the copy is shown going on. */
	private Dialog startTransfer(MainActivity main) {
		// Write permission is granted and slow.bin held, so the copy stops on that file and the
		// progress dialog stays up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		device.slow("slow.bin");
		Device.view(main, R.id.downloadButton).performClick();
		AppRunner.idle();
		Device.choose("Internal storage");
		Device.press(BUTTON_POSITIVE);
		if (Device.alert() != null) Device.press(BUTTON_POSITIVE);   // little room left on this machine
		assertTrue(AppRunner.waitFor(() -> Device.dialog(R.id.progressTextView) != null
				&& ((TextView) Device.dialog(R.id.progressTextView).findViewById(R.id.progressTextView)).getText().toString().contains(" / "), 10000));
		return Device.dialog(R.id.progressTextView);
	}

	@Test
	public void movesDownloadsToTheChosenStorage() throws Exception {
		MainActivity main = settings();
		File src = downloads();
		startTransfer(main);
		// Releasing slow.bin lets the copy finish, after which the app records INN, clears
		// UnderTransfer and exits.
		device.release();
		assertTrue(AppRunner.waitFor(() -> device.exitStatus != null, 15000));
		assertEquals("INN", Device.conf().getString("TargetStorage", ""));
		assertFalse(Device.conf().getBoolean("UnderTransfer", true));
		assertEquals(300000, new File(innRoot(), "contents/1001/movie.bin").length());
		// After a move the source folder is gone.
		assertFalse(src.exists());
	}

	@Test
	public void cancelledTransferKeepsTheOldStorage() throws Exception {
		MainActivity main = settings();
		File src = downloads();
		Dialog progress = startTransfer(main);
		progress.findViewById(R.id.cancelButton).performClick();
		device.release();
		// The cancel is done once the button is enabled again and the incomplete marker is
		// deleted; the app must not exit.
		assertTrue(AppRunner.waitFor(() -> main.findViewById(R.id.downloadButton).isEnabled()
				&& !new File(src, "incomplete").exists(), 15000));
		assertNull(device.exitStatus);
		assertEquals("APP", Device.conf().getString("TargetStorage", ""));
		assertFalse(Device.conf().getBoolean("UnderTransfer", true));
		assertFalse(new File(innRoot(), "contents/1001/movie.bin").exists());
		// The source keeps every file and TargetStorage stays APP.
		assertTrue(new File(src, "contents/1002/slow.bin").exists());
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
	}

	@Test
	public void interruptedTransferResumesAtStart() throws Exception {
		AppRunner.start();
		Device.login("alice@example.com", "alice-pass");
		File src = downloads();
		// what a copy killed half way leaves behind
		write(new File(src, "transfer"), "INN\n\n\n" + innRoot() + "\n");
		write(new File(src, "incomplete"), "100\nAPP\n\n\n" + src + "\n");
		write(new File(innRoot(), "incomplete"), "100\nAPP\n\n\n" + src + "\n");
		// With UnderTransfer and DestStorage set and these marker files present, the next start
		// resumes the copy to INN, completes it and exits.
		Device.conf().edit().putBoolean("UnderTransfer", true).putString("DestStorage", "INN").commit();

		AppRunner.start();
		assertTrue(AppRunner.waitFor(() -> device.exitStatus != null, 15000));
		assertEquals("INN", Device.conf().getString("TargetStorage", ""));
		assertEquals(1000, new File(innRoot(), "contents/1002/slow.bin").length());
		// The destination's incomplete marker is removed once the copy completes.
		assertFalse(new File(innRoot(), "incomplete").exists());
		assertFalse(src.exists());
	}

	@Test
	public void cancelledTransferIsCleanedUpAtStart() throws Exception {
		AppRunner.start();
		Device.login("alice@example.com", "alice-pass");
		File src = downloads();
		// a partial copy that a cancel left to be deleted
		write(new File(innRoot(), "contents/1001/movie.bin"), "part");
		// The marker names the INN folder as the target; at the next start the partial destination
		// and the marker must both be deleted without an exit.
		write(new File(src, "incomplete"), "100\nINN\n\n\n" + innRoot() + "\n");

		MainActivity main = AppRunner.start().get();
		assertTrue(AppRunner.waitFor(() -> !innRoot().exists() && !new File(src, "incomplete").exists(), 15000));
		assertNull(device.exitStatus);
		assertTrue(new File(src, "contents/1001/movie.bin").exists());
		assertTrue(main.findViewById(R.id.downloadButton).isEnabled());
	}

	@Test
	public void aFileIsMadeAtTheTopOfADocumentFolder() throws Exception {
		AppRunner.start();
		File top = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard");
		top.mkdirs();
		// (the stream is left open: closing a document's stream needs java.io opened to Robolectric)
		OutputStream out = FileUtil.getOutputStreamDF("incomplete", DocumentFile.fromFile(top), false);
		out.write("100\n".getBytes());
		assertEquals(4, new File(top, "incomplete").length());
	}

	@Test
	public void clearsHiddenListAndPlayHistory() throws Exception {
		stubs.StubServer stub = stubs.StubServer.start();
		// reset seeds the hidden and history stores again so that both start non-empty.
		stub.reset();
		MainActivity main = settings();
		assertFalse(((Collection<?>) stub.store("u1001", "hidden")).isEmpty());
		Device.view(main, R.id.clearHiddenListButton).performClick();
		// Each clear is confirmed with the positive button, then the store is polled until the
		// server has emptied it.
		Device.press(BUTTON_POSITIVE);
		assertTrue(AppRunner.waitFor(() -> ((Collection<?>) stub.store("u1001", "hidden")).isEmpty(), 10000));

		assertFalse(((Map<?, ?>) stub.store("u1001", "history")).isEmpty());
		Device.view(main, R.id.clearHistoryButton).performClick();
		Device.press(BUTTON_POSITIVE);
		assertTrue(AppRunner.waitFor(() -> ((Map<?, ?>) stub.store("u1001", "history")).isEmpty(), 10000));
	}

	@Test
	public void showsVersionAndDiskUsage() {
		MainActivity main = settings();
		assertEquals("1.3.5", text(main, R.id.versionNameTextView));
		// Free space is filled in after the screen opens, so it is polled until it shows GB.
		assertTrue(AppRunner.waitFor(() -> text(main, R.id.capacityFreeTextView).endsWith(" GB"), 10000));
		assertTrue(text(main, R.id.capacityDUGATextView).startsWith(main.getString(R.string.Settings_DiskUsageDUGA)));
	}
}
