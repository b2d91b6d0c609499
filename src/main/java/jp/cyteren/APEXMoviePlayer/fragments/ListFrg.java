/*
 * Drives the content list screen: for the selected ItemType it builds a request to the CMS, parses
 * the XML reply in a callback, merges contract records with content details, and hands display
 * rows to the list machinery of ListBaseFrg through createListViewItems and setViewControl. The
 * downloaded list is built from local files under CONTENTSDIR_PATH and, when online, narrowed to
 * the IDs the server reply lists. A header holds a search box and a sort or course selector chosen
 * by list type; picking an entry stores its key in the selector TextView's tag, which the request
 * builders read later. Running downloads, queued downloads and progress ranges live in three maps
 * keyed by content ID plus a two-letter quality code; they are parked in ObjectHolder across
 * recreation and handed to ListSubDialog. runDownloadList and runContentsList pass their view
 * updates to the UI thread with runOnUiThread.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.AsyncHttpRequest;
import jp.cyteren.APEXMoviePlayer.controller.AsyncSimpleDownloader;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.ObjectHolder;
import jp.cyteren.APEXMoviePlayer.controller.PlayMovieInfo;
import jp.cyteren.APEXMoviePlayer.controller.PlayTypeSelector;
import jp.cyteren.APEXMoviePlayer.controller.ProgressSimpleHandler;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * コンテンツ一覧画面を構成するメインの Fragment
 * 様々なタイプのコンテンツ一覧の表示（PPV, 公開日, ダウンロード, お気に入り etc ... ）
 */
public class ListFrg extends ListBaseFrg implements PasscodeInputDialog.OnPasscodeInputDialogListener, SelectionDialog.OnSelectionDialogListener {

    // デバッグ用クラス表示名
    static final String TAG = "ListFrg";

    // 項目名と値の区切り文字
    private static final String DELIMITER = "：";

    // コンテンツ一覧の種類
    public enum ItemType { PPV, MONTH, DOWNLOADED, FAVORITE, BOOKMARK, HISTORY, SAMPLE }
    /**
     * Selects which list is shown. It picks the request mode and reply callback in
     * showContentsList, the tag names parsed in runContentsList, the visible header selector in
     * setSelectionDialog and the row fields in setViewControl. onResume and redraw switch it to
     * DOWNLOADED when no network connection is found, so a value set through setItemType can be
     * replaced there.
     */
    private ItemType mItemType = ItemType.PPV;

    // 品質設定の表示名
    LinkedHashMap<String, String> mQualityName = new LinkedHashMap<String, String>();

    // 品質単位
    private static final String QUALITY_UNIT = "dkbps";

    // ダウンロード同時実行最大数
    private static final int DL_CNT_MAX = 3;

    // セレクションダイアログが表示中か
    private boolean mSelectionDialogActive = false;

    // 一覧種類別のページ名
    private static final Map<Integer, String> PAGE_NAME;
    static {
        // Page names are keyed by ItemType ordinal and used for the new-arrival bookkeeping in
        // mLDM and to leave out the current page when counts are summed. HISTORY and SAMPLE have
        // no entry, so PAGE_NAME.get returns null for them and runSetNewArrivalsCountTop then
        // excludes no page.
        LinkedHashMap map = new LinkedHashMap<Integer, String>();
        map.put(ItemType.PPV.ordinal(), "productlistppv");
        map.put(ItemType.MONTH.ordinal(), "productlistmonthly");
        map.put(ItemType.DOWNLOADED.ordinal(), "productlistdownloaded");
        map.put(ItemType.FAVORITE.ordinal(), "productlistfavoritelist");
        map.put(ItemType.BOOKMARK.ordinal(), "productlistbookmarklist");
        PAGE_NAME = Collections.unmodifiableMap(map);
    }

    // ダウンロードバックグランドタスク Map
    private Map<String, AsyncSimpleDownloader> mDlTaskMap = new HashMap<String, AsyncSimpleDownloader>();
    /**
     * Together with mDlTaskMap above and mDlProgMap below, these hold download work under keys
     * made of a content directory ID and a two-letter quality code, so ID "123" with "hd" gives
     * "123hd". mDlTaskMap holds started tasks, this LinkedHashMap keeps waiting tasks in insertion
     * order, and mDlProgMap keeps a "min"/"max" progress range per key. The submenu click handler
     * passes the same three map objects to ListSubDialog.
     */
    private LinkedHashMap<String, AsyncSimpleDownloader> mDlTaskQueue = new LinkedHashMap<String, AsyncSimpleDownloader>();

    // ダウンロードの進捗状況 Map
    private Map<String, Map<String, Integer>> mDlProgMap = new HashMap<String, Map<String, Integer>>();

    /**
     * 契約リスト
     */
    private ArrayList<HashMap<String, Object>> mKeiyakuList = new ArrayList<HashMap<String, Object>>();

    /**
     * コンテンツ詳細Map
     */
    private HashMap<String, HashMap<String, Object>> mContentsMap = new HashMap<String, HashMap<String, Object>>();

    /**
     * 前回の更新時の先頭行番号
     */
    private int mPreUpdFirstPosition = -1;

    /**
     * 前回の更新時の最終行番号
     */
    private int mPreUpdLastPosition = -1;

    /**
     * 前回の更新時の先頭行のY軸値
     */
    private int mPreUpdFirstY = 0;

    /**
     * コンテンツ全件件数
     */
    private int mTotalItemCount;

    // 新着見出し
    private TextView mNewArrivalsText;
    // 検索テキスト
    private EditText mSearchText;
    // 検索テキストクリアボタン
    private ImageButton mClearButton;
    // コンテンツ全件件数
    private TextView mItemCountTextView;
    // サイドメニューボタン
    private Button mSideMenuBtn;

    /**
     * Each selector group below pairs a layout, a TextView whose tag holds the chosen key and
     * whose text holds its label, a button that opens SelectionDialog, and the list of (key,
     * label) pairs offered. setSelectionDialog makes one group visible for the current type;
     * FAVORITE and BOOKMARK share the add-date group.
     */
    private RelativeLayout mRactdayInfoLayout;      // 購入日グループ
    private TextView mRactdayTextView;              // 購入日の表示テキスト
    private ImageButton mRactdayButton;             // 購入日の表示ボタン
    private ArrayList<Pair<String, String>> mRactdayItemList;

    private RelativeLayout mMonthlyInfoLayout;      // 月額コースグループ
    private TextView mMonthlyTextView;              // 月額コースの表示テキスト
    private ImageButton mMonthlyButton;             // 月額コースの表示ボタン
    private ArrayList<Pair<String, String>> mMonthlyItemList;

    private RelativeLayout mDldateInfoLayout;       // ダウンロード日グループ
    private TextView mDldateTextView;               // ダウンロード日の表示テキスト
    private ImageButton mDldateButton;              // ダウンロード日の表示ボタン
    private ArrayList<Pair<String, String>> mDldateItemList;

    private RelativeLayout mAdddateInfoLayout;      // お気に入り日グループ
    private TextView mAdddateTextView;              // お気に入り日の表示テキスト
    private ImageButton mAdddateButton;             // お気に入り日の表示ボタン
    private ArrayList<Pair<String, String>> mAdddateItemList;

    private RelativeLayout mPlaydateInfoLayout;     // 閲覧日グループ
    private TextView mPlaydateTextView;             // 閲覧日の表示テキスト
    private ImageButton mPlaydateButton;            // 閲覧日の表示ボタン
    private ArrayList<Pair<String, String>> mPlaydateItemList;

    private RelativeLayout mOpendateInfoLayout;     // 公開日グループ
    private TextView mOpendateTextView;             // 公開日の表示テキスト
    private ImageButton mOpendateButton;            // 公開日の表示ボタン
    private ArrayList<Pair<String, String>> mOpendateItemList;

    /**
     * 一覧の表示設定
     * @param type 一覧種類
     */
    public void setItemType(ItemType type) {
        // Only the field changes; the title and selector follow on the next onResume or redraw,
        // and the contents on the next searchContents.
        mItemType = type;
    }

    /**
     * 一覧の種類を返す
     *
     * @return 一覧種類
     */
    public ItemType getItemType() {
        return mItemType;
    }

