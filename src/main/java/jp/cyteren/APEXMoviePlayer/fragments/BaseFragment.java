/*
 * Supplies the shared side-menu drawer and message plumbing for the app's screen fragments.
 * onCreateView inflates the base and menu views once, because the instance is retained. Each
 * onStart rebuilds the logout dialog. The first visible onStart wires the layouts, the menu item
 * touch handling and the login and logout buttons. showSideMenu and hideSideMenu slide both
 * layouts by the menu width, and setMenuItemView refreshes highlight, visibility and new-arrival
 * badges through runSetNewArrivalsCount. The order onAttach (sets mParent), onCreateView (sets
 * mMenuView, widths, DENSITY), then onStart (sets mImm and the menu fields) must hold, because
 * later methods use these fields without null checks other than the layout guards.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.ObjectHolder;
import jp.cyteren.APEXMoviePlayer.controller.PauseHandler;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.widget.CustomSwipeRefreshLayout;
import jp.cyteren.Lib.Util;

/**
 * Implements the login dialog listener so that the LoginDialog created in onStart reports its
 * button choice back through onLoginDialogClick.
 */
abstract public class BaseFragment extends Fragment implements LoginDialog.OnLoginDialogListener {

    // ----------
    // 定数
    static final String TAG = "BaseFragment";

    protected static final String OVER20 = "20↑";

    // ----------
    // Fragment操作用
    public BaseFragment() {
        super();
        // Retaining the instance keeps every field, including mBaseView, mMenuView and handler,
        // across activity re-creation such as rotation. That is why onCreateView and onStart test
        // fields before inflating or wiring again.
        setRetainInstance(true);
    }

    // ----------
    // 画面引数
    // サイドメニュー
    /** サイドメニュー幅[dp] */
    protected float SIDE_MENU_WIDTH_DP = 300;
    /**
     * Assigned in onAttach by casting the activity. Navigation, analytics and session calls in
     * this class all go through it.
     */
    private MainActivity mParent;
    protected RelativeLayout mSideLayout;
    protected RelativeLayout mMainLayout;
    protected LinearLayout mBaseLayout;
    protected InputMethodManager mImm;
    protected ScrollView mMenuScrollView;
    protected View mMainFrontView;
    private Button mSideLoginBtn;
    private Button mSideLogoutBtn;
    private TextView mPPVlistNew;
    private TextView mMonthlylistNew;
    private TextView mDownloadlistNew;
    private TextView mFavoritelistNew;
    private TextView mBookmarklistNew;
    private TextView mHistorylistNew;
    private TextView mChapterlistNew;
    private TextView mReclistNew;
    private TextView mInfoNew;
    private RelativeLayout mMenuLoadinLayout;
    /**
     * Pull-to-refresh wrapper around the menu. Created once in onStart and kept across restarts by
     * the null check there.
     */
    protected CustomSwipeRefreshLayout mMenuRefreshLayout = null;
    private ImageView mRefreshImage = null;
    private TextView mUserNameTV;
    /**
     * Set in onCreateView to the full display width in pixels, not to a dp value. Used both as the
     * menu view width and as the slide distance in showSideMenu and hideSideMenu.
     */
    protected int mSideMenuWidth;
    /**
     * Pixels per dp from the display metrics. It stays 0 until onCreateView first inflates the
     * menu, and getPX depends on it.
     */
    protected float DENSITY;
    /**
     * Badge widths in pixels, rounded to nearest: 32 dp at density 1.5 gives 48.0 + 0.5 = 48.5,
     * truncated to 48.
     */
    protected int mNewCountStdWidth;
    protected int mNewCountExtWidth;

    /**
     * Inflated once and returned by every onCreateView call, so the same view tree is reattached
     * after re-creation.
     */
    protected View mBaseView = null;
    /**
     * Becomes true only at the end of a successful first visible onStart. It keeps the one-time
     * wiring from running again.
     */
    private boolean mBaseCreate = false;
    /** サイドメニューItem */
    protected ArrayList<View> mSideMenuList = new ArrayList();

    // ----------
    // メッセージパラメータ
    public final int WHAT_HIDE_FRAGMENT = 10;
    public final int WHAT_SHOW_FRAGMENT = 20;

    // ----------
    // サブクラス用親アンカー
    static class AsyncFrgHandler extends PauseHandler {

        protected BaseFragment fragment;

