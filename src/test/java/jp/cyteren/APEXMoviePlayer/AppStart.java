package jp.cyteren.APEXMoviePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: `mvn -q test -Dtest=AppStart` launches it against the stand-in server
 * of stubs/, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity main = AppRunner.start().get();
		AppRunner.waitFor(() -> false, 1500);
		System.out.println(AppRunner.describe(main));
		System.out.println("Screenshot: " + AppRunner.screenshot(main, "start.png").getAbsolutePath());
	}
}
