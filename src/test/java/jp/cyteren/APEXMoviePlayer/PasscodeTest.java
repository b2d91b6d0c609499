/*
 * Stores passcode "1234" before each test, so every launch shows the passcode prompt first. Tests
 * change the code and turn it off from settings, and try a wrong, a right and a cancelled answer
 * at launch. The Device rule records whether and how the app exited.
 */
package jp.cyteren.APEXMoviePlayer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The passcode: its own screen (PasscodeFrg) and the prompt at launch (BlankFrg). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasscodeTest {
	/**
	 * Tests read exitStatus from this instance; null means the app never asked to exit.
	 */
	@Rule public Device device = new Device();

	@Before
	public void passcodeIsSet() {
		// commit writes at once, so the prompt sees the passcode when the app starts.
		Device.conf().edit().putBoolean("PasscodeAvail", true).putString("Passcode", "1234").commit();
	}

	@Test
	public void passcodeScreenChangesAndTurnsItOff() {
		MainActivity main = AppRunner.start().get();
		// The first code answers the launch prompt before sign-in.
		Device.typeCode("1234");
		Device.login("alice@example.com", "alice-pass");
		Device.menu(main, R.id.configView);
		Device.view(main, R.id.passcodeButton).performClick();
		AppRunner.idle();

		Device.view(main, R.id.passcodeModfiyButton).performClick();
		AppRunner.idle();
		// Changing takes three entries: the current code, the new code, then the new code again.
		Device.typeCode("1234");
		Device.typeCode("5678");
		Device.typeCode("5678");
		assertEquals("5678", Device.conf().getString("Passcode", ""));

		Device.view(main, R.id.passcodeSettingButton).performClick();
		AppRunner.idle();
		Device.press(BUTTON_POSITIVE);
		Device.typeCode("5678");
		// The default "x" makes a missing key fail; turning off must leave Passcode stored as "".
		assertEquals("", Device.conf().getString("Passcode", "x"));
		assertFalse(Device.conf().getBoolean("PasscodeAvail", true));
		// ptlCtrlButton belongs to the settings screen, so finding it shows the passcode screen
		// closed.
		assertNotNull(Device.view(main, R.id.ptlCtrlButton));   // back on the settings screen
	}

	@Test
	public void launchAsksUntilTheRightPasscode() {
		MainActivity main = AppRunner.start().get();
		// A wrong code keeps the prompt up and sentPasscode false.
		Device.typeCode("9999");
		assertNotNull(Device.dialog(R.id.code1EditText));
		assertFalse(main.sentPasscode);
		Device.typeCode("1234");
		assertTrue(main.sentPasscode);
		assertNull(Device.dialog(R.id.code1EditText));
		assertNull(device.exitStatus);
	}

	@Test
	public void emptyPasscodeAtLaunchEndsTheApp() {
		AppRunner.start();
		Device.dialog(R.id.code1EditText).findViewById(R.id.passcodeCancelTextView).performClick();
		// Cancelling at launch ends the app with exit status 0.
		assertEquals(Integer.valueOf(0), device.exitStatus);
	}
}
