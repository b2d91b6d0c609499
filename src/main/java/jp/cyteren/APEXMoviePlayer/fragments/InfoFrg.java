/*
 * Shows the information page in a WebView with a side-menu button, a new-arrivals badge,
 * pull-to-refresh and a loading overlay. onAttach stores the parent activity, and onStart then
 * inflates the layout and wires the views once. The private infoClient shows the overlay when a
 * page starts and hides it when it finishes, so a refresh shows as loading until the reload in
 * redraw completes. The badge counts every new-arrivals entry except the one keyed
 * "informationpage". onResume and redraw pass that key to checkNewArrivalsMap before reloading
 * counts.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Iterator;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.controller.WebViewExtClient;
import jp.cyteren.APEXMoviePlayer.widget.CustomSwipeRefreshLayout;
import jp.cyteren.Lib.Util;

public class InfoFrg extends BaseFragment {

	private MainActivity mParent = null;		// Parent Activity

	private View mRootView = null;

	private boolean mFrgCreated = false;		// onStart()で一度だけ実行するための

	private WebView mInfoWV = null;
	private Button mSideMenuBtn = null;			// SideMenuを開くボタン

	protected ListDataManager mLDM = null;
	private TextView mNewArrivalsText = null;	// 新着数表示

	protected CustomSwipeRefreshLayout mSwipeRefreshLayout = null;
	/**
	 * Covers the page while it loads; a pull to refresh and infoClient show it, and it is hidden
	 * when a page finishes.
	 */
	protected RelativeLayout mInfoLoadingLayout = null;

	@Override
	public void onStart() {

		try {

			super.onStart();

			if (isHidden()) {
				return;
			}

			if (mFrgCreated) {
				return;
			}

			mParent.sendGAScreenView(getString(R.string.ga_screen_info));

			if (mRootView == null) {
				mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_info, mMainLayout);
			}

			// These null checks stop the views and the refresh listener from being set up twice if
			// setup runs again.
			if (mInfoLoadingLayout == null) {
				mInfoLoadingLayout = (RelativeLayout) mRootView.findViewById(R.id.infoLoadingLayout);
			}

			if (mSwipeRefreshLayout == null) {
				// 更新処理を実装する
				mSwipeRefreshLayout = (CustomSwipeRefreshLayout) mRootView.findViewById(R.id.swipeRefreshLayout);
				mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.yellow, R.color.red);
				mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						try {
							Log.d("BaseFragment", "onRefresh()");

							// Stops the spinner at once; the overlay shows progress instead until
							// the reloaded page finishes.
							mSwipeRefreshLayout.setRefreshing(false);

							mInfoLoadingLayout.setVisibility(View.VISIBLE);

							redraw();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

			mLDM = ListDataManager.getInstance();

			// ボタン設定
			mSideMenuBtn = (Button) mRootView.findViewById(R.id.sideMenuButton);
			mSideMenuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// Snapshots the WebView's current drawing into the background image view
						// so the side menu opens over a still image.
						mInfoWV.setDrawingCacheEnabled(true);
						Bitmap viewBitmap = mInfoWV.getDrawingCache();
						Bitmap bmp = Bitmap.createBitmap(viewBitmap);
						mInfoWV.setDrawingCacheEnabled(false);
						ImageView bgImageView = (ImageView) mRootView.findViewById(R.id.bgImageView);
						bgImageView.setImageBitmap(bmp);
						viewBitmap.recycle();

						showSideMenu();

						// When signed in, loads counts with no callback and hides the badge.
						if (UserInfo.Authorized) {
							mLDM.loadNewArrivalsMap(null);
							mNewArrivalsText.setVisibility(View.GONE);
						}

					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}

				}
			});

			mNewArrivalsText = (TextView) mRootView.findViewById(R.id.newArrivalsText);

			mInfoWV = (WebView) mRootView.findViewById(R.id.infoWebView);
			// The custom client drives the loading overlay through its page start and finish
			// callbacks.
			mInfoWV.setWebViewClient(new infoClient());
			mInfoWV.getSettings().setJavaScriptEnabled(true);
			mInfoWV.loadUrl("https://portal.example/info/player.html?client=app");

			mFrgCreated = true;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * infoClient
	 */
	private class infoClient extends WebViewExtClient {

		/* 
		 * ページロード完了
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// The base client's handling runs first, then the overlay is hidden.
			super.onPageFinished(view, url);

			mInfoLoadingLayout.setVisibility(View.GONE);
		}

		/*
		 * ページ開始
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Any page start, including links followed inside the WebView, shows the overlay
			// again.
			super.onPageStarted(view, url, favicon);

			mInfoLoadingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the host as MainActivity before super.onAttach runs, then registers this fragment in
	 * the activity's mInfoFrg field; a host of another type throws ClassCastException, which is
	 * caught and printed.
	 */
	@Override
	public void onAttach(Activity activity) {

		try {

			mParent = (MainActivity) activity;

			super.onAttach(activity);

			mParent.mInfoFrg = this;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onResume() {

		try {

			super.onResume();

			if (isHidden()) {
				return;
			}

			if (UserInfo.Authorized) {
				// This page's key goes to checkNewArrivalsMap first, then counts load and the
				// runnable updates the badge.
				mLDM.checkNewArrivalsMap("informationpage");
				mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Hides the badge when offline; otherwise sums every entry except informationpage. With
	 * {informationpage: 4, other: 2} the badge shows "2", a total of 0 hides it, and more than 100
	 * shows the over100 text.
	 */
	Runnable runSetNewArrivalsCountTop = new Runnable() {
		
		@Override
		public void run() {

			try {
				if (!Util.isConnected(getActivity().getApplicationContext())) {
					mNewArrivalsText.setVisibility(View.GONE);
					return;
				}

				Map<String, Integer> map = ListDataManager.getInstance().newArrivalsCountList();

				Iterator it = map.entrySet().iterator();
				int cnt = 0;
				while (it.hasNext()) {
					Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) it.next();
					// Entries keyed informationpage are skipped, so news on this page is left out
					// of the badge.
					if (entry.getKey().equals("informationpage")) {
						continue;
					}
					cnt += entry.getValue();
				}

				if (cnt <= 0) {
					mNewArrivalsText.setVisibility(View.GONE);
				} else if (cnt <= 100) {
					mNewArrivalsText.setText(String.valueOf(cnt));
					mNewArrivalsText.setVisibility(View.VISIBLE);
				} else {
					mNewArrivalsText.setText(getString(R.string.over100));
					mNewArrivalsText.setVisibility(View.VISIBLE);
				}

				// Takes the background snapshot again while the side layout is not GONE.
				if (mSideLayout.getVisibility() == View.VISIBLE || mSideLayout.getVisibility() == View.INVISIBLE) {

					mInfoWV.setDrawingCacheEnabled(true);
					Bitmap viewBitmap = mInfoWV.getDrawingCache();
					Bitmap bmp = Bitmap.createBitmap(viewBitmap);
					mInfoWV.setDrawingCacheEnabled(false);
					ImageView bgImageView = (ImageView) mRootView.findViewById(R.id.bgImageView);
					bgImageView.setImageBitmap(bmp);
					viewBitmap.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void redraw() {

		mParent.sendGAScreenView(getString(R.string.ga_screen_info));

		// The page is reloaded in any case, as onStart loads it signed in or not; this also ends
		// the overlay that a pull to refresh shows. The counts need a sign-in.
		if (UserInfo.Authorized) {
			// Same order as onResume: the key is checked before the counts load.
			mLDM.checkNewArrivalsMap("informationpage");

			mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
		}
		mInfoWV.loadUrl("https://portal.example/info/player.html?client=app");
	}

}
