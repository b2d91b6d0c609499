/*
 * Holds one app-wide play state and controller visibility in a single instance created when the
 * class loads, read and written through getInstance. Both values start as PLAYING and VISIBLE, and
 * clear returns them to those same values, while setState replaces both at once.
 */
package jp.cyteren.APEXMoviePlayer.controller;

/**
 * アプリケーション共通の動画再生状態を保持するクラスです
 */
public class StateManager {

	/**
	 * 単一シングルトンインスタンス
	 */
	private static StateManager mInstance = new StateManager();

	/**
	 * 再生中の動画のステート
	 */
	public enum PlayState {
		/**
		 * 再生中
		 */
		PLAYING,
		/**
		 * ポーズ中
		 */
		PAUSE,
		/**
		 * 未再生
		 */
		NONE
	}

	/**
	 * コントローラビューのステート
	 */
	public enum CtrlView {
		/**
		 * 表示
		 */
		VISIBLE,
		/**
		 * 非表示
		 */
		GONE,
		/**
		 * 未再生
		 */
		NONE
	}

	/**
	 * 動画再生中のステート
	 */
	private PlayState mPlayState = PlayState.PLAYING;
	/**
	 * コントローラの表示/非表示のステート
	 */
	private CtrlView   mCtrlView = CtrlView.VISIBLE;

	/**
	 * コンストラクタ<br>
	 * アプリからのインスタンス生成は禁止
	 */
	private StateManager() {
	}

	/*****************************************************************************************************************
	 * シングルトン
	 * @return StateManagerインスタンス
	 *****************************************************************************************************************/
	public static StateManager getInstance() {
		// The instance is built when the class loads, so this never returns null.
		return mInstance;
	}

	/*****************************************************************************************************************
	 * クリア
	 *****************************************************************************************************************/
	public void clear() {
		// These are the same defaults the fields start with.
		mPlayState = PlayState.PLAYING;
		mCtrlView = CtrlView.VISIBLE;
	}

	/*****************************************************************************************************************
	 * 再生状態の設定
	 * @param ps 再生状態
	 * @param cv コントローラ表示状態
	 *****************************************************************************************************************/
	public void setState(PlayState ps, CtrlView cv) {
		// Both values are replaced together; neither is checked, so a null is stored as given.
		mPlayState = ps;
		mCtrlView = cv;
	}

	/*****************************************************************************************************************
	 * 再生状態の取得
	 * @return　再生状態
	 *****************************************************************************************************************/
	public PlayState getPlayState() { return mPlayState; }

	/*****************************************************************************************************************
	 * コントローラ表示状態の取得
	 * @return コントローラ表示状態
	 *****************************************************************************************************************/
	public CtrlView getCtrlView() { return mCtrlView; }
}
