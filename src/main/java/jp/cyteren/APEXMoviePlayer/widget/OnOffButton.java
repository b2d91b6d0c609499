/*
 * An image button with two visual states, each with its own background and optional image
 * resource. setOnState applies the chosen set and records the state for isOnState. The resource
 * setters only store ids, so a change shows only after the next setOnState call.
 */
package jp.cyteren.APEXMoviePlayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import jp.cyteren.APEXMoviePlayer.R;

public class OnOffButton extends AppCompatImageButton {

	private int	mOnStateBG = R.drawable.button_contlist_on;
	private int	mOffStateBG = R.drawable.button_contlist_off;
	/**
	 * Zero means no image swap for that state, and the current image is left as is.
	 */
	private int	mOnStateSRC = 0;
	private int	mOffStateSRC = 0;
	private boolean	mOnState = false;

	public OnOffButton(Context context) {
		this(context, null);
	}

	public OnOffButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonBarButtonStyle);
	}

	public OnOffButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			setOnState(false);
		}
		// Registering a listener, even one that does nothing, makes the view clickable.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing
			}
		});
	}

	public void setOnStateBackground(int resId) {
		mOnStateBG = resId;
	}

	public void setOffStateBackground(int resId) {
		mOffStateBG = resId;
	}

	public void setOnStateImageResource(int resId) {
		mOnStateSRC = resId;
	}

	public void setOffStateImageResource(int resId) {
		mOffStateSRC = resId;
	}

	public void setOnState(boolean on_state) {
		if (on_state) {
			mOnState = true;
			setBackgroundResource(mOnStateBG);
			if (mOnStateSRC != 0) {
				setImageResource(mOnStateSRC);
			}
		}else{
			mOnState = false;
			setBackgroundResource(mOffStateBG);
			if (mOffStateSRC != 0) {
				setImageResource(mOffStateSRC);
			}
		}
	}

	public boolean isOnState() {
		return mOnState;
	}
}
