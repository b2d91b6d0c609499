/*
 * Shows the user's saved playback positions (chapters) as a scrolling list, one row per entry in
 * ListDataManager's chapterList, each with a thumbnail, title, resume time, a play button and a
 * sub-menu button. redraw, showContentsList and updateListGroup start a load via
 * mLDM.loadChapterList or post runSetList directly; runSetList then copies a block of chapters
 * into mAppDataList with makeAppDataList and hands off to addListViewData. createListViewItems
 * turns mAppDataList entries into row maps, and setViewControl binds one map to a recycled row
 * view. The mPreUpd* fields carry the scroll position from the moment it is saved to the next
 * runSetList, and mDelPosition carries the row index from the sub-menu click to
 * onDismissListSubDialog. While the list is scrolling, clearing and updating are put off through
 * mClearListFlag and mUpdateListFlag.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.PlayMovieInfo;
import jp.cyteren.APEXMoviePlayer.controller.PlayTypeSelector;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;

public class ListChapterFrg extends ListBaseFrg {

	static final String TAG = "ListChapterFrg";
	static final float DEL_BTN_WIDTH_DP = 75;

	private TextView mItemCountTextView;
	private TextView mNewArrivalsText;
	private Button mSideMenuBtn;

	/**
	 * Row index recorded when a sub-menu opens. On dismiss the same index is removed from
	 * mAppDataList, the adapter and chapterList, so those lists must stay in the same order.
	 */
	private int mDelPosition = 0;

	/**
	 * -1 means no saved position. onHiddenChanged, the side menu click and updateListGroup set
	 * these fields; runSetList consumes them and resets them to -1 and 0.
	 */
	private int mPreUpdFirstPosition = -1;
	private int mPreUpdLastPosition = -1;
	private int mPreUpdFirstY = 0;

	/**
	 * コンストラクタ
	 */
	public ListChapterFrg() {
		mPermitOfflineAdd = true;
	}

	/**
	 * Passed as the callback of loadNewArrivalsMap. It sums the new-arrival counts of every key
	 * except "chapterlist", so this screen's own list never adds to the badge. Example: {"a":3,
	 * "chapterlist":5, "b":120} gives 123, which shows the over100 text; a total of exactly 100
	 * still shows "100".
	 */
	Runnable runSetNewArrivalsCountTop = new Runnable() {
		@Override
		public void run() {
			try {
				// ネット未接続時、新着表示させない
				if (!Util.isConnected(getActivity().getApplicationContext())) {
					mNewArrivalsText.setVisibility(View.GONE);
					return;
				}

				Map<String, Integer> tmpNAMap = ListDataManager.getInstance()
						.newArrivalsCountList();
				// 追加タイトル数カウント
				int count = 0;
				Iterator<Map.Entry<String, Integer>> it = tmpNAMap.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Integer> entry = it.next();
					if (entry.getKey().equals("chapterlist"))
						continue;

					count += entry.getValue();
				}

				if (count <= 0) {
					mNewArrivalsText.setVisibility(View.GONE);
				} else if (count <= 100) {
					mNewArrivalsText.setText(String.valueOf(count));
					mNewArrivalsText.setVisibility(View.VISIBLE);
				} else {
					mNewArrivalsText.setText(getString(R.string.over100));
					mNewArrivalsText.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on the UI thread, either posted by showContentsList or passed as the callback of
	 * loadChapterList. It appends the next block of rows and then restores any saved scroll
	 * position.
	 */
	Runnable runSetList = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d(TAG, "runSetList ... start");
				mLvReachEnd = false;

				// 更新前の表示位置を保存していた場合、追加後にスクロール位置を戻す
				int moreCount = mLvRowCount + READ_ROW_COUNT;

				// 復帰時は、取り出す末尾個数を調整
				while (true) {
					// moreCount grows one block at a time until it passes the last row visible
					// before the update, so one call rebuilds enough rows to reach that row.
					// Example, with a block of 20, mLvRowCount 0 and saved last position 45:
					// moreCount goes 20, 40, 60, so rows 0 to 59 are built. With no saved position
					// (-1), the first block is taken at once.
					if (moreCount > mPreUpdLastPosition) {
						// ブロック毎に(20個ずつ)取り出す
						makeAppDataList(mLvRowCount, moreCount);
						addListViewData();
						break;
					}
					moreCount = moreCount + READ_ROW_COUNT;
				}

				// The saved position is cleared right after it is used, so later block appends do
				// not jump back to it.
				if (mPreUpdFirstPosition >= 0) {
					mListGroup.setSelectionFromTop(mPreUpdFirstPosition,
							mPreUpdFirstY);
					mPreUpdFirstPosition = -1;
					mPreUpdLastPosition = -1;
					mPreUpdFirstY = 0;
				}

				// The count shows the size of chapterList, not the number of rows loaded so far.
				String chapterCount = String.valueOf(mLDM.chapterList().size());
				mItemCountTextView.setText(getString(R.string.General_ItemCountPrefix_Text)
						+ chapterCount
						+ getString(R.string.General_ItemCountPostfix_Text));

				// Re-enables the views that updateListGroup disabled before reloading.
				mListTopLayout.setEnabled(true);
				mListGroup.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * サブダイアログ終了時の処理
	 */
	@Override
	public void onDismissListSubDialog() {
		try {
			// Removes one index from four places: mAppDataList, the adapter, the row count and
			// chapterList. This only works while mDelPosition indexes all of them alike.
			// updateListGroup then reloads the whole list.
			if (mListSubDialog.needUpdateList()) {
				mAppDataList.remove(mDelPosition);
				mAdapter.removeListItem(mDelPosition);
				mLvRowCount--;
				mLDM.chapterList().remove(mDelPosition);
				String chapterCount = String
						.valueOf(mLDM.chapterList().size());
				mItemCountTextView.setText(getString(R.string.General_ItemCountPrefix_Text)
						+ chapterCount
						+ getString(R.string.General_ItemCountPostfix_Text));
				// リストの表示を変更
				updateListGroup();
			}

			super.onDismissListSubDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// The cast comes before super.onAttach, and the registration after it. The sub-menu
			// later passes mParent.mListChapterFrg to ListSubDialog as this fragment.
			mParent = (MainActivity) activity;

			super.onAttach(activity);
			mParent.mListChapterFrg = this;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mParent.sendGAScreenView(getString(R.string.ga_screen_chapterlist));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// Only a visible fragment with an authorized user refreshes the new-arrivals badge:
			// checkNewArrivalsMap for this list first, then loadNewArrivalsMap with the badge
			// callback.
			if (this.isHidden() || !UserInfo.Authorized) {
				return;
			}

			// 新着サムネイルカウント
			mLDM.checkNewArrivalsMap("chapterlist");
			mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * フラグメント切り替えイベント
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		try {
			super.onHiddenChanged(hidden);

			// When hiding, the first and last visible positions and the pixel top of the first
			// child are stored, so the next runSetList can call setSelectionFromTop. When showing,
			// nothing is done here.
			if (hidden) {
				if (null != mAdapter) {
					// 非表示になる前の表示位置を保存
					if (null != mAdapter && mAdapter.getSize() > 0
							&& null != mListGroup) {
						mPreUpdFirstPosition = mListGroup
								.getFirstVisiblePosition();
						mPreUpdLastPosition = mListGroup
								.getLastVisiblePosition();
						mPreUpdFirstY = mListGroup.getChildAt(0).getTop();
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void redraw() {
		mParent.sendGAScreenView(getString(R.string.ga_screen_chapterlist));

		// 認証済みで動画再生画面が無い場合のみ再取得
		if ((UserInfo.Authorized)
				&& (mParent.mMovieMP4Frg == null && mParent.mMovieHLSFrg == null && mParent.mMovieDASHFrg == null)) {
			// 全データクリアして取り込みなおし
			clearListGroup();
			mLDM.loadChapterList(runSetList, false);
			// 新着サムネイルカウント
			mLDM.checkNewArrivalsMap("chapterlist");
			mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
		}

		super.redraw();
	}

	@Override
	protected void initSettings() {

	}

	@Override
	protected void setHeader() {
		// ヘッダー部分
		if (null == mListTopView) {
			mListTopLayout = (RelativeLayout) mRootView
					.findViewById(R.id.listTopLayout);
			mListTopView = getActivity().getLayoutInflater().inflate(
					R.layout.topview_chapterlist, mListTopLayout);
		}

		mNewArrivalsText = (TextView) mListTopView.findViewById(R.id.newArrivalsText);
		mSideMenuBtn = ((Button) mListTopView.findViewById(R.id.sideMenuButton));
		// Opening the side menu reloads the new-arrivals map with no callback and hides the badge.
		// It also saves the scroll position so it can be restored when the list is rebuilt.
		mSideMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showSideMenu();

					// 各リスト表示に遷移時、新着件数全部見たとみなす
					if (UserInfo.Authorized) {
						mLDM.loadNewArrivalsMap(null);
						mNewArrivalsText.setVisibility(View.GONE);
					}

					if (mListGroup.getChildCount() > 0) {
						mPreUpdFirstPosition = mListGroup
								.getFirstVisiblePosition();
						mPreUpdLastPosition = mListGroup
								.getLastVisiblePosition();
						mPreUpdFirstY = mListGroup.getChildAt(0).getTop();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// リストのヘッダー部分
		if (null == mListHeaderView) {
			mListHeaderView = getActivity().getLayoutInflater().inflate(
					R.layout.header_chapterlist, null);
			mListGroup.addHeaderView(mListHeaderView);
		}
		mItemCountTextView = (TextView) mListHeaderView
				.findViewById(R.id.chapterlistTotalCount);
	}

	@Override
	protected void updateListGroup() {
		// The views are disabled first. If a scroll is under way, the method returns with them
		// still disabled and only mUpdateListFlag set; runSetList enables them again after a
		// completed load.
		mListTopLayout.setEnabled(false);
		mListGroup.setEnabled(false);

		// スクロール中は更新を保留
		if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mUpdateListFlag = true;
			return;
		}

		// 復帰時のため
		if (mListGroup.getChildCount() > 0) {
			mPreUpdFirstPosition = mListGroup.getFirstVisiblePosition();
			mPreUpdLastPosition = mListGroup.getLastVisiblePosition();
			mPreUpdFirstY = mListGroup.getChildAt(0).getTop();
		}

		clearListGroup();

		// loadChapterList is started from a new thread with true as its flag, where redraw and
		// showContentsList pass false.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mLDM.loadChapterList(runSetList, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * リストのデータクリア
	 */
	@Override
	protected void clearListGroup() {
		// スクロール中はクリアを保留
		if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mClearListFlag = true;
			return;
		}

		if (null != mAdapter) {
			mAdapter.clearListData();
			// Dropping the adapter makes the next addListViewData start with a new one. The
			// loading view is shown, the footer is hidden and the row count goes back to 0, so the
			// next runSetList starts at the first chapter.
			mAdapter = null;
		}
		if (null != mListLoadingLayout) {
			mListLoadingLayout.setVisibility(View.VISIBLE);
		}
		if (null != mListFooterView) {
			mListFooterView.setVisibility(View.GONE);
		}

		mAppDataList.clear();

		mLvReachEnd = false;
		mLvRowCount = 0;
	}

	/**
	 * リストの表示範囲画像取り込み処理
	 */
	@Override
	protected void setImageInVisibleItem() {
		// On a background thread, this walks list positions from mFirstVisibleItem up to but not
		// including mLastVisibleItem and stops as soon as scrolling starts. Each position is
		// mapped to a child view by subtracting mFirstVisibleItem. Rows with no ViewHolder tag are
		// skipped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = mFirstVisibleItem; i < mLastVisibleItem; i++) {
						// スクロールされた場合は中断
						if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							Log.d(TAG, "setImageInVisibleItem() Stop! ... "
									+ (i - mFirstVisibleItem));
							return;
						}

						// インデックスがマイナスの場合は処理しない
						if (i < 0)
							continue;

						// リストビューが表示されている部分のみ対応
						View childView = mListGroup.getChildAt(i
								- mFirstVisibleItem);
						if (null == childView || null == childView.getTag()) {
							continue;
						}
						ViewHolder vh = (ViewHolder) childView.getTag();

						Map<String, Object> tmpMap = mAppDataList.get(i);
						String contentsId = String.valueOf(tmpMap
								.get("ContentsID"));
						String imageURL = String.valueOf(tmpMap.get("ImageURL"));

						// スクロールして再表示された場合、イメージが同じなら処理しない
						if (imageURL.equals(vh.imageView.getTag())) {
							continue;
						}

						// タグに画像URLをいれる
						vh.imageView.setTag(imageURL);

						// 画像ダウンロード開始
						new ImageGetTask(vh.scaleLayout, vh.imageView,
								contentsId).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, imageURL);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * リストの表示アイテム周辺の画像を先読みキャッシュする
	 */
	@Override
	protected void setImageInAroundCache() {
		// Prefetches thumbnails in a window around the last visible row. Rows 0 to 199 are used
		// while that row is at most 100. Otherwise the window is last-100 to last+100, clipped to
		// the list size. Example: last visible 150 with 180 rows gives 50 to 179. Only URLs
		// missing from ImageCache are fetched, and the loop stops once scrolling starts.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					int startIdx = 0;
					int endIdx = 200;

					// 表示末尾の前後100件を対象にする
					if (100 < mLastVisibleItem) {
						startIdx = mLastVisibleItem - 100;
						endIdx = mLastVisibleItem + 100;
					}

					if (mAppDataList.size() < endIdx) {
						endIdx = mAppDataList.size();
					}

					for (int i = startIdx; i < endIdx; i++) {
						// スクロールされた場合は中断
						if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							Log.d(TAG, "setImageInAroundCache() Stop! ... "
									+ (i - startIdx));
							return;
						}

						Map<String, Object> tmpMap = mAppDataList.get(i);
						String contentsId = String.valueOf(tmpMap
								.get("ContentsID"));
						String imageURL = String.valueOf(tmpMap.get("ImageURL"));

						// キャッシュに存在しない場合のみ先読み
						if (null == ImageCache.getImage(imageURL)) {
							new ImageGetTask(contentsId)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											imageURL);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * リストの表示
	 *
	 * @param index
	 * @param top
	 */
	@Override
	protected void showContentsList(int index, int top) {
		// データが無ければ取り込み、あればUIスレッドでリストに反映
		if (mLDM.chapterList().size() == 0) {
			mLDM.loadChapterList(runSetList, false);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getActivity().runOnUiThread(runSetList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		Log.d(TAG, String.format("[showContentsList] (%d, %d)", index, top));
	}

	/**
	 * データリスト作成
	 *
	 * @param startIdx
	 * @param endIdx
	 */
	private void makeAppDataList(int startIdx, int endIdx) {
		// Copies chapterList entries from startIdx up to endIdx (exclusive) into mAppDataList,
		// stopping early at the end of chapterList. For the same ContentsID, the contChpMap entry
		// is merged with putAll into the very map held by chapterList, so the merged keys also
		// stay in chapterList.
		if (startIdx > endIdx)
			return;

		for (int i = startIdx; i < endIdx; i++) {
			if (mLDM.chapterList().size() <= i)
				break;
			HashMap<String, Object> tmp = mLDM
					.chapterList().get(i);
			String tmpID = String.valueOf(tmp.get("ContentsID"));
			if (mLDM.contChpMap().containsKey(tmpID)) {
				tmp.putAll(mLDM.contChpMap().get(tmpID));
			}
			mAppDataList.add(tmp);
		}
	}

	/**
	 * リストに表示するデータマップを生成する
	 *
	 * @return
	 */
	@Override
	protected ArrayList<Map<String, Object>> createListViewItems(int index) {
		// Builds one row map for each mAppDataList entry from index to the end. mLvReachEnd is set
		// once mAppDataList holds as many entries as chapterList.
		ArrayList<Map<String, Object>> settingDataList = new ArrayList<Map<String, Object>>();

		// リスト終端チェック
		if ((mLDM.chapterList().size() <= mAppDataList.size())) {
			mLvReachEnd = true;
		}

		// 配列に展開
		for (int i = index; i < mAppDataList.size(); i++) {
			Map<String, Object> tmpMap = mAppDataList.get(i);

			String imageURL = String.valueOf(tmpMap.get("ImageURL"));
			String movieTitle = String.valueOf(tmpMap.get("ContentsName"));

			String productid = String.valueOf(tmpMap.get("ProductID"));
			String contentsid = String.valueOf(tmpMap.get("ContentsID"));
			String sampleFlag = String.valueOf(tmpMap.get("SampleFlag"));
			// The viewtype is "2" only when SalesType is the String "2"; any other value,
			// including a non-String 2, gives "1".
			String salesType = ("2".equals(tmpMap.get("SalesType")) ? "2" : "1");
			// A missing DownloadType becomes "", and setViewControl treats "" as an expired row.
			String dltype = (tmpMap.containsKey("DownloadType")) ? String
					.valueOf(tmpMap.get("DownloadType")) : "";
			String adultFlag = String.valueOf(tmpMap.get("AdultFlag"));

			// PositionMilliSec must parse as an integer, or the exception ends the loop. Example:
			// 3725000 ms gives 3725 s, which is 1 h, 2 min, 5 s and shows as "01:02:05".
			int playsec = Integer.parseInt(String.valueOf(tmpMap
					.get("PositionMilliSec"))) / 1000;
			int hour = playsec / 3600;
			int min = (playsec % 3600) / 60;
			int sec = playsec % 60;
			String playtime = String.format("%02d:%02d:%02d", hour, min, sec);

			// サムネイル画像を先読みしてキャッシュする
			new ImageGetTask(contentsid)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);

			Map<String, Object> settingData = new HashMap<String, Object>();
			settingData.put("viewImage", imageURL);
			settingData.put("title", movieTitle);
			// 再生開始位置(秒)
			settingData.put("chaptersec", playsec);

			settingData.put("chapterpos", playtime);
			settingData.put("productid", productid);
			settingData.put("contentsid", contentsid);
			// sampleflag is "1" or "", and the play click tells play from sample play by testing
			// for "".
			settingData.put("sampleflag", sampleFlag.equals("1") ? "1" : "");
			settingData.put("viewtype", salesType);
			settingData.put("dltype", dltype);
			settingData.put("adultflag", adultFlag);

			// 元データ
			settingData.put("origin", tmpMap);

			settingData.put("deletebtn", false);

			settingDataList.add(settingData);
		}

		return settingDataList;
	}

	/**
	 * リスト1行のレイアウト取得と設定
	 *
	 * @param position
	 * @param settingData
	 * @param convertView
	 * @return
	 */
	@Override
	protected View setViewControl(final int position,
			final Map<String, Object> settingData, final View convertView) {
		// These toString calls need the keys that createListViewItems always puts in.
		final String productid = settingData.get("productid").toString();
		final String contentsid = settingData.get("contentsid").toString();
		final String dltype = settingData.get("dltype").toString();
		final String salesType = String.valueOf(settingData.get("viewtype"));

		// 返却するビュー
		View tmpConvertView = convertView;

		ViewHolder holder = null;
		// A new row view gets a ViewHolder stored as its tag. A recycled view reuses its holder,
		// so every field below must be set again for the new position.
		if (null == convertView) {
			tmpConvertView = getActivity().getLayoutInflater().inflate(
					R.layout.listview_chapter, null);
			holder = new ViewHolder(tmpConvertView);
			tmpConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// リスト下メニュー
		holder.submenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (getFragmentManager().findFragmentByTag(
							ListSubDialog.class.getSimpleName()) != null)
						return;

					int chapterSec = Integer.valueOf(String
							.valueOf(settingData.get("chaptersec")));

					mListSubDialog = ListSubDialog.newInstance(null,
							mParent.mListChapterFrg);

					Map<String, Object> validKeiyakuData = FileController
							.readValidKeiyakuPPVDataFile();
					if (validKeiyakuData != null
							&& validKeiyakuData.get("ValidKeiyakuData") != null) {
						ArrayList<HashMap> keiyakuList = (ArrayList<HashMap>) validKeiyakuData
								.get("ValidKeiyakuData");
						Iterator<HashMap> it = keiyakuList
								.iterator();
						HashMap map;
						while (it.hasNext()) {
							map = it.next();
							boolean isPPV = salesType.equals("1");
							if (contentsid.equals(String.valueOf(map.get("ContentsID")))) {
								boolean isTargetPPV = map.containsKey("ProductTypeID") && !map.get("ProductTypeID").equals("0");
								if (isPPV == isTargetPPV) {
									map.put("SalesType", salesType);
									mListSubDialog.setKeiyakuData(map);
									break;
								}
							}
						}
					}

					mListSubDialog.setChapterSec(chapterSec);
					mListSubDialog.setSettingData(settingData);
					mListSubDialog.show(getFragmentManager(),
							ListSubDialog.class.getSimpleName());

					// The position is recorded only after show, and onDismissListSubDialog uses it
					// for removal.
					mDelPosition = position;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 有効期限切れの場合、表示変更(タッチダウン不能とメッセージ表示)
		if (null == dltype || dltype.length() == 0) {
			holder.playBtn.setVisibility(View.GONE);
			holder.playIV.setVisibility(View.GONE);
			holder.playlimitTextView.setVisibility(View.VISIBLE);
		} else {
			holder.playBtn.setVisibility(View.VISIBLE);
			holder.playIV.setVisibility(View.VISIBLE);
			holder.playlimitTextView.setVisibility(View.GONE);
		}

		// The image cache is cleared before playback starts. A GA play or sample-play event is
		// sent, chosen by whether sampleflag is "". For PPV rows (viewtype "1"), the first
		// contract with the same ContentsID supplies ProductTypeID, without the PPV-status check
		// the sub-menu makes. The resume second from chaptersec goes into PlayMovieInfo, which
		// PlayTypeSelector plays.
		View.OnClickListener playClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// キャッシュ削除
					ImageCache.clearCache();

					String sampleFlgVal = String.valueOf(settingData.get("sampleflag"));
					String adultFlagVal = String.valueOf(settingData.get("adultflag"));
					int startSec = Integer.valueOf(String
							.valueOf(settingData.get("chaptersec")));

					// GAイベント送信(プレイ、サンプル)
					int sampleEventId = sampleFlgVal.equals("") ? R.string.ga_action_play
							: R.string.ga_action_sampleplay;
					String actionLabel = String.valueOf(productid);
					mParent.sendGAEvent(getString(R.string.ga_screen_chapterlist),
							getString(R.string.ga_category_movie),
							getString(sampleEventId), actionLabel);

					// PPVの場合、契約データから商品種別IDを取得
					String productTypeID = "";
					if (salesType.equals("1")) {
						Map<String, Object> validKeiyakuData = FileController
								.readValidKeiyakuPPVDataFile();
						if (validKeiyakuData != null
								&& validKeiyakuData.get("ValidKeiyakuData") != null) {
							ArrayList<HashMap> keiyakuList = (ArrayList<HashMap>) validKeiyakuData
									.get("ValidKeiyakuData");
							Iterator<HashMap> it = keiyakuList
									.iterator();
							HashMap map;
							while (it.hasNext()) {
								map = it.next();
								// The stored ContentsID is compared as a String, as in the sub
								// menu. productTypeID stays "" when the row is not PPV or no
								// contract matches.
								if (contentsid.equals(String.valueOf(map.get("ContentsID")))) {
									productTypeID = String.valueOf(map.get("ProductTypeID"));
									break;
								}
							}
						}
					}
					PlayMovieInfo playInfo = new PlayMovieInfo(
							String.valueOf(contentsid),
							String.valueOf(productid),
							sampleFlgVal,
							String.valueOf(salesType),
							String.valueOf(dltype),
							adultFlagVal,
							productTypeID,
							null,
							null);
					playInfo.setStartSec(startSec);

					PlayTypeSelector typeSelector = new PlayTypeSelector(
							getActivity());
					typeSelector.playMovie(playInfo);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		holder.playBtn.setOnClickListener(playClickListener);

		// タイトル表示
		String movieTitle = settingData.get("title").toString();
		holder.titleTextView.setText(movieTitle);

		// 再生ポジション表示
		holder.chapterPosTextView.setText(settingData.get("chapterpos").toString());

		String imageName = settingData.get("viewImage").toString();
		// タグにあるイメージURLとこのレイアウトに格納されているのイメージURLが同じ場合はなにもしない
		if (imageName.equals(holder.imageView.getTag())) {
			return tmpConvertView;
		}

		// タグに画像URLをいれる
		holder.imageView.setTag(imageName);

		// 画像読み込み
		Bitmap image = ImageCache.getImage(imageName);
		// スケール対応
		ViewGroup.LayoutParams params = holder.scaleLayout.getLayoutParams();

		// A cached image of exactly the jacket size fills the view with FIT_XY and takes the
		// view's height. Any other size is drawn with FIT_START, and the frame is given the
		// image's aspect ratio. Example: view width 200 and an image of 400x600 give a scale of
		// 1.5 and a height of 300.
		if (null != image) {
			holder.imageView.setImageBitmap(image);
			if (image.getWidth() == Const.JACKET_SIZE_WIDTH
					&& image.getHeight() == Const.JACKET_SIZE_HEIGHT) {
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				params.height = holder.imageView.getLayoutParams().height;
			} else {
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_START);
				float iScale = (float) image.getHeight() / image.getWidth();
				params.height = (int) (holder.imageView.getLayoutParams().width * iScale);
			}
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			// On a cache miss, the launcher icon is set but kept invisible while ImageGetTask
			// downloads into this holder's views. If the task cannot start, the icon is shown at
			// full view height instead.
			holder.imageView.setVisibility(View.INVISIBLE);
			holder.imageView.setImageDrawable(getActivity().getResources()
					.getDrawable(R.drawable.ic_launcher));
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			params.height = holder.imageView.getLayoutParams().height;

			try {
				// 画像をダウンロード
				new ImageGetTask(holder.scaleLayout, holder.imageView, contentsid)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								imageName);
			} catch (Exception e) {
				// 例外発生時
				holder.imageView.setImageDrawable(getActivity().getResources()
						.getDrawable(R.drawable.ic_launcher));
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				params.height = holder.imageView.getLayoutParams().height;
				holder.scaleLayout.setLayoutParams(params);
				holder.imageView.setVisibility(View.VISIBLE);
			}
		}
		// The frame height computed above takes effect only here.
		holder.scaleLayout.setLayoutParams(params);

		return tmpConvertView;
	}

	/**************************************************************** 内部クラス
	 * ****************************************************************/

	/**
	 * ビューホルダークラス(リスト1行分のレイアウトオブジェクト群のホルダー)
	 */
	private class ViewHolder {
		FrameLayout scaleLayout;
		ImageView imageView; // サムネイル
		TextView titleTextView; // 再生タイトル

		TextView chapterPosTextView; // 再生ポジション
		TextView playlimitTextView;
		ImageButton submenuBtn; // リスト下メニューボタン
		Button playBtn;
		ImageView playIV;

		/**
		 * コンストラクタ
		 *
		 * @param view
		 */
		private ViewHolder(View view) {
			this.scaleLayout = (FrameLayout) view.findViewById(R.id.scaleLayout);
			this.imageView = (ImageView) view.findViewById(R.id.imageThumb);
			this.titleTextView = (TextView) view
					.findViewById(R.id.productTitle);

			this.chapterPosTextView = (TextView) view
					.findViewById(R.id.chapterPosTextView);
			this.playlimitTextView = (TextView) view
					.findViewById(R.id.playlimit);
			this.submenuBtn = (ImageButton) view
					.findViewById(R.id.submenuButton);
			this.playBtn = (Button) view.findViewById(R.id.playButton);
			this.playIV = (ImageView) view.findViewById(R.id.playImageView);
		}
	}

}
