/*
 * Shows the recorded-items list as a sortable list screen by merging each entry of mLDM.recList()
 * with product data from mLDM.contRecMap() into mAppDataList, then turning those merged maps into
 * row maps for the adapter. A reload runs through clearListGroup, then mLDM.loadRecList with
 * runSetList as its callback, then makeAppDataList and addListViewData, and restores the scroll
 * position saved in the mPreUpd fields. Edit mode copies recList into mEditRecList, drag callbacks
 * reorder the adapter, mEditRecList and mAppDataList together, and leaving edit mode copies the
 * snapshot back into recList and reloads. Thumbnails come from ImageGetTask on the thread pool,
 * either straight into visible rows or only into ImageCache. Clears and reloads asked for while
 * the list is scrolling are put off through mClearListFlag and mUpdateListFlag.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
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
import jp.cyteren.APEXMoviePlayer.widget.SortableListView;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;

/**
 * リスト画面（録画）
 */
public class ListRecFrg extends ListBaseFrg {

	/**
	 * Full-width colon placed between the start and end labels and their time text in
	 * setViewControl.
	 */
	private static final String DELIMITER = "：";
	static final String TAG						= "ListRecFrg";

	/**
	 * The three paths are built in initSettings under UserInfo.UserRootDir, so they are only set
	 * after the user root directory is known.
	 */
	protected String RECLIST_OLD_PATH;
	protected String RECLIST_NEW_PATH;
	protected String CONTENTSLISTREC_PATH;

	private Button    mEditBtn = null;                    // トップ画面_編集ボタン
	private ImageView mEditImageView = null;              // トップ画面_編集アイコン画像
	/**
	 * Snapshot of recList taken when edit mode starts. Drags reorder it, the edit button copies it
	 * back into recList, and clearListGroup clears it and sets it to null.
	 */
	private ArrayList<HashMap<String, Object>> mEditRecList = null;  // 編集用リスト
	
	/**
	 * Adapter position of the row whose submenu was last opened; onDismissListSubDialog removes
	 * this index from every list.
	 */
	private int mDelPosition = 0;                         // 削除操作行取得用
	private boolean mEditMode = false;                    // 編集モードフラグ
	/**
	 * Gate for updateListGroup: a reload only happens while this is true, and it is set by a
	 * committed drag or by a removal from the dialog.
	 */
	private boolean mEdited = false;                      // 編集完了フラグ
	/**
	 * -1 means no saved scroll position; runSetList restores a saved one and resets all three
	 * fields.
	 */
	private int mPreUpdFirstPosition = -1;                // 直前のFirstVisiblePosition退避用
	private int mPreUpdLastPosition = -1;                 // 直前のLastVisiblePosition退避用
	private int mPreUpdFirstY = 0;                        // 直前のFirstPositionのY座標退避用

	/**
	 * Both drag positions count without list headers. mDragPosTo follows each swap in onDuringDrag
	 * so onStopDrag knows the final slot.
	 */
	private int mDragPosFrom = -1;                        // ドラッグ中移動対象のポジション
	private int mDragPosTo = -1;                          // ドラッグ中移動先のポジション


	private TextView mItemCountTextView;

	private TextView mNewArrivalsText;
	private Button   mSideMenuBtn = null;                             // 録画リスト_サイドメニューボタン


	/**
	 * Sets the inherited mPermitOfflineAdd flag at construction, before any lifecycle callback
	 * runs.
	 */
	public ListRecFrg() {
		mPermitOfflineAdd = true;
	}
	
