/*
 * Shows a download's progress by polling an AsyncSimpleDownloader: each message reads the loaded
 * percent, rescales it into the range set by setRange and updates the bar and text views if they
 * are set. While the task is neither cancelled nor finished, handleMessage re-posts an empty
 * message after 100 ms, so after one message the loop keeps itself going. On finish it hides the
 * download buttons and shows the done notice unless setNextFlag(true) was called; on cancel it
 * saves the scaled percent to the download data file, as cancel() does. asyncfiledownload and
 * contentsid must be set before the first message; the view fields may stay null.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;

/**
 * ダウンロード進捗表示設定クラス
 */

public class ProgressSimpleHandler extends Handler {
	/**
	 * タグ
	 */
	static final String TAG = "ProgressSimpleHandler";
	/**
	 * カウンタ上限
	 */
	static final int MAX_CNT = 30;

	/**
	 * 進捗最小値
	 */
	private int mMin = 0;
	/**
	 * 進捗最大値
	 */
	private int mMax = 100;
	/**
	 * 表示切替フラグ
	 */
	private boolean mNextFlag = false;
	/**
	 * 更新カウンタ
	 */
	private int mCnt = 0;
	/**
	 * When set, the text shows only the percent, without the in-progress label.
	 */
	private boolean mShortTextFlag = false;
	
	/**
	 * 親アクティビティ
	 */
	private MainActivity mParent;

	public LinearLayout fdpLayout;

	public Button sdBtn;
	public Button dlBtn;
	/**
	 * ダウンロード済みお知らせView
	 */
	public TextView ddTextView;
	/**
	 * 非同期ダウンロード処理
	 */
	public AsyncSimpleDownloader asyncfiledownload;
	public ProgressBar progressBar;
	public TextView progressTextView;
	public String contentsid;

	public ProgressSimpleHandler(Activity parent) {
		super();
		// The cast throws ClassCastException unless the parent is a MainActivity.
		mParent = (MainActivity)parent;
	}
	
	/**
	 * 範囲を設定する
	 * <p>
	 * 0-100の範囲を、この範囲で設定します
	 * @param min 最小値
	 * @param max 最大値
	 */
	public void setRange(int min, int max) {
		// E.g. setRange(50, 100) maps a raw 40% to 50 + 50 × 40 / 100 = 70%.
		mMin = min;
		mMax = max;
	}
	
	/**
	 * 完了時に表示を切り替えないフラグの設定
	 * @param flg trueの場合、完了時にボタン等の表示を切り替えない
	 */
	public void setNextFlag(boolean flg) {
		this.mNextFlag = flg;
	}
	
	public void setShortTextFlag(boolean flg) {
		this.mShortTextFlag = flg;
	}
	
	public void cancel() {
		float percent = asyncfiledownload.getLoadedBytePercent();
		
		// Nothing is shown or saved when no bytes have loaded or the task is not downloading.
		if(percent == 0 || asyncfiledownload.isDownloading() == false){
			return;
		}
		//範囲指定
		percent = mMin + ((float)mMax - (float)mMin) * percent / 100.f;
		if(progressTextView != null){
			if(mShortTextFlag) {
				progressTextView.setText(String.format("%.2f%%", percent));
			}else{
				progressTextView.setText(mParent.getString(R.string.Download_InProgress) + String.format(" (%.2f%%)", percent));
			}
		}
		//ダウンロード中に止めた場合にダウンロードデータファイルを更新する
		Map<String,Object> datamap = FileController.readDownloadDataFile(contentsid, asyncfiledownload.getQuality());
		//ダウンロード状況
		datamap.put("DownloadPercent", String.valueOf(percent));
		// The scaled percent, not the raw one, is written as DownloadPercent.
		FileController.writeDownloadDataFile(contentsid, asyncfiledownload.getQuality(), datamap);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			super.handleMessage(msg);
	
			float percent = asyncfiledownload.getLoadedBytePercent();
			// Before the first bytes only the connecting text is shown; the finished check below
			// still runs.
			if(percent == 0 || asyncfiledownload.isDownloading() == false) {
				if (progressTextView != null) {
					progressTextView.setText(mParent.getString(R.string.Download_Connecting));
				}
			} else {
				//範囲指定
				percent = mMin + ((float)mMax - (float)mMin) * percent / 100.f;
				if (progressBar != null){
					// The cast drops the fraction, e.g. 70.9 shows as 70.
					progressBar.setProgress((int)percent);
				}
				if (progressTextView != null){
					if(mShortTextFlag) {
						progressTextView.setText(String.format("%.2f%%", percent));
					}else{
						progressTextView.setText(mParent.getString(R.string.Download_InProgress) + String.format(" (%.2f%%)", percent));
					}
				}
				mCnt++;
				// mCnt cycles from 0 to 29.
				if(mCnt >= MAX_CNT) mCnt = 0;
			}
			
			if( asyncfiledownload.isCancelled() == false ) {
				if (asyncfiledownload.getStatus() == AsyncTask.Status.FINISHED){
					Log.d(TAG, "[handleMessage] FINISHED");
					if(mNextFlag == false){
						//ダウンロード中お知らせを非表示
						if(sdBtn != null) sdBtn.setVisibility(View.GONE);
						//ダウンロード一時停止ボタンを非表示
						if(dlBtn != null) dlBtn.setVisibility(View.GONE);
						//ダウンロード済みお知らせを表示
						if(ddTextView != null) ddTextView.setVisibility(View.VISIBLE);
						if(fdpLayout != null) fdpLayout.setVisibility(View.GONE);
					}
				}else{
					// Re-posting after 100 ms continues polling; once the task is finished or
					// cancelled no message is posted, so the loop ends.
					sendEmptyMessageDelayed(0, 100);
				}
			}else {
				// The saved percent is scaled to the range, as cancel() saves it.
				percent = mMin + ((float)mMax - (float)mMin) * asyncfiledownload.getLoadedBytePercent() / 100.f;
				Map<String,Object> datamap = FileController.readDownloadDataFile(contentsid, asyncfiledownload.getQuality());
				//ダウンロード状況
				datamap.put("DownloadPercent", String.valueOf(percent));
				FileController.writeDownloadDataFile(contentsid, asyncfiledownload.getQuality(), datamap);
			}
		} catch (Exception e) {
			// An exception also ends polling, since the re-post is skipped.
			e.printStackTrace();
		}
	}
}
