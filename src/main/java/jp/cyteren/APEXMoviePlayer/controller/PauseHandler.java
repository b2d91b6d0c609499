package jp.cyteren.APEXMoviePlayer.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;

/**
 * Handler on the main looper that holds back messages while paused and hands them on, in order,
 * on resume.
 */
public abstract class PauseHandler extends Handler {
	/**
	 * Copies of the messages that arrived while paused, oldest first
	 */
	private final LinkedList<Message> mBuffer = new LinkedList<Message>();
	/**
	 * 一時停止フラグ
	 */
	private boolean mPaused = false;

	public PauseHandler() {
		super(Looper.getMainLooper());
	}

	/**
	 * Handles a message while not paused.
	 */
	protected abstract void processMessage(Message msg);

	/**
	 * Returns true when a message that arrives while paused is kept for resume.
	 */
	protected abstract boolean storeMessage(Message message);

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;

		while (!mBuffer.isEmpty()) {
			sendMessage(mBuffer.removeFirst());
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (mPaused) {
			// The original is recycled after dispatch, so a copy is kept.
			if (storeMessage(msg)) {
				mBuffer.add(Message.obtain(msg));
			}
		} else {
			processMessage(msg);
		}
	}
}
