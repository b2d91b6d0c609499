package jp.cyteren.APEXMoviePlayer.controller;

/**
 * <p/>
 * プレイヤーインターフェース
 */
public interface PlayerIF {

	/**
	 * 準備状態の設定
	 * @param prepared
	 */
	void setPrepared(boolean prepared);
	/**
	 * 再生状態の設定
	 * @param play
	 */
	public void setPlayState(boolean play);
	/**
	 * 現在位置を取得する
	 * @return 現在位置
	 */
	public int getCurrentPosition();
	/**
	 * 再生状態を取得する
	 * @return 再生状態
	 */
	boolean isPlaying();
	/**
	 * 横サイズを取得する
	 * @return 横サイズ
	 */
	int getVideoWidth();
	/**
	 * 縦サイズを取得する
	 * @return 縦サイズ
	 */
	int getVideoHeight();
	/**
	 * 準備状態を取得する
	 * @return 準備状態
	 */
	boolean isPrepared();

	/**
	 * 再生可能か
	 * @return 真偽値<br>
	 * true は　再生可能
	 */
	boolean isPlayable();
	
}
