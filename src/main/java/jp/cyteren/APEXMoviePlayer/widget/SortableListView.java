package jp.cyteren.APEXMoviePlayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place once sortable. Positions include header rows.
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {

	public interface DragListener {
		int onStartDrag(int position);
		int onDuringDrag(int positionFrom, int positionTo);
		boolean onStopDrag(int positionFrom, int positionTo);
	}

	private boolean			mSortable = false;
	private DragListener	mDragListener;
	private boolean			mDuringSort = false;
	private boolean			mDragging = false;
	private int				mPositionFrom = INVALID_POSITION;
	private int				mPosition = INVALID_POSITION;
	/** Last touch Y in list coordinates */
	private float			mTouchY = 0;
	/** Image of the dragged row, drawn over the list */
	private Bitmap			mDragBitmap;
	private int				mDragImageLeft = 0;
	private int				mDragImageTop = 0;
	/** Distance from the top of the dragged row to the finger */
	private int				mDragOffsetY = 0;

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSortable(boolean sortable) {
		mSortable = sortable;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	/**
	 * The caller reorders the adapter between true and false; moves in that time are not taken.
	 */
	public void setDuringSort(boolean duringSort) {
		mDuringSort = duringSort;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mSortable || mDragListener == null) {
			return false;
		}

		mPositionFrom = mDragListener.onStartDrag(position);
		mPosition = mPositionFrom;
		mDragging = true;

		// The row may already be hidden, so it is drawn into the image before the next layout.
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(mDragBitmap));
			mDragImageLeft = view.getLeft();
			mDragImageTop = view.getTop();
			mDragOffsetY = (int)mTouchY - view.getTop();
		}
		invalidate();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mTouchY = ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The drag began on a row's handle; the list takes the rest of the gesture.
		if (mDragging) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (!mDuringSort) {
					mDragImageTop = (int)ev.getY() - mDragOffsetY;
					int to = pointToPosition((int)ev.getX(), (int)ev.getY());
					if (to != INVALID_POSITION && to != mPosition) {
						int result = mDragListener.onDuringDrag(mPosition, to);
						if (result != -1) {
							mPosition = result;
						}
					}
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// An UP handed on from the handle has the handle's coordinates, so the last drag
				// position is used.
				mDragging = false;
				if (mDragBitmap != null) {
					mDragBitmap.recycle();
					mDragBitmap = null;
				}
				invalidate();
				if (mDragListener.onStopDrag(mPositionFrom, mPosition)) {
					return super.onTouchEvent(ev);
				}
				return true;
			default:
				return true;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mDragImageLeft, mDragImageTop, null);
		}
	}
}