    /**
     * ログアウト処理に移動する
     */
    private void forceLogout() {
        // A new thread is started only to post a Runnable to the UI thread, where
        // mParent.forceLogout runs; the XML reply callbacks call this when the server reports
        // InvalidSession. An exception from the logout is printed and not rethrown.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mParent.forceLogout();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * サブメニューダイアログが閉じた
     */
    @Override
    public void onDismissListSubDialog() {
        // When the submenu reports that the list needs refreshing, the scroll position is captured
        // first, because clearListGroup and searchContents empty the list. searchContents then
        // uses mPreUpdLastPosition to size the first request, and the reply callbacks restore
        // mPreUpdFirstPosition and mPreUpdFirstY with setSelectionFromTop before resetting all
        // three to -1, -1 and 0.
        try {
            if (mListSubDialog.needUpdateList()) {

                // 表示中の一番上の行内容を保持しておく
                if (mListGroup.getChildCount() > 0) {
                    // getChildAt(0) is the topmost attached row, so its getTop is the pixel
                    // offset, negative when the row is partly scrolled off, that
                    // setSelectionFromTop reapplies later. With no children nothing is saved and
                    // the reload starts at the top.
                    int firstPosition = mListGroup.getFirstVisiblePosition();
                    int lastPosition = mListGroup.getLastVisiblePosition();
                    View child = mListGroup.getChildAt(0);
                    int firstY = child.getTop();
                    mPreUpdFirstPosition = firstPosition;
                    mPreUpdLastPosition = lastPosition;
                    mPreUpdFirstY = firstY;
                }

                clearListGroup();
                searchContents();
            }

            // The base handler runs after the reload has been started, whether or not a refresh
            // was needed.
            super.onDismissListSubDialog();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the passcode typed into PasscodeInputDialog. An empty string finishes the activity
     * and ends the process with System.exit(0); a string equal to AppConf.Passcode sets
     * mParent.sentPasscode and shows the list; any other value shows a toast and opens a new
     * dialog with this fragment as listener, so the prompt repeats until one of the first two
     * cases is met.
     */
    @Override
    public void onPasscodeInputDialog(String passcode) {
        try {
            if (passcode.length() == 0) {
                mParent.finish();
                System.exit(0);
            }

            if (AppConf.Passcode.equals(passcode)) {
                mParent.sentPasscode = true;

                if (mListGroup != null) {
                    mListGroup.setVisibility(View.VISIBLE);
                }

                return;
            }

            Toast.makeText(mParent, this.getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
            PasscodeInputDialog dialog = PasscodeInputDialog.newInstance(null, this);
            dialog.setTitle(this.getString(R.string.PasscodeDialog_Input));
            dialog.setComment(this.getString(R.string.PasscodeDialog_Input));
            dialog.show(getFragmentManager(), "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // オーダー選択時の処理
    @Override
    public void onSelectionDialogClick(int position) {
        // Applies a choice from SelectionDialog to the selector of the current type: the pair's
        // key goes into the TextView tag, which showContentsList and readContentsInfoFiles read as
        // the sort order or monthly course, and its label into the text. A negative position
        // changes nothing. FAVORITE and BOOKMARK both write the add-date selector, and the flag
        // set by the selector buttons is cleared after a choice and after a cancel alike.
        try {
            if (position >= 0) {
                switch (mItemType) {
                    case PPV: // 購入日で並び替え
                        Pair<String, String> tempRact = mRactdayItemList.get(position);
                        mRactdayTextView.setTag(tempRact.first);
                        mRactdayTextView.setText(tempRact.second);
                        break;
                    case MONTH: // 月額コースで並び替え
                        Pair<String, String> tempMonthly = mMonthlyItemList.get(position);
                        mMonthlyTextView.setTag(tempMonthly.first);
                        mMonthlyTextView.setText(tempMonthly.second);
                        break;
                    case DOWNLOADED: // ダウンロード日で並び替え
                        Pair<String, String> tempDownload = mDldateItemList.get(position);
                        mDldateTextView.setTag(tempDownload.first);
                        mDldateTextView.setText(tempDownload.second);
                        break;
                    case FAVORITE: // お気に入り日で並び替え
                    case BOOKMARK:
                        Pair<String, String> tempFavorite = mAdddateItemList.get(position);
                        mAdddateTextView.setTag(tempFavorite.first);
                        mAdddateTextView.setText(tempFavorite.second);
                        break;
                    case HISTORY: // 閲覧日で並び替え
                        Pair<String, String> tempHistory = mPlaydateItemList.get(position);
                        mPlaydateTextView.setTag(tempHistory.first);
                        mPlaydateTextView.setText(tempHistory.second);
                        break;
                    case SAMPLE: // 公開日で並び替え
                        Pair<String, String> tempSample = mOpendateItemList.get(position);
                        mOpendateTextView.setTag(tempSample.first);
                        mOpendateTextView.setText(tempSample.second);
                        break;
                }

                // A reload starts only once an adapter exists; before the first list build the new
                // tag is just kept and read by the next showContentsList.
                if (mAdapter != null) {
                    searchContents();
                }
            }

            // セレクションダイアログの表示状態フラグをオフにする
            mSelectionDialogActive = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onAttach メソッド
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            // mParent is the MainActivity this fragment works with. The quality labels are keyed
            // by the two-letter codes that end the download task keys and are looked up in
            // setViewControl; registering in mParent.mListFrg lets the submenu dialog be created
            // with this fragment as its listener.
            mParent = (MainActivity) activity;
            mQualityName.put("hd", this.getString(R.string.General_Quality_HD));
            mQualityName.put("sd", this.getString(R.string.General_Quality_SD));
            mQualityName.put("ld", this.getString(R.string.General_Quality_LD));

            super.onAttach(activity);
            mParent.mListFrg = this;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onCreate メソッド
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mParent.sendGAScreenView(getString(R.string.ga_screen_contlist));

            // Download state is restored from ObjectHolder only when the fragment is rebuilt from
            // saved state and mFrgCreated is false. The keys are the class name plus a field
            // suffix, the same ones written in onSaveInstanceState; onStart removes them, so they
            // must be read here, before onStart.
            if (savedInstanceState != null && !mFrgCreated) {
                // 非同期でのファイルダウンロード処理を保持
                Map temp = (Map) ObjectHolder.get(this.getClass().getName() + "_mDlTaskMap");
                if (temp != null) {
                    mDlTaskMap.putAll((Map<String, AsyncSimpleDownloader>) temp);
                    // The buffer size is recalculated from the restored task count; two restored
                    // running tasks give cnt 2 and the medium size.
                    changeDlBufferSize(mDlTaskMap.size());
                }

                Log.d(TAG, "[onCreate] mDlTaskMap.size : " + mDlTaskMap.size());

                temp = (Map) ObjectHolder.get(this.getClass().getName() + "_mDlTaskQueue");
                if (temp != null) {
                    mDlTaskQueue.putAll((Map<String, AsyncSimpleDownloader>) temp);
                }

                Log.d(TAG, "[onCreate] mDlTaskQueue.size : " + mDlTaskQueue.size());

                // ダウンロードの進捗状況を保持
                temp = (Map) ObjectHolder.get(this.getClass().getName() + "_mDlProgMap");
                if (temp != null) {
                    mDlProgMap.putAll((Map<String, Map<String, Integer>>) temp);
                }

                Log.d(TAG, "[onCreate] mDlProgMap.size : " + mDlProgMap.size());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onStart メソッド
     */
    @Override
    public void onStart() {
        try {
            // The holder entries are removed once the fragment starts, after onCreate has copied
            // them, so a later rebuild without a new onSaveInstanceState finds nothing to restore.
            ObjectHolder.remove(this.getClass().getName() + "_mDlTaskMap");
            ObjectHolder.remove(this.getClass().getName() + "_mDlTaskQueue");
            ObjectHolder.remove(this.getClass().getName() + "_mDlProgMap");
            super.onStart();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 表示状態が変わった時に呼ばれる
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            super.onHiddenChanged(hidden);

            // The search box can take focus only while the fragment is visible; a hidden list
            // gives up focusability on it.
            if (!hidden) {
                mSearchText.setFocusable(true);
                mSearchText.setFocusableInTouchMode(true);
            } else {
                mSearchText.setFocusable(false);
                mSearchText.setFocusableInTouchMode(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            setTitle();

            // Work happens only while the fragment is shown. New-arrival counts are refreshed for
            // this page's name, with runSetNewArrivalsCountTop as the callback that updates the
            // header badge.
            if (!isHidden()) {
                if (UserInfo.Authorized) {
                    mLDM.checkNewArrivalsMap(PAGE_NAME.get(mItemType.ordinal()));
                    mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
                }

                mSearchText.setFocusable(true);
                mSearchText.setFocusableInTouchMode(true);
                // Without a network connection the list switches to DOWNLOADED, the only type
                // showContentsList can build from local files, and reloads at once; the soft
                // keyboard is hidden since the search box may have held focus.
                if (!Util.isConnected(mParent.getApplicationContext())) {
                    mItemType = ItemType.DOWNLOADED;
                    setTitle();
                    searchContents();
                    mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // フォーカスをセレクションダイアログ部分にしてフォーカス以降のイベントを吸わせる
                if (mItemType == ItemType.PPV) {
                    mRactdayInfoLayout.setFocusable(true);              // セレクションダイアログ全体にフォーカス以降のイベントを吸わせる
                    mRactdayInfoLayout.setFocusableInTouchMode(true);   // セレクションダイアログ全体にフォーカス以降のイベントを吸わせる
                    mRactdayInfoLayout.requestFocus();                  // フォーカスをセレクションダイアログ全体に移す
                } else if (mItemType == ItemType.DOWNLOADED) {
                    mDldateInfoLayout.setFocusable(true);               // セレクションダイアログ全体にフォーカス以降のイベントを吸わせる
                    mDldateInfoLayout.setFocusableInTouchMode(true);    // セレクションダイアログ全体にフォーカス以降のイベントを吸わせる
                    mDldateInfoLayout.requestFocus();                   // フォーカスをセレクションダイアログ全体に移す
                }

                // The selector group is set after any offline switch above, so it matches the
                // final list type.
                setSelectionDialog(mItemType);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onSaveInstanceState
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // The maps hold live AsyncSimpleDownloader objects, so they are put in ObjectHolder
            // under class-name keys instead of outState; onCreate reads them back and onStart
            // removes them.
            super.onSaveInstanceState(outState);

            // 非同期でのファイルダウンロード処理を保持
            ObjectHolder.put(this.getClass().getName() + "_mDlTaskMap", mDlTaskMap);

            // キューに登録された非同期ダウンロード処理を保持
            ObjectHolder.put(this.getClass().getName() + "_mDlTaskQueue", mDlTaskQueue);

            // ダウンロードの進捗状況を保持
            ObjectHolder.put(this.getClass().getName() + "_mDlProgMap", mDlProgMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        try {
            // Focus is taken from the search box when stopped; onResume and onHiddenChanged make
            // it focusable again.
            super.onStop();
            mSearchText.setFocusable(false);
            mSearchText.setFocusableInTouchMode(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            Log.d(TAG, "[onDestroyView]");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Each task in mDlTaskMap is cancelled and both task maps are emptied when the
            // fragment is destroyed; mDlProgMap is left as it is.
            super.onDestroy();
            Log.d(TAG, "[onDestroy]");

            // 非同期でのファイルダウンロード処理を無効化
            for (AsyncSimpleDownloader asyncSimpleDownloader : mDlTaskMap.values()) {
                asyncSimpleDownloader.cancel(true);
            }
            mDlTaskMap.clear();
            mDlTaskQueue.clear();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * コンテンツ再表示
     */
    @Override
    protected void redraw() {

        // The screen-view event is skipped while mRefreshing is set.
        if (!mRefreshing) {
            mParent.sendGAScreenView(getString(R.string.ga_screen_contlist));
        }

        setTitle();


        // List work is skipped while any of the three movie fragments exists on the parent.
        // Offline, the type is forced to DOWNLOADED and loaded; when authorized, the selector, a
        // full reload, mLDM.loadAllList and the new-arrival counts follow, so an authorized
        // offline redraw calls searchContents twice and an online one once.
        if (mParent.mMovieMP4Frg == null && mParent.mMovieHLSFrg == null && mParent.mMovieDASHFrg == null) {
            if (!Util.isConnected(mParent.getApplicationContext())) {
                mItemType = ItemType.DOWNLOADED;
                setTitle();
                searchContents();
                mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (UserInfo.Authorized) {
                setSelectionDialog(mItemType);

                clearListGroup();
                searchContents();

                mLDM.loadAllList();

                // 新着数の取得
                mLDM.checkNewArrivalsMap(PAGE_NAME.get(mItemType.ordinal()));
                mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
            }
        }

        super.redraw();
    }

    /*
     * リストのトップ部分の設定
     */
    @Override
    protected void setHeader() {
        // Views are inflated into the top area and added as a list header only on the first call,
        // when mListTopView and mListHeaderView are null; the lookups and listeners below run on
        // every call and rebind to those same views.
        if (mListTopView == null) {
            mListTopLayout = (RelativeLayout)mRootView.findViewById(R.id.listTopLayout);
            mListTopView = mParent.getLayoutInflater().inflate(R.layout.topview_contlist, mListTopLayout);

            mTitleTextView = (TextView)mListTopView.findViewById(R.id.contlistTittleTextView);
        }

        // 新着数
        mNewArrivalsText = (TextView) mListTopView.findViewById(R.id.newArrivalsText);

        // サイドメニュー表示
        mSideMenuBtn = (Button) mListTopView.findViewById(R.id.sideMenuButton);
        mSideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showSideMenu();
                    // Opening the side menu reloads new-arrival data with no callback and hides
                    // the badge; it shows again when runSetNewArrivalsCountTop next runs with a
                    // positive total.
                    if (UserInfo.Authorized) {
                        mLDM.loadNewArrivalsMap(null);
                        mNewArrivalsText.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (mListHeaderView == null) {
            mListHeaderView = mParent.getLayoutInflater().inflate(R.layout.header_contlist, null);
            mListGroup.addHeaderView(mListHeaderView);
        }

        // 検索テキスト
        mSearchText = (EditText) mListHeaderView.findViewById(R.id.searchText);
        // Only the release of ENTER starts a search and hides the keyboard, and returning true
        // marks that event as handled. Every other key event returns false and is left to the
        // EditText.
        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                try {
                    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        searchContents();
                        mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        // 検索テキストのクリアボタン
        mClearButton = (ImageButton) mListHeaderView.findViewById(R.id.clearButton);
        // Clearing the text and searching again reloads the unfiltered list: an empty SearchWord
        // is sent to the CMS, and offline readContentsInfoFiles keeps every entry because indexOf
        // of an empty string is 0.
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mSearchText.setText("");
                    searchContents();
                    mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // コンテンツ全件件数
        mItemCountTextView = (TextView) mListHeaderView.findViewById(R.id.contlistTotalCount);

        // 表示内容に依存する部分
        Resources res = this.getResources();
        // frg is captured by the button listeners below so that SelectionDialog gets this fragment
        // as its OnSelectionDialogListener; inside an anonymous listener, this would be the
        // listener object.
        final ListFrg frg = this;

        // 購入日
        mRactdayInfoLayout = (RelativeLayout) mListHeaderView.findViewById(R.id.ractdayGroup);
        mRactdayTextView = (TextView) mListHeaderView.findViewById(R.id.ractdayTextView);
        mRactdayItemList = new ArrayList<Pair<String, String>>();
        Pair<String, String> tmpRact = new Pair<String, String>("", "");
        // ListControl_OrderItems is an array of string-array resource IDs; each referenced array
        // supplies [key, label], where keys are later compared with "random" and "asc" in
        // showContentsList. An entry whose ID does not resolve (-1) is skipped. The first valid
        // item becomes the default only while the TextView has no tag, so a choice made earlier
        // survives later setHeader calls even though the pair list is rebuilt.
        TypedArray selectionItems = res.obtainTypedArray(R.array.ListControl_OrderItems);
        for (int i = 0; i < selectionItems.length(); i++) {
            int id = selectionItems.getResourceId(i, -1);
            if (id != -1) {
                String[] item = res.getStringArray(id);
                tmpRact = new Pair<String, String>(item[0], item[1]);
                mRactdayItemList.add(tmpRact);

                if (mRactdayTextView.getTag() == null) {
                    mRactdayTextView.setTag(item[0]);
                    mRactdayTextView.setText(item[1]);
                }
            }
        }

        // The TypedArray is recycled before selectionItems is reused for the next resource array.
        selectionItems.recycle();

        mRactdayButton = (ImageButton) mListHeaderView.findViewById(R.id.ractdayButton);
        // mSelectionDialogActive blocks a second dialog while one is open; onSelectionDialogClick
        // clears it. Each pair is added with a selected flag computed from the current tag and the
        // pair's key, so the dialog can mark the current choice.
        mRactdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mSelectionDialogActive) {
                        return;
                    }

                    mSelectionDialogActive = true;

                    SelectionDialog dialog = SelectionDialog.newInstance(null, frg);
                    dialog.setTitle(getString(R.string.General_Rearrange));

                    boolean isSelected;
                    for (Pair<String, String> item : mRactdayItemList) {
                        isSelected = mRactdayTextView.getTag().toString() == item.first ? true : false;
                        dialog.addItem(item.first, item.second, isSelected);
                    }

                    dialog.show(getFragmentManager(), "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // ダウンロード日
        mDldateInfoLayout = (RelativeLayout) mListHeaderView.findViewById(R.id.dldateGroup);
        mDldateTextView = (TextView) mListHeaderView.findViewById(R.id.dldateTextView);
        mDldateItemList = new ArrayList<Pair<String, String>>();
        Pair<String, String> tmpDldate = new Pair<String, String>("", "");
        // Built the same way as the purchase-date selector, from ListControl_DownloadItems. This
        // tag is also read by the comparator in readContentsInfoFiles, where "asc" gives ascending
        // order and any other value descending.
        selectionItems = res.obtainTypedArray(R.array.ListControl_DownloadItems);
        for (int i = 0; i < selectionItems.length(); i++) {
            int id = selectionItems.getResourceId(i, -1);
            if (id != -1) {
                String[] item = res.getStringArray(id);
                tmpDldate = new Pair<String, String>(item[0], item[1]);
                mDldateItemList.add(tmpDldate);

                if (mDldateTextView.getTag() == null) {
                    mDldateTextView.setTag(item[0]);
                    mDldateTextView.setText(item[1]);
                }
            }
        }

        selectionItems.recycle();

        mDldateButton = (ImageButton) mListHeaderView.findViewById(R.id.dldateButton);
        mDldateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mSelectionDialogActive) {
                        return;
                    }

                    mSelectionDialogActive = true;

                    SelectionDialog dialog = SelectionDialog.newInstance(null, frg);
                    dialog.setTitle(getString(R.string.General_Rearrange));

                    boolean isSelected;
                    for (Pair<String, String> item : mDldateItemList) {
                        isSelected = mDldateTextView.getTag().toString() == item.first ? true : false;
                        dialog.addItem(item.first, item.second, isSelected);
                    }

                    dialog.show(getFragmentManager(), "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // お気に入り日
        mAdddateInfoLayout = (RelativeLayout) mListHeaderView.findViewById(R.id.adddateGroup);
        mAdddateTextView = (TextView) mListHeaderView.findViewById(R.id.adddateTextView);
        mAdddateItemList = new ArrayList<Pair<String, String>>();
        Pair<String, String> tmpAdddate = new Pair<String, String>("", "");
        // Add-date choices serve both FAVORITE and BOOKMARK; showContentsList reads this tag as
        // the sort order for both types.
        selectionItems = res.obtainTypedArray(R.array.ListControl_AddDateItems);
        for (int i = 0; i < selectionItems.length(); i++) {
            int id = selectionItems.getResourceId(i, -1);
            if (id != -1) {
                String[] item = res.getStringArray(id);
                tmpAdddate = new Pair<String, String>(item[0], item[1]);
                mAdddateItemList.add(tmpAdddate);

                if (mAdddateTextView.getTag() == null) {
                    mAdddateTextView.setTag(item[0]);
                    mAdddateTextView.setText(item[1]);
                }
            }
        }

        selectionItems.recycle();

        mAdddateButton = (ImageButton) mListHeaderView.findViewById(R.id.adddateButton);
        mAdddateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mSelectionDialogActive) {
                        return;
                    }

                    mSelectionDialogActive = true;

                    SelectionDialog dialog = SelectionDialog.newInstance(null, frg);
                    dialog.setTitle(getString(R.string.General_Rearrange));

                    boolean isSelected;
                    for (Pair<String, String> item : mAdddateItemList) {
                        isSelected = mAdddateTextView.getTag().toString() == item.first ? true : false;
                        dialog.addItem(item.first, item.second, isSelected);
                    }

                    dialog.show(getFragmentManager(), "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 閲覧日
        mPlaydateInfoLayout = (RelativeLayout) mListHeaderView.findViewById(R.id.playdateGroup);
        mPlaydateTextView = (TextView) mListHeaderView.findViewById(R.id.playdateTextView);
        mPlaydateItemList = new ArrayList<Pair<String, String>>();
        Pair<String, String> tmpPlaydate = new Pair<String, String>("", "");
        // Play-date choices are used for HISTORY only; their tag becomes the sort order there, and
        // HISTORY requests also carry the local download list.
        selectionItems = res.obtainTypedArray(R.array.ListControl_PlayDateItems);
        for (int i = 0; i < selectionItems.length(); i++) {
            int id = selectionItems.getResourceId(i, -1);
            if (id != -1) {
                String[] item = res.getStringArray(id);
                tmpPlaydate = new Pair<String, String>(item[0], item[1]);
                mPlaydateItemList.add(tmpPlaydate);

                if (mPlaydateTextView.getTag() == null) {
                    mPlaydateTextView.setTag(item[0]);
                    mPlaydateTextView.setText(item[1]);
                }
            }
        }

        selectionItems.recycle();

        mPlaydateButton = (ImageButton) mListHeaderView.findViewById(R.id.playdateButton);
        mPlaydateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mSelectionDialogActive) {
                        return;
                    }

                    mSelectionDialogActive = true;

                    SelectionDialog dialog = SelectionDialog.newInstance(null, frg);
                    dialog.setTitle(getString(R.string.General_Rearrange));

                    boolean isSelected;
                    for (Pair<String, String> item : mPlaydateItemList) {
                        isSelected = mPlaydateTextView.getTag().toString() == item.first ? true : false;
                        dialog.addItem(item.first, item.second, isSelected);
                    }

                    dialog.show(getFragmentManager(), "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 公開日
        mOpendateInfoLayout = (RelativeLayout) mListHeaderView.findViewById(R.id.opendateGroup);
        mOpendateTextView = (TextView) mListHeaderView.findViewById(R.id.opendateTextView);
        mOpendateItemList = new ArrayList<Pair<String, String>>();
        Pair<String, String> tmpOpendate = new Pair<String, String>("", "");
        // Release-date choices drive the sort order of the SAMPLE list.
        selectionItems = res.obtainTypedArray(R.array.ListControl_ReleaseDateItems);
        for (int i = 0; i < selectionItems.length(); i++) {
            int id = selectionItems.getResourceId(i, -1);
            if (id != -1) {
                String[] item = res.getStringArray(id);
                tmpOpendate = new Pair<String, String>(item[0], item[1]);
                mOpendateItemList.add(tmpOpendate);

                if (mOpendateTextView.getTag() == null) {
                    mOpendateTextView.setTag(item[0]);
                    mOpendateTextView.setText(item[1]);
                }
            }
        }

        selectionItems.recycle();

        mOpendateButton = (ImageButton) mListHeaderView.findViewById(R.id.opendateButton);
        mOpendateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mSelectionDialogActive) {
                        return;
                    }

                    mSelectionDialogActive = true;

                    SelectionDialog dialog = SelectionDialog.newInstance(null, frg);
                    dialog.setTitle(getString(R.string.General_Rearrange));

                    boolean isSelected;
                    for (Pair<String, String> item : mOpendateItemList) {
                        isSelected = mOpendateTextView.getTag().toString() == item.first ? true : false;
                        dialog.addItem(item.first, item.second, isSelected);
                    }

                    dialog.show(getFragmentManager(), "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 月額コース
        mMonthlyInfoLayout = (RelativeLayout) mListHeaderView.findViewById(R.id.monthlyGroup);
        // The course selector starts with a single "all" entry, which showContentsList turns into
        // an empty MonthlyID; real courses are appended by runSetMonthlyList when the CMS replies.
        // Because a tag is already set here, courses appended later do not replace this default.
        mMonthlyTextView = (TextView) mListHeaderView.findViewById(R.id.monthlyTextView);
        mMonthlyItemList = new ArrayList<Pair<String, String>>();
        mMonthlyItemList.add(new Pair<String, String>("all", this.getString(R.string.ListControl_AllMonthly)));
        if (mMonthlyTextView.getTag() == null) {
            mMonthlyTextView.setTag("all");
            mMonthlyTextView.setText(this.getString(R.string.ListControl_AllMonthly));
        }

        // 月額コースをWEBから取得する際の受け取り関数

        AsyncHttpRequest.PostRunnable runSetMonthlyList = new AsyncHttpRequest.PostRunnable() {
            // The no-argument run is not used by this callback.
            @Override
            public void run() {
                // do nothing
            }
            @Override
            public void run(HashMap<String, String> result) {
                try {
                    // Parses the course list reply. Top-level elements other than MonthlyInfoList
                    // are stored as text in response so Status and ErrorType can be checked; an NG
                    // status with InvalidSession logs out, and any NG status returns before the
                    // selector list is touched.
                    String res = result.get("res");

                    // XML デコード
                    NodeList nodeList = XmlDecoder.decode(res);
                    // A reply that cannot be decoded ends the callback with the selector left at
                    // its "all" entry.
                    if (nodeList == null) {
                        return;
                    }

                    NodeList grandChildList = null;

                    // 応答要素の内容をセット
                    HashMap response = new HashMap<String, String>();
                    for (int i=0; i<nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node instanceof Element) {
                            Element child = (Element) node;

                            if (child.getTagName().equals("MonthlyInfoList")) {
                                grandChildList = child.getChildNodes();
                            } else {
                                response.put(child.getTagName(), child.getFirstChild().getNodeValue());
                            }
                        }
                    }

                    // Status が NG の場合
                    if ("NG".equals(response.get("Status"))) {
                        // ErrorType が InvalidSession の場合
                        if ("InvalidSession".equals(response.get("ErrorType"))) {
                            forceLogout();
                        }
                        return;
                    }

                    // Each MonthlyInfoData becomes a map of child tag to text. A record without
                    // MonthlyID is dropped; otherwise its (ID, name) pair is appended to the
                    // selector list and the map kept for the file, so MonthlyID 7 with a name adds
                    // the pair ("7", name).
                    ArrayList<HashMap<String, Object>> monthlyInfoList = new ArrayList<HashMap<String, Object>>();
                    for (int j=0; j<grandChildList.getLength(); j++) {
                        Node grandChildNode = grandChildList.item(j);
                        if (grandChildNode instanceof Element) {
                            Element grandChild = (Element) grandChildNode;

                            if (grandChild.getTagName().equals("MonthlyInfoData")) {
                                HashMap infoData = new HashMap<String, String>();
                                NodeList greatGrandChildList = grandChild.getChildNodes();

                                String mid = null;
                                String mname = null;
                                for (int k=0; k<greatGrandChildList.getLength(); k++) {
                                    Node greatGrandChildNode = greatGrandChildList.item(k);
                                    if (greatGrandChildNode instanceof Element) {
                                        Element greatGrandChild = (Element) greatGrandChildNode;
                                        String kk = greatGrandChild.getTagName();
                                        Node vv = greatGrandChild.getFirstChild();
                                        // getFirstChild returns null for an element with no
                                        // content, and instanceof is false for null, so empty
                                        // fields are left out of infoData.
                                        if (vv instanceof Node) {
                                            infoData.put(kk, vv.getNodeValue());
                                            if (kk.equals("MonthlyID")) {
                                                mid = vv.getNodeValue();
                                            } else if (kk.equals("MonthlyName")) {
                                                mname = vv.getNodeValue();
                                            }
                                        }
                                    }
                                }

                                if (mid != null) {
                                    mMonthlyItemList.add(new Pair<String, String>(mid, mname));
                                    if (mMonthlyTextView.getTag() == null) {
                                        mMonthlyTextView.setTag(mid);
                                        mMonthlyTextView.setText(mname);
                                    }

                                    monthlyInfoList.add(infoData);
                                }
                            }
                        }
                    }

                    // 書き出し用の Map を作成する
                    Map<String, Object> monthlyMap = new HashMap<String, Object>();
                    // The accepted course records are written under ValidKeiyakuData with
                    // writeValidKeiyakuMonthlyDataFile, the same shape runContentsList uses for
                    // the PPV contract file.
                    monthlyMap.put("ValidKeiyakuData", monthlyInfoList);

                    // ファイルに書き出す
                    FileController.writeValidKeiyakuMonthlyDataFile(monthlyMap);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // Unauthenticated users stop here: no course request is sent, and the monthly button
        // listener and the group hiding below are not set up on this call.
        if (!UserInfo.Authorized) {
            return;
        }

        // 月額コース一覧取得要求情報のデフォルト設定
        HashMap<String, Object> list = new HashMap<String, Object>();
        // The request body is XML built from ListType and the session user and value; it is sent
        // only when a connection is present, on the thread-pool executor.
        list.put("ListType", "smart");
        list.put("DRMSessionUser", UserInfo.UserId);
        list.put("DRMSessionVars", UserInfo.SessionId);

        String params = XmlEncoder.createXmlString(list);

        // ＣＭＳから月額コースの一覧を取得
        if (Util.isConnected(mParent)) {
            AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest("https://cms.moviesite.example/prog/movieplayer.php?mode=getmonthlyinfolist", runSetMonthlyList, true);
            asyncHttpRequest.setParams(params);
            asyncHttpRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }




        // ボタンアップデート
        mMonthlyButton = (ImageButton) mListHeaderView.findViewById(R.id.monthlyButton);
        // Same guard as the other selector buttons, titled for courses and listing
        // mMonthlyItemList, which grows when the course reply arrives.
        mMonthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mSelectionDialogActive) {
                        return;
                    }

                    mSelectionDialogActive = true;

                    SelectionDialog dialog = SelectionDialog.newInstance(null, frg);
                    dialog.setTitle(getString(R.string.ListControl_Monthly_Text));

                    boolean isSelected;
                    for (Pair<String, String> item : mMonthlyItemList) {
                        isSelected = mMonthlyTextView.getTag().toString() == item.first ? true : false;
                        dialog.addItem(item.first, item.second, isSelected);
                    }

                    dialog.show(getFragmentManager(), "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Every group except purchase date and release date is hidden here; setSelectionDialog
        // later picks the single group to show for the current type.
        mMonthlyInfoLayout.setVisibility(View.GONE);
        mDldateInfoLayout.setVisibility(View.GONE);
        mAdddateInfoLayout.setVisibility(View.GONE);
        mPlaydateInfoLayout.setVisibility(View.GONE);
    }

    /**
     * リストクリア
     */
    @Override
    protected void clearListGroup() {
        // Clearing is deferred while the list is scrolling: mClearListFlag is set and nothing else
        // changes.
        if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE  ) {
            mClearListFlag = true;

            return;
        }

        // The data list and adapter contents are emptied and mAdapter set to null, which is the
        // condition onSelectionDialogClick and searchContents check. The loading indicator is
        // shown and the footer hidden until a reply arrives, and the end-of-list flag and row
        // counter restart.
        mAppDataList.clear();

        if (mAdapter != null) {
            mAdapter.clearListData();
            mAdapter.notifyDataSetChanged();
            mAdapter = null;
        }

        if (mListLoadingLayout != null) {
            mListLoadingLayout.setVisibility(View.VISIBLE);
        }

        if (mListFooterView != null) {
            mListFooterView.setVisibility(View.GONE);
        }

        mLvReachEnd = false;
        mLvRowCount = 0;
    }

    /*
     * サムネイルが不足しているItemViewを取得して画像を設定する
     */
    @Override
    protected void setImageInVisibleItem() {
        // 画面に表示されているアイテムの ImageView にのみ画像を設定する

        // 次のレイアウトが決定するまで待つ
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 200 ms sleep on a background thread lets the ListView settle its new
                    // layout before rows are read. Rows from mFirstVisibleItem up to but not
                    // including mLastVisibleItem are visited, and the loop stops as soon as the
                    // scroll state is no longer idle.
                    Thread.sleep(200);

                    // 画像取得
                    for (int i=mFirstVisibleItem; i < mLastVisibleItem; i++) {
                        if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            Log.d(TAG, "setImageInVisibleItem() Stop! ... " + (i - mFirstVisibleItem));
                            break;
                        }

                        if (i >= 0) {
                            // Child views are indexed from the first visible row, so row i is
                            // getChildAt(i - mFirstVisibleItem); a null child or one without a
                            // ViewHolder tag is skipped.
                            View child = mListGroup.getChildAt(i - mFirstVisibleItem);

                            ViewHolder vh = null;
                            if (child != null && child.getTag() != null) {
                                vh = (ViewHolder) child.getTag();

                                Map<String, Object> elm = mAppDataList.get(i);
                                String contentsid = String.valueOf(elm.get("ContentsID"));
                                String imageUrl = String.valueOf(elm.get("ImageURL"));
                                // The image view's tag records the URL last requested for it, so a
                                // row already showing or loading this URL starts no second
                                // ImageGetTask.
                                if (!imageUrl.equals(vh.imageView.getTag())) {
                                    // For ListView performance
                                    vh.imageView.setTag(imageUrl);
                                    ImageGetTask imgGtTk = new ImageGetTask(vh.scaleLayout, vh.imageView, contentsid);
                                    imgGtTk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // スレッド開始
        thread.start();
    }

    /*
     * リスト上方・下方100行のサムネイルをキャッシュにとる
     */
    @Override
    protected void setImageInAroundCache() {
        // リスト上方・下方100行のサムネイルをキャッシュにとる

        // 次のレイアウトが決定するまで待つ
        Thread thread;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 画像取得
                    int startPosition = 0;
                    // Computes a window of up to 200 rows around mLastVisibleItem. When
                    // mLastVisibleItem is 100 or less the window is rows 0 to 199; otherwise last
                    // minus 100 to last plus 100. With 1000 rows and mLastVisibleItem 350 it is
                    // rows 250 to 449; with 150 rows and mLastVisibleItem 120 it is rows 20 to 149
                    // after clipping to the list size.
                    int endPosition = (mAppDataList.size() < 200) ? mAppDataList.size() : 200;

                    // リスト下方100行 取得
                    if (100 < mLastVisibleItem) {
                        startPosition = mLastVisibleItem - 100;
                        endPosition = mLastVisibleItem + 100;
                    }

                    endPosition = (mAppDataList.size() < endPosition) ? mAppDataList.size() : endPosition;

                    Thread.sleep(200);

                    // Only images missing from ImageCache are fetched, with an ImageGetTask that
                    // has no target view; as in setImageInVisibleItem, a scroll state other than
                    // idle stops the loop.
                    for (int i = startPosition; i < endPosition; i++) {
                        if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            Log.d(TAG, "setImageInAroundCache() Stop! ... " + (i - startPosition));
                            break;
                        }

                        Map<String, Object> elm = mAppDataList.get(i);
                        String contentsid = String.valueOf(elm.get("ContentsID"));
                        String imageUrl = String.valueOf(elm.get("ImageURL"));

                        // キャッシュに無い画像のみ取得する
                        if (ImageCache.getImage(imageUrl) == null) {
                            ImageGetTask imgGtTk = new ImageGetTask(contentsid);
                            imgGtTk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // スレッド開始
        thread.start();
    }

    /**
     * リスト種類のテキストを設定する
     */
    private void setTitle() {
        // The title is the movies page name, a full-width colon and the label for the current
        // type; the switch has a case for each ItemType value.
        String title = this.getString(R.string.PageName_Movies) + "：";

        switch(mItemType) {
            case PPV: // PPV
                title += this.getString(R.string.SaleList_PPV);
                break;
            case MONTH: // 月額コース
                title += this.getString(R.string.SaleList_Monthly);
                break;
            case DOWNLOADED: // ダウンロード済み
                title += this.getString(R.string.SaleList_Download);
                break;
            case FAVORITE: // お気に入り
                title += this.getString(R.string.SaleList_Favorite);
                break;
            case BOOKMARK: // ブックマーク
                title += this.getString(R.string.SaleList_MyList);
                break;
            case HISTORY: // 閲覧履歴
                title += this.getString(R.string.SaleList_History);
                break;
            case SAMPLE: // 公開済みサンプル
                title += this.getString(R.string.SaleList_Sample);
                break;
        }

        mTitleTextView.setText(title);
    }

    /**
     * セレクションダイアログの表示・非表示を設定する
     * @param type 一覧種類
     */
    private void setSelectionDialog(ItemType type) {
        switch(type) {
            case PPV: // PPV
                mRactdayInfoLayout.setVisibility(View.VISIBLE);
                mMonthlyInfoLayout.setVisibility(View.GONE);
                mDldateInfoLayout.setVisibility(View.GONE);
                mAdddateInfoLayout.setVisibility(View.GONE);
                mPlaydateInfoLayout.setVisibility(View.GONE);
                mOpendateInfoLayout.setVisibility(View.GONE);
                break;
            case MONTH: // 月額コース
                mRactdayInfoLayout.setVisibility(View.GONE);
                mMonthlyInfoLayout.setVisibility(View.VISIBLE);
                mDldateInfoLayout.setVisibility(View.GONE);
                mAdddateInfoLayout.setVisibility(View.GONE);
                mPlaydateInfoLayout.setVisibility(View.GONE);
                mOpendateInfoLayout.setVisibility(View.GONE);
                break;
            case DOWNLOADED: // ダウンロード済み
                mRactdayInfoLayout.setVisibility(View.GONE);
                mMonthlyInfoLayout.setVisibility(View.GONE);
                mDldateInfoLayout.setVisibility(View.VISIBLE);
                mAdddateInfoLayout.setVisibility(View.GONE);
                mPlaydateInfoLayout.setVisibility(View.GONE);
                mOpendateInfoLayout.setVisibility(View.GONE);
                break;
            case HISTORY: // 閲覧履歴
                mRactdayInfoLayout.setVisibility(View.GONE);
                mMonthlyInfoLayout.setVisibility(View.GONE);
                mDldateInfoLayout.setVisibility(View.GONE);
                mAdddateInfoLayout.setVisibility(View.GONE);
                mPlaydateInfoLayout.setVisibility(View.VISIBLE);
                mOpendateInfoLayout.setVisibility(View.GONE);
                break;
            case SAMPLE: // 公開済みサンプル
                mRactdayInfoLayout.setVisibility(View.GONE);
                mMonthlyInfoLayout.setVisibility(View.GONE);
                mDldateInfoLayout.setVisibility(View.GONE);
                mAdddateInfoLayout.setVisibility(View.GONE);
                mPlaydateInfoLayout.setVisibility(View.GONE);
                mOpendateInfoLayout.setVisibility(View.VISIBLE);
                break;
            // The default branch covers FAVORITE and BOOKMARK, the two types not listed above.
            default:  // お気に入り or ブックマーク
                mRactdayInfoLayout.setVisibility(View.GONE);
                mMonthlyInfoLayout.setVisibility(View.GONE);
                mDldateInfoLayout.setVisibility(View.GONE);
                mAdddateInfoLayout.setVisibility(View.VISIBLE);
                mPlaydateInfoLayout.setVisibility(View.GONE);
                mOpendateInfoLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * This list applies no extra settings.
     */
    @Override
    protected void initSettings() {
        // 特にしない
    }

    /**
     * Starts a fresh search for the current type and filters. Unauthenticated users get nothing.
     * Otherwise new-arrival counts are refreshed, the data list, contract list, content map and
     * image cache are emptied, and the first request is sized so that, after a submenu-triggered
     * reload, the row that was last visible is fetched in a single request.
     */
    private void searchContents() {
        // 未認証の場合は何もしない
        if (!UserInfo.Authorized) {
            return;
        }

        // 新着数の取得
        mLDM.checkNewArrivalsMap(PAGE_NAME.get(mItemType.ordinal()));
        mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);

        mAppDataList.clear();
        mKeiyakuList.clear();
        mContentsMap.clear();
        ImageCache.clearCache();

        if (mAdapter != null) {
            mAdapter.clearListData();
        }

        mLvRowCount = 0;
        mLvLoading = true;

        // limit grows by READ_ROW_COUNT until it passes mPreUpdLastPosition. With 20 rows per page
        // and a saved last position of 45, limit goes 20, 40, 60 and the request asks for 60 rows
        // from offset 0; with no saved position (-1) it stays at one page.
        int limit = mLvRowCount + READ_ROW_COUNT;

        while (limit <= mPreUpdLastPosition) {
            // 全コンテンツが取得できるようにページング数の調整を行う（最終行が２ページ目以降だった場合）
            limit += READ_ROW_COUNT;
        }

        // clearListGroup runs after mLvLoading is set; then the request is sent and the list
        // scrolled to its first row, and any saved position is restored later by the reply
        // callback.
        clearListGroup();
        showContentsList(0, limit);

        // トップに移動
        mListGroup.setSelection(0);
    }

    /**
     * CMS からコンテンツ一覧を取得して表示する
     *
     * @param offset
     * @param limit
     */
    @Override
    protected void showContentsList(int offset, int limit) {
        // Builds and sends one page request. A previous request still held in mGetListAsyncRequest
        // is cancelled before the new one is built.
        mLvReachEnd = false;

        if (mGetListAsyncRequest != null) {
            mGetListAsyncRequest.cancel(true);
        }

        // 一覧種類別の名前
        String mode;
        String url;

        // コンテンツ一覧取得要求情報のデフォルト設定
        String sendOffset = "";
        String sendLimit = "";
        String sendSort = "";
        String sendOrder = "";
        String sendListType = "smart";
        String sendDigiOnly = "";
        String sendMonthlyID = "";
        String sendNoLimitOnly = "";
        String sendRentalOnly = "";
        String sendDownloadList = "";
        String sendSearchWord = "";
        String userId = UserInfo.UserId;
        String sessionId = UserInfo.SessionId;

        HashMap<String, Object> target = null;

        // DOWNLOADED first rebuilds mAppDataList from local files. Offline, that list is shown as
        // it is and marked complete; online, its ContentsIDs are collected into TargetContentsList
        // so runDownloadList can keep only the IDs the reply lists.
        if (mItemType == ItemType.DOWNLOADED) {
            readContentsInfoFiles();

            if (!Util.isConnected(mParent.getApplicationContext())) {
                mItemCountTextView.setText(this.getString(R.string.General_ItemCountPrefix_Text) + mAppDataList.size() + this.getString(R.string.General_ItemCountPostfix_Text));
                addListViewData();
                if (mPreUpdFirstPosition >= 0) {
                    // 更新前の開始行番号を設定する
                    mListGroup.setSelectionFromTop(mPreUpdFirstPosition, mPreUpdFirstY);
                    mPreUpdFirstPosition = -1;
                    mPreUpdLastPosition = -1;
                    mPreUpdFirstY = 0;
                }
                mListLoadingLayout.setVisibility(View.GONE);
                mListFooterView.setVisibility(View.GONE);

                // The whole local list is present at once, so it is marked as complete.
                mLvReachEnd = true;
                return;
            }

            ArrayList<HashMap<String, Object>> targetContentsData = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> tmp;
            for (Map<String, Object> item : mAppDataList) {
                tmp = new HashMap<String, Object>();
                tmp.put("ContentsID", item.get("ContentsID"));
                targetContentsData.add(tmp);
            }

            target = new HashMap<String, Object>();
            target.put("TargetContentsData", targetContentsData);
        }

        // The other list types need the CMS, so offline they only clear mLvLoading and return,
        // leaving the list as cleared.
        if (!Util.isConnected(mParent.getApplicationContext())) {
            mLvLoading = false;

            return;
        }

        // ＣＭＳからコンテンツの一覧を取得
        sendOffset = Integer.toString(offset);
        sendLimit = Integer.toString(limit);
        // Request values are strings: offset 0 and limit 60 become "0" and "60", and the search
        // word is the raw text of the search box.
        sendSearchWord = mSearchText.getText().toString();

        // 月額コース ID の設定
        sendMonthlyID = String.valueOf(mMonthlyTextView.getTag());
        // The monthly tag "all" means no course filter and becomes an empty MonthlyID; the ID is
        // sent only for MONTH, and other types send an empty value.
        if (sendMonthlyID.equals("all")) {
            sendMonthlyID = "";
        }

        // 一覧種別別に対応する処理
        String sortOrder = "";

        // ダウンロード済みリストを送信するか
        boolean needDownloadList = false;

        // PPV, お気に入り, ブックマーク, 閲覧履歴, 公開済みサンプル
        switch(mItemType) {
            // Each type reads its sort key from its own selector tag, and FAVORITE and HISTORY
            // also ask to send the local download list. MONTH and DOWNLOADED fall to the empty
            // key, which becomes descending below.
            case PPV: // PPV
                sortOrder = String.valueOf(mRactdayTextView.getTag());
                break;
            case FAVORITE: // お気に入り
                sortOrder = String.valueOf(mAdddateTextView.getTag());
                needDownloadList = true;
                break;
            case BOOKMARK: // ブックマーク
                sortOrder = String.valueOf(mAdddateTextView.getTag());
                break;
            case HISTORY: // 閲覧履歴
                sortOrder = String.valueOf(mPlaydateTextView.getTag());
                needDownloadList = true;
                break;
            case SAMPLE: // 公開済みサンプル
                sortOrder = String.valueOf(mOpendateTextView.getTag());
                break;
            default:
                sortOrder = "";
                break;
        }

        // 並び順を確認
        if (sortOrder.equals("random")) {
            // "random" sends Sort random and an Order made of the first six characters of a random
            // double, so 0.73451982 becomes "0.7345"; "asc" sends ascending; every other key,
            // including the empty one, sends descending.
            sendSort = "random";
            Random rnd = new Random();
            Double d = rnd.nextDouble();
            sendOrder = String.valueOf(d).substring(0, 6);

        }
        else if (sortOrder.equals("asc")) {
            sendSort = "";
            sendOrder = "asc";

        } else {
            sendSort = "";
            sendOrder = "desc";
        }

        // ペアレンタルコントロールの値を確認
        if (AppConf.ParentalControl) {
            // With parental control on, DigiOnly is "1"; readContentsInfoFiles applies the same
            // setting locally by skipping entries whose AdultFlag is "1".
            sendDigiOnly = "1";
        }

        // コンテンツ一覧取得要求情報にセット
        HashMap<String, Object> list = new HashMap<String, Object>();
        list.put("Offset", sendOffset);
        list.put("Limit", sendLimit);
        list.put("Sort", sendSort);
        list.put("Order", sendOrder);
        list.put("ListType", sendListType);
        list.put("DigiOnly", sendDigiOnly);
        list.put("MonthlyID", mItemType == ItemType.MONTH ? sendMonthlyID : "" );
        list.put("NoLimitOnly", sendNoLimitOnly);
        list.put("RentalOnly", sendRentalOnly);

        // The downloaded content IDs are joined with commas and the trailing comma cut off, so
        // ["101", "205"] becomes "101,205"; an empty or null list leaves DownloadList out of the
        // request.
        if (needDownloadList) {
            ArrayList<String> downloadList = FileController.getDownloadList();
            if (downloadList != null && downloadList.size() != 0) {
                StringBuilder sb = new StringBuilder();
                for (String contentsid : downloadList) {
                    sb.append(contentsid);
                    sb.append(",");
                }

                sendDownloadList = sb.substring(0, sb.length() - 1);
                list.put("DownloadList", sendDownloadList);
            }
        }

        list.put("SearchWord", sendSearchWord);

        // TargetContentsList is present only for DOWNLOADED, the one type that filled target
        // above.
        if (target != null) {
            list.put("TargetContentsList", target);
        }

        list.put("DRMSessionUser", userId);
        list.put("DRMSessionVars", sessionId);

        String params = XmlEncoder.createXmlString(list);


        // DOWNLOADED replies go to runDownloadList, which filters the local list; the other types
        // go to runContentsList, which builds the list from the reply. The mode names the CMS
        // operation for each type.
        boolean awaitTermination = true;

        // 一覧種別別に準備を行う
        // PPV, ダウンロード済み, お気に入り, ブックマーク, 閲覧履歴, 公開済みサンプル
        AsyncHttpRequest.PostRunnable postRunnable = null;
        switch(mItemType) {
            case PPV: // PPV
                mode = "getproductlist";
                postRunnable = runContentsList;
                break;
            case MONTH: // 月額コース
                mode = "getmonthlylist";
                postRunnable = runContentsList;
                break;
            case DOWNLOADED: // ダウンロード済み
                mode = "getdownloadlist";
                postRunnable = runDownloadList;
                break;
            case FAVORITE: // お気に入り
                mode = "getfavoritelist";
                postRunnable = runContentsList;
                break;
            case BOOKMARK: // ブックマーク
                mode = "getbookmarklist";
                postRunnable = runContentsList;
                break;
            case HISTORY: // 閲覧履歴
                mode = "getplayhistory";
                postRunnable = runContentsList;
                break;
            case SAMPLE: // 公開済みサンプル
                mode = "getsamplelist";
                postRunnable = runContentsList;
                break;
            default:
                mode = "";
                break;
        }

        url = "https://cms.moviesite.example/prog/movieplayer.php?mode=" + mode;
        AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(url, postRunnable, awaitTermination);

        // The request is kept so the next call can cancel it. Its tag is the offset as text, which
        // runContentsList reads back: only the page tagged "0" updates mTotalItemCount.
        mGetListAsyncRequest = asyncHttpRequest;

        asyncHttpRequest.setParams(params);
        asyncHttpRequest.setTag(String.valueOf(offset));
        asyncHttpRequest.setPostExeInBG(true);
        asyncHttpRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Log.d(TAG,  String.format("[showContentsList] (%d, %d)", offset, limit));
    }

    /**
     * ダウンロード一覧の取得結果を受け取り、サーバのダウンロード一覧にあるコンテンツのみに絞り込んで表示する
     */
    AsyncHttpRequest.PostRunnable runDownloadList = new AsyncHttpRequest.PostRunnable() {
        // Narrows the local download list to the IDs in the reply. An NG status or a reply without
        // DownloadData empties mAppDataList. DownloadData is a list when several entries come back
        // and a single map for one, and each ContentsID value is itself a list whose first item is
        // the ID. Kept entries stay in their local order. The finally block posts the UI update in
        // every case, including the early returns and exceptions, so the header shows 0 when the
        // list was emptied.
        @Override
        public void run(HashMap<String, String> result) {
            try {
                String res = result.get("res");
                Map response = (Map) XmlDecoder.createXmlMap(res).get("MoviePlayerGetDownloadListResponse");

                // Status が NG の場合
                if ("NG".equals(response.get("Status"))) {
                    mAppDataList.clear();
                    return;
                }

                // DownloadData タグがない場合はダウンロードコンテンツが0件
                Map downloadListMap = (Map) response.get("DownloadList");
                if (downloadListMap == null || !downloadListMap.containsKey("DownloadData")) {
                    //ダウンロードコンテンツが0件の場合は、mAppDataList をクリアして終了する
                    mAppDataList.clear();
                    return;
                }

                ArrayList<Map> dList = null;
                if (downloadListMap.get("DownloadData") instanceof ArrayList) {
                    dList = (ArrayList<Map>)downloadListMap.get("DownloadData");
                } else if (downloadListMap.get("DownloadData") instanceof Map) {
                    dList = new ArrayList<Map>();
                    dList.add((Map)(downloadListMap.get("DownloadData")));
                }
                HashMap<String, Boolean> dlMap = new HashMap<String, Boolean>();
                if (dList != null) {
                    for (Map e : dList) {
                        // For example, a reply listing IDs 101 and 205 gives dlMap keys 101 and
                        // 205, and a local list of 101, 150 and 205 is reduced to 101 and 205.
                        Object tmp = e.get("ContentsID");
                        dlMap.put(((ArrayList)tmp).get(0).toString(), true);
                    }
                }

                ArrayList<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
                tmpList.addAll(mAppDataList);
                mAppDataList.clear();
                Object key;
                for (Map<String, Object> e : tmpList) {
                    key = e.get("ContentsID");
                    if (dlMap.containsKey(key)) {
                        mAppDataList.add(e);
                    }
                }
            } catch (Exception te) {
                te.printStackTrace();

            } finally {
                mParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mItemCountTextView.setText(getString(R.string.General_ItemCountPrefix_Text) + mAppDataList.size() + getString(R.string.General_ItemCountPostfix_Text));
                            addListViewData();
                            if (mPreUpdFirstPosition >= 0) {
                                // 更新前の開始行番号を設定する
                                mListGroup.setSelectionFromTop(mPreUpdFirstPosition, mPreUpdFirstY);

                                mPreUpdFirstPosition = -1;
                                mPreUpdLastPosition = -1;
                                mPreUpdFirstY = 0;
                            }

                            mListLoadingLayout.setVisibility(View.GONE);
                            mListFooterView.setVisibility(View.GONE);
                            // Unlike runContentsList, this path also hides the loading and footer
                            // views and marks the list complete, since the filtered local list is
                            // the whole result.
                            mLvReachEnd = true;

                        } catch (Exception te) {
                            te.printStackTrace();
                        }
                    }
                });
            }
        }

        // The no-argument run is not used by this callback.
        @Override
        public void run() {
            // do nothing
        }
    };

    /**
     * コンテンツ一覧の取得結果を受け取り、リストを構築して表示する
     */
    AsyncHttpRequest.PostRunnable runContentsList = new AsyncHttpRequest.PostRunnable() {
        // Parses one page of a server-built list on the callback's thread: it fills mKeiyakuList
        // and mContentsMap and writes the contract file for types other than MONTH and SAMPLE,
        // then posts to the UI thread, where makeAppDataList rebuilds mAppDataList from those
        // collections.
        @Override
        public void run(HashMap<String, String> result) {
            try {
                Log.d(TAG, "[runContentsList]");

                String res = result.get("res");
                // tag is the offset string that showContentsList set on the request.
                String tag = result.get("tag");

                // XML デコード
                NodeList nodeList = XmlDecoder.decode(res);
                if (nodeList == null) {
                    // XML 解析失敗の場合は何もせず終了
                    return;
                }

                String ulTagName = "";
                String liTagName = "";
                // 一覧種別別にリスト名と要素名を準備する
                // PPV, 月額コース, お気に入り, ブックマーク, 閲覧履歴, 公開済みサンプル
                switch (mItemType) {
                    // PPV and SAMPLE share the KeiyakuList and KeiyakuData names. DOWNLOADED is
                    // not listed and would keep empty names, but its replies go to runDownloadList
                    // instead.
                    case PPV: // PPV
                    case SAMPLE: // 公開済みサンプル
                        ulTagName = "KeiyakuList";
                        liTagName = "KeiyakuData";
                        break;
                    case MONTH:
                        ulTagName = "MonthlyList";
                        liTagName = "MonthlyData";
                        break;
                    case FAVORITE: // お気に入り
                        ulTagName = "FavoriteList";
                        liTagName = "FavoriteData";
                        break;
                    case BOOKMARK: // ブックマーク
                        ulTagName = "BookmarkList";
                        liTagName = "BookmarkData";
                        break;
                    case HISTORY: // 閲覧履歴
                        ulTagName = "PlayHistory";
                        liTagName = "PlayHistoryData";
                        break;
                }

                HashMap<String, Object> tmp = new HashMap<String, Object>();
                NodeList ulNodeList = null;
                NodeList imgNodeList = null;
                for (int i=0; i<nodeList.getLength(); i++) {
                    Node lilist = nodeList.item(i);
                    if (lilist instanceof Element) {
                        Element lielm = (Element)lilist;
                        // Top-level elements fall into four kinds: ListItemCount, read only on the
                        // first page; the list element for this type; ContentsList; and anything
                        // else, stored as text in tmp, which is where Status and ErrorType are
                        // found. ListItemCount 137 on the offset-0 page sets mTotalItemCount to
                        // 137, which the header shows even when fewer rows are loaded.
                        if (tag.equals("0") && lielm.getTagName().equals("ListItemCount")) {
                            // 全アイテム数を取得
                            mTotalItemCount = Integer.parseInt(lielm.getFirstChild().getNodeValue());
                        } else if (lielm.getTagName().equals(ulTagName)) {
                            // ここ以下の アイテムリストを取得
                            ulNodeList = lielm.getChildNodes();
                        } else if (lielm.getTagName().equals("ContentsList")) {
                            // ここ以下のコンテンツリスト
                            imgNodeList = lielm.getChildNodes();
                        } else {
                            tmp.put(lielm.getTagName(), lielm.getFirstChild().getNodeValue());
                        }
                    }
                }

                // Status が NG の場合
                if ("NG".equals(tmp.get("Status"))) {
                    // ErrorType が InvalidSession の場合
                    if ("InvalidSession".equals(tmp.get("ErrorType"))) {
                        forceLogout();
                    }
                    return;
                }

                // 契約リストが存在しない場合
                if (ulNodeList == null) {
                    // Without the type's list element nothing is added and no UI update is posted.
                    return;
                }

                // Each item element becomes a map of child tag to text, with empty children left
                // out. Records build up across pages until searchContents clears mKeiyakuList.
                for (int j=0; j<ulNodeList.getLength(); j++) {
                    Node liNode = ulNodeList.item(j);
                    if (liNode instanceof Element) {
                        Element liTag = (Element) liNode;
                        if (liTag.getTagName().equals(liTagName)) {
                            HashMap<String, Object> li = new HashMap<String, Object>();

                            NodeList liChildList = liTag.getChildNodes();
                            for (int k=0; k<liChildList.getLength(); k++) {
                                Node liChildNode = liChildList.item(k);
                                if (liChildNode instanceof Element) {
                                    Element liChildElm = (Element) liChildNode;
                                    String kk = liChildElm.getTagName();
                                    Node vv = liChildElm.getFirstChild();
                                    if (vv instanceof Node) {
                                        li.put(kk, vv.getNodeValue());
                                    }
                                }
                            }

                            mKeiyakuList.add(li);
                        }
                    }
                }
                // For every type except MONTH and SAMPLE, the contract records gathered so far,
                // across all pages loaded, are rewritten to the PPV contract file; the play button
                // reads that file for a ProductTypeID.
                if (mItemType != ItemType.MONTH && mItemType != ItemType.SAMPLE) {
                    // 書き出し用の Map を作成する
                    Map<String, Object> eventMap = new HashMap<String, Object>();
                    eventMap.put("ValidKeiyakuData", mKeiyakuList);

                    // ファイルに書き出す
                    FileController.writeValidKeiyakuPPVDataFile(eventMap);
                }
                // コンテンツリストが存在しない場合
                if (imgNodeList == null) {
                    return;
                }

                // コンテンツデータの挿入
                for (int j=0; j<imgNodeList.getLength(); j++) {
                    Node liNode = imgNodeList.item(j);
                    if (liNode instanceof Element) {
                        Element liTag = (Element) liNode;
                        if (liTag.getTagName().equals("ContentsData")) {
                            // コンテンツデータ読み込み
                            HashMap<String, Object> li = new HashMap<String, Object>();

                            NodeList liChildList = liTag.getChildNodes();
                            String cid = null;
                            for (int k=0; k<liChildList.getLength(); k++) {
                                Node liChildNode = liChildList.item(k);
                                if (liChildNode instanceof Element) {
                                    Element liChildElm = (Element) liChildNode;
                                    String kk = liChildElm.getTagName();
                                    Node vv = liChildElm.getFirstChild();
                                    if (vv instanceof Node) {
                                        li.put(kk, vv.getNodeValue());
                                        if (kk.equals("ContentsID")) {
                                            cid = vv.getNodeValue();
                                        }
                                    }
                                }
                            }
                            // Content details are keyed by ContentsID; a ContentsData without one
                            // is dropped, and a repeated ID keeps the last one read.
                            if (cid != null) {
                                mContentsMap.put(cid, li);
                            }
                        }
                    }
                }

                // View work runs on the UI thread: the merged list is rebuilt, the header shows
                // the server total, rows are appended through addListViewData, and a position
                // saved before a submenu reload is applied once and then reset.
                mParent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // mKeiyakuList と mContentsMap を mAppDataList にマージ
                            // (on the UI thread, which reads mAppDataList)
                            makeAppDataList();
                            mItemCountTextView.setText(getString(R.string.General_ItemCountPrefix_Text) + mTotalItemCount + getString(R.string.General_ItemCountPostfix_Text));
                            addListViewData();

                            if (mPreUpdFirstPosition >= 0) {
                                // 更新前の開始行番号を設定する
                                mListGroup.setSelectionFromTop(mPreUpdFirstPosition, mPreUpdFirstY);

                                mPreUpdFirstPosition = -1;
                                mPreUpdLastPosition = -1;
                                mPreUpdFirstY = 0;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // do nothing
        }
    };

    /**
     * mKeiyakuList と mContentsMap を mAppDataList に連結する
     */
    private void makeAppDataList() {
        // Joins contracts to content details by ContentsID, in contract order. A contract whose
        // content is missing is skipped; otherwise the content fields are copied into the contract
        // map itself, overwriting same-named keys, and that map is added. Contracts for 101 and
        // 150 with details only for 101 give a one-row list.
        mAppDataList.clear();

        for (HashMap<String, Object> kiyaku : mKeiyakuList) {
            String cid = String.valueOf(kiyaku.get("ContentsID"));
            if (!mContentsMap.containsKey(cid)) {
                continue;
            }

            HashMap<String, Object> contents = mContentsMap.get(cid);
            kiyaku.putAll(contents);

            mAppDataList.add(kiyaku);
        }
    }

    /**
     * 非同期ダウンロードの実行数によってバッファサイズを変更する
     *
     * @param cnt ダウンロード処理中タスクの数
     */
    static void changeDlBufferSize(int cnt) {
        // ダウンロードタスクの数によってダウンロードバッファのサイズを変更する
        switch (cnt) {
            // The size depends on the exact task count: 2 gives the medium size, 3 the small size,
            // and any other count, including 0, 1 or more than 3, the large size.
            // AppConf.DlBufferSize is static, so the new value applies to every reader after this
            // call.
            case 2: // 2個の場合は128
                AppConf.DlBufferSize = Const.BUFFER_SIZE_M;
                break;
            case 3: // 3個の場合は64
                AppConf.DlBufferSize = Const.BUFFER_SIZE_S;
                break;
            default: // それ以外は256
                AppConf.DlBufferSize = Const.BUFFER_SIZE_L;
                break;
        }
    }

    /**
     * ListView に表示させる各行のデータ（Map）を返す
     *
     * Override 必須
     *
     * @param offset int
     * @return
     */
    @Override
    protected ArrayList<Map<String, Object>> createListViewItems(int offset) {
        // メインの ArrayList
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Map を使って ArrayList に要素を追加していく
        Map<String, Object> listItem;

        // 現在時刻の取得
        Date date = new Date(System.currentTimeMillis());
        // The current time formatted as yyyyMMddHHmmss and parsed as a long gives a 14-digit
        // number that is compared numerically with the limit dates parsed from each record below.
        long currentTs = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date));

        // One display map is built per row from offset to the end of mAppDataList, so offset 40 on
        // a 60-row list returns 20 items.
        for (int i=offset; i<mAppDataList.size(); i++) {
            Map<String, Object> elm = mAppDataList.get(i);
            String contentsid = String.valueOf(elm.get("ContentsID"));
            String imageUrl = String.valueOf(elm.get("ImageURL"));
            String contentsName = String.valueOf(elm.get("ContentsName"));
            String productTypeName = null;
            // ProductTypeID maps to a label: 1 and 3 give SD, 4 rental, 5 HD, 6 HD rental, and
            // anything else, including a missing ID read as "null", an empty label. MONTH replaces
            // the label with the monthly one further down.
            switch (String.valueOf(elm.get("ProductTypeID"))) {
                case "1":
                case "3":
                    // SD
                    productTypeName = this.getString(R.string.General_ProductTypeSD);
                    break;
                case "4":
                    // レンタル
                    productTypeName = this.getString(R.string.General_ProductTypeRental);
                    break;
                case "5":
                    // HD
                    productTypeName = this.getString(R.string.General_ProductTypeHD);
                    break;
                case "6":
                    // HD レンタル
                    productTypeName = this.getString(R.string.General_ProductTypeHDRental);
                    break;
                default:
                    // XXX : 該当なし
                    productTypeName = "";
            }

            String quality;
            if (elm.get("Quality") == null) {
                quality = null;
            } else {
                quality = String.valueOf(elm.get("Quality"));
            }

            String ractDay = String.valueOf(elm.get("RactDay"));
            String openDate = String.valueOf(elm.get("OpenDate"));
            String addDate;
            String playDate;
            // addDate comes from the favorite or bookmark timestamp only for those two types;
            // other types leave it null.
            switch (mItemType) {
                case FAVORITE:
                    addDate = String.valueOf(elm.get("FavoriteListAddDate"));
                    break;
                case BOOKMARK:
                    addDate = String.valueOf(elm.get("BookmarkListAddDate"));
                    break;
                default:
                    addDate = null;
                    break;
            }
            if (elm.get("LastPlayDate") == null) {
                playDate = null;
            } else {
                playDate = String.valueOf(elm.get("LastPlayDate"));
            }

            String unSubDate;
            if (elm.get("UnSubdate") == null) {
                unSubDate = null;
            } else {
                unSubDate = String.valueOf(elm.get("UnSubdate"));
            }
            String downloadLimitDate;
            if (elm.get("DownloadLimitDate") == null) {
                downloadLimitDate = null;
            } else {
                downloadLimitDate = String.valueOf(elm.get("DownloadLimitDate"));
            }
            String playLimitDate;
            if (elm.get("PlayLimitDate") == null) {
                playLimitDate = null;
            } else {
                playLimitDate = String.valueOf(elm.get("PlayLimitDate"));
            }
            if(playLimitDate != null){
                Log.d(TAG, "[createListViewItems] playlimit is not null!!");
            }

            String productid = String.valueOf(elm.get("ProductID"));
            String adultFlag = String.valueOf(elm.get("AdultFlag"));
            String sitekb = String.valueOf(elm.get("SiteKB"));
            String viewType;
            // viewType is "1" for PPV and "2" for MONTH; other types take ViewType from the
            // record, or "1" when absent. The submenu and play handlers use it to pick contract
            // records and the PPV contract file.
            switch (mItemType) {
                case PPV:
                    viewType = "1";
                    break;
                case MONTH:
                    viewType = "2";
                    productTypeName = this.getString(R.string.General_ProductTypeMonthly);
                    break;
                default:
                    viewType = (elm.get("ViewType") == null) ? "1" : String.valueOf(elm.get("ViewType"));
                    break;
            }

            // Dates are reformatted only when at least 8 characters long, so a missing value,
            // which String.valueOf turns into the 4-character "null", passes through unchanged.
            if (ractDay != null && ractDay.length() >= 8) {
                ractDay = Util.getFormattedDate(ractDay);
            }
            if (openDate != null && openDate.length() >= 8) {
                openDate = Util.getFormattedDate(openDate);
            }
            if (addDate != null && addDate.length() >= 8) {
                addDate = Util.getFormattedDate(addDate);
            }
            if (playDate != null && playDate.length() >= 8) {
                playDate = Util.getFormattedDate(playDate);
            }

            // Limit dates become numbers for comparison with currentTs and stay 0 when missing or
            // shorter than 8 characters; the play and download limits are then reformatted for
            // display.
            long nUnSubDate = 0;
            if (unSubDate != null && unSubDate.length() >= 8) {
                // モバイルサイト再生許可
                nUnSubDate = Long.parseLong(unSubDate);
            }

            // タイムスタンプを数値に変換（XXXX年XX月XX日XX時XX分XX秒 の形式）
            long nPlayLimitDate = 0;
            if (playLimitDate != null && playLimitDate.length() >= 8) {
                // 再生期限のフォーマット変換
                nPlayLimitDate = Long.parseLong(playLimitDate);
                playLimitDate = Util.getFormattedDate(playLimitDate);
            }

            long nDownloadLimitDate = 0;
            if (downloadLimitDate != null && downloadLimitDate.length() >= 8) {
                // ダウンロード期限のフォーマット変換
                nDownloadLimitDate = Long.parseLong(downloadLimitDate);
                downloadLimitDate = Util.getFormattedDate(downloadLimitDate);
            }

            int downloadable = 0;
            int playable = 0;

            // Rows are classified by time. Up to the download limit they are downloadable and
            // playable. Past both the play limit and the unsubscribe date they are neither, and on
            // the DOWNLOADED list the play limit text becomes the expired label. Otherwise they
            // are playable only. When all three dates are missing each is 0, currentTs is larger,
            // and the row falls into the second case.
            if (currentTs <= nDownloadLimitDate) {
                // ダウンロード許可
                downloadable = 1;
                playable = 1;
            } else if (currentTs > nPlayLimitDate && currentTs > nUnSubDate){
                // レンタル期限切れのため、視聴可能を 0 にする
                if (mItemType.equals(ItemType.DOWNLOADED)) {
                    playLimitDate = this.getString(R.string.ListControl_Expired);
                }

                downloadable = 0;
                playable = 0;
            } else {
                // ダウンロード不許可
                downloadable = 0;
                playable = 1;
            }

            // A row that cannot be played gets download type "mp4sample", which the play button
            // passes to PlayMovieInfo together with sample flag "1".
            String dltype = String.valueOf(elm.get("DownloadType"));
            if (playable == 0) {
                dltype = "mp4sample";
            }

            // 該当 URL の画像を取得する（既にあれば自動的にキャッシュ）
            ImageGetTask imgTask = new ImageGetTask(contentsid);
            // A thumbnail fetch with only the content ID and no target view is started for every
            // row built here.
            imgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);

            // 画像、文字列格納
            listItem = new HashMap<String, Object>();
            listItem.put("viewImage", imageUrl);
            listItem.put("title", contentsName);
            listItem.put("producttypename", getString(R.string.General_ProductType) + "：" + productTypeName);
            listItem.put("qs", quality == null ? null : quality);
            listItem.put("ractday", getString(R.string.General_PurchaseDate) + "：" + ractDay);
            listItem.put("opendate", getString(R.string.General_ReleaseDate) + "：" + openDate);
            listItem.put("adddate", getString(R.string.General_AddedDate) + "：" + addDate);
            listItem.put("playdate", playDate == null ? null : getString(R.string.General_LastPlayedDate) + "：" + playDate);
            listItem.put("playlimit", playLimitDate == null ? null : getString(R.string.General_PlayLimit) + "：" + playLimitDate);
            listItem.put("downloadlimit", downloadLimitDate == null ? null : getString(R.string.General_DownloadLimit) + "：" + downloadLimitDate);
            listItem.put("productid", productid);
            listItem.put("contentsid", contentsid);
            listItem.put("viewtype", viewType);
            listItem.put("dltype", dltype);
            // downloadable and playable are stored as "1" or an empty string, and setViewControl
            // tests them with equals("1").
            listItem.put("downloadable", downloadable == 1 ? "1" : "");
            listItem.put("playable", playable == 1 ? "1" : "");
            listItem.put("adultflag", adultFlag);
            listItem.put("sitekb", sitekb);
            // origin keeps the full merged record alongside the formatted display fields.
            listItem.put("origin", elm);

            // ArrayList へ追加
            list.add(listItem);
        }

        return list;
    }

    /**
     * コンテンツ関連ファイルを読み込んでリストを構築する
     */
    private void readContentsInfoFiles() {
        // Rebuilds the downloaded list from the content directory. Each numeric subdirectory needs
        // a contents file, a contract file and a download data file; then the best download state
        // is chosen, entries with no download data are left out, the parental and offline search
        // filters are applied, and the rest are placed in a TreeMap for sorting.
        mAppDataList.clear();
        mKeiyakuList.clear();
        mContentsMap.clear();

        // キャッシュ用ディレクトリのリストを取得
        String[] dirList = FileController.getListDirs(CONTENTSDIR_PATH);
        // With no directories the three collections stay empty and the list shows nothing.
        if (dirList == null || dirList.length == 0) {
            return;
        }

        // 並び替え方法の設定
        Comparator comparator = new Comparator<String>()
        {
            @Override
            public int compare(String v1, String v2)
            {
                try {
                    int ret = 0;
                    // Keys are compared as strings, reversed unless the download-date selector tag
                    // is "asc".
                    int b = String.valueOf(mDldateTextView.getTag()).equals("asc") ? 1 : -1;

                    ret = v1.compareTo(v2);
                    ret *= b;

                    return ret;

                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        };

        // ソート実行
        Map<String, Map<String, Object>> tmpMap = new TreeMap<String, Map<String, Object>>(comparator);

        String searchWord = mSearchText.getText().toString();


        for (String dlid : dirList) {
            // Only directory names that Util.isNum accepts are treated as content IDs.
            if (Util.isNum(dlid)) {
                // ファイル読み込み
                Map<String, Object> dataContents = FileController.readContentsDataFile(dlid);
                Map<String, Object> dataKeiyaku = FileController.readKeiyakuDataFile(dlid);

                if (dataContents != null && dataKeiyaku != null && FileController.existsDownloadDataFile(dlid)) {
                    // 画質の優先度 Map
                    HashMap<String, Integer> rankQs = new HashMap<String, Integer>();
                    // A quality's rank is its position in Const.QUALITY_SHORT.values(); the lower
                    // rank wins when several running tasks exist for one ID.
                    int i = 0;
                    for(String val : Const.QUALITY_SHORT.values()) {
                        rankQs.put(val, i);
                        ++i;
                    }

                    int progressLevel = 0;
                    String progressLevelKey = null;
                    Map<String, Object> dataDownload = null;
                    // 非同期に登録済みか？
                    boolean asyncFlag = false;
                    String key;
                    String qsKey;
                    for(Iterator<String> ite = mDlTaskMap.keySet().iterator(); ite.hasNext(); ) {
                        key = ite.next();
                        if (key.startsWith(dlid) && key.length() == dlid.length() + 2) {
                            // Download task keys are a directory id with a two-character quality
                            // code appended, so "123hd" gives quality "hd". A key matches only
                            // dlid followed by that code.
                            qsKey = key.substring(key.length() - 2);

                            // Among running tasks for this ID the lowest-ranked quality is kept
                            // and its download file read, at progressLevel 3. Queued tasks, at
                            // level 2, are checked only when none runs, and there the last
                            // matching key in queue order wins.
                            if(progressLevelKey == null || rankQs.get(qsKey) < rankQs.get(progressLevelKey)) {
                                asyncFlag = true;
                                progressLevelKey = qsKey;
                                dataDownload = FileController.readDownloadDataFile(dlid, qsKey);
                                progressLevel = 3;
                            }
                        }
                    }

                    // キューに登録済みか？
                    if (!asyncFlag) {
                        for(Iterator<String> ite2 = mDlTaskQueue.keySet().iterator(); ite2.hasNext(); ) {
                            key = ite2.next();
                            if (key.startsWith(dlid) && key.length() == dlid.length() + 2) {
                                qsKey = key.substring(key.length() - 2);
                                dataDownload = FileController.readDownloadDataFile(dlid, qsKey);
                                progressLevel = 2;
                            }
                        }
                    }

                    // ダウンロード完了済みデータか？
                    if (dataDownload == null) {
                        // With no task, the first quality whose download file has QueueStatus
                        // "Finish" is taken at level 0; if none has finished, the next loop takes
                        // the first quality with any download file at level 1.
                        for (String qs : Const.QUALITY_SHORT.values()) {
                            Map<String, Object> existFile = FileController.readDownloadDataFile(dlid, qs);

                            if (existFile == null) {
                                dataDownload = existFile;
                                continue;
                            }

                            // ダウンロード完了状態か？
                            String qstatus = String.valueOf(existFile.get("QueueStatus"));
                            if ("Finish".equals(qstatus)) {
                                progressLevel = 0;
                                dataDownload = existFile;
                                break;
                            }
                        }
                    }

                    if(dataDownload == null){
                        for (String qs : Const.QUALITY_SHORT.values()) {
                            dataDownload = FileController.readDownloadDataFile(dlid, qs);
                            if (dataDownload != null) {
                                progressLevel = 1;
                                break;
                            }
                        }
                    }

                    // ダウンロードのログがあるデータか？
                    if (dataDownload != null) {
                        // 全部マージする
                        dataContents.putAll(dataDownload);
                        // Merge order matters: download data is laid over the contents data and
                        // contract data over both, so a key present in several files keeps the
                        // contract value.
                        dataContents.putAll(dataKeiyaku);

                        // ペアレンタルコントロールされているか？
                        if (AppConf.ParentalControl) {
                            if (dataContents.get("AdultFlag").equals("1")) {
                                // ペアレンタルコントロール設定かつ成人コンテンツの場合、
                                // 処理を継続しない
                                continue;
                            }
                        }

                        // Offline, the search word is applied here: an entry stays when its title
                        // or its category name contains the word.
                        if (!Util.isConnected(mParent.getApplicationContext())) {
                            String title = String.valueOf(dataContents.get("ContentsName"));
                            String category = String.valueOf(dataContents.get("CategoryName"));

                            // オフライン時はタイトルとカテゴリ名で絞り込む
                            if (title.indexOf(searchWord) == -1 && category.indexOf(searchWord) == -1) {
                                continue;
                            }
                        }

                        // ソートに利用するので状態とダウンロード日時でキーを作成する
                        tmpMap.put(String.valueOf(progressLevel) + dataContents.get("DownloadDate") + dlid, dataContents);
                        // The sort key built just above is progressLevel, then DownloadDate, then
                        // dlid, for example "3" plus the download date plus "123". In the default
                        // descending order running entries come first, then queued, partial and
                        // finished ones, each group ordered by DownloadDate compared as text; the
                        // dlid suffix keeps keys unique.
                        mKeiyakuList.add((HashMap<String, Object>)dataKeiyaku);
                        mContentsMap.put(dlid, (HashMap<String, Object>)dataContents);
                    }
                }
            }
        }

        // ソート済の Map を mAppDataList にコピー
        for (Map<String, Object> elm : tmpMap.values()) {
            // TreeMap iteration follows the comparator, so mAppDataList receives the entries in
            // sorted order.
            mAppDataList.add(elm);
        }
    }

    /**
     * 表示位置に対応する View へのデータの紐付けを行う
     * position に応じて各 View 内の Tag を取得して、 listPerData を元にそれぞれ該当データの指定をする
     *
     * Override 必須
     *
     * @param position     int
     * @param listPerData  Map
     * @param v            View
     */
    @Override
    protected View setViewControl(int position, Map<String, Object> listPerData, View v) {
        // Binds one row. It first finds this content's download state (running task, queued task
        // or stored download file), creates or reuses the ViewHolder, then sets progress text,
        // buttons, visible date fields and the thumbnail. The keys read from listPerData are the
        // ones built in createListViewItems.
        final String productid = listPerData.get("productid").toString();
        final String contentsid = listPerData.get("contentsid").toString();
        final String dlType = listPerData.get("dltype").toString();
        final String viewType = String.valueOf(listPerData.get("viewtype"));
        final ViewHolder vh;

        // 品質判定用情報
        String ds = null;
        String dd = null;

        // 画質の優先度 Map
        HashMap<String, Integer> rankQs = new HashMap<String, Integer>();
        int i = 0;
        for(String val : Const.QUALITY_SHORT.values()) {
            rankQs.put(val, i);
            ++i;
        }

        // 現在登録済みのファイルダウンロード情報か確認
        boolean asyncFlag = false;
        String key;
        String qsKey;
        for(Iterator<String> ite = mDlTaskMap.keySet().iterator(); ite.hasNext(); ) {
            key = ite.next();
            // Same key rule as readContentsInfoFiles: a key must be contentsid plus exactly two
            // characters. dd is the ID part and ds the quality, and among running tasks the
            // lowest-ranked quality wins.
            if (key.startsWith(contentsid) && key.length() == contentsid.length() + 2) {
                qsKey = key.substring(key.length() - 2);

                if(ds == null || rankQs.get(qsKey) < rankQs.get(ds)) {
                    asyncFlag = true;
                    dd = key.substring(0, key.length() - 2);
                    ds = qsKey;
                }
            }
        }

        // Queued tasks are checked only when none runs, with no ranking: the last matching key
        // wins.
        if (!asyncFlag) {
            for(Iterator<String> ite2 = mDlTaskQueue.keySet().iterator(); ite2.hasNext(); ) {
                // キューは優先度判定なし
                key = ite2.next();
                if (key.startsWith(contentsid) && key.length() == contentsid.length() + 2) {
                    ds = key.substring(key.length() - 2);

                    asyncFlag = true;
                    dd = key.substring(0, key.length() - 2);
                }
            }
        }

        Map<String, Object> dataDownload = null;

        // A new row view gets a fresh ViewHolder; a recycled one reinitialises its holder so its
        // progress handler and range belong to this row's download and not the previous row's.
        if (v == null) {
            // View を生成
            v = mParent.getLayoutInflater().inflate(R.layout.listview_contents, null);
            vh = new ViewHolder(v, dd, ds);
            v.setTag(vh);

        } else {
            vh = (ViewHolder) v.getTag();
            vh.initViewHolder(dd, ds);
        }

        // 表示範囲より前の行は更新しない
        if (position + 1 < mFirstVisibleItem) {
            // Rows above the first visible one return after the holder update. With
            // mFirstVisibleItem 10, position 8 gives 9 < 10 and is skipped, while position 9 gives
            // 10 and is fully bound.
            return v;
        }

        // SAMPLE rows do not show download progress; other types show it here, though a row that
        // is not downloadable hides it again further down.
        if (mItemType == ItemType.SAMPLE) {
            vh.fileDlPerBar.setVisibility(View.GONE);
            vh.fileDlPerTextView.setVisibility(View.GONE);

        } else {
            vh.fileDlPerBar.setVisibility(View.VISIBLE);
            vh.fileDlPerTextView.setVisibility(View.VISIBLE);
        }

        // ダウンロード進捗率
        AsyncSimpleDownloader asyncfiledownload = null;
        // The running task is looked up by dd + ds, the same key used in mDlTaskMap; when no key
        // matched, dd is null and no task is looked up.
        if(dd != null){
            asyncfiledownload = mDlTaskMap.get(dd + ds);
        }

        String percent = "0.00";
        float progPercent = 0;

        // With a task registered, that quality's download file is read for its current percentage.
        // Otherwise, if any download file exists, the same Finish-first then any-file order as
        // readContentsInfoFiles chooses it, and ds is set to its quality so the quality label
        // matches the file.
        if(asyncFlag){
            // ファイルが登録済みの場合ファイルを読み直して進捗率を取得し上書きする
            dataDownload = FileController.readDownloadDataFile(contentsid, ds);

        } else if(FileController.existsDownloadDataFile(contentsid)){
            // 同時に実行されているダウンロードが無くダウンロード済みデータが存在する場合
            // ダウンロード完了済みデータ情報を取得
            for (String qs : Const.QUALITY_SHORT.values()) {
                Map<String, Object> existFile = FileController.readDownloadDataFile(contentsid, qs);
                if (existFile == null) {
                    dataDownload = existFile;
                    continue;
                }

                String qstatus = String.valueOf(existFile.get("QueueStatus"));
                if ("Finish".equals(qstatus)) {
                    dataDownload = existFile;
                    ds = qs;
                    break;
                }
            }

            if(dataDownload == null) {
                for (String qs : Const.QUALITY_SHORT.values()) {
                    dataDownload = FileController.readDownloadDataFile(contentsid, qs);
                    if (dataDownload != null) {
                        ds = qs;
                        break;
                    }
                }
            }
        }

        // DownloadPercent is parsed as a float and shown with two decimals: 42.5 becomes "42.50",
        // and no data gives "0.00".
        if (dataDownload != null && dataDownload.containsKey("DownloadPercent")) {
            progPercent = Float.parseFloat(dataDownload.get("DownloadPercent").toString());
        }

        percent = String.format("%.2f", progPercent);

        vh.playBtn.setVisibility(View.VISIBLE);
        vh.playIV.setVisibility(View.VISIBLE);

        // An actively downloading task wires the holder's progress handler to this row and starts
        // it with message 0. Otherwise QueueStatus decides: Waiting shows as waiting while the key
        // is still queued and as paused otherwise; Download shows in progress when a task object
        // exists and paused without one; Finish hides the progress area. No download data hides
        // both the progress area and the downloaded label.
        if (asyncfiledownload != null && asyncfiledownload.isDownloading()) {
            // ダウンロード実行中の場合

            vh.progressHandler.asyncfiledownload = asyncfiledownload;
            vh.progressHandler.contentsid = contentsid;
            vh.setProgressHandlerView();
            vh.progressHandler.sendEmptyMessage(0);

            vh.ddTextView.setVisibility(View.GONE);
            vh.fdpLayout.setVisibility(View.VISIBLE);

            // プログレスバー設定
            vh.fileDlPerBar.setProgress((int)progPercent);
            // プログレスバー
            vh.fileDlPerBar.setBackgroundResource(R.drawable.progress_file_dl_bg);
            vh.fileDlPerBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_file_dl_bar));
            vh.fileDlPerTextView.setText(getString(R.string.Download_InProgress) + " (" + percent + "%)");
            vh.fileDlPerTextView.setTextColor(getResources().getColor(R.color.listsub_blue_dark));

        } else if(dataDownload != null && dataDownload.containsKey("QueueStatus")) {
            if(dataDownload.get("QueueStatus").equals("Waiting")) {
                if(mDlTaskQueue.containsKey(dd + ds)) {
                    // 順番待ち
                    vh.ddTextView.setVisibility(View.GONE);
                    vh.fdpLayout.setVisibility(View.VISIBLE);
                    vh.fileDlPerTextView.setText(getString(R.string.Download_Waiting) + " (" + percent + "%)");
                    vh.fileDlPerTextView.setTextColor(getResources().getColor(R.color.listsub_blue_dark));
                    // プログレスバー
                    vh.fileDlPerBar.setBackgroundResource(R.drawable.progress_file_dl_bg);
                    vh.fileDlPerBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_file_dl_bar));

                }else{
                    vh.ddTextView.setVisibility(View.GONE);
                    vh.fdpLayout.setVisibility(View.VISIBLE);
                    vh.fileDlPerTextView.setText(getString(R.string.Download_Paused) + " (" + percent + "%)");
                    vh.fileDlPerTextView.setTextColor(getResources().getColor(R.color.listsub_blue_dark));

                    vh.fileDlPerBar.setBackgroundResource(R.drawable.progress_file_dl_bg);
                    vh.fileDlPerBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_file_dl_bar_off));
                }

                // プログレスバー設定
                vh.fileDlPerBar.setProgress((int)progPercent);

            } else if(dataDownload.get("QueueStatus").equals("Download")) {
                if(asyncfiledownload!=null){
                    vh.progressHandler.asyncfiledownload = asyncfiledownload;
                    vh.progressHandler.contentsid = contentsid;
                    vh.setProgressHandlerView();
                    vh.progressHandler.sendEmptyMessage(0);

                    vh.ddTextView.setVisibility(View.GONE);
                    vh.fdpLayout.setVisibility(View.VISIBLE);
                    vh.fileDlPerTextView.setText(getString(R.string.Download_InProgress) + " (" + percent + "%)");
                    vh.fileDlPerTextView.setTextColor(getResources().getColor(R.color.listsub_blue_dark));
                    // プログレスバー
                    vh.fileDlPerBar.setBackgroundResource(R.drawable.progress_file_dl_bg);
                    vh.fileDlPerBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_file_dl_bar));

                } else {
                    vh.ddTextView.setVisibility(View.GONE);
                    vh.fdpLayout.setVisibility(View.VISIBLE);
                    vh.fileDlPerTextView.setText(getString(R.string.Download_Paused) + " (" + percent + "%)");
                    vh.fileDlPerTextView.setTextColor(getResources().getColor(R.color.listsub_blue_dark));
                    // プログレスバー
                    vh.fileDlPerBar.setBackgroundResource(R.drawable.progress_file_dl_bg);
                    vh.fileDlPerBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_file_dl_bar_off));
                }

                // プログレスバー設定
                vh.fileDlPerBar.setProgress((int)progPercent);

            } else if(dataDownload.get("QueueStatus").equals("Finish")) {
                // 進捗テキスト表示を消し、ダウンロードテキスト表示にする
                if (!"1".equals(listPerData.get("playable"))) {
                    // A finished but unplayable item on the DOWNLOADED list loses its play button
                    // and icon; on other lists it keeps them and only the downloaded label is
                    // hidden.
                    if (mItemType.equals(ItemType.DOWNLOADED)) {
                        vh.playBtn.setVisibility(View.GONE);
                        vh.playIV.setVisibility(View.GONE);
                    }
                    vh.ddTextView.setVisibility(View.GONE);
                } else {
                    vh.ddTextView.setVisibility(View.VISIBLE);
                }

                vh.fdpLayout.setVisibility(View.GONE);
            }

        } else {
            // 進捗テキストとダウンロードテキスト表示を非表示にする
            vh.ddTextView.setVisibility(View.GONE);
            vh.fdpLayout.setVisibility(View.GONE);
        }

        // サブメニューボタンへの処理設定
        vh.submenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 既にダイアログ表示済みの場合は処理を行わない
                    if (getFragmentManager().findFragmentByTag(ListSubDialog.class.getSimpleName()) != null) {
                        // A submenu already registered under ListSubDialog's class name blocks a
                        // second one.
                        return;
                    }

                    // ダイアログを表示する
                    mListSubDialog = ListSubDialog.newInstance(null, mParent.mListFrg);

                    // 関連する契約情報と、設定情報を取得
                    mListSubDialog.setContentsData(mContentsMap.get(contentsid));

                    for (HashMap<String, Object> keiyakuData : mKeiyakuList) {
                        // A contract matches when its ContentsID equals this row's and the row's
                        // view type agrees with the record kind: viewType "1" needs a
                        // ProductTypeID other than "0", any other viewType a missing or "0" one.
                        // The matched record gets SalesType set to viewType before it is handed to
                        // the dialog.
                        if (contentsid.equals(String.valueOf(keiyakuData.get("ContentsID"))) && viewType.equals("1") == (keiyakuData.containsKey("ProductTypeID") && !keiyakuData.get("ProductTypeID").equals("0"))) {
                            // プロダクトタイプ ID が無いか 0 の場合は月額
                            keiyakuData.put("SalesType", viewType);
                            mListSubDialog.setKeiyakuData(keiyakuData);
                            break;
                        }
                    }
                    // The dialog gets this row's display data and the same three download map
                    // objects this fragment uses.
                    mListSubDialog.setSettingData(listPerData);
                    mListSubDialog.setDlTaskMap(mDlTaskMap);
                    mListSubDialog.setDlTaskQueue(mDlTaskQueue);

                    // ダウンロードの進捗状況を共有
                    mListSubDialog.setDlProgMap(mDlProgMap);
                    mListSubDialog.show(getFragmentManager(), ListSubDialog.class.getSimpleName());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // qStr captures ds after it may have been set from a stored file, for the quality label
        // further down.
        final String qStr = ds;

        // 再生ボタンへの処理設定
        vh.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    ImageCache.clearCache();

                    // サンプル再生フラグの指定を行う（"": 再生, "1": サンプル再生）
                    String sampleflg = String.valueOf(listPerData.get("playable")).equals("1") ? "" : "1";
                    String adultFlag = String.valueOf(listPerData.get("adultflag"));
                    String pType = "";

                    // A row whose playable is "1" sends an empty sample flag and any other row
                    // "1"; the analytics action and the play history are recorded before the
                    // player is chosen.
                    String gaString = sampleflg.equals("") ? getString(R.string.ga_action_play) : getString(R.string.ga_action_sampleplay);
                    mParent.sendGAEvent(getString(R.string.ga_screen_contlist), getString(R.string.ga_category_movie), gaString, productid);
                    String sitekb = String.valueOf(listPerData.get("sitekb"));
                    mParent.setPlayHistory(contentsid, sitekb);

                    // For view type "1" the ProductTypeID comes from the stored PPV contract file,
                    // from the first record with this ContentsID; other types leave pType empty.
                    if (viewType.equals("1")) {
                        Map<String, Object> validKeiyakuData = FileController.readValidKeiyakuPPVDataFile();
                        if (validKeiyakuData != null && validKeiyakuData.get("ValidKeiyakuData") != null) {
                            for (HashMap<String, Object> data : (ArrayList<HashMap<String, Object>>) validKeiyakuData.get("ValidKeiyakuData")) {
                                if (contentsid.equals(String.valueOf(data.get("ContentsID")))) {
                                    pType = String.valueOf(data.get("ProductTypeID"));
                                    break;
                                }
                            }
                        }
                    }

                    PlayTypeSelector pts = new PlayTypeSelector(mParent);

                    String bitrate = null;
                    String quality = null;

                    // When a finished download exists, its quality code is translated for the
                    // player (hd to High, sd to Middle, ld to Low) and its Bitrate passed on; the
                    // first finished quality in Const.QUALITY_SHORT order is used. Without one,
                    // quality and bitrate stay null.
                    if (FileController.existsDownloadDataFile(contentsid)) {
                        for (String qs : Const.QUALITY_SHORT.values()) {
                            Map<String, Object> existFile = FileController.readDownloadDataFile(contentsid, qs);
                            if (existFile != null && "Finish".equals(existFile.get("QueueStatus"))) {
                                switch(qs) {
                                    case "hd":
                                        quality = "High";
                                        break;
                                    case "sd":
                                        quality = "Middle";
                                        break;
                                    case "ld":
                                        quality = "Low";
                                        break;
                                }

                                bitrate = existFile.get("Bitrate").toString();

                                break;
                            }
                        }
                    }
                    // PlayMovieInfo bundles the values gathered above for
                    // PlayTypeSelector.playMovie.
                    final PlayMovieInfo info = new PlayMovieInfo(contentsid, productid, sampleflg, viewType, dlType, adultFlag, pType, quality, bitrate);
                    pts.playMovie(info);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Visible fields per type: PPV shows product type and purchase date, MONTH product type
        // and release date, DOWNLOADED quality and download date, FAVORITE and BOOKMARK the added
        // date, HISTORY the last play date, SAMPLE the release date. Play date visibility is set
        // again below from the data.
        switch(mItemType) {
            case PPV: // PPV
                vh.ptypeTextView.setVisibility(View.VISIBLE);
                vh.qualityTextView.setVisibility(View.GONE);
                vh.ractdayTextView.setVisibility(View.VISIBLE);
                vh.opendateTextView.setVisibility(View.GONE);
                vh.dldateTextView.setVisibility(View.GONE);
                vh.adddateTextView.setVisibility(View.GONE);
                vh.playdateTextView.setVisibility(View.GONE);
                break;
            case MONTH: // 月額コース
                vh.ptypeTextView.setVisibility(View.VISIBLE);
                vh.qualityTextView.setVisibility(View.GONE);
                vh.ractdayTextView.setVisibility(View.GONE);
                vh.opendateTextView.setVisibility(View.VISIBLE);
                vh.dldateTextView.setVisibility(View.GONE);
                vh.adddateTextView.setVisibility(View.GONE);
                vh.playdateTextView.setVisibility(View.GONE);
                break;
            case DOWNLOADED: // ダウンロード済み
                vh.ptypeTextView.setVisibility(View.GONE);
                vh.qualityTextView.setVisibility(View.VISIBLE);
                vh.ractdayTextView.setVisibility(View.GONE);
                vh.opendateTextView.setVisibility(View.GONE);
                vh.dldateTextView.setVisibility(View.VISIBLE);
                vh.adddateTextView.setVisibility(View.GONE);
                vh.playdateTextView.setVisibility(View.GONE);
                vh.ddTextView.setVisibility(View.GONE);
                break;
            case FAVORITE: // お気に入り
            case BOOKMARK: // ブックマーク
                vh.ptypeTextView.setVisibility(View.GONE);
                vh.qualityTextView.setVisibility(View.GONE);
                vh.ractdayTextView.setVisibility(View.GONE);
                vh.opendateTextView.setVisibility(View.GONE);
                vh.dldateTextView.setVisibility(View.GONE);
                vh.adddateTextView.setVisibility(View.VISIBLE);
                vh.playdateTextView.setVisibility(View.GONE);
                break;
            case HISTORY: // 閲覧履歴
                vh.ptypeTextView.setVisibility(View.GONE);
                vh.qualityTextView.setVisibility(View.GONE);
                vh.ractdayTextView.setVisibility(View.GONE);
                vh.opendateTextView.setVisibility(View.GONE);
                vh.dldateTextView.setVisibility(View.GONE);
                vh.adddateTextView.setVisibility(View.GONE);
                vh.playdateTextView.setVisibility(View.VISIBLE);
                break;
            case SAMPLE: // 公開済みサンプル
                vh.ptypeTextView.setVisibility(View.GONE);
                vh.qualityTextView.setVisibility(View.GONE);
                vh.ractdayTextView.setVisibility(View.GONE);
                vh.opendateTextView.setVisibility(View.VISIBLE);
                vh.dldateTextView.setVisibility(View.GONE);
                vh.adddateTextView.setVisibility(View.GONE);
                vh.playdateTextView.setVisibility(View.GONE);
                break;
        }

        String sampleflg = String.valueOf(listPerData.get("playable")).equals("1") ? "" : "1";
        // Rows that are not downloadable hide the progress bar and text, whatever the status
        // branches above set.
        if (!String.valueOf(listPerData.get("downloadable")).equals("1")) {
            vh.fileDlPerBar.setVisibility(View.GONE);
            vh.fileDlPerTextView.setVisibility(View.GONE);
        }

        // データセット
        vh.titleTextView.setText(String.valueOf(listPerData.get("title")));
        vh.ptypeTextView.setText(String.valueOf(listPerData.get("producttypename")));
        // mQualityName is keyed by the two-letter code, so qStr "hd" shows the HD label; a null
        // qStr finds no label.
        vh.qualityTextView.setText(getString(R.string.General_Definition) + "：" + mQualityName.get(qStr));
        vh.ractdayTextView.setText(String.valueOf(listPerData.get("ractday")));
        vh.opendateTextView.setText(String.valueOf(listPerData.get("opendate")));
        vh.adddateTextView.setText(String.valueOf(listPerData.get("adddate")));
        if (listPerData.get("playdate") != null) {
            vh.playdateTextView.setVisibility(View.VISIBLE);
            vh.playdateTextView.setText(String.valueOf(listPerData.get("playdate")));
        } else {
            vh.playdateTextView.setVisibility(View.GONE);
            vh.playdateTextView.setText("");
        }

        if (listPerData.get("playlimit") != null) {
            vh.playlimitTextView.setVisibility(View.VISIBLE);
            vh.playlimitTextView.setText(String.valueOf(listPerData.get("playlimit")));
        } else {
            vh.playlimitTextView.setVisibility(View.GONE);
            vh.playlimitTextView.setText("");
        }

        // ダウンロードが完了している場合、もしくはダウンロード期限が無い場合に
        // ダウンロード期限の項目を消す
        if (listPerData.get("downloadlimit") != null && (dataDownload == null || !dataDownload.get("QueueStatus").equals("Finish"))) {
            // The download limit is shown only when present and the download has not finished; a
            // finished download or a missing limit hides it.
            vh.dllimitTextView.setVisibility(View.VISIBLE);
            vh.dllimitTextView.setText(String.valueOf(listPerData.get("downloadlimit")));
        } else {
            vh.dllimitTextView.setVisibility(View.GONE);
            vh.dllimitTextView.setText("");
        }

        if (dataDownload != null) {
            // The download date is formatted when at least 8 characters long; otherwise the
            // empty-date text is shown, which also covers a missing value read as "null".
            String dldate = String.valueOf(dataDownload.get("DownloadDate"));
            if (dldate != null && dldate.length() >= 8) {
                dldate = Util.getFormattedDate(dldate);
            } else {
                dldate = getString(R.string.date_empty);
            }

            vh.dldateTextView.setText(getString(R.string.General_DownloadDate) + "：" + dldate);
        }

        // サムネイル画像の設定
        String imageUrl = listPerData.get("viewImage").toString();

        // The thumbnail changes only when the image view's tag differs from this URL, so rebinding
        // the same row keeps its image.
        if (!imageUrl.equals(vh.imageView.getTag())) {
            // For ListView performance
            vh.imageView.setTag(imageUrl);

            // キャッシュ済みの画像があれば表示する
            Bitmap cacheBitmap = ImageCache.getImage(imageUrl);
            ViewGroup.LayoutParams scaleLayoutParam = vh.scaleLayout.getLayoutParams();

            if (cacheBitmap != null) {
                vh.imageView.setImageBitmap(cacheBitmap);
                // A cached bitmap of exactly the jacket size fills the view and the container
                // takes the image view's height. Any other size is drawn from the top and the
                // container height follows the bitmap's aspect ratio: a 200x300 bitmap in a
                // 100-pixel-wide view gives ratio 1.5 and height 150.
                if (cacheBitmap.getWidth() == Const.JACKET_SIZE_WIDTH && cacheBitmap.getHeight() == Const.JACKET_SIZE_HEIGHT) {
                    vh.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    scaleLayoutParam.height = vh.imageView.getLayoutParams().height;
                }
                else{
                    vh.imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    float ratio = (float)cacheBitmap.getHeight()/(float)cacheBitmap.getWidth();
                    scaleLayoutParam.height = (int)(vh.imageView.getLayoutParams().width * ratio);
                }
                vh.imageView.setVisibility(View.VISIBLE);

            } else {
                // 該当 URL の画像を取得する（既にあれば自動的にキャッシュ）

                // タスクダウンロードの完了を待たずに適当な画像を表示しておく
                vh.imageView.setVisibility(View.INVISIBLE);
                // Without a cached image, a hidden placeholder is set and an ImageGetTask given
                // this row's container and view is started; if starting it throws, the placeholder
                // is made visible instead.
                vh.imageView.setImageDrawable(mParent.getResources().getDrawable(R.drawable.ic_launcher));
                vh.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                scaleLayoutParam.height = vh.imageView.getLayoutParams().height;

                try {
                    ImageGetTask imgGtTk = new ImageGetTask(vh.scaleLayout, vh.imageView, contentsid);
                    imgGtTk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);

                } catch (Exception e) {
                    vh.imageView.setImageDrawable(mParent.getResources().getDrawable(R.drawable.ic_launcher));
                    vh.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    scaleLayoutParam.height = vh.imageView.getLayoutParams().height;
                    vh.scaleLayout.setLayoutParams(scaleLayoutParam);
                    vh.imageView.setVisibility(View.VISIBLE);
                }
            }
            // The container's layout params are applied here for both the cached and the fetched
            // branch.
            vh.scaleLayout.setLayoutParams(scaleLayoutParam);
        }

        return v;
    }

    /**
     * viewHolder 作成し、 convertView.setTag(viewHolder); とする
     * 設定した中身を view*.setText(), setImageResource() などで呼び出せるようにする
     */
    private class ViewHolder {
        FrameLayout scaleLayout;
        ImageButton submenuBtn;
        ProgressBar fileDlPerBar;
        TextView fileDlPerTextView;
        Button sdBtn;
        Button dlBtn;
        TextView ddTextView;
        LinearLayout fdpLayout;
        ImageView imageView;
        Button playBtn;
        ImageView playIV;
        TextView titleTextView;
        TextView ptypeTextView;
        TextView qualityTextView;
        TextView ractdayTextView;
        TextView opendateTextView;
        TextView adddateTextView;
        TextView playdateTextView;
        TextView dldateTextView;
        TextView playlimitTextView;
        TextView dllimitTextView;
        /**
         * Handler that updates this row's progress views while a download runs; it is replaced
         * each time the holder is reused.
         */
        ProgressSimpleHandler progressHandler;
        /**
         * The content ID part of the download key this row was bound to, or null when no task key
         * matched.
         */
        String dlDirpath;

        /**
         * Called for a recycled row. Pending message 0 is removed from the old handler before a
         * new one is created, so the old handler no longer updates these views. A stored range for
         * dlDirpath + qs is applied, with the next flag set when max is not 100; without one the
         * bar and text are reset to 0.
         */
        private void initViewHolder(String dlDirPath, String qs) {
            progressHandler.removeMessages(0);
            progressHandler = null;
            progressHandler = new ProgressSimpleHandler(mParent);

            // 登録済みのトラッキング情報からレンジを取得する
            dlDirpath = dlDirPath;
            if(dlDirpath != null && mDlProgMap.containsKey(dlDirpath + qs)) {
                int min;
                int max;
                Map<String, Integer> state = mDlProgMap.get(dlDirpath + qs);
                min = state.get("min");
                max = state.get("max");
                progressHandler.setRange(min, max);
                progressHandler.setNextFlag(max != 100);

            }else{
                fileDlPerBar.setProgress(0);
                fileDlPerTextView.setText("0.00%");
            }
            setProgressHandlerView();
        }

        /**
         * Looks up every child view once; the range setup matches initViewHolder except that a row
         * without a stored range is not reset to 0.
         */
        private ViewHolder(View v, String dlDirPath, String qs) {
            fileDlPerBar = (ProgressBar) v.findViewById(R.id.fileDlPerBar);
            fileDlPerBar.setMax(100);
            fileDlPerTextView = (TextView) v.findViewById(R.id.fileDlPerTextView);
            submenuBtn = (ImageButton) v.findViewById(R.id.submenuButton);
            sdBtn = (Button) v.findViewById(R.id.suspendButton);
            dlBtn = (Button) v.findViewById(R.id.downloadButton);
            ddTextView = (TextView) v.findViewById(R.id.downloadedTextView);
            fdpLayout = (LinearLayout) v.findViewById(R.id.fileDlPerLayout);
            scaleLayout = (FrameLayout) v.findViewById(R.id.scaleLayout);
            imageView = (ImageView) v.findViewById(R.id.imageThumb);
            titleTextView = (TextView) v.findViewById(R.id.productTitle);
            ptypeTextView = (TextView) v.findViewById(R.id.ptypename);
            qualityTextView = (TextView) v.findViewById(R.id.quality);
            ractdayTextView = (TextView) v.findViewById(R.id.ractday);
            opendateTextView = (TextView) v.findViewById(R.id.opendate);
            adddateTextView = (TextView) v.findViewById(R.id.adddate);
            playdateTextView = (TextView) v.findViewById(R.id.playdate);
            dldateTextView = (TextView) v.findViewById(R.id.dldate);
            playlimitTextView = (TextView) v.findViewById(R.id.playlimit);
            dllimitTextView = (TextView) v.findViewById(R.id.dllimit);
            playBtn = (Button) v.findViewById(R.id.playButton);
            playIV  = (ImageView) v.findViewById(R.id.playImageView);
            progressHandler = new ProgressSimpleHandler(mParent);

            // 登録済みのトラッキング情報からレンジを取得する
            dlDirpath = dlDirPath;
            if(dlDirpath != null && mDlProgMap.containsKey(dlDirpath + qs)) {
                int min;
                int max;
                Map<String, Integer> state = mDlProgMap.get(dlDirpath + qs);
                min = state.get("min");
                max = state.get("max");
                progressHandler.setRange(min, max);
                progressHandler.setNextFlag(max != 100);
            }
            setProgressHandlerView();
        }

        /**
         * Hands the row's views to the progress handler. SAMPLE rows hand over none, and on the
         * DOWNLOADED list the downloaded label is not handed over.
         */
        private void setProgressHandlerView() {
            if (mItemType == ItemType.SAMPLE) {
                return;
            }

            progressHandler.progressBar = fileDlPerBar;
            progressHandler.progressTextView = fileDlPerTextView;
            progressHandler.fdpLayout = fdpLayout;
            progressHandler.sdBtn = sdBtn;
            progressHandler.dlBtn = dlBtn;

            if (!mItemType.equals(ItemType.DOWNLOADED)) {
                progressHandler.ddTextView = ddTextView;
            }
        }
    }

    /**
     * 自ページ以外の新着数を集計して表示する
     */
    Runnable runSetNewArrivalsCountTop = new Runnable() {
        // Sums new-arrival counts from ListDataManager for every page except the current one and
        // shows the total in the header badge; offline the badge is hidden.
        public void run() {
            try {
                if (!Util.isConnected(mParent.getApplicationContext())) {
                    mNewArrivalsText.setVisibility(View.GONE);
                    return;
                }

                Map<String, Integer> map = ListDataManager.getInstance().newArrivalsCountList();
                Set set = map.entrySet();
                int add = 0;
                Iterator ite = set.iterator();
                // For example, counts of 3 for the PPV page, 5 for the monthly page and 10 for the
                // current page give 8. A total of 0 or less hides the badge, 1 to 100 shows the
                // number, and above 100 the over100 text is shown.
                while (ite.hasNext()) {
                    Map.Entry<String, Integer> en = (Map.Entry<String, Integer>)ite.next();

                    // 自ページのステータスは除外
                    if (en.getKey().equals(PAGE_NAME.get(mItemType.ordinal()))) {
                        continue;
                    }

                    add += en.getValue();
                }

                if (add <= 0) {
                    mNewArrivalsText.setVisibility(View.GONE);
                } else if (add <= 100) {
                    mNewArrivalsText.setText(String.valueOf(add));
                    mNewArrivalsText.setVisibility(View.VISIBLE);
                } else {
                    mNewArrivalsText.setText(ListFrg.this.getString(R.string.over100));
                    mNewArrivalsText.setVisibility(View.VISIBLE);
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };
}
