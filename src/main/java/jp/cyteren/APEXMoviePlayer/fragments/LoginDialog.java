/*
 * Implements a login dialog with three routes: email and password, PIN code, and an external login
 * shown in a WebView. Top-level panels are switched by visibility, and a separate pair of layouts
 * swaps the email form for the PIN form. The email and PIN routes go through authorize, which
 * posts an XML request and copies the XML reply into UserInfo. The web route reads session values
 * from the query string of a finish URL. On success, UserInfo is saved, the target fragment's
 * toast suppression is lifted, the listener receives 1 and the dialog dismisses; the close button
 * reports -1. The listener is the target fragment if one is set, otherwise the activity, and is
 * resolved in onAttach.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AsyncHttpRequest;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginDialog extends DialogFragment {

	/**
	 * Without a target fragment, onAttach makes the hosting activity the listener.
	 */
	public static LoginDialog newInstance(Bundle str) {
		LoginDialog ld = new LoginDialog();
		ld.setArguments(str);
		return ld;
	}

	public static LoginDialog newInstance(Bundle str, Fragment targetFragment) {
		LoginDialog ld = new LoginDialog();
		ld.setArguments(str);
		ld.setTargetFragment(targetFragment, 0);
		return ld;
	}

	/**
	 * In the shown code the result is 1 after a successful login and -1 when the user closes the
	 * dialog.
	 */
	public interface OnLoginDialogListener {
		void onLoginDialogClick(int result);
	}

	private RelativeLayout mRegularLayout;
	private RelativeLayout mRakutenPreLayout;
	private RelativeLayout mRakutenLayout;
	private LinearLayout mLoginLayout;
	private LinearLayout mPinLoginLayout;
	private Button mCloseBtn;
	private Button mLoginBtn;
	private Button mPinLoginBtn;
	private EditText mMailaddressEditText;
	private EditText mPasswordEditText;
	private EditText mPincodeEditText;
	private TextView mPinAuthTextView;
	private TextView mRakutenAuthTextView;
	private ImageButton mRakutenLoginBtn;
	private Button mRakutenCancelBtn;
	private WebView mRakutenWV;
	private OnLoginDialogListener mListener;
	/**
	 * Holds the last EditText that gained focus; it supplies the window token used to hide the
	 * soft keyboard.
	 */
	private EditText mFocusedEditText;
	/**
	 * Static, so it is shared by every LoginDialog instance and is overwritten on each attach.
	 */
	private static BaseFragment mFrg = null;


	@Override
	public void onAttach(Activity act) {
		try {
			super.onAttach(act);

			// The target fragment, if any, is cast to BaseFragment and is also expected to
			// implement OnLoginDialogListener. Without one the activity is the listener.
			Fragment frg = getTargetFragment();
			mFrg = (BaseFragment)frg;
			// Toasts in the target fragment are suppressed while the dialog is open; each path
			// that notifies the listener turns them back on first.
			if (mFrg != null) mFrg.setStopToast(true);
			try {
				mListener = (frg != null) ? (OnLoginDialogListener) frg : (OnLoginDialogListener) act;
			}
			catch (ClassCastException e) {
				// This rethrown exception, like a failed cast to BaseFragment, is caught by the
				// outer catch below and only printed.
				throw new ClassCastException("Don't implement OnLoginDialogListener.");
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		try {
			final Dialog dialog = new Dialog(getActivity());

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			dialog.setContentView(R.layout.dialog_login);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT);

			// The three RelativeLayouts act as panels, and every handler below sets all three
			// together so that exactly one of them is visible.
			mRegularLayout = (RelativeLayout)dialog.findViewById(R.id.RegularLayout);
			mRakutenPreLayout = (RelativeLayout)dialog.findViewById(R.id.RakutenPreLayout);
			mRakutenLayout = (RelativeLayout)dialog.findViewById(R.id.RakutenLayout);
			mLoginLayout = (LinearLayout)dialog.findViewById(R.id.LoginLayout);
			mPinLoginLayout = (LinearLayout)dialog.findViewById(R.id.PinLoginLayout);

			// The close path restores toasts before reporting -1, so the target fragment can show
			// messages again as soon as it handles the result.
			mCloseBtn = (Button) dialog.findViewById(R.id.cancelButton);
			mCloseBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						if (mFrg != null) mFrg.setStopToast(false);
						mListener.onLoginDialogClick(-1);
						dismiss();
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});

			mPinAuthTextView = (TextView) dialog.findViewById(R.id.pinAuthTextView);
			// The empty href only makes the text render as a link; the click is handled by the
			// listener, not by the href.
			Spanned pinText = Html.fromHtml("<a href=\"\">" + getString(R.string.LoginForm_PincodeLink) + "</a>");
			mPinAuthTextView.setText(pinText);
			mPinAuthTextView.setOnClickListener(new TextView.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						mLoginLayout.setVisibility(View.GONE);
						mPinLoginLayout.setVisibility(View.VISIBLE);
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});

			mRakutenAuthTextView = (TextView) dialog.findViewById(R.id.rakutenAuthTextView);
			Spanned rakutenText = Html.fromHtml("<a href=\"\">" + getString(R.string.LoginForm_RakutenLink_Text) + "</a>");
			mRakutenAuthTextView.setText(rakutenText);
			mRakutenAuthTextView.setOnClickListener(new TextView.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						mRegularLayout.setVisibility(View.GONE);
						mRakutenPreLayout.setVisibility(View.VISIBLE);
						mRakutenLayout.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
						imm.hideSoftInputFromWindow(mFocusedEditText.getWindowToken(), 0);
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});


			mRakutenLoginBtn = (ImageButton) dialog.findViewById(R.id.rakutenLoginButton);
			mRakutenLoginBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mRegularLayout.setVisibility(View.GONE);
						mRakutenPreLayout.setVisibility(View.GONE);
						mRakutenLayout.setVisibility(View.VISIBLE);
						// The loaded address carries the finish step as a query parameter;
						// onPageFinished below waits for that finish URL.
						mRakutenWV.loadUrl("https://videosite.example/proc/rakuten_setredirect.php" +
								"?url=https://videosite.example/prog/getdrmsession?mode=rakutenlogin");
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					try {
						// Every back-key press is consumed, so the back key never closes the
						// dialog. It steps back from the web panel to the pre-login panel and from
						// there to the regular panel, and does nothing while the regular panel is
						// showing.
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
							if (mRakutenPreLayout.getVisibility() == View.VISIBLE) {
								mRegularLayout.setVisibility(View.VISIBLE);
								mRakutenPreLayout.setVisibility(View.GONE);
								mRakutenLayout.setVisibility(View.GONE);
							}
							else if (mRakutenLayout.getVisibility() == View.VISIBLE) {
								mRegularLayout.setVisibility(View.GONE);
								mRakutenPreLayout.setVisibility(View.VISIBLE);
								mRakutenLayout.setVisibility(View.GONE);
							}
							return true;
						}
					}
					catch (Exception e) {e.printStackTrace();}
					return false;
				}
			});

			// The field is reused for the PIN cancel button. The earlier close button keeps the
			// listener already attached to it.
			mCloseBtn = (Button) dialog.findViewById(R.id.pinCancelButton);
			mCloseBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						mLoginLayout.setVisibility(View.VISIBLE);
						mPinLoginLayout.setVisibility(View.GONE);
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});

			View.OnClickListener authListener = new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// One listener serves both buttons: the PIN button triggers a PIN login,
						// and the other button triggers an email and password login.
						authorize(v.equals(mPinLoginBtn));
					}
					catch (Exception e) {e.printStackTrace();}
				}
			};

			mLoginBtn = (Button) dialog.findViewById(R.id.loginButton);
			mLoginBtn.setOnClickListener(authListener);
			mPinLoginBtn = (Button) dialog.findViewById(R.id.pinLoginButton);
			mPinLoginBtn.setOnClickListener(authListener);

			View.OnKeyListener keyListener = new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					try {
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
							// Pressing Enter in the PIN field submits a PIN login, and Enter in
							// the email or password field submits an email and password login.
							authorize(v.equals(mPincodeEditText));
							return true;
						}
					}
					catch (Exception e) {e.printStackTrace();}
					return false;
				}
			};

			View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					try {
						if (hasFocus) mFocusedEditText = (EditText) view;
					}
					catch (Exception e) {e.printStackTrace();}
				}
			};

			mMailaddressEditText = (EditText) dialog.findViewById(R.id.mailaddressEditText);
			mMailaddressEditText.setOnKeyListener(keyListener);
			mMailaddressEditText.setOnFocusChangeListener(focusListener);
			mPasswordEditText = (EditText) dialog.findViewById(R.id.passwordEditText);
			mPasswordEditText.setOnKeyListener(keyListener);
			mPasswordEditText.setOnFocusChangeListener(focusListener);
			mPincodeEditText = (EditText) dialog.findViewById(R.id.pincodeEditText);
			mPincodeEditText.setOnKeyListener(keyListener);
			mPincodeEditText.setOnFocusChangeListener(focusListener);

			mRakutenCancelBtn = (Button)dialog.findViewById(R.id.rakutenCancelButton);
			mRakutenCancelBtn.setOnClickListener(new  Button.OnClickListener() {
				public void onClick(View v) {
					try {
						mRegularLayout.setVisibility(View.VISIBLE);
						mRakutenPreLayout.setVisibility(View.GONE);
						mRakutenLayout.setVisibility(View.GONE);
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});


			mRakutenWV = (WebView) dialog.findViewById(R.id.rakutenWebView);
			mRakutenWV.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					try {
						// Pages that finish loading while the regular panel is visible are
						// ignored, as are URLs that do not contain the finish prefix.
						if (mRegularLayout.getVisibility() == View.VISIBLE) return;
						String finishUrl = "https://videosite.example/prog/getdrmsession?mode=rakutenlogin_finish&";
						if (url.indexOf(finishUrl) == -1) return;

						// session values follow the finish URL as query parameters
						String[] datas = url.substring(finishUrl.length()).split(("&"));
						for (String data : datas) {
							String[] strs = data.split("=", 2);
							switch (strs[0]) {
								case "drmsessionuser":
									UserInfo.UserId = strs[1];
									break;
								case "drmsessionvars":
									UserInfo.SessionId = strs[1];
									break;
								case "drmsessionview":
									String str = null;
									try {
										// Only the display name is URL-decoded. If the charset
										// lookup fails, the name becomes null.
										str = URLDecoder.decode(strs[1], "utf-8");
									}
									catch (UnsupportedEncodingException e) {e.printStackTrace();}
									UserInfo.UserName = str;
									break;
							}
						}
						// The same completion sequence as the email and PIN routes: save, restore
						// toasts, report 1, dismiss.
						UserInfo.saveUserInfo(getActivity());
						if (mFrg != null) mFrg.setStopToast(false);
						mListener.onLoginDialogClick(1);
						dismiss();
					}
					catch (Exception e) {e.printStackTrace();}
				}
			});

			setCancelable(false);

			return dialog;
		}
		catch (Exception e) {e.printStackTrace();}

		return null;
	}

	/**
	 * Sends the email and password, or the PIN, to the server without blocking. When offline it
	 * shows a toast and stops; when a required field is empty it returns silently.
	 */
	private void authorize(boolean isPinCode) {

		if (!Util.isConnected(getActivity().getApplicationContext())) {
			Toast.makeText(getActivity(), getString(R.string.General_OfflineMessage), Toast.LENGTH_SHORT).show();
			return;
		}

		// The keys become the XML element names: Username and Password, or Pincode alone.
		HashMap<String,Object> params = new HashMap<>();
		if (!isPinCode) {
			String mail = mMailaddressEditText.getText().toString();
			String pass = mPasswordEditText.getText().toString();

			if (mail.length() == 0 || pass.length() == 0) return;

			params.put("Username", mail);
			params.put("Password", pass);
		}
		else {
			String pin = mPincodeEditText.getText().toString();

			if (pin.length() == 0) return;

			params.put("Pincode", pin);
		}
		String xml = XmlEncoder.createXmlString(params);
		
		// The keyboard is hidden only when some field has had focus.
		if (mFocusedEditText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
			imm.hideSoftInputFromWindow(mFocusedEditText.getWindowToken(), 0);
		}

		AsyncHttpRequest.PostRunnable runnable = new AsyncHttpRequest.PostRunnable() {
			@Override
			public void run(HashMap<String, String> value) {
				boolean done = false;
				// Flattens the reply into a map from each element's tag to the value of its first
				// child. Elements with no children are skipped, and for a repeated tag the last
				// one wins.
				NodeList nl = XmlDecoder.decode(value.get("res"));
				HashMap <String, String> valHash = new HashMap<>();
				for (int i = 0; i < nl.getLength(); i++) {
					Node nd = nl.item(i);
					if (nd instanceof Element) {
						Element el = (Element)nd;
						if (el.getChildNodes().getLength() != 0) {
							valHash.put(el.getTagName(), el.getFirstChild().getNodeValue());
						}
					}
				}

				// Any Status other than OK shows an error toast, clears UserInfo and leaves the
				// dialog open for another try.
				if (valHash.get("Status").equals("OK")) {
					done = true;
					UserInfo.UserId = valHash.get("DRMSessionUser");
					UserInfo.SessionId = valHash.get("DRMSessionVers");
					UserInfo.UserName = valHash.get("DRMSessionName");
				}
				else {
					if (!isPinCode) {
						Toast.makeText(getActivity(),
								getString(R.string.LoginForm_IncorrectUserOrPassword), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getActivity(), "PINコードが間違っています", Toast.LENGTH_SHORT).show();
					}
					UserInfo.clear();
				}
				// UserInfo is saved on both outcomes, so a failed attempt also saves the cleared
				// state.
				UserInfo.saveUserInfo(getActivity());
				if (done) {
					if (mFrg != null) mFrg.setStopToast(false);
					mListener.onLoginDialogClick(1);
					dismiss();
				}
			}

			@Override
			public void run() {
			}
		};

		AsyncHttpRequest auth = new AsyncHttpRequest("https://cms.movieplayer.example/prog/movieplayer.php?mode=getdrmsession",
				runnable, true);
		auth.setParams(xml);
		// The thread-pool executor lets this request run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		auth.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
