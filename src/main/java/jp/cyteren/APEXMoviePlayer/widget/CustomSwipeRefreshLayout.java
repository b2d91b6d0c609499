/*
 * Extends the pull-to-refresh layout to show a caller-supplied image once a pull passes a
 * threshold, and to hide the image when the touch ends. A copy of the down event is kept until
 * release or cancel so that the pull distance can be measured.
 */
package jp.cyteren.APEXMoviePlayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

	private MotionEvent			mDownEvent	= null;
	private ImageView			mRefreshImage = null;

	public CustomSwipeRefreshLayout(Context context) {
		super(context);
	}

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshImage(ImageView image) {
		mRefreshImage = image;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isRefreshing()) {
			// While a refresh is running, touches are not handled at all.
			return false;
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A copy is kept because the framework may reuse the passed event after dispatch.
				mDownEvent = MotionEvent.obtain(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				float pullValue = ev.getY();
				if (mDownEvent != null) {
					// This is a threshold in pixels below the down point. For example, a down at
					// y=100 and a move to y=170 gives 70, which shows the image.
					if (pullValue - mDownEvent.getY() > 65.0f) {
						if (mRefreshImage != null) {
							if (mRefreshImage.getVisibility() == View.GONE) {
								mRefreshImage.setVisibility(View.VISIBLE);
							}
						}
					}
					return super.onTouchEvent(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDownEvent != null) {
					mDownEvent.recycle();
					mDownEvent = null;
				}
				if (mRefreshImage != null) {
					mRefreshImage.setVisibility(View.GONE);
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
