/*
 * Adapts a list of string pairs for a dropdown, showing each pair's second element and remembering
 * which entry was last picked. getDropDownView paints the remembered entry white and the others
 * gray, and raises a flag. The next getView then records its position as the pick, while other
 * getView calls keep rendering the remembered entry.
 */
package jp.cyteren.APEXMoviePlayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class KeyValuePairAdapter extends ArrayAdapter<Pair<String, String>> {

	private int			mCurrentPos = 0;
	private boolean		mDispDropDown = false;

	public KeyValuePairAdapter(Context context, int resource, ArrayList<Pair<String, String>> contList) {
		super(context, resource, contList);
	}

	public int getDropDownPosition() {
		return mCurrentPos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mDispDropDown) {
			mCurrentPos = position;
		}
		// This renders mCurrentPos rather than position, so without a dropdown display in between,
		// the shown entry does not change.
		final TextView view = (TextView)super.getView(mCurrentPos, convertView, parent);
		view.setText(getItem(mCurrentPos).second);
		mDispDropDown = false;
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		final TextView view = (TextView)super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).second);
		if (mCurrentPos == position) {
			view.setBackgroundColor(Color.WHITE);
		}else{
			view.setBackgroundColor(Color.GRAY);
		}
		mDispDropDown = true;

		return view;
	}

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}
}
