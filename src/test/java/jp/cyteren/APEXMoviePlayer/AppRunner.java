package jp.cyteren.APEXMoviePlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Does the host's part: starts the app as the launcher does, runs its looper, reads and draws the screen. */
public final class AppRunner {

	private AppRunner() {}

	/** Launches SplashActivity from the launcher intent, waits past the splash and resumes the MainActivity it started. */
	public static ActivityController<MainActivity> start() {
		stubs.StubServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("jp.cyteren.APEXMoviePlayer", SplashActivity.class.getName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		if (next == null || !splash.get().isFinishing())
			throw new IllegalStateException("the splash did not hand on to MainActivity");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		idle();
		return main;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (network, servers) run and the main looper take its results, until cond holds. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The open dialog, if one is showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The visible texts under a view, in tree order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.add(t.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** What the screen shows: the activity's visible texts, then the open dialog's. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder("Screen: ").append(texts(a.getWindow().getDecorView()));
		Dialog d = dialog();
		if (d != null) sb.append("\nDialog: ").append(texts(d.getWindow().getDecorView()));
		return sb.toString();
	}

	/** Draws the activity, with the open dialog centred over it, into a PNG. */
	public static File screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.BLACK);
		draw(root, c, w, h, false);
		Dialog d = dialog();
		if (d != null) draw(d.getWindow().getDecorView(), c, w, h, true);
		File f = new File("target", name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static void draw(View v, Canvas c, int w, int h, boolean wrap) {
		int mode = wrap ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		c.save();
		c.translate((w - v.getMeasuredWidth()) / 2f, (h - v.getMeasuredHeight()) / 2f);
		v.draw(c);
		c.restore();
	}
}
