/*
 * Shows help pages in a WebView under a header with a side-menu button, a new-arrivals badge and a
 * page selector. onAttach stores the parent activity and must run before onStart, which inflates
 * the layout and wires every view once. The selector's choices come from a typed array of string
 * arrays. Tapping the selector button opens a SelectionDialog, whose callback
 * onSelectionDialogClick stores the chosen key as the label's tag and loads the matching page.
 * ListDataManager runs runSetNewArrivalsCountTop after loading counts, from onResume and redraw,
 * to refresh the badge.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.controller.WebViewExtClient;
import jp.cyteren.Lib.Util;

public class HelpFrg extends BaseFragment implements SelectionDialog.OnSelectionDialogListener {

	private MainActivity mParent = null;		// Parent Activity

	private View mRootView = null;

	private boolean mFrgCreated = false;		// onStart()で一度だけ実行するための

    private WebView mHelpWV = null;							// HelpPageのWebView

	private RelativeLayout mSelectionLayout = null;
	private TextView mSelectionTextView = null;
	private ImageButton mSelectionButton = null;
	/**
	 * Pairs of (key, label) in resource order; the key of the current choice is kept as the tag of
	 * mSelectionTextView.
	 */
	private ArrayList<Pair<String, String>> mSelectionItemList = null;
	/**
	 * Set when the selector opens a dialog and cleared in onSelectionDialogClick, so repeated taps
	 * open only one dialog at a time.
	 */
	private boolean mSelectionDialogActive = false;

	protected ListDataManager mLDM = null;
	private Button mSideMenuBtn = null;			// SideMenuを開くボタン
	private TextView mNewArrivalsText = null;	// 新着数表示


	@Override
	public void onSelectionDialogClick(int position) {

		try {

			// A negative position means no item was picked, so the label and page stay as they
			// were, but the busy flag is still cleared below.
			if (position >= 0) {

				// 選択された項目を保持
				Pair<String, String> pair = mSelectionItemList.get(position);
				mSelectionTextView.setTag(pair.first);
				mSelectionTextView.setText(pair.second);

				// 選択された項目に応じてページ遷移
				switch (pair.first) {
					case "guide":
						mHelpWV.loadUrl("https://portal.example/help/player.html?client=app");
						break;
					case "policy":
						mHelpWV.loadUrl("https://portal.example/info/rule-dp.html?client=app");
						break;
				}

			}

			mSelectionDialogActive = false;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onStart() {

		try {

			super.onStart();

			// A hidden fragment skips setup; it is done on a later onStart while shown.
			if (isHidden()) {
				return;
			}

			// Set only at the end of setup, so views and listeners are wired once; an exception
			// before then leaves it false and the next onStart runs setup again.
			if (mFrgCreated) {
				return;
			}

			mParent.sendGAScreenView(getString(R.string.ga_screen_help));

			if (mRootView == null) {
				// Inflating with mMainLayout as root attaches the layout to it and returns
				// mMainLayout itself, so the lookups below search the whole main layout.
				mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_help, mMainLayout);
			}

			mLDM = ListDataManager.getInstance();

			// ボタン設定
			mSideMenuBtn = (Button) mRootView.findViewById(R.id.sideMenuButton);
			mSideMenuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// Snapshots the WebView's current drawing into the background image view,
						// taken from the drawing cache before the cache is disabled, so the side
						// menu opens over a still image.
						mHelpWV.setDrawingCacheEnabled(true);
						Bitmap viewBitmap = mHelpWV.getDrawingCache();
						Bitmap bmp = Bitmap.createBitmap(viewBitmap);
						mHelpWV.setDrawingCacheEnabled(false);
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

			Resources res = getResources();
			mSelectionLayout = (RelativeLayout) mRootView.findViewById(R.id.selectionGroup);
			mSelectionTextView = (TextView) mRootView.findViewById(R.id.selectionTextView);

			// 項目リストからStringArrayを作成してArrayListにセット
			mSelectionItemList = new ArrayList<>();
			// Help_TargetItems holds references to string arrays, each with a key at index 0 and a
			// label at index 1; entries that don't resolve to a resource id give -1 and are
			// skipped.
			TypedArray arr = res.obtainTypedArray(R.array.Help_TargetItems);
			for (int i = 0; i < arr.length(); i++) {
				String[] item = null;
				int id = arr.getResourceId(i, -1);
				if (id != -1) {

					item = res.getStringArray(id);
					mSelectionItemList.add(new Pair<>(item[0], item[1]));

					// 選択項目がtag未設定の場合はデフォルトとして設定
					if (mSelectionTextView.getTag() == null) {
						mSelectionTextView.setTag(item[0]);
						mSelectionTextView.setText(item[1]);
					}
				}
			}

			// A TypedArray must be recycled once it has been read.
			arr.recycle();

			// Inside the listener, this would mean the listener, so the fragment is captured to
			// serve as the dialog's callback target.
			final HelpFrg frg = this;
			mSelectionButton = (ImageButton) mRootView.findViewById(R.id.selectionButton);
			mSelectionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {

						// Ignores taps while a dialog is already open.
						if (mSelectionDialogActive) {
							return;
						}

						mSelectionDialogActive = true;

						SelectionDialog dlg = SelectionDialog.newInstance(null, frg);
						dlg.setTitle(getString(R.string.General_Rearrange));

						boolean checked;
						for (Pair<String, String> item : mSelectionItemList) {
							// Marks as checked the item whose key matches the stored tag, e.g. the
							// first listed key on a fresh screen.
							checked = mSelectionTextView.getTag().toString().equals(item.first);
							dlg.addItem(item.first, item.second, checked);
						}

						dlg.show(getFragmentManager(), "");

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			mHelpWV = (WebView) mRootView.findViewById(R.id.helpWebView);
			mHelpWV.setWebViewClient(new WebViewExtClient());
			// The first load is the same page that the guide key selects.
			mHelpWV.getSettings().setJavaScriptEnabled(true);
			mHelpWV.loadUrl("https://portal.example/help/player.html?client=app");

			mFrgCreated = true;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Keeps the host as MainActivity before super.onAttach runs, then registers this fragment in
	 * the activity's mHelpFrg field; a host of another type throws ClassCastException, which is
	 * caught and printed.
	 */
	@Override
	public void onAttach(Activity activity) {

		try {

			mParent = (MainActivity) activity;

			super.onAttach(activity);

			mParent.mHelpFrg = this;
		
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

			// Counts load only when signed in; the runnable then updates the badge.
			if (UserInfo.Authorized) {
				mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * ListDataManager runs this after counts load. Offline hides the badge; otherwise every entry
	 * is summed, e.g. 3 + 5 shows "8", a total of 0 or less hides it, and 101 or more shows the
	 * over100 text.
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

				// While the side layout is visible or invisible, but not GONE, the background
				// snapshot is taken again so it matches the WebView.
				if (mSideLayout.getVisibility() == View.VISIBLE || mSideLayout.getVisibility() == View.INVISIBLE) {

					mHelpWV.setDrawingCacheEnabled(true);
					Bitmap viewBitmap = mHelpWV.getDrawingCache();
					Bitmap bmp = Bitmap.createBitmap(viewBitmap);
					mHelpWV.setDrawingCacheEnabled(false);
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

	/**
	 * Reports the screen view. When signed in, it also reloads counts, reloads the guide page and
	 * resets the selector label to the first listed item.
	 */
	@Override
	protected void redraw() {

		mParent.sendGAScreenView(getString(R.string.ga_screen_help));

		if (UserInfo.Authorized) {
			mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);

			mHelpWV.loadUrl("https://portal.example/help/player.html?client=app");
			// The label follows the page back to the first item, the guide.
			mSelectionTextView.setTag(mSelectionItemList.get(0).first);
			mSelectionTextView.setText(mSelectionItemList.get(0).second);
		}
	}

}
