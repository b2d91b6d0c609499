/*
 * Builds a scrolling list screen whose rows are paged in blocks of READ_ROW_COUNT as the user
 * nears the bottom, and shows thumbnails for those rows. onStart sets up the views once, and only
 * for an authorized user; setListView's scroll listener then asks showContentsList for the next
 * block, and addListViewData appends the rows from createListViewItems to the adapter. The data
 * hooks (showContentsList, createListViewItems, setViewControl, clearListGroup, updateListGroup
 * and the image hooks) are empty in this class. The scroll listener, addListViewData and
 * ImageGetTask share mLvLoading, mLvReachEnd, mLvRowCount and mScrollState. ImageGetTask reads
 * thumbnails from the static ImageCache first, then from a local file, then from the URL, and
 * stops whenever the list is flinging.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AsyncHttpRequest;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.APEXMoviePlayer.widget.CustomSwipeRefreshLayout;
import jp.cyteren.APEXMoviePlayer.widget.SortableListView;
import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.Util;

public class ListBaseFrg extends BaseFragment implements ListSubDialog.OnListSubDialogListener
{
    final static String TAG = "ListBaseFrg";

    /**
     * Page size: each showContentsList request asks for this many rows, and addListViewData treats
     * a result shorter than this as the last page.
     */
    protected static final int READ_ROW_COUNT = 20;

    protected MainActivity mParent;

    /**
     * Set only at the end of a full onStart with an authorized user. Later onStart calls return
     * early, so the adapter is not rebuilt and loading does not restart.
     */
    protected boolean mFrgCreated = false;

    protected View mRootView;

    protected RelativeLayout mListTopLayout;
    protected TextView mTitleTextView;
    protected View mListTopView = null;
    protected View mListHeaderView = null;
    protected CustomSwipeRefreshLayout mSwipeRefreshLayout = null;
    private ImageView mRefreshImage = null;
    /**
     * True only while onRefresh runs redraw, so redraw and what it calls can tell a
     * pull-to-refresh from other redraws.
     */
    protected boolean mRefreshing = false;
    protected SortableListView mListGroup = null;
    protected RelativeLayout mListLoadingLayout = null;
    protected ListTemplateAdapter mAdapter = null;
    protected View mListFooterView = null;
    /**
     * Written by the scroll listener on the UI thread and read by ImageGetTask in the background,
     * where a FLING state makes the task give up its load.
     */
    protected int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Both indices count data rows only, with header views subtracted; mLastVisibleItem is first
     * plus the visible count, so it is one past the last visible row.
     */
    protected int mFirstVisibleItem;
    protected int mLastVisibleItem;

    /**
     * These two flags ask for a deferred update or clear. While either is set, paging stops, and
     * the scroll listener runs updateListGroup or clearListGroup on the next IDLE state.
     * onHiddenChanged drops both when the fragment is shown again.
     */
    protected boolean mUpdateListFlag = false;
    protected boolean mClearListFlag = false;

    /**
     * When true, paging goes on even when Util.isConnected reports no connection.
     */
    protected boolean mPermitOfflineAdd = false;

    /**
     * mLvLoading stops page requests from overlapping: it is set before each showContentsList and
     * cleared in addListViewData. Once mLvReachEnd is set, the scroll listener requests no more
     * pages. mLvRowCount is the number of rows shown and the offset of the next request.
     */
    protected boolean mLvLoading = false;
    protected boolean mLvReachEnd = false;
    protected int mLvRowCount = 0;
    protected int mLvReqCount = 0;

    /**
     * The data the subclass has gathered so far. addListViewData compares its size with
     * mLvRowCount + READ_ROW_COUNT to spot the last page.
     */
    protected ArrayList<Map<String, Object>> mAppDataList = new ArrayList<Map<String, Object>>();

    protected ListDataManager mLDM;
    protected String CONTENTSDIR_PATH;

    AsyncHttpRequest mGetListAsyncRequest;

    protected ListSubDialog mListSubDialog;

    /**
     * The from/to mapping passed to every ListTemplateAdapter this class creates.
     */
    protected String[] m_from_template;
    protected int[] m_to_template;


    // コンストラクタ
    public ListBaseFrg() {
        Log.d(TAG, "ListBaseFrg() ... class : " + this.getClass().getSimpleName());
    }


    // サブダイアログを閉じた時の処理
    @Override
    public void onDismissListSubDialog()
    {
    	try {
    		// Re-renders rows through getView/setViewControl. Before the adapter exists this does
    		// nothing.
    		if(mAdapter != null) mAdapter.notifyDataSetChanged();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}

        return;
    }



    @Override
    public void onStart()
    {
        try {
            super.onStart();

            // A hidden fragment builds nothing, and a built one is not rebuilt. Both cases wait
            // for a later visible onStart.
            if (this.isHidden()) return;
            if (mFrgCreated) return;

            if ( mRootView == null ) {
                // inflate with a non-null root attaches the layout to mMainLayout and returns that
                // root, so mRootView is the container itself. Each lookup is guarded by a null
                // check, so a repeat call does not inflate twice.
                mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_list, mMainLayout);
            }

            if ( mListGroup == null ) {
                mListGroup = (SortableListView)mRootView.findViewById(R.id.listGroup);
            }

            if ( mListLoadingLayout == null ) {
                mListLoadingLayout = (RelativeLayout)mRootView.findViewById(R.id.listLoadingLayout);
            }

            if ( mSwipeRefreshLayout == null ) {
                mSwipeRefreshLayout = (CustomSwipeRefreshLayout)mRootView.findViewById(R.id.swipeRefreshLayout);
                mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.yellow, R.color.red);
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            Log.d(TAG, "onRefresh()");
                            // Stops the swipe spinner at once; mListLoadingLayout is shown as the
                            // progress indicator instead.
                            mSwipeRefreshLayout.setRefreshing(false);
                            mListLoadingLayout.setVisibility(View.VISIBLE);
                            mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                            // The flag is cleared right after redraw returns, so it is true only
                            // for the length of this synchronous call.
                            mRefreshing = true;
                            redraw();
                            mRefreshing = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mRefreshImage = (ImageView)mRootView.findViewById(R.id.refreshImage);
                mSwipeRefreshLayout.setRefreshImage(mRefreshImage);
            }

            mLDM = ListDataManager.getInstance();
            CONTENTSDIR_PATH = UserInfo.UserRootDir + "/contents";

            // The header is set even for an unauthorized user. The return below leaves mFrgCreated
            // false, so a later onStart retries the list setup.
            setHeader();

            if (!UserInfo.Authorized) return;

            setListView();
            initSettings();

            ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            // The same empty list goes to the SimpleAdapter constructor and to setListData, so the
            // superclass data and items share one list object.
            mAdapter = new ListTemplateAdapter(getActivity(), list, R.layout.fragment_list, m_from_template, m_to_template);
            mAdapter.setListData(list);
            mListGroup.setAdapter(mAdapter);

            // Marked as loading before the first request, so the scroll listener cannot start a
            // second one while the first page is pending.
            mLvLoading = true;
            showContentsList(0, READ_ROW_COUNT);

            mFrgCreated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        try {
            super.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        try {
            super.onHiddenChanged(hidden);

            // Showing the fragment drops any deferred clear or update; hiding it frees every
            // cached thumbnail.
            if (!hidden) {
                mUpdateListFlag = false;
                mClearListFlag = false;
            } else {
                ImageCache.clearCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        try {
            super.onResume();

            if (this.isHidden()) return;
            // An unauthorized user's list is emptied unless mStopToast is set.
            if (!UserInfo.Authorized && !mStopToast) {
                clearListGroup();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void redraw()
    {
        // With an authorized user, redraw only asks the activity to remove the movie fragment;
        // otherwise it clears the list unless mStopToast is set.
        if (UserInfo.Authorized) {
            mParent.removeMovieFrg();
        } else {
            if (!mStopToast) clearListGroup();
        }
    }


    // ヘッダーの設定
    protected void setHeader()
    {
        return;
    }


    // リストビューの設定
    protected void setListView()
    {
        mListGroup.setFocusable(false);
        mListGroup.setScrollingCacheEnabled(false);
        mListGroup.setTextFilterEnabled(true);

        mListGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                try {
                    // Selecting an item empties the whole thumbnail cache.
                    ImageCache.clearCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        mListGroup.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Latched once the user is within LOOK_AHEAD_COUNT rows of the end. It stays set until
            // the posted page request runs, the offline toast goes away, or a deferred clear or
            // update runs.
            boolean reachBottom = false;
            static final int LOOK_AHEAD_COUNT = 20;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                try {
                    // The platform counts header views in firstVisibleItem, so they are subtracted
                    // here to get a data index.
                    mFirstVisibleItem = firstVisibleItem - mListGroup.getHeaderViewsCount();
                    mLastVisibleItem = mFirstVisibleItem + visibleItemCount;

                    if (mAdapter == null || mAdapter.getSize() == 0) return;
                    // リストエンドへ到達
                    if (!reachBottom && mAdapter.getSize() <= firstVisibleItem+visibleItemCount+LOOK_AHEAD_COUNT) {
                        if (mLvLoading) return;
                        reachBottom = true;
                    }
                    if (reachBottom) {
                        // Each guard leaves reachBottom set, so a later onScroll retries once the
                        // load ends or the deferred flag clears. mLvReachEnd blocks further
                        // requests for good.
                        if (mLvLoading) return;
                        if (mLvReachEnd) return;
                        if (mClearListFlag) return;
                        if (mUpdateListFlag) return;

                        // Set before the connection check, so further onScroll calls cannot stack
                        // up toasts. In the offline case, only the toast's detach callback clears
                        // it.
                        mLvLoading = true;
                        if (!mPermitOfflineAdd && !Util.isConnected(getActivity().getApplicationContext())) {
                            final Toast mToast = Toast.makeText(getActivity(), getString(R.string.General_OfflineMessage), Toast.LENGTH_LONG);
                            // トーストが消えたら読み込み状態を戻す
                            new FrameLayout(getActivity()) {
                                @Override
                                public void onDetachedFromWindow() {
                                    try {
                                        super.onDetachedFromWindow();
                                        reachBottom = false;
                                        mLvLoading = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                {
                                    addView(mToast.getView());
                                    mToast.setView(this);
                                }
                            };
                            mToast.show();
                            return;
                        }

                        // Posting runs showContentsList after the current onScroll callback
                        // returns, with mLvRowCount as the offset of the next block.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showContentsList(mLvRowCount, READ_ROW_COUNT);
                                    reachBottom = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Stored before the empty-list check, so image tasks see the current state even on
                // an empty list.
                mScrollState = scrollState;
                try {
                    if (mAdapter == null || mAdapter.getSize() == 0) return;
                    // イメージのロード
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // The neighbour preload is skipped while a page request is pending;
                        // visible rows are always loaded when scrolling stops.
                        if (!reachBottom) setImageInAroundCache();
                        setImageInVisibleItem();
                        Log.d(TAG, "onScrollStateChanged() IDLE ... " + mFirstVisibleItem + " - " + mLastVisibleItem);
                    }
                    // リスト更新
                    if (mClearListFlag) {
                        // A clear takes priority over an update, and both wait for IDLE. The
                        // return keeps an update from running in the same pass as a clear.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            clearListGroup();
                            reachBottom = false;
                            mClearListFlag = false;
                        }
                        return;
                    }

                    if (!mUpdateListFlag) return;
                    if (scrollState == SCROLL_STATE_IDLE) {
                        updateListGroup();
                        reachBottom = false;
                        mUpdateListFlag = false;
                    }
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Inflated with no parent and hidden at first; addListViewData shows it while more pages
        // remain.
        mListFooterView = getActivity().getLayoutInflater().inflate(R.layout.listview_loading, null);
        mListGroup.addFooterView(mListFooterView);
        mListFooterView.setVisibility(View.GONE);
    }


    // 画面表示時のイメージのフレームキャッシュ
    protected void setImageInVisibleItem()
    {
        return;
    }


    // スクロール時の周辺キャッシュ
    protected void setImageInAroundCache()
    {
        return;
    }


    // リストビューデータ設定
    protected void initSettings()
    {
        return;
    }

    protected void clearListGroup()
    {
        return;
    }

    protected void showContentsList(int offset, int readCount)
    {
        return;
    }


    protected void addListViewData()
    {
        // Example: mLvRowCount 20 and 35 rows of data gives 35 < 40, so the end is reached and
        // rows 20–34 are still appended. With exactly 20 rows there is nothing new, so the loading
        // views are hidden and the method returns. With 40 rows, the footer stays visible.
        mLvLoading = false;
        if (mAppDataList.size() < mLvRowCount+READ_ROW_COUNT) {
            mLvReachEnd = true;
            if (mAppDataList.size() == mLvRowCount && mAdapter != null) {
                mListFooterView.setVisibility(View.GONE);
                mListLoadingLayout.setVisibility(View.GONE);
                return;
            }
        }

        // Asks for the rows from offset mLvRowCount onward; in this class that is an empty list.
        ArrayList<Map<String, Object>> list = createListViewItems(mLvRowCount);
        if (mAdapter == null) {
            mAdapter = new ListTemplateAdapter(getActivity(), list, R.layout.fragment_list, m_from_template, m_to_template);
            if (list != null) {
                mAdapter.setListData(list);
                // With a new adapter, the offset becomes the size of the first block; otherwise it
                // becomes the adapter's total after appending.
                mLvRowCount = list.size();
            }
            mListGroup.setAdapter(mAdapter);
        } else {
            mAdapter.addListData(list);
            mLvRowCount = mAdapter.getSize();
            mAdapter.notifyDataSetChanged();
        }
        if (mLvReachEnd) {
            mListFooterView.setVisibility(View.GONE);
        } else {
            mListFooterView.setVisibility(View.VISIBLE);
        }
        mListLoadingLayout.setVisibility(View.GONE);
    }


    // リスト一覧のデータセット
    protected ArrayList<Map<String, Object>> createListViewItems(int rowCount)
    {
        // The base returns an empty list, so the base class never adds any rows.
        return new ArrayList<Map<String, Object>>();
    }

    protected void updateListGroup()
    {
        return;
    }


    // リストのコントロールをセット
    protected View setViewControl(int position, Map<String, Object> group, View view)
    {
        // Called from getView for each row. The base returns the recycled view unchanged.
        return view;
    }


    // テーブルのデータ構成
    protected class ListTemplateAdapter extends SimpleAdapter
    {
        /**
         * The rows that getView and getSize read. setListData replaces this initial empty list
         * with the caller's own list object.
         */
        private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        protected ListTemplateAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }


        /**
         * Replaces the reference rather than copying the rows, and is not synchronized, unlike the
         * mutators below.
         */
        protected void setListData(ArrayList<Map<String, Object>> v) {
            items = v;
        }


        protected synchronized void addListData(ArrayList<Map<String, Object>> v) {
            items.addAll(v);
        }


        protected synchronized void clearListData() {
            items.clear();
        }


        protected synchronized Map<String, Object> getListItem(int index) {
            try {
                // An out-of-range index gives null instead of an exception.
                if (index < 0 ||  items.size() <= index) return null;
                return items.get(index);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return null;
        }


        protected synchronized void addListItem(int index, Map<String, Object> group) {
            // An index equal to the size appends; any index outside 0..size is silently ignored.
            if (index < 0 || items.size() < index) return;
            items.add(index, group);
        }


        protected synchronized void removeListItem(int index) {
            // An out-of-range index is silently ignored.
            if (index < 0 || items.size() <= index) return;
            items.remove(index);
        }


        protected int getSize() {
            return items.size();
        }


        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            try {
                // An out-of-range position returns the recycled view as it is. An exception from
                // setViewControl makes getView return null.
                if (position < 0 || items.size() <= position) return view;
                return setViewControl(position, items.get(position), view);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }



    // サムネイルの表示
    protected class ImageGetTask extends AsyncTask<String, Void, Bitmap>
    {
        private ImageView imageView;
        FrameLayout scaleLayout;
        private ProgressBar progress;
        private String thumbUrl;
        private Context context;
        private String contentsid;
        private String basedir;
        /**
         * True for the two constructors that take a view. The contentsid-only constructor only
         * warms the cache and has no imageView or context.
         */
        private boolean updView = false;

        public ImageGetTask(FrameLayout scaleLayout, ImageView iv, String contentsid) {
            this.scaleLayout = scaleLayout;
            imageView = iv;
            context = getActivity();
            this.contentsid = contentsid;
            basedir = CONTENTSDIR_PATH;
            updView = true;
        }

        public ImageGetTask(ImageView iv, ProgressBar pb, String contentsid) {
            imageView = iv;
            progress = pb;
            context = getActivity();
            this.contentsid = contentsid;
            basedir = CONTENTSDIR_PATH;
            updView = true;
        }

        public ImageGetTask(String contentsid) {
            this.contentsid = contentsid;
            this.basedir = CONTENTSDIR_PATH;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            Bitmap img = null;

            try {
                // Checked before any I/O. The row's tag is cleared on the UI thread, and
                // cancel(false) means AsyncTask calls onCancelled, not onPostExecute.
                if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (imageView != null) {
                        mParent.runOnUiThread(new Runnable() {
                            public void run() {
                                imageView.setTag(null);
                            }
                        });
                    }
                    ImageGetTask.this.cancel(false);
                    return null;
                }

                // The thumbnail URL is also the ImageCache key.
                thumbUrl = params[0];
                img = ImageCache.getImage(thumbUrl);
                // Lookup order: memory cache, then the local file basedir/contentsid/jacket.jpg
                // (for example <contents>/123/jacket.jpg), then the network.
                String jpath = basedir+"/"+contentsid;
                if (img == null) {
                    jpath += "/jacket.jpg";
                    if (FileController.exists(jpath)) {
                        img = BitmapFactory.decodeStream(FileController.getInputStream(jpath));
                        ImageCache.setImage(thumbUrl, img);
                    }
                }

                // Checked again after the local read and before the network download, so a fling
                // that starts mid-task skips the download.
                if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (imageView != null) {
                        mParent.runOnUiThread(new Runnable() {
                            public void run() {
                                imageView.setTag(null);
                            }
                        });
                    }
                    ImageGetTask.this.cancel(false);
                    return null;
                }

                if (img == null) {
                    URL imgUrl = new URL(thumbUrl);
                    img = BitmapFactory.decodeStream(imgUrl.openStream());
                    ImageCache.setImage(thumbUrl, img);
                }

                // A cache-only task cancels itself so onPostExecute does not run; the image stays
                // in ImageCache. An IOException returns null without cancelling.
                if (updView) {
                    return img;
                } else {
                    ImageGetTask.this.cancel(false);
                    return null;
                }
             } catch (IOException e) {
                 return null;
             }
         }


         @Override
         protected void onPostExecute(Bitmap result)
         {
             try {
                 // A cache-only task gets here only after an IOException, because every other path
                 // cancelled it.
                 if (!updView) {
                     Log.d(TAG, "onPostExecute() ... Cache : " + contentsid);
                     return;
                 }
                 Log.d(TAG, "onPostExecute() ... Update View! : " + contentsid);

                 // A fling at delivery time also drops the result and clears the tag.
                 if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                     Log.d(TAG, "onPostExecute() ... FLING : " + mFirstVisibleItem + " - " + mLastVisibleItem);
                     imageView.setTag(null);
                     return;
                 }

                 // The result is applied only if the view's tag still equals this task's URL, so a
                 // recycled row now tagged with another URL is left alone.
                 if (thumbUrl.equals(imageView.getTag())) {
                     // When scaleLayout is present, its own params object is edited and set back
                     // at the end.
                     ViewGroup.LayoutParams layoutParams = scaleLayout != null ? scaleLayout.getLayoutParams() : new ViewGroup.LayoutParams(imageView.getLayoutParams());
                     if (result != null) {
                         imageView.setTag(thumbUrl);
                         imageView.setImageBitmap(result);
                         // An image of exactly the jacket size is stretched to the view, and the
                         // frame takes the view's height. Any other size is top-aligned, and the
                         // height scales with its aspect ratio: a 300x450 image in a 200-wide view
                         // gives 1.5 × 200 = 300.
                         if (result.getWidth() == Const.JACKET_SIZE_WIDTH && result.getHeight() == Const.JACKET_SIZE_HEIGHT) {
                             imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                             layoutParams.height = imageView.getLayoutParams().height;
                         } else {
                             imageView.setScaleType(ImageView.ScaleType.FIT_START);
                             float f = (float)result.getHeight() / result.getWidth();
                             layoutParams.height = (int)(imageView.getLayoutParams().width * f);
                         }
                     } else {
                         // A failed load shows the launcher icon at the view's default height.
                         imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
                         imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                         layoutParams.height = imageView.getLayoutParams().height;
                     }
                     if (scaleLayout != null) scaleLayout.setLayoutParams(layoutParams);
                 }
                 // The view is made visible even when the tag did not match.
                 imageView.setVisibility(View.VISIBLE);
             } catch(Exception e) {
                 e.printStackTrace();
             }
         }
    }



    // イメージのキャッシュ
    public static class ImageCache
    {
        //キャッシュの最大数
        protected static final int IMG_MAX = 200;

        /**
         * A least-recently-used cache of at most IMG_MAX entries. The front of queue holds the
         * most recent key, and all access locks on ImageCache.class because tasks call it from
         * background threads.
         */
        private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
        private static LinkedList<String> queue = new LinkedList<String>();

        public static Bitmap getImage(String key) {
            synchronized(ImageCache.class) {
                if (!cache.containsKey(key)) return null;
                // A hit moves the key to the front. queue.remove is a linear scan of up to 200
                // keys.
                queue.remove(key);
                queue.addFirst(key);
                return cache.get(key);
            }
        }

        public static void setImage(String key, Bitmap image) {
            synchronized(ImageCache.class) {
                // When the cache is full, the key at the tail of queue (least recently used) is
                // evicted before the insert. With 200 entries, one insert removes one entry and
                // adds one, leaving 200.
                if (cache.size() >= IMG_MAX) {
                    String removeKey = queue.pollLast();
                    cache.remove(removeKey);
                }
                queue.addFirst(key);
                cache.put(key, image);
            }
        }

        public static void removeImage(String key) {
            synchronized(ImageCache.class) {
                // Removes the key from both structures so they stay in step.
                if (cache.containsKey(key)) {
                    queue.remove(key);
                    cache.remove(key);
                }
            }
        }

        public static void clearCache() {
            // Empties the map and the queue together under the lock, so a concurrent getImage or
            // setImage never sees only one of them cleared.
            synchronized(ImageCache.class) {
                cache.clear();
                cache = null;
                cache = new HashMap<String, Bitmap>();
                queue.clear();
                queue = null;
                queue = new LinkedList<String>();
            }
        }
    }
}