	@Override
	public void onDismissListSubDialog() {
		try {
			// When the dialog reports a change, the row at mDelPosition is removed from
			// mAppDataList, the adapter and recList, mLvRowCount goes down by one, and mEdited is
			// set so updateListGroup really reloads.
			if(mListSubDialog.needUpdateList()) {
				mAppDataList.remove(mDelPosition);
				mAdapter.removeListItem(mDelPosition);
				
				mLvRowCount--;
				String strCount = String.valueOf(mLDM.recList().size());
				mItemCountTextView.setText(getString(R.string.General_ItemCountPrefix_Text) + strCount + getString(R.string.General_ItemCountPostfix_Text));
				mLDM.recList().remove(mDelPosition);
				mEdited = true;
				updateListGroup();
			}

			// The base handling runs whether or not a row was removed.
			super.onDismissListSubDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------
	// 各種イベント処理
	// ------------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {
		try {
			// The cast happens before super.onAttach so mParent is set first; a host that is not
			// MainActivity throws, and the catch logs it and returns without registering.
			mParent = (MainActivity) activity;
			super.onAttach(activity);
			
			// Registers this fragment on the activity; the submenu dialog is later created with
			// mParent.mListRecFrg as its owner.
			mParent.mListRecFrg = this;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			mParent.sendGAScreenView(getString(R.string.ga_screen_reclist));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			
			// Runs only while shown. Authorized users get the edit button and a refreshed
			// new-arrivals badge through runSetNewArrivalsCountTop; anyone else gets a disabled
			// edit button.
			if(!this.isHidden()) {
				if (UserInfo.Authorized) {
					mEditBtn.setEnabled(true);
					
					mLDM.checkNewArrivalsMap("recordlist");
					mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
				} else {
					mEditBtn.setEnabled(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden){
		try {
			super.onHiddenChanged(hidden);
			
			if(hidden) {
				// The non-empty adapter check makes getChildAt(0) safe to read. The saved first,
				// last and top-Y values let the next runSetList scroll back to the same place.
				if(mAdapter != null && mAdapter.getSize() > 0 && mListGroup != null) {
					mPreUpdFirstPosition	= mListGroup.getFirstVisiblePosition();
					mPreUpdLastPosition	= mListGroup.getLastVisiblePosition();
					mPreUpdFirstY = mListGroup.getChildAt(0).getTop();
					
					// Leaves edit mode and restores the edit icon and pull-to-refresh;
					// mEditRecList is not copied back to recList on this path.
					mEditMode = false;
					mEditImageView.setBackgroundResource(R.drawable.reclist_edit_on);
					mSwipeRefreshLayout.setEnabled(true);
					
					mAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------
	// 表示更新
	// ------------------------------------------------------------------------
	@Override
	protected void redraw() {
		mParent.sendGAScreenView(getString(R.string.ga_screen_reclist));

		// Each redraw for an authorized user resets edit mode and re-enables pull-to-refresh, so a
		// half-finished sort is not kept on screen.
		if (UserInfo.Authorized) {
			mEditMode = false;
			mEditImageView.setBackgroundResource(R.drawable.reclist_edit_on);
			mSwipeRefreshLayout.setEnabled(true);

			mEditBtn.setEnabled(true);
			
			// 動画画面が無い場合のみ、リスト更新
			if(mParent.mMovieMP4Frg == null && mParent.mMovieHLSFrg == null && mParent.mMovieDASHFrg == null) {
				// clearListGroup sets mLvRowCount to 0, so the runSetList callback starts building
				// rows from index 0.
				clearListGroup();
				mLDM.loadRecList(runSetList, false);
				
				mLDM.checkNewArrivalsMap("recordlist");
				mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
			}
		} else {
			mEditBtn.setEnabled(false);
		}

		super.redraw();
	}
	
	// ------------------------------------------------------------------------
	// 初期処理
	// ------------------------------------------------------------------------
	@Override
	protected void initSettings() {
		RECLIST_OLD_PATH = UserInfo.UserRootDir +	"/reclist_old";
		RECLIST_NEW_PATH = UserInfo.UserRootDir +	"/reclist_new";
		CONTENTSLISTREC_PATH = UserInfo.UserRootDir +	"/contentslist_rec";
		
		// Turning on sorting lets the list call the drag listener below; focus is turned off on
		// the list.
		mListGroup.setSortable(true);
		mListGroup.setFocusable(false);

		// The three callbacks run in order for one drag: start, during (any number of times), then
		// stop. They keep mDragPosFrom and mDragPosTo as header-free indices.
		mListGroup.setDragListener(new SortableListView.DragListener() {
			@Override
			public int onStartDrag(int itemposition) {
				int position = 0;
				
				try {
					int lvHdrCount = mListGroup.getHeaderViewsCount();
					int itemPosition = itemposition;
					
					Log.d(TAG, String.format("[onStartDrag] (position) = (%d)", itemPosition));
					
					// Header views come before data rows in list positions, so they are
					// subtracted. For example, with one header, position 3 gives data index 2 for
					// both From and To. The raw position is returned, or 0 if an exception is
					// caught.
					itemPosition = itemPosition - lvHdrCount;
					mDragPosFrom = itemPosition;
					mDragPosTo = itemPosition;
					
					position = itemposition;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return position;
			}

			@Override
			public int onDuringDrag(int positionFrom, int positionTo) {
				int position = 0;

				try {
					int lvHdrCount = mListGroup.getHeaderViewsCount();
					int tmpPositionFrom = positionFrom;
					int tmpPositionTo = positionTo;
					
					tmpPositionFrom = tmpPositionFrom - lvHdrCount;
					tmpPositionTo = tmpPositionTo - lvHdrCount;

					// A target outside 0 to mLvRowCount-1 returns -1. For example, a finger over
					// the only header gives raw 0, which becomes -1 after the subtraction.
					if(tmpPositionTo < 0 || mLvRowCount <= tmpPositionTo) {
						return -1;
					}
					
					Log.d(TAG, String.format("[onDuringDrag] (tmpPositionFrom, tmpPositionTo) = (%d, %d)", tmpPositionFrom, tmpPositionTo));
					
					HashMap<String, Object> toIndexItem = (HashMap<String, Object>) mAdapter.getListItem(tmpPositionTo);
					
					// The dragged row has dragflag true, so hovering over its own slot does
					// nothing. Any other target swaps by remove-then-insert, so the adapter order
					// follows the finger one slot at a time inside setDuringSort.
					if(toIndexItem != null && Boolean.valueOf(String.valueOf(toIndexItem.get("dragflag"))) == false) {
						mListGroup.setDuringSort(true);
						
						HashMap<String, Object> fromIndexItem = (HashMap<String, Object>) mAdapter.getListItem(tmpPositionFrom);
						mAdapter.removeListItem(tmpPositionFrom);
						mAdapter.addListItem(tmpPositionTo, fromIndexItem);
						
						mAdapter.notifyDataSetChanged();
						mListGroup.setDuringSort(false);
						
						// 次のonStopDragで使用するため、移動後のポジションを控えておく
						mDragPosTo = tmpPositionTo;
					}
					
					// The raw target is returned even when no swap happened.
					position = positionTo;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return position;
			}

			@Override
			public boolean onStopDrag(int itemUpPositionFrom, int itemUpPositionTo) {
				boolean bPropagate = false;

				try {
					{
						// mDragPosTo is where the dragged row ended up, so clearing its dragflag
						// lets setViewControl show it again.
						HashMap<String, Object> upToIndexItem = (HashMap<String, Object>) mAdapter.getListItem(mDragPosTo);

						if(upToIndexItem != null && Boolean.valueOf(String.valueOf(upToIndexItem.get("dragflag"))) == true) {
							upToIndexItem.put("dragflag", false);
						}
					}
					
					// The adapter already has the new order from onDuringDrag. Here mEditRecList
					// and mAppDataList get the same remove-then-insert: moving from 1 to 4 removes
					// index 1, the later items shift up, and the item is inserted at 4. This
					// relies on mEditRecList having been created by the edit button.
					if(mDragPosFrom != mDragPosTo) {
						Log.d(TAG, String.format("[onStopDrag] (mDragPosFrom, mDragPosTo) = (%d, %d)", mDragPosFrom, mDragPosTo));

						// 録画リストの並び変え
						HashMap<String, Object> recItem = mEditRecList.get(mDragPosFrom);
						mEditRecList.remove(mDragPosFrom);
						mEditRecList.add(mDragPosTo, recItem);

						// 画面表示用リストの並び変え
						Map<String, Object> itemData = mAppDataList.get(mDragPosFrom);
						mAppDataList.remove(mDragPosFrom);
						mAppDataList.add(mDragPosTo, itemData);
						
						mEdited = true;
					}

					mAdapter.notifyDataSetChanged();
					// Setting the state back to idle unblocks the deferred clear and update logic
					// and the image loops that stop while scrolling.
					mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Always returns false.
				return bPropagate;
			}
		});
	}

	@Override
	protected void setHeader() {
		// The top view is inflated into listTopLayout only once; each later call finds its views
		// again and sets the listeners again.
		if(mListTopView == null) {
			mListTopLayout = (RelativeLayout)mRootView.findViewById(R.id.listTopLayout);
			mListTopView = getActivity().getLayoutInflater().inflate(R.layout.topview_reclist, mListTopLayout);
		}

		// ---------------------------------------------------
		// トップリスト
		// ---------------------------------------------------
		// 新着件数
		mNewArrivalsText = (TextView)mListTopView.findViewById(R.id.newArrivalsText);
		// メニューボタン
		mSideMenuBtn = (Button)mListTopView.findViewById(R.id.sideMenuButton);
		mSideMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showSideMenu();

					// 新着情報の読み込みと新着件数の非表示
					if (UserInfo.Authorized) {
						mLDM.loadNewArrivalsMap(null);
						mNewArrivalsText.setVisibility(View.GONE);
					}
					// スクロール位置戻し用の情報退避
					if(mListGroup.getChildCount() > 0) {
						mPreUpdFirstPosition = mListGroup.getFirstVisiblePosition();
						mPreUpdLastPosition	 = mListGroup.getLastVisiblePosition();
						mPreUpdFirstY = mListGroup.getChildAt(0).getTop();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 編集アイコン画像
		mEditImageView = (ImageView)mListTopView.findViewById(R.id.editImageView);
		// 編集ボタン
		mEditBtn = (Button)mListTopView.findViewById(R.id.editButton);
		mEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Finishing an edit replaces recList's contents with the reordered snapshot
					// and disables the button. If nothing was moved, updateListGroup only
					// re-enables it; otherwise runSetList re-enables it after the reload.
					if (mEditMode) {
						// 編集完了ボタン押下時処理
						// ---------------------
						// リストの差し替え
						mLDM.recList().clear();
						mLDM.recList().addAll(mEditRecList);
						
						mEditBtn.setEnabled(false);
						
						updateListGroup();	// リスト再読み込み
						mEditImageView.setBackgroundResource(R.drawable.reclist_edit_on);
						
						mSwipeRefreshLayout.setEnabled(true);
					} else {
						// 編集ボタン押下時処理
						// ---------------------
						// リストの退避
						mEditRecList = new ArrayList<>(mLDM.recList());
						mEditImageView.setBackgroundResource(R.drawable.reclist_edit_comp);
						
						mSwipeRefreshLayout.setEnabled(false);
					}
					// 編集モードの切り替え
					mEditMode = !mEditMode;

					// 並び替えボタンの表示・非表示切り替えのためリスト再描画
					if (mAdapter != null) {
						// Rows are redrawn so setViewControl can swap the sort handle and the
						// play/submenu buttons for the new mode.
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// ---------------------------------------------------
		// 追加リスト
		// ---------------------------------------------------
		if(mListHeaderView == null) {
			mListHeaderView = getActivity().getLayoutInflater().inflate(R.layout.header_reclist, null);
			mListGroup.addHeaderView(mListHeaderView);
		}

		// アイテム数
		mItemCountTextView = (TextView) mListHeaderView.findViewById(R.id.reclistTotalCount);
	}

	// ------------------------------------------------------------------------
	// リスト処理
	// ------------------------------------------------------------------------
	@Override
	protected void updateListGroup() {
		// With no edit to apply, the method only re-enables the edit button and skips the reload.
		if(mEdited == false) {
			mEditBtn.setEnabled(true);
			return;
		}
		
		// The top area and list stay disabled until runSetList enables them again.
		mListTopLayout.setEnabled(false);
		mListGroup.setEnabled(false);
		// While scrolling, the request is marked in mUpdateListFlag and mEdited stays true, so a
		// later call can still reload.
		if(mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			mUpdateListFlag = true;
			return;
		}
		
		// スクロール位置戻し用の情報退避
		if(mListGroup.getChildCount() > 0) {
			mPreUpdFirstPosition = mListGroup.getFirstVisiblePosition();
			mPreUpdLastPosition  = mListGroup.getLastVisiblePosition();
			mPreUpdFirstY = mListGroup.getChildAt(0).getTop();
		}
		
		// The load starts on a worker thread with runSetList as its callback. mEdited is reset
		// right after the start, not after the load finishes.
		clearListGroup();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mLDM.loadRecList(runSetList, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		
		mEdited = false;
	}
	
	/**
	 * リストクリア
	 */
	@Override
	protected void clearListGroup() {
		// A clear asked for while scrolling is marked in mClearListFlag and nothing is cleared
		// yet.
		if(mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
			mClearListFlag = true;
			return;
		}
		
		// The adapter is emptied and dropped, the loading view is shown, the edit snapshot is
		// thrown away, and mLvRowCount is set to 0 so the next build starts at the first record.
		if(mAdapter != null){
			mAdapter.clearListData();
			mAdapter = null;
		}
		if(mListLoadingLayout != null) {
			mListLoadingLayout.setVisibility(View.VISIBLE);
		}
		if(mListFooterView != null) {
			mListFooterView.setVisibility(View.GONE);
		}
		
		if(mEditRecList != null) {
			mEditRecList.clear();
			mEditRecList = null;
		}
		mAppDataList.clear();
		
		mLvReachEnd = false;
		mLvRowCount = 0;
	}

	// ------------------------------------------------------------------------
	// スクロールイベント
	// ------------------------------------------------------------------------
	@Override
	protected void setImageInVisibleItem() {
		// A background thread walks positions from mFirstVisibleItem up to, but not including,
		// mLastVisibleItem, and stops as soon as scrolling starts again.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> itemData;
					ViewHolder holder;
					View v;
					
					for(int p=mFirstVisibleItem; p<mLastVisibleItem; p++) {
						if(mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
							Log.d(TAG, "setImageInVisibleItem() Stop! ... " + ((p-mFirstVisibleItem)));
							break;
						}
						
						if(p >= 0) {
							// Child views are indexed from the first visible one: p=12 with first
							// 10 reads child 2. Rows with no ViewHolder tag are skipped.
							v = mListGroup.getChildAt(p - mFirstVisibleItem);
							if(v == null || v.getTag() == null) {
								continue;
							}
							
							holder = (ViewHolder)v.getTag();
							itemData = mAppDataList.get(p);
							
							final String CONTENTS_ID		= String.valueOf(itemData.get("ContentsID"));
							final String URL_IMG_FRONT		= String.valueOf(itemData.get("ImageURL"));
	
							// 表示中の行で画像が未設定なら、画像をダウンロード
							if(!URL_IMG_FRONT.equals(holder.imageView.getTag())) {
								holder.imageView.setTag(URL_IMG_FRONT);
								new ImageGetTask(holder.scaleLayout, holder.imageView, CONTENTS_ID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL_IMG_FRONT);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Override
	protected void setImageInAroundCache() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int p;
					// Window of records to pre-cache. If the last visible item is 100 or less, it
					// is 0 to 200; otherwise it is last-100 to last+100. For example, last 150
					// gives 50 to 250, and with 180 records the end is cut to 180.
					int start = 0;
					int end = 200;

					if(100 < mLastVisibleItem) {
						start = mLastVisibleItem - 100;
						end = mLastVisibleItem + 100;
					}
					if(mAppDataList.size() < end) {
						end = mAppDataList.size();
					}

					for(p=start; p<end; p++) {
						if(mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
							Log.d(TAG, "setImageInAroundCache() Stop! ... " + ((p-start)));
							break;
						}

						Map<String, Object> itemData = mAppDataList.get(p);
						final String CONTENTS_ID		= String.valueOf(itemData.get("ContentsID"));
						final String URL_IMG_FRONT		= String.valueOf(itemData.get("ImageURL"));
	
						Bitmap bm = null;
							
						// キャッシュに無い画像のみ取得
						bm = ImageCache.getImage(URL_IMG_FRONT);
						if(bm == null) {
							// 表示範囲外のものは、キャッシュするだけ
							new ImageGetTask(CONTENTS_ID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL_IMG_FRONT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Override
	protected void showContentsList(int offset, int readCount) {
		// An empty recList triggers a load. Otherwise runSetList is posted to the UI thread from a
		// new thread. offset and readCount are only logged.
		if(mLDM.recList().size() == 0) {
			mLDM.loadRecList(runSetList, false);
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getActivity().runOnUiThread(runSetList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}

		Log.d(TAG, String.format("[showContentsList] (%d, %d)", offset, readCount));
	}
	

	/**
	 * 新着件数表示
	 */
	Runnable runSetNewArrivalsCountTop = new Runnable() {
		@Override
		public void run() {
			try {
				// ネットワーク未接続時は新着件数取得しない
				if(!Util.isConnected(getActivity().getApplicationContext())) {
					mNewArrivalsText.setVisibility(View.GONE);
					return;
				}

				int newArrivalsCount = 0;
				// Adds up every count except the "recordlist" key. For example, {recordlist:5,
				// a:3, b:4} gives 7.
				for (Iterator<Map.Entry<String, Integer>> it = ListDataManager.getInstance().newArrivalsCountList().entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Integer> entry = it.next();
					if (entry.getKey().equals("recordlist")) {
						continue;
					}
					newArrivalsCount += entry.getValue().intValue();
				}
	
				// A total of 0 or less hides the badge, 1 to 100 shows the number, and above 100
				// shows the over100 string.
				if (newArrivalsCount <= 0) {
					mNewArrivalsText.setVisibility(View.GONE);
				} else if (newArrivalsCount <= 100) {
					mNewArrivalsText.setText(String.valueOf(newArrivalsCount));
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
	 * リスト表示
	 */
	Runnable runSetList = new Runnable() {
		@Override
		public void run() {
			try {
				Log.d(TAG, "runSetList ... start");
				
				mLvReachEnd = false;
				
				// The end grows in READ_ROW_COUNT steps until it passes the saved last position.
				// With a step of 20, base 0 and saved last 45, it goes 20, 40, 60 and stops at 60.
				// With no saved position (-1), it takes one step.
				final int LVROW_BASE = mLvRowCount;
				int LVROW_END = LVROW_BASE;
				// 更新前の最終表示位置を含むまで20件単位で拡張
				do {
					LVROW_END += READ_ROW_COUNT;
				} while (LVROW_END <= mPreUpdLastPosition);
				makeAppDataList(LVROW_BASE, LVROW_END);
				addListViewData();

				// FirstVisiblePosition、LastVisiblePositionが更新前の位置へ戻す
				if(mPreUpdFirstPosition >= 0) {
					mListGroup.setSelectionFromTop(mPreUpdFirstPosition, mPreUpdFirstY);

					// 初期化
					mPreUpdFirstPosition = -1;
					mPreUpdLastPosition = -1;
					mPreUpdFirstY = 0;
				}
				
				// The item count shows recList's size, and the top area, list and edit button are
				// enabled again.
				String strCount = String.valueOf(mLDM.recList().size());
				mItemCountTextView.setText(getString(R.string.General_ItemCountPrefix_Text) + strCount + getString(R.string.General_ItemCountPostfix_Text));
				mListTopLayout.setEnabled(true);
				mListGroup.setEnabled(true);
				mEditBtn.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	// ------------------------------------------------------------------------
	// 録画リスト処理
	// ------------------------------------------------------------------------
	/**
	 * アプリ内保存リスト作成
	 * @param startIndex
	 * @param endIndex
	 */
	private void makeAppDataList(int startIndex, int endIndex) {
		// Indices at or past recList's size are skipped, so asking for 0 to 60 with 45 records
		// adds 45. putAll copies product keys into the recList map object itself, and that same
		// object is appended to mAppDataList.
		if(startIndex > endIndex) {
			return;
		}
		for(int i=startIndex; i<endIndex; i++) {
			if(mLDM.recList().size() > i) {
				HashMap<String, Object> recInfoMap = mLDM.recList().get(i);
				String contentsID = String.valueOf(recInfoMap.get("ContentsID"));
				if(mLDM.contRecMap().containsKey(contentsID)) {
					Map<String, Object> productInfoMap = mLDM.contRecMap().get(contentsID);
					recInfoMap.putAll(productInfoMap);
				}
				mAppDataList.add(recInfoMap);
			}
		}
	}
	/**
	 * リスト行データ作成
	 * @param startIndex
	 * @return
	 */
	@Override
	protected ArrayList<Map<String, Object>> createListViewItems(int startIndex) {
		ArrayList<Map<String, Object>> aryItems = new ArrayList<Map<String, Object>>();
		// The end is marked once mAppDataList holds at least as many entries as recList.
		if(mLDM.recList().size() <= mAppDataList.size()) {
			mLvReachEnd = true;
		}
		
		for(int i=startIndex; i<mAppDataList.size(); i++) {
			// リスト表示用アクセス用変数初期化
			String VIEW_IMAGE	= "";
			String TITLE		= "";
			String REC_TIME		= "";
			String START_SEC	= "";
			String END_SEC		= "";
			String PRODUCT_ID	= "";
			String CONTENTS_ID	= "";
			String SAMPLE_FLAG	= "";
			String VIEW_TYPE	= "";
			String DL_TYPE		= "";
			String ADULT_FLAG	= "";

			int startSec = 0;
			int endSec = 0;

			// アプリ内データ取得
			Map<String, Object> recInfoMap = mAppDataList.get(i);

			VIEW_IMAGE = String.valueOf(recInfoMap.get("ImageURL"));
			TITLE = String.valueOf(recInfoMap.get("ContentsName"));
			PRODUCT_ID = String.valueOf(recInfoMap.get("ProductID"));
			CONTENTS_ID = String.valueOf(recInfoMap.get("ContentsID"));
			SAMPLE_FLAG = String.valueOf(recInfoMap.get("SampleFlag"));
			// The view type is "2" only when SalesType is the String "2", and "1" otherwise. A
			// missing DownloadType becomes an empty string.
			VIEW_TYPE = ("2".equals(recInfoMap.get("SalesType")) ? "2" : "1");
			DL_TYPE = (recInfoMap.get("DownloadType") == null ? "" : String.valueOf(recInfoMap.get("DownloadType")));
			ADULT_FLAG = String.valueOf(recInfoMap.get("AdultFlag"));
			
			// Millisecond values are parsed as int and divided down to whole seconds. Start 5000
			// and end 3725000 give 5 and 3725, so the recording time is 3720 seconds, shown as
			// 01:02:00, start 00:00:05 and end 01:02:05. A missing key parses "null" and throws
			// NumberFormatException.
			startSec = Integer.parseInt(String.valueOf(recInfoMap.get("RecordStartMilliSec"))) / 1000;
			endSec = Integer.parseInt(String.valueOf(recInfoMap.get("RecordEndMilliSec")))	/ 1000;
			int recSec = endSec - startSec;
			int recHour = recSec / 3600;
			int recMinute = recSec % 3600 / 60;
			int recSecond = recSec % 60;

			// 開始・終了時刻
			String startText = String.format("%02d:%02d:%02d", startSec / 3600, startSec % 3600 / 60, startSec % 60);
			String endText = String.format("%02d:%02d:%02d", endSec / 3600, endSec % 3600 / 60, endSec % 60);

			REC_TIME = String.format("%02d:%02d:%02d", recHour, recMinute, recSecond);

			START_SEC = startText;
			END_SEC = endText;

			// 画像設定(画像取得のみ)
			new ImageGetTask(CONTENTS_ID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, VIEW_IMAGE);
			
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("viewImage", VIEW_IMAGE);		// URLフロント画像
			item.put("title", TITLE);				// コンテンツ名
			item.put("rectime", REC_TIME);			// 録画時間
			item.put("startsec", START_SEC);		// 開始時刻
			item.put("endsec", END_SEC);			// 終了時刻
			item.put("productid", PRODUCT_ID);		// 商品ID
			item.put("contentsid", CONTENTS_ID);	// コンテンツID
			// The sample flag is narrowed to "1" or an empty string; the play button's analytics
			// action checks for that empty string.
			item.put("sampleflag", ((SAMPLE_FLAG.equals("1")) ? "1" : ""));	// サンプルフラグ
			item.put("viewtype", VIEW_TYPE); 		// 商品タイプ
			item.put("dltype", DL_TYPE);			// DL区分
			item.put("adultflag", ADULT_FLAG);		// アダルトフラグ
			// The source map is kept with the row so it stays reachable from the row data.
			item.put("origin", recInfoMap); 		// データ保存用
			item.put("deletebtn", false);			// 削除ボタン表示制御
			// dragflag is set true by the sort button's touch handler and cleared in onStopDrag;
			// while true the row is hidden and cannot be a swap target.
			item.put("dragflag", false);			// アイテム移動フラグ
			
			aryItems.add(item);
		}
		
		return aryItems;
	}
	/**
	 * リスト行設定
	 * @param position
	 */
	@Override
	protected View setViewControl(final int position, final Map<String, Object> settingData, final View itemView) {
		// Null data returns the given view unchanged. Otherwise a new row is inflated with a
		// ViewHolder in its tag, or a recycled view's holder is reused.
		if(settingData == null) {
			return itemView;
		}
		
		View view = null;
		final String productid = settingData.get("productid").toString();
		final String contentsid = settingData.get("contentsid").toString();
		final String dltype = settingData.get("dltype").toString();
		final String viewtype = String.valueOf(settingData.get("viewtype"));

		ViewHolder holder;

		if (itemView == null) {
			view = getActivity().getLayoutInflater().inflate(R.layout.listview_rec, null);
			
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = itemView;
			holder = (ViewHolder) view.getTag();
		}

		// A row being dragged is hidden so only the dragged copy is visible.
		if(Boolean.valueOf(String.valueOf(settingData.get("dragflag")))) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
		
		final View currentView = view;
		
		holder.submenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If a dialog with this tag is already showing, a second tap does nothing.
					if (getFragmentManager().findFragmentByTag(ListSubDialog.class.getSimpleName()) != null) {
						return;
					}
					mListSubDialog = ListSubDialog.newInstance(null, mParent.mListRecFrg);
					
					Map<String, Object> readTempKeiyaku = FileController.readValidKeiyakuPPVDataFile();
					if (readTempKeiyaku != null && readTempKeiyaku.get("ValidKeiyakuData") != null) {
						ArrayList<HashMap> validKeiyakuData = (ArrayList<HashMap>) readTempKeiyaku.get("ValidKeiyakuData");
						
						// Finds the contract entry with the same ContentsID and the same PPV kind.
						// The row counts as PPV when viewtype is "1", and the entry counts as PPV
						// when it has a ProductTypeID that is not "0". The first match gets
						// SalesType and is handed to the dialog.
						for (HashMap<String, Object> keiyakuData : validKeiyakuData) {
							boolean bPPV = viewtype.equals("1");
							boolean kPPV = keiyakuData.containsKey("ProductTypeID") && keiyakuData.get("ProductTypeID").equals("0") == false;
							
							if (contentsid.equals(String.valueOf(keiyakuData.get("ContentsID"))) == true && bPPV == kPPV) {
								keiyakuData.put("SalesType", viewtype);
								mListSubDialog.setKeiyakuData(keiyakuData);
								break;
							}
						}
					}
					
					mListSubDialog.setRecIdx(position);
					mListSubDialog.setSettingData(settingData);
					mListSubDialog.show(getFragmentManager(), ListSubDialog.class.getSimpleName());
					// The position is stored so onDismissListSubDialog removes the right row.
					mDelPosition = position;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 編集モード・非編集モード判定
		if (mEditMode) {
			holder.sortIV.setVisibility(View.VISIBLE);
			holder.sortBtn.setVisibility(View.VISIBLE);
			holder.submenuBtn.setVisibility(View.GONE);
			holder.playBtn.setVisibility(View.GONE);
			holder.playIV.setVisibility(View.GONE);
		} else {
			if (dltype == null || dltype.length() == 0) {
				holder.sortIV.setVisibility(View.GONE);
				holder.sortBtn.setVisibility(View.GONE);
				holder.submenuBtn.setVisibility(View.VISIBLE);
				holder.playBtn.setVisibility(View.GONE);
				holder.playIV.setVisibility(View.GONE);
			}
			else {
				holder.sortIV.setVisibility(View.GONE);
				holder.sortBtn.setVisibility(View.GONE);
				holder.submenuBtn.setVisibility(View.VISIBLE);
				holder.playBtn.setVisibility(View.VISIBLE);
				holder.playIV.setVisibility(View.VISIBLE);
			}
		}

		// 再生ボタン
		holder.playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String productTypeId = "";
					
					// キャッシュの画像をクリア
					ImageCache.clearCache();
	
					String sampleFlag = String.valueOf(settingData.get("sampleflag"));
					String adultFlag = String.valueOf(settingData.get("adultflag"));

					// 通知先、アクション名、ラベルを指定してイベント送信
					mParent.sendGAEvent(getString(R.string.ga_screen_reclist),
							getString(R.string.ga_category_movie),
							getString(sampleFlag.equals("") ? R.string.ga_action_play : R.string.ga_action_sampleplay),
							productid);
	
					
					// Only rows with viewtype "1" look up ProductTypeID, by ContentsID in the
					// contract file; the first match wins, and otherwise productTypeId stays
					// empty.
					if (viewtype.equals("1")) {
						Map<String, Object> readTempKeiyaku = FileController.readValidKeiyakuPPVDataFile();
						if (readTempKeiyaku != null && readTempKeiyaku.get("ValidKeiyakuData") != null) {
							ArrayList<HashMap> temp = (ArrayList<HashMap>) (readTempKeiyaku.get("ValidKeiyakuData"));
							for (HashMap keiyakuData : temp) {
								if (contentsid.equals(String.valueOf(keiyakuData.get("ContentsID"))) == true) {
									// PPVの契約データから商品タイプIDを取得
									productTypeId = String.valueOf(keiyakuData.get("ProductTypeID"));
									break;
								}
							}
						}
					}
					
					// 商品情報
					PlayMovieInfo info = new PlayMovieInfo(contentsid, productid, sampleFlag, viewtype, dltype, adultFlag, productTypeId, null, null);
					info.setRecListIdx(position);
					new PlayTypeSelector(getActivity()).playMovie(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// 並び替えボタン
		holder.sortBtn.setOnTouchListener(new View.OnTouchListener() {
			// Touch state belongs to each row's listener: whether a press is in progress and when
			// it began.
			boolean downFlag = false;
			long downTime = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
				Date now = new Date();
				
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if(downFlag == false) {
								downTime = now.getTime();
								downFlag = true;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							// A move more than 100 ms after the press starts the drag: the row is
							// hidden and flagged, then onItemLongClick gets the position plus the
							// header count, which matches onStartDrag's subtraction.
							if (downFlag == true && (now.getTime() - downTime > 100)) {
								currentView.setVisibility(View.GONE);
								settingData.put("dragflag", true);
								mListGroup.onItemLongClick(mListGroup, currentView, position + mListGroup.getHeaderViewsCount(), 0);
								downFlag = false;
								downTime = 0;
							}
							break;
						case MotionEvent.ACTION_UP:
							// Releasing shows the row, clears its flag, binds it again through
							// getView and passes the event to the list so the list can finish the
							// drag. Returning false leaves the event for other handlers.
							currentView.setVisibility(View.VISIBLE);
							settingData.put("dragflag", false);
							mAdapter.getView(position, currentView, mListGroup);
							mListGroup.onTouchEvent(event);
							downFlag = false;
							downTime = 0;
							break;
						default:
							downFlag = false;
							downTime = 0;
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		// 文言設定
		holder.titleTextView.setText(settingData.get("title").toString());
		// 録画時間
		holder.rectimeTextView.setText(settingData.get("rectime").toString());

		// 開始・終了表示切り替え
		if (dltype == null || dltype.length() == 0) {
			holder.startSecTextView.setVisibility(View.GONE);
			holder.endSecTextView.setVisibility(View.GONE);
			holder.playlimitTextView.setVisibility(View.VISIBLE);
		} else {
			holder.startSecTextView.setText(getString(R.string.ListControl_StartTime) + DELIMITER + settingData.get("startsec").toString());
			holder.endSecTextView.setText(getString(R.string.ListControl_EndTime) + DELIMITER + settingData.get("endsec").toString());

			holder.startSecTextView.setVisibility(View.VISIBLE);
			holder.endSecTextView.setVisibility(View.VISIBLE);
			holder.playlimitTextView.setVisibility(View.GONE);
		}

		// 端末内にある画像設定
		String URL_IMG_FRONT = settingData.get("viewImage").toString();
		// Work is done only when the row's tag URL differs, so a recycled row keeps its image when
		// the URL is the same.
		if(!URL_IMG_FRONT.equals(holder.imageView.getTag())) {
			Bitmap bm = null;
			holder.imageView.setTag(URL_IMG_FRONT);
			
			// プレースホルダー用画像作成
			bm = ImageCache.getImage(URL_IMG_FRONT);
			ViewGroup.LayoutParams params = holder.scaleLayout.getLayoutParams();
			
			if(bm != null) {
				holder.imageView.setImageBitmap(bm);

				// A bitmap that is not the standard jacket size gets a height from the image
				// view's width times the bitmap's height-to-width ratio. For example, width 200
				// and a 300x450 bitmap give a ratio of 1.5 and a height of 300.
				if(bm.getWidth() != Const.JACKET_SIZE_WIDTH || bm.getHeight() != Const.JACKET_SIZE_HEIGHT) {
					holder.imageView.setScaleType(ImageView.ScaleType.FIT_START);
					float h = (float)bm.getHeight();
					float w = (float)bm.getWidth();
					float rate = h / w;
					params.height = (int)(holder.imageView.getLayoutParams().width * rate);
				} else {
					holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					params.height = holder.imageView.getLayoutParams().height;
				}

				holder.imageView.setVisibility(View.VISIBLE);
			}
			// プレースホルダーを自前用画像に差し替えて、画像をダウンロード
			else {
				// On a cache miss, a hidden launcher-icon placeholder is set and a download bound
				// to this row's views is started. If starting it throws, the placeholder is shown
				// at once.
				holder.imageView.setVisibility(View.INVISIBLE);

				holder.imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_launcher));
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				params.height = holder.imageView.getLayoutParams().height;
				try {
					new ImageGetTask(holder.scaleLayout, holder.imageView, contentsid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL_IMG_FRONT);
				} catch (Exception e) {
					// ブランク画像を設定
					holder.imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_launcher));
					holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					params.height = holder.imageView.getLayoutParams().height;
					holder.scaleLayout.setLayoutParams(params);	
					holder.imageView.setVisibility(View.VISIBLE);
				}
			}
			holder.scaleLayout.setLayoutParams(params);	
		}
		
		return view;
	}
	/**
	 * Holds each row's child views, found once at inflate time and reused when the row is
	 * recycled.
	 */
	private class ViewHolder {
		FrameLayout scaleLayout;
		ImageView imageView;
		TextView titleTextView;
		TextView rectimeTextView;
		TextView startSecTextView;
		TextView endSecTextView;
		TextView playlimitTextView;
		Button   playBtn;
		ImageView playIV;
		ImageView sortIV;
		ImageButton sortBtn;
		ImageButton submenuBtn;
		
		private ViewHolder(View view) {
			scaleLayout = (FrameLayout) view.findViewById(R.id.scaleLayout);
			imageView 	= (ImageView)view.findViewById(R.id.imageThumb);
			titleTextView = (TextView)view.findViewById(R.id.productTitle);
			rectimeTextView = (TextView)view.findViewById(R.id.recTimeTextView);
			startSecTextView	= (TextView)view.findViewById(R.id.recStartSecTextView);
			endSecTextView	= (TextView)view.findViewById(R.id.recEndSecTextView);
			playlimitTextView = (TextView)view.findViewById(R.id.playlimit);
			playBtn	= (Button)view.findViewById(R.id.playButton);
			playIV = (ImageView)view.findViewById(R.id.playImageView);
			sortIV = (ImageView)view.findViewById(R.id.sortImageView);
			sortBtn	= (ImageButton)view.findViewById(R.id.sortButton);
			submenuBtn	= (ImageButton)view.findViewById(R.id.submenuButton);
		}
	}
}
