/*
 * Turns drags on the layout into a start, scroll and end sequence for a single OnGDScrollListener.
 * The touch listener installed by init() passes every event to a GestureDetector whose callbacks
 * are implemented here. onScroll sends onScrollStart once and then onScroll, while the touch
 * listener sends onScrollEnd on release or cancel. mScrolling is the flag shared by both paths,
 * and it pairs each start with one end.
 */
package jp.cyteren.APEXMoviePlayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class GDRelativeLayout extends RelativeLayout implements GestureDetector.OnGestureListener {

	/**
	 * onScrollStart and onScrollEnd bracket one or more onScroll calls for one drag.
	 */
	public interface OnGDScrollListener {
		void onScrollStart(MotionEvent e1);
		void onScroll(MotionEvent e1, MotionEvent e2, float diffX, float diffY);
		void onScrollEnd(MotionEvent e1);
	}

	private GestureDetector		mGD;
	private OnGDScrollListener	mOnGDScrollListener;
	private boolean				mScrolling = false;

	public GDRelativeLayout(Context context) {
		super(context);
		try{
			init();
		}catch(Exception err){
			err.printStackTrace();
		}
	}

	public GDRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		try{
			init();
		}catch(Exception err){
			err.printStackTrace();
		}
	}

	public GDRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try{
			init();
		}catch(Exception err){
			err.printStackTrace();
		}
	}

	private void init(){
		mGD = new GestureDetector(getContext(), this);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				mGD.onTouchEvent(ev);
				// ACTION_UP or ACTION_CANCEL ends a scroll. onScrollEnd gets that event, and only
				// if onScroll fired.
				if (mOnGDScrollListener != null && (ev.getAction() == MotionEvent.ACTION_UP
						|| ev.getAction() == MotionEvent.ACTION_CANCEL)) {
					if (mScrolling) mOnGDScrollListener.onScrollEnd(ev);
					mScrolling = false;
				}
				// Returning false leaves the event unconsumed, so the layout's own touch handling
				// still runs after the detector has seen it.
				return false;
			}
		});
	}

	public void setOnGDScroll(OnGDScrollListener onGDScrollListener) {
		mOnGDScrollListener = onGDScrollListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		// This never intercepts, so child views get touches first. The superclass result is
		// discarded.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
		if (mOnGDScrollListener != null) {
			if (!mScrolling) {
				// e1 is the down event that began the gesture, so the listener receives the drag's
				// origin.
				mOnGDScrollListener.onScrollStart(e1);
				mScrolling = true;
			}
			// The distances are the movement since the previous scroll callback, taken as previous
			// minus current. A finger moving 10 pixels right gives diffX = -10.
			mOnGDScrollListener.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
