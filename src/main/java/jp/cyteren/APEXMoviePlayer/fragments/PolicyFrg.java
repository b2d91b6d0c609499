/*
 * Shows a fixed web page in a WebView, with a new-arrivals badge and a side-menu backdrop kept up
 * to date. onAttach registers the fragment on MainActivity, and onStart builds the views once and
 * loads the page. onResume and redraw ask ListDataManager to reload new-arrival data and hand it
 * runSetNewArrivalsCountTop. Both the side-menu button and that runnable snapshot the WebView's
 * drawing cache into bgImageView, so the menu has a picture of the page behind it.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.controller.WebViewExtClient;
import jp.cyteren.Lib.Util;

public class PolicyFrg extends BaseFragment
{
	// for View
	private boolean	mFrgCreated = false;
	/**
	 * Set in onAttach, which also stores this fragment on it as mPolicyFrg; used to send
	 * screen-view events.
	 */
	private MainActivity mParent;
	private View mRootView;
	private Button mSideMenuBtn;
	private TextView	mNewArrivalsText;
	private WebView mPolicyWV;

	protected ListDataManager mLDM;

	@Override
	public void onStart() {
		try {
			super.onStart();

			// A hidden fragment skips setup. mFrgCreated is set only at the end of a successful
			// pass, so later onStart calls return early and the listeners and page load are not
			// repeated.
			if(isHidden()) return;
			if(mFrgCreated) return;

			mParent.sendGAScreenView(getString(R.string.ga_screen_policy));

			if (mRootView == null) {
				// Inflated into the inherited mMainLayout only once; later passes reuse mRootView.
				mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_policy, mMainLayout);
			}

			mLDM = ListDataManager.getInstance();

			// サイドメニューボタン登録
			mSideMenuBtn = (Button)mRootView.findViewById(R.id.sideMenuButton);
			mSideMenuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					try {
						// 背景用にWebViewの表示をキャプチャ
						mPolicyWV.setDrawingCacheEnabled(true);
						// The drawing cache is enabled just long enough to take a snapshot of the
						// page, which bgImageView then shows as the backdrop before showSideMenu
						// opens the menu.
						Bitmap	bitmap = mPolicyWV.getDrawingCache();
						Bitmap clone = Bitmap.createBitmap(bitmap);
						mPolicyWV.setDrawingCacheEnabled(false);

						((ImageView)mRootView.findViewById(R.id.bgImageView)).setImageBitmap(clone);
						bitmap.recycle();

						showSideMenu();

						// For authorized users, opening the menu reloads the new-arrival data with
						// no runnable and hides the badge at once.
						if(UserInfo.Authorized) {
							mLDM.loadNewArrivalsMap(null);

							// NEW表示更新
							mNewArrivalsText.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
					}
				}
			});

			// Looked up after the click listener is attached; that is fine because the listener
			// reads it only when clicked.
			mNewArrivalsText = (TextView)mRootView.findViewById(R.id.newArrivalsText);

			mPolicyWV = (WebView)mRootView.findViewById(R.id.policyWebView);
			mPolicyWV.setWebViewClient(new WebViewExtClient());
			WebSettings settings = mPolicyWV.getSettings();
			settings.setJavaScriptEnabled(true);
			mPolicyWV.loadUrl("https://app-portal.example/info/rule-dp.html?client=app");

			mFrgCreated = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// Cast before super.onAttach; a host that is not a MainActivity throws
			// ClassCastException here, and the catch only prints it.
			mParent = (MainActivity)activity;
			super.onAttach(activity);

			mParent.mPolicyFrg = this;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			// Each visible resume by an authorized user refreshes the new-arrival data and passes
			// the badge-updating runnable.
			if(!isHidden() && UserInfo.Authorized) {
				mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void redraw() {
		mParent.sendGAScreenView(getString(R.string.ga_screen_policy));

		// Unauthorized users only get the screen-view event; authorized users also get a badge
		// refresh and a page reload.
		if(UserInfo.Authorized) {
			mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
			mPolicyWV.loadUrl("https://app-portal.example/info/rule-dp.html?client=app");
		}
	}

	// 新着件数の表示更新
	Runnable	runSetNewArrivalsCountTop = new Runnable() {
		@Override
		public void run() {
			try {
				if(!Util.isConnected(getActivity().getApplicationContext())) {
					// no connection
					mNewArrivalsText.setVisibility(View.GONE);
				} else {
					// connection
					Iterator<Map.Entry<String, Integer>> Iterator = ListDataManager.getInstance().newArrivalsCountList().entrySet().iterator();

					// Sums the per-key counts. For example, 40 and 70 give 110, which is above
					// 100, so the badge shows the over100 text. A sum of 0 or less hides the
					// badge.
					int	nArrivals = 0;
					while(Iterator.hasNext()) {
						Map.Entry<String, Integer> entry = Iterator.next();
						nArrivals += entry.getValue();
					}

					if(nArrivals <= 0){
						mNewArrivalsText.setVisibility(View.GONE);
					} else {
						if(nArrivals <= 100){
							mNewArrivalsText.setText(String.valueOf(nArrivals));
							mNewArrivalsText.setVisibility(View.VISIBLE);
						} else{
							mNewArrivalsText.setText(getString(R.string.over100));
							mNewArrivalsText.setVisibility(View.VISIBLE);
						}
					}

					// Any state except GONE is treated as the menu being shown, so the backdrop
					// snapshot is retaken to match the current page.
					if(mSideLayout.getVisibility() == View.VISIBLE || mSideLayout.getVisibility() == View.INVISIBLE) {
						mPolicyWV.setDrawingCacheEnabled(true);
						Bitmap	bitmap = mPolicyWV.getDrawingCache();
						Bitmap	clone = Bitmap.createBitmap(bitmap);
						mPolicyWV.setDrawingCacheEnabled(false);

						((ImageView)mRootView.findViewById(R.id.bgImageView)).setImageBitmap(clone);
						bitmap.recycle();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	};
}
