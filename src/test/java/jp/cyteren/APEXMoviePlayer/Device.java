package jp.cyteren.APEXMoviePlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.fragments.BaseFragment;

/**
 * The user's hand and the device parts that Robolectric lacks: System.exit ends nothing (the status
 * is kept, the JVM lives on), and a storage file can be made slow to open so that a copy is caught
 * half way.
 */
public class Device extends ExternalResource {
	public volatile Integer exitStatus;
	private volatile String slowFile;
	private volatile CountDownLatch slowGate;
	private final Thread main = Thread.currentThread();

	private final SecurityManager sm = new SecurityManager() {
		@Override public void checkPermission(Permission p) {}
		@Override public void checkPermission(Permission p, Object ctx) {}
		@Override public void checkExit(int status) {
			exitStatus = status;
			throw new SecurityException("System.exit(" + status + ")");
		}
		@Override public void checkRead(String file) {
			CountDownLatch g = slowGate;
			if (g == null || !file.endsWith(slowFile) || Thread.currentThread() == main) return;
			for (Class<?> c : getClassContext()) if (c == FileInputStream.class) {
				try { g.await(); } catch (InterruptedException e) { return; }
				return;
			}
		}
	};

	@Override protected void before() { System.setSecurityManager(sm); }
	@Override protected void after() { release(); System.setSecurityManager(null); }

	/** Opening files named name blocks (off the main thread) until release(). */
	public void slow(String name) { slowFile = name; slowGate = new CountDownLatch(1); }
	public void release() { if (slowGate != null) slowGate.countDown(); slowGate = null; }

	public static SharedPreferences conf() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppConf", Context.MODE_PRIVATE);
	}

	/** Signs in through the login dialog that the app shows at start. */
	public static void login(String mail, String pass) {
		Dialog d = dialog(R.id.mailaddressEditText);
		((EditText) d.findViewById(R.id.mailaddressEditText)).setText(mail);
		((EditText) d.findViewById(R.id.passwordEditText)).setText(pass);
		d.findViewById(R.id.loginButton).performClick();
		if (!AppRunner.waitFor(() -> UserInfo.Authorized, 10000)) throw new AssertionError("no login");
		AppRunner.waitFor(() -> false, 500);
	}

	/** The view with this id in the screen that is shown. */
	public static View view(Activity a, int id) {
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof BaseFragment && f.isVisible() && f.getView().findViewById(id) != null)
				return f.getView().findViewById(id);
		throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
	}

	/** Touches a side-menu item of the shown screen. */
	public static void menu(Activity a, int id) {
		View v = view(a, id);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
		AppRunner.waitFor(() -> false, 300);
	}

	/** Types a four-digit code into the passcode dialog. */
	public static void typeCode(String code) {
		Dialog d = dialog(R.id.code1EditText);
		int[] ids = {R.id.code1EditText, R.id.code2EditText, R.id.code3EditText, R.id.code4EditText};
		for (int i = 0; i < 4; i++) {
			EditText e = d.findViewById(ids[i]);
			e.requestFocus();
			e.setText(code.substring(i, i + 1));
		}
		AppRunner.idle();
	}

	/** Picks the row with this label in the selection dialog. */
	public static void choose(String label) {
		ListView l = find(dialog(R.id.selectionListGroup).getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			if (label.equals(text(row))) { row.performClick(); AppRunner.idle(); return; }
		}
		throw new AssertionError("no row " + label);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the open alert. */
	public static void press(int which) {
		alert().getButton(which).performClick();
		AppRunner.idle();
	}

	/** The newest open alert, or null. */
	public static AlertDialog alert() {
		for (Dialog d : shown()) if (d instanceof AlertDialog && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null) return (AlertDialog) d;
		return null;
	}

	/** The newest open dialog that holds a view with this id, or null. */
	public static Dialog dialog(int id) {
		for (Dialog d : shown()) if (d.findViewById(id) != null) return d;
		return null;
	}

	private static List<Dialog> shown() {
		List<Dialog> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) l.add(0, d);
		return l;
	}

	private static String text(View v) {
		TextView t = find(v, TextView.class);
		return t == null ? null : t.getText().toString();
	}

	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}
}