        /**
         * Called from onResume, so after re-creation the handler targets the resumed instance.
         */
        final void setFragment(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected final void processMessage(Message msg) {
            // With no fragment bound yet, the message is dropped. Any exception from the fragment
            // is printed and not rethrown, so the handler keeps running.
            try {
                if (fragment != null) {
                    fragment.processMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final boolean storeMessage(Message message) {
            // Answers true for every message, with no filtering by what or data.
            return true;
        }
    }

    /**
     * One handler per fragment instance, kept with it by setRetainInstance. onPause pauses it and
     * onResume resumes it.
     */
    public AsyncFrgHandler handler = new AsyncFrgHandler();

    // ---------------------------------------------------------------
    // 子クラスでオーバーライドする
    /**
     * 子Fragmentで再描画する
     */
    protected abstract void redraw();

    /**
     * Empty hooks. Subclasses override them to react to leaving the app or to the back key.
     */
    public void onUserLeaveHint() {
    }

    public void onBackPressed() {
    }

    // ---------------------------------------------------------------
    // 拡張

    /**
     * newマークの幅(dp)
     */
    protected float NEW_COUNT_STD_WIDTH_DP = 32;

    /**
     * newマークの幅(dp)
     */
    protected float NEW_COUNT_EXT_WIDTH_DP = 45;

    /**
     * Set to true when the side login button is pressed, and also settable through setStopToast.
     */
    protected boolean mStopToast = false;

    public void setStopToast(boolean b) {
        mStopToast = b;
    }

    // ---------------------------------------------------------------
    // 通常

    @Override
    public void onLoginDialogClick(int which) {
        try {
            // A which of 1 only acts when UserInfo.SessionId is non-empty: the activity
            // re-orientates and starts its session-check thread. Any other value hides the soft
            // keyboard and calls onResume directly, which rebinds and resumes the handler and
            // hides the keyboard again.
            if (which == 1) {
                if (UserInfo.SessionId.length() != 0) {
                    mParent.reorientate();
                    mParent.startCheckSessionThread();
                }
            } else {
                mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Redraws only on the transition to shown. Becoming hidden does nothing.
        if (!hidden) {
            try {
                redraw();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            Log.d(TAG, "onAttach() ... class : " + this.getClass().getSimpleName());
            super.onAttach(activity);
            // If the activity is not a MainActivity, the ClassCastException is caught and printed,
            // and mParent stays null.
            mParent = (MainActivity) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.d(TAG, "onCreate() ... class : " + this.getClass().getSimpleName());
            Log.d(TAG, "onCreate() ... id : " + this);
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected View mMenuView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View r = null;
        try {
            super.onCreateView(inflater, container, savedInstanceState);

            // Inflating only when null lets a retained instance hand back its existing tree
            // instead of building a new one.
            if (mBaseView == null) {
                mBaseView = inflater.inflate(R.layout.fragment_base, container, false);
            }

            if (mMenuView == null) {
                mMenuView = inflater.inflate(R.layout.fragment_sidemenu, container, false);
                // The menu width is set to the display width: on a 1080-pixel-wide display the
                // menu view is 1080 px wide, and both slide animations move 1080 px.
                Display display = mParent.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                mSideMenuWidth = size.x;
                ViewGroup.LayoutParams params = mMenuView.getLayoutParams();
                params.width = mSideMenuWidth;
                mMenuView.setLayoutParams(params);

                // Back key presses reach this listener only while the menu view has focus. That is
                // possible because it is made focusable in touch mode below. A back press closes
                // the menu and is consumed.
                mMenuView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = false;
                        try {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                        hideSideMenu();
                                        result = true;
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return result;
                    }
                });

                // 画面密度をもとに各サイズを設定
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                DENSITY = metrics.density;
                // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 45
                // dp at density 1.5 is 67.5 + 0.5 = 68.0, giving 68.
                mNewCountStdWidth = (int) (NEW_COUNT_STD_WIDTH_DP * DENSITY + 0.5f);
                mNewCountExtWidth = (int) (NEW_COUNT_EXT_WIDTH_DP * DENSITY + 0.5f);
                mMenuView.setFocusableInTouchMode(true);
            }

            r = mBaseView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is returned if anything above threw, since the exception is only printed.
        return r;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            // The logout dialog is built on every start, hidden or not, so a retained fragment
            // shows it on the activity it is attached to now, not on one destroyed by a rotation.
            DialogInterface.OnClickListener dialogListener
                    = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ログアウト
                            ListDataManager.getInstance().clearAllList();
                            UserInfo.clear();
                            UserInfo.saveUserInfo(getActivity());
                            setAuthCtrl();
                            // ログアウトに成功しました
                            Toast.makeText(getActivity(), getString(R.string.General_LogoutDone), Toast.LENGTH_LONG).show();
                            // 二重フラグメントの掃除
                            mParent.clearFragment();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
            // ログアウトしてよいですか
            builder.setMessage(getString(R.string.LogoutForm_Confirm));
            // ＯＫ
            builder.setPositiveButton(getString(R.string.General_DialogOK), dialogListener);
            // キャンセル
            builder.setNegativeButton(getString(R.string.General_DialogCancel), dialogListener);
            // The dialog is replaced on every start. The logout button reads mLogoutDialog at
            // click time, so it always shows the newest one.
            mLogoutDialog = builder.create();

            // A hidden start defers all layout wiring to a later start while visible. mImm and the
            // menu fields stay unset until then.
            if (isHidden()) {
                return;
            }
            // ベースレイアウト初期化
            if (mBaseCreate) {
                // Repeating the setup would add mMenuView to mSideLayout a second time. Android
                // rejects addView for a view that already has a parent with an
                // IllegalStateException.
                return;
            }
            mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mBaseLayout = (LinearLayout) mBaseView.findViewById(R.id.baseLayout);
            mSideLayout = (RelativeLayout) mBaseView.findViewById(R.id.sideLayout);
            mMainLayout = (RelativeLayout) mBaseView.findViewById(R.id.mainLayout);
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            ViewGroup.LayoutParams params = mMainLayout.getLayoutParams();
            // The main layout is fixed to the display's pixel size, e.g. 1080 x 1920, rather than
            // left to the XML layout.
            params.width = size.x;
            params.height = size.y;
            mMainLayout.setLayoutParams(params);
            mSideLayout.addView(mMenuView);

            mMainFrontView = mBaseView.findViewById(R.id.mainFrontView);
            // The front view lies over the main content while the menu is open. Any tap on it
            // closes the menu.
            mMainFrontView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        hideSideMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mMenuScrollView = (ScrollView) mBaseLayout.findViewById(R.id.menuScrollView);

            // These null checks keep the loading overlay and refresh layout from being looked up
            // again on a retained instance.
            if (mMenuLoadinLayout == null) {
                mMenuLoadinLayout = (RelativeLayout) mBaseView.findViewById(R.id.menuLoadingLayout);
                mMenuLoadinLayout.setVisibility(View.GONE);
            }
            if (mMenuRefreshLayout == null) {
                mMenuRefreshLayout = (CustomSwipeRefreshLayout) mBaseView.findViewById(R.id.menuRefreshLayout);
                mMenuRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.yellow, R.color.red);
                mMenuRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            Log.d(TAG, "onRefresh()");
                            // The swipe spinner is stopped at once and the loading overlay is
                            // shown instead. runSetNewArrivalsCount hides that overlay in its
                            // finally block.
                            mMenuRefreshLayout.setRefreshing(false);
                            mMenuLoadinLayout.setVisibility(View.VISIBLE);
                            setMenuItemView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mRefreshImage = (ImageView) mBaseView.findViewById(R.id.refreshImage);
                mMenuRefreshLayout.setRefreshImage(mRefreshImage);
            }

            // Inside the anonymous listener `this` is the listener, so the fragment is captured
            // here for the class checks and the cast to ListFrg.
            final BaseFragment thisFrg = this;
            View.OnTouchListener listener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        Resources resources = getResources();
                        switch (event.getAction()) {
                            // While a finger is down, only the touched item is drawn with the "on"
                            // color, and every other item gets "off".
                            case MotionEvent.ACTION_DOWN:
                                int tapId = v.getId();
                                Iterator<View> i = mSideMenuList.iterator();
                                while (i.hasNext()) {
                                    View t = i.next();
                                    if (t.getId() == tapId) {
                                        t.setBackgroundColor(resources.getColor(R.color.sidemenu_on));
                                    } else {
                                        t.setBackgroundColor(resources.getColor(R.color.sidemenu_off));
                                    }
                                }
                                break;

                            // A cancelled touch restores the highlight to the current screen's
                            // item. For example, an exact ListFrg whose item type is MONTH selects
                            // monthlylistView. A ListFrg type not in the switch keeps ppvlistView.
                            // A class matched by none of the checks, including any subclass of
                            // these, gets 0, which matches no item, so all turn off.
                            case MotionEvent.ACTION_CANCEL:
                                int selItemId = R.id.ppvlistView;
                                if (ListFrg.class == thisFrg.getClass()) {
                                    switch (((ListFrg)thisFrg).getItemType()) {
                                        case MONTH:
                                            selItemId = R.id.monthlylistView;
                                            break;
                                        case DOWNLOADED:
                                            selItemId = R.id.downloadlistView;
                                            break;
                                        case FAVORITE:
                                            selItemId = R.id.favoritelistView;
                                            break;
                                        case BOOKMARK:
                                            selItemId = R.id.bookmarklistView;
                                            break;
                                        case HISTORY:
                                            selItemId = R.id.historylistView;
                                            break;
                                        case SAMPLE:
                                            selItemId = R.id.samplelistView;
                                            break;
                                    }
                                } else if (ListChapterFrg.class == thisFrg.getClass()) {
                                    selItemId = R.id.chapterlistView;
                                } else if (ListRecFrg.class == thisFrg.getClass()) {
                                    selItemId = R.id.reclistView;
                                } else if (InfoFrg.class == thisFrg.getClass()) {
                                    selItemId = R.id.infoView;
                                } else if (HelpFrg.class == thisFrg.getClass()) {
                                    selItemId = R.id.helpView;
                                } else if (PolicyFrg.class == thisFrg.getClass()) {
                                    selItemId = R.id.policyView;
                                } else if (ConfigFrg.class == thisFrg.getClass()) {
                                    selItemId = R.id.configView;
                                } else {
                                    selItemId = 0;
                                }
                                Iterator<View> ci = mSideMenuList.iterator();
                                while (ci.hasNext()) {
                                    View t = ci.next();
                                    if (t.getId() == selItemId) {
                                        t.setBackgroundColor(resources.getColor(R.color.sidemenu_on));
                                    } else {
                                        t.setBackgroundColor(resources.getColor(R.color.sidemenu_off));
                                    }
                                }
                                break;

                            // A completed tap asks MainActivity to show the screen for that item.
                            // redraw is also called when this fragment's exact class is the one
                            // the item leads to.
                            case MotionEvent.ACTION_UP:
                                switch (v.getId()) {
                                    case R.id.helpView:
                                        mParent.dispHelpFrg();
                                        if (HelpFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.configView:
                                        mParent.dispConfigFrg();
                                        if (ConfigFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.policyView:
                                        mParent.dispPolicyFrg();
                                        if (PolicyFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.monthlylistView:
                                        mParent.dispListMonthlyFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.downloadlistView:
                                        mParent.dispListDownloadFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.bookmarklistView:
                                        mParent.dispListBookmarkFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.favoritelistView:
                                        mParent.dispListFavoriteFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.historylistView:
                                        mParent.dispListHistoryFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.samplelistView:
                                        mParent.dispListSampleFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.ppvlistView:
                                        mParent.dispListPPVFrg();
                                        if (ListFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.reclistView:
                                        mParent.dispListRecFrg();
                                        if (ListRecFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.dugaView:
                                        // This item launches an external browser with ACTION_VIEW
                                        // and returns at once. The scroll-position save and menu
                                        // closing below are skipped, so the menu stays open.
                                        if (true) {
                                            Uri uriUrl = Uri.parse("https://movieshop.example/main/");
                                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                            startActivity(launchBrowser);
                                            return true;
                                        }
                                    case R.id.infoView:
                                        mParent.dispInfoFrg();
                                        if (InfoFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;

                                    case R.id.chapterlistView:
                                        mParent.dispListChapterFrg();
                                        if (ListChapterFrg.class == thisFrg.getClass()) {
                                            redraw();
                                        }
                                        break;
                                }

                                // The key is built from BaseFragment, not getClass(), so every
                                // subclass shares one saved scroll offset. The next showSideMenu
                                // on any screen restores it.
                                int y = mMenuScrollView.getScrollY();
                                String key = BaseFragment.class.getSimpleName() + "_MenuScrollY";
                                ObjectHolder.put(key, y);
                                // 非表示に
                                mSideLayout.setVisibility(RelativeLayout.GONE);
                                mMainLayout.setVisibility(RelativeLayout.VISIBLE);
                                mMainFrontView.setVisibility(RelativeLayout.GONE);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    // Returning true for every handled event consumes the gesture, so ACTION_UP
                    // and ACTION_CANCEL still reach this listener after ACTION_DOWN. An exception
                    // returns false instead.
                    return true;
                }
            };

            // Each item gets the shared touch listener, a tag holding the fragment class, and a
            // place in mSideMenuList. Items are appended in the order listed here.
            View item = mBaseView.findViewById(R.id.ppvlistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.monthlylistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.downloadlistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.favoritelistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.bookmarklistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.historylistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.samplelistView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.chapterlistView);
            item.setOnTouchListener(listener);
            item.setTag(ListChapterFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.reclistView);
            item.setOnTouchListener(listener);
            item.setTag(ListRecFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.dugaView);
            item.setOnTouchListener(listener);
            item.setTag(ListFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.infoView);
            item.setOnTouchListener(listener);
            item.setTag(InfoFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.helpView);
            item.setOnTouchListener(listener);
            item.setTag(HelpFrg.class);
            mSideMenuList.add(item);

            item = mBaseView.findViewById(R.id.policyView);
            item.setOnTouchListener(listener);
            item.setTag(PolicyFrg.class);
            mSideMenuList.add(item);

            item =  mBaseView.findViewById(R.id.configView);
            item.setOnTouchListener(listener);
            item.setTag(ConfigFrg.class);
            mSideMenuList.add(item);

            // Badge views for new-arrival counts. All but mHistorylistNew are filled in by
            // runSetNewArrivalsCount.
            mPPVlistNew = (TextView) mMenuView.findViewById(R.id.ppvlistNewText);
            mMonthlylistNew = (TextView) mMenuView.findViewById(R.id.monthlylistNewText);
            mDownloadlistNew = (TextView) mMenuView.findViewById(R.id.downloadlistNewText);
            mFavoritelistNew = (TextView) mMenuView.findViewById(R.id.favoritelistNewText);
            mBookmarklistNew = (TextView) mMenuView.findViewById(R.id.bookmarklistNewText);
            mHistorylistNew = (TextView) mMenuView.findViewById(R.id.historylistNewText);
            mChapterlistNew = (TextView) mMenuView.findViewById(R.id.chapterlistNewText);
            mReclistNew = (TextView) mMenuView.findViewById(R.id.reclistNewText);
            mInfoNew = (TextView) mMenuView.findViewById(R.id.infoNewText);

            // The login dialog gets this fragment as its listener, so its result comes back to
            // onLoginDialogClick.
            mLoginDialog = LoginDialog.newInstance(null, this);

            mSideLoginBtn = (Button) mMenuView.findViewById(R.id.sideLoginButton);
            mSideLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mLoginDialog.show(getFragmentManager(), "");
                        // The dialog is shown before the menu slides closed. hideSideMenu then
                        // also runs onResume.
                        mStopToast = true;
                        hideSideMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mSideLogoutBtn = (Button) mMenuView.findViewById(R.id.sideLogoutButton);
            mSideLogoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mLogoutDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The flag is set only after every step above succeeded. An exception earlier leaves
            // it false, so the next visible onStart runs the setup again.
            mBaseCreate = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Pausing the handler here, together with resume in onResume, keeps message handling
            // tied to the resumed state.
            handler.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The handler is rebound before resume, so anything it releases on resume reaches this
            // instance.
            handler.setFragment(this);
            handler.resume();
            // If the fragment was hidden at its first start, mImm is still null here. The
            // exception is then caught and printed after the handler has already been resumed.
            mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ログインダイアログ
    protected LoginDialog mLoginDialog;
    protected AlertDialog mLogoutDialog;

    public void sendMessage(int what) {
        sendMessage(what, null);
    }

    /**
     * The message is obtained from the handler, so it targets that handler. The Bundle is attached
     * only when non-null.
     */
    public void sendMessage(int what, Bundle data) {
        Message m = handler.obtainMessage(what);
        if (data != null) {
            m.setData(data);
        }
        handler.sendMessage(m);
    }

    /**
     * Runs on the handler's thread through AsyncFrgHandler. Each case commits its own hide or show
     * transaction for this fragment.
     */
    public void processMessage(Message msg) {
        FragmentTransaction transaction = null;
        switch (msg.what) {
            case WHAT_HIDE_FRAGMENT:
                transaction = getFragmentManager().beginTransaction();
                transaction.hide(this);
                transaction.commit();
                break;

            case WHAT_SHOW_FRAGMENT:
                // Fragmentを生き返らせる
                transaction = getFragmentManager().beginTransaction();
                transaction.show(this);
                transaction.commit();
            default:
                break;
        }
    }

    protected void showSideMenu() {
        // The layouts are null until the first visible onStart completes, so the menu cannot open
        // before then.
        if (mSideLayout == null || mMainLayout == null) {
            return;
        }
        Log.d(TAG, "[showSideMenu]:sendGAScreenView()");
        // Reports a screen view to the activity's analytics call every time the menu opens.
        mParent.sendGAScreenView(getString(R.string.ga_screen_top));
        // サイドメニュー表示
        // IMEを隠す
        mImm.hideSoftInputFromWindow(mMenuView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The items, badges and login buttons are refreshed before the animation, so the menu
        // appears with current data.
        setMenuItemView();
        setAuthCtrl();
        String key = BaseFragment.class.getSimpleName() + "_MenuScrollY";
        // The stored value is an Integer put by the touch handler. A missing key means the menu
        // opens at the top.
        final int y = (ObjectHolder.get(key) == null) ? 0 : (Integer) ObjectHolder.get(key);
        // Both layouts slide right from minus the menu width to 0 over 300 ms. With a 1080 px menu
        // they start 1080 px to the left.
        TranslateAnimation animation = new TranslateAnimation(
                mSideMenuWidth *-1, 0, 0, 0);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // No fill after the end means the transform is dropped when the animation finishes. The
        // final visibility is set in onAnimationEnd instead.
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    mSideLayout.setVisibility(RelativeLayout.INVISIBLE);
                    mMainLayout.setVisibility(RelativeLayout.INVISIBLE);
                    // The scroll offset is applied at both start and end, since the scroll view
                    // may not hold it while invisible.
                    mMenuScrollView.scrollTo(0, y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    mSideLayout.setVisibility(RelativeLayout.VISIBLE);
                    mMainLayout.setVisibility(RelativeLayout.VISIBLE);
                    mMainFrontView.setVisibility(RelativeLayout.VISIBLE);
                    // Bringing the front view to the top lets it catch taps over the main content,
                    // which closes the menu.
                    mMainFrontView.bringToFront();
                    mMenuScrollView.scrollTo(0, y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // One Animation object is started on both layouts so they move together. Both stay
        // INVISIBLE until the listener switches them to VISIBLE.
        mSideLayout.setVisibility(RelativeLayout.INVISIBLE);
        mSideLayout.startAnimation(animation);
        mMainLayout.setVisibility(RelativeLayout.INVISIBLE);
        mMainLayout.startAnimation(animation);
    }


    /**
     * Sets the user name, highlights the current screen's item by the same rules as ACTION_CANCEL,
     * shows or hides items by connectivity, clears all badges, and starts the asynchronous count
     * load.
     */
    public void setMenuItemView() {
        mUserNameTV = (TextView) mMenuView.findViewById(R.id.userNameText);
        mUserNameTV.setText(UserInfo.UserName);
        int selItemId = R.id.ppvlistView;
        if (ListFrg.class == BaseFragment.this.getClass()) {
            switch (((ListFrg)this).getItemType()) {
                case MONTH:
                    selItemId = R.id.monthlylistView;
                    break;
                case DOWNLOADED:
                    selItemId = R.id.downloadlistView;
                    break;
                case FAVORITE:
                    selItemId = R.id.favoritelistView;
                    break;
                case BOOKMARK:
                    selItemId = R.id.bookmarklistView;
                    break;
                case HISTORY:
                    selItemId = R.id.historylistView;
                    break;
                case SAMPLE:
                    selItemId = R.id.samplelistView;
                    break;
            }
        } else if (ListChapterFrg.class == this.getClass()) {
            selItemId = R.id.chapterlistView;
        } else if (ListRecFrg.class == this.getClass()) {
            selItemId = R.id.reclistView;
        } else if (InfoFrg.class == this.getClass()) {
            selItemId = R.id.infoView;
        } else if (HelpFrg.class == this.getClass()) {
            selItemId = R.id.helpView;
        } else if (PolicyFrg.class == this.getClass()) {
            selItemId = R.id.policyView;
        } else if (ConfigFrg.class == this.getClass()) {
            selItemId = R.id.configView;
        } else {
            selItemId = 0;
        }
        Resources resources = getResources();
        Iterator<View> iv = mSideMenuList.iterator();
        while(iv.hasNext()) {
            View t = iv.next();
            if (t.getId() == selItemId) {
                t.setBackgroundColor(resources.getColor(R.color.sidemenu_on));
            } else {
                t.setBackgroundColor(resources.getColor(R.color.sidemenu_off));
            }
            // Only the listed items depend on connectivity. The download, chapter, record and
            // config items are not listed, so going offline leaves their visibility unchanged.
            switch (t.getId()) {
                case R.id.ppvlistView:
                case R.id.monthlylistView:
                case R.id.favoritelistView:
                case R.id.bookmarklistView:
                case R.id.historylistView:
                case R.id.samplelistView:
                case R.id.dugaView:
                case R.id.infoView:
                case R.id.helpView:
                case R.id.policyView:
                    t.setVisibility(Util.isConnected(getActivity().getApplicationContext()) ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        // All badges are cleared first, so old counts are not shown while the new-arrivals map
        // loads.
        mPPVlistNew.setVisibility(View.GONE);
        mMonthlylistNew.setVisibility(View.GONE);
        mDownloadlistNew.setVisibility(View.GONE);
        mFavoritelistNew.setVisibility(View.GONE);
        mBookmarklistNew.setVisibility(View.GONE);
        mHistorylistNew.setVisibility(View.GONE);
        mChapterlistNew.setVisibility(View.GONE);
        mReclistNew.setVisibility(View.GONE);
        mInfoNew.setVisibility(View.GONE);
        // Passes runSetNewArrivalsCount to ListDataManager, which takes care of running it once
        // the map is loaded.
        ListDataManager.getInstance().loadNewArrivalsMap(runSetNewArrivalsCount);
    }


    /** 作品の新着数設定 */
    protected Runnable runSetNewArrivalsCount = new Runnable() {
        @Override
        public void run() {
            try {
                // When offline, every badge is hidden and the method returns. The finally block
                // still hides the loading overlay.
                if (!Util.isConnected(getActivity().getApplicationContext())) {
                    mPPVlistNew.setVisibility(View.GONE);
                    mMonthlylistNew.setVisibility(View.GONE);
                    mDownloadlistNew.setVisibility(View.GONE);
                    mFavoritelistNew.setVisibility(View.GONE);
                    mBookmarklistNew.setVisibility(View.GONE);
                    mHistorylistNew.setVisibility(View.GONE);
                    mChapterlistNew.setVisibility(View.GONE);
                    mReclistNew.setVisibility(View.GONE);
                    mInfoNew.setVisibility(View.GONE);
                    return;
                }
                HashMap<String, Integer> countMap = ListDataManager.getInstance().newArrivalsCountList();
                // Each get is unboxed to int. A key missing from the map throws
                // NullPointerException, which is caught and leaves the badges after it hidden.
                int count = countMap.get("productlistppv");
                ViewGroup.LayoutParams lp = mPPVlistNew.getLayoutParams();
                if (count <= 0) {
                    mPPVlistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mPPVlistNew.setText(String.valueOf(count));
                    mPPVlistNew.setVisibility(View.VISIBLE);
                } else {
                    mPPVlistNew.setText(getString(R.string.over100));
                    mPPVlistNew.setVisibility(View.VISIBLE);
                }
                // Setting the same layout params back makes the badge request a new layout pass
                // after its text changed.
                mPPVlistNew.setLayoutParams(lp);

                count = countMap.get("productlistmonthly");
                lp = mMonthlylistNew.getLayoutParams();
                if (count <= 0) {
                    mMonthlylistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mMonthlylistNew.setText(String.valueOf(count));
                    mMonthlylistNew.setVisibility(View.VISIBLE);
                } else {
                    mMonthlylistNew.setText(getString(R.string.over100));
                    mMonthlylistNew.setVisibility(View.VISIBLE);
                }
                mMonthlylistNew.setLayoutParams(lp);

                count = countMap.get("productlistdownloaded");
                lp = mDownloadlistNew.getLayoutParams();
                if (count <= 0) {
                    mDownloadlistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mDownloadlistNew.setText(String.valueOf(count));
                    mDownloadlistNew.setVisibility(View.VISIBLE);
                } else {
                    mDownloadlistNew.setText(getString(R.string.over100));
                    mDownloadlistNew.setVisibility(View.VISIBLE);
                }
                mDownloadlistNew.setLayoutParams(lp);

                count = countMap.get("productlistfavoritelist");
                lp = mFavoritelistNew.getLayoutParams();
                if (count <= 0) {
                    mFavoritelistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mFavoritelistNew.setText(String.valueOf(count));
                    mFavoritelistNew.setVisibility(View.VISIBLE);
                } else {
                    mFavoritelistNew.setText(getString(R.string.over100));
                    mFavoritelistNew.setVisibility(View.VISIBLE);
                }
                mFavoritelistNew.setLayoutParams(lp);

                count = countMap.get("productlistbookmarklist");
                lp = mBookmarklistNew.getLayoutParams();
                if (count <= 0) {
                    mBookmarklistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mBookmarklistNew.setText(String.valueOf(count));
                    mBookmarklistNew.setVisibility(View.VISIBLE);
                } else {
                    mBookmarklistNew.setText(getString(R.string.over100));
                    mBookmarklistNew.setVisibility(View.VISIBLE);
                }
                mBookmarklistNew.setLayoutParams(lp);

                count = countMap.get("chapterlist");
                lp = mChapterlistNew.getLayoutParams();
                if (count <= 0) {
                    mChapterlistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mChapterlistNew.setText(String.valueOf(count));
                    mChapterlistNew.setVisibility(View.VISIBLE);
                } else {
                    mChapterlistNew.setText(getString(R.string.over100));
                    mChapterlistNew.setVisibility(View.VISIBLE);
                }
                mChapterlistNew.setLayoutParams(lp);

                count = countMap.get("recordlist");
                lp = mReclistNew.getLayoutParams();
                if (count <= 0) {
                    mReclistNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mReclistNew.setText(String.valueOf(count));
                    mReclistNew.setVisibility(View.VISIBLE);
                } else {
                    mReclistNew.setText(getString(R.string.over100));
                    mReclistNew.setVisibility(View.VISIBLE);
                }
                mReclistNew.setLayoutParams(lp);


                count = countMap.get("informationpage");
                lp = mInfoNew.getLayoutParams();
                if (count <= 0) {
                    mInfoNew.setVisibility(View.GONE);
                } else if (0 < count && count <= 100) {
                    mInfoNew.setText(String.valueOf(count));
                    mInfoNew.setVisibility(View.VISIBLE);
                } else {
                    mInfoNew.setText(getString(R.string.over100));
                    mInfoNew.setVisibility(View.VISIBLE);
                }
                mInfoNew.setLayoutParams(lp);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the counts loaded, failed or were skipped offline, so the overlay
                // from pull-to-refresh never stays up.
                mMenuLoadinLayout.setVisibility(View.GONE);
            }
        }
    };

    protected void hideSideMenu() {
        // Does nothing before the layouts are wired, just like showSideMenu.
        if (mSideLayout == null || mMainLayout == null) {
            return;
        }
        // サイドメニュー非表示
        TranslateAnimation animation = new TranslateAnimation(
                0, mSideMenuWidth *-1, 0, 0);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // At the end the menu is removed from layout, the main content is visible and
                    // the tap-catching front view is gone.
                    mSideLayout.setVisibility(RelativeLayout.GONE);
                    mMainLayout.setVisibility(RelativeLayout.VISIBLE);
                    mMainFrontView.setVisibility(RelativeLayout.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mSideLayout.setVisibility(RelativeLayout.INVISIBLE);
        mSideLayout.startAnimation(animation);
        mMainLayout.setVisibility(RelativeLayout.INVISIBLE);
        mMainLayout.startAnimation(animation);
        // Calling onResume directly rebinds and resumes the handler and hides the soft keyboard as
        // the menu closes.
        onResume();
    }

    protected void setAuthCtrl() {
        // Exactly one of the two buttons is visible at a time, chosen by UserInfo.Authorized. It
        // is called when the menu opens and after logout.
        if (UserInfo.Authorized) {
            mSideLoginBtn.setVisibility(View.GONE);
            mSideLogoutBtn.setVisibility(View.VISIBLE);
        } else {
            mSideLoginBtn.setVisibility(View.VISIBLE);
            mSideLogoutBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Converts dp to pixels with round-to-nearest, e.g. 10 dp at density 2.625 gives 26.25 + 0.5 =
     * 26.75, truncated to 26. While DENSITY is still 0, every input gives 0.
     */
    protected int getPX(float dp) {
        // dp→px変換
        if (dp == 0) {
            return 0;
        } else {
            return (int) (dp * DENSITY + 0.5f);
        }
    }
}
