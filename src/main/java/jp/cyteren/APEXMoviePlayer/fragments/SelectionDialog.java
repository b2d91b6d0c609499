/*
 * Presents a full-screen list of key/name items, highlights the one marked as selected, and
 * reports the tapped row's index to a listener. Callers fill it with addItem and setTitle before
 * it is shown. onAttach picks the listener, taking the target fragment first and otherwise the
 * activity. onCreateDialog builds the window, turns the items into row maps through
 * createListViewItems, and hands them to ListTemplateAdapter, whose getView draws each row with
 * setViewControl and a ViewHolder kept in the row's tag. Cancel, Back and tapping the
 * already-selected row all report -1; any other row reports its position.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.widget.SortableListView;

/*
 * デフォルトのダイアログに改善を加えたもの
 */
public class SelectionDialog extends DialogFragment
{
    // for View
    private TextView		mTitleTextView;
    /**
     * Receives the adapter only when the adapter holds at least one row.
     */
    private SortableListView	mListGroup;
    private TextView		mCancelTextView;
    /**
     * Background and text colours for the selected (on) and unselected (off) rows. onCreateDialog
     * reloads all four from resources, replacing any values the setters stored before it ran.
     */
    private int mOnStateColor;
    private int mOffStateColor;
    private int mOnStateTextColor;
    private int mOffStateTextColor;
    
    private String mTitle;
    
    // リスト表示関連
    // setting
    private ListTemplateAdapter	mAdapter = null;
    /**
     * Passed straight to the SimpleAdapter constructor. Because getView is overridden, rows are
     * bound by setViewControl instead.
     */
    private String[] m_from_template;
    private int[] m_to_template;
    
    /**
     * Key/name pairs in the order they were added; a row's position in this list is the index sent
     * to the listener.
     */
    private ArrayList<Pair<String, String>>	mItemList = new ArrayList<Pair<String, String>>();
    /**
     * Key of the last item added with selected set to true, or null if there was none.
     */
    private String mSelectedKey = null;
    
    private OnSelectionDialogListener mListener;
    
    public interface OnSelectionDialogListener
    {
        void onSelectionDialogClick(int selIndex);
    }

    public static SelectionDialog newInstance(Bundle args)
    {
	    	SelectionDialog frg = new SelectionDialog();
        frg.setArguments(args);
        return frg;
    }
	public static SelectionDialog newInstance(Bundle args, Fragment _frg) {
		SelectionDialog frg = new SelectionDialog();
		frg.setArguments(args);
    	// onAttach makes this target fragment the listener instead of the activity.
    	frg.setTargetFragment(_frg, 0);
    	return frg;
	}
    
    public void setTitle(String title)
    {
        mTitle = title;
    }
    
    public void setOnStateColor(int color)
    {
        mOnStateColor = color;
    }
    public void setOffnStateColor(int color)
    {
        mOffStateColor = color;
    }
    
    public void setOnStateTextColor(int textColor)
    {
        mOnStateTextColor = textColor;
    }
    public void setOffnStateTextColor(int textColor)
    {
        mOffStateTextColor = textColor;
    }
    
    /**
     * Items are shown in the order they were added; if several are added as selected, only the
     * last one is highlighted.
     */
    public void addItem(String key, String name, boolean selected)
    {
	    	mItemList.add(new Pair<String, String>(key, name));
	    	if(selected)
	    		mSelectedKey = key;
    }
    
    @Override
	public void onAttach(Activity activity)
	{
    		try {
			super.onAttach(activity);
		
			// コールバック
			Fragment f = getTargetFragment();
			// The target fragment takes priority as listener; without one, the activity must
			// implement OnSelectionDialogListener.
			if(f != null) {
	    			try {
	    				mListener = (OnSelectionDialogListener)f;
	    			} catch(ClassCastException e) {
	    				throw new ClassCastException("Don't implement OnSelectionDialogListener.");
	    			}
			} else{
			    try {
	                mListener = (OnSelectionDialogListener)activity;
	            } catch(ClassCastException e) {
	                throw new ClassCastException("Don't implement OnSelectionDialogListener.");
	            }
			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
    		try {
    			// Builds an untitled, full-screen, transparent window that fills its parent and
    			// uses the SelectionDialogAnimation style.
    			Dialog dialog = new Dialog(getActivity(), R.style.SelectionDialogAnimation);
    			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    						    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    			dialog.setContentView(R.layout.dialog_selection);
    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    			
    			// init color
    			Resources res = getResources();
    			// Defaults: a selected row uses contlist_selection_on for both its fill and its
    			// text; an unselected row uses the off colour with black text.
    			mOnStateColor = res.getColor(R.color.contlist_selection_on);
    			mOnStateTextColor = res.getColor(R.color.contlist_selection_on);
    			mOffStateColor = res.getColor(R.color.contlist_selection_off);
    			mOffStateTextColor = Color.BLACK;
    			
    			// title
    			mTitleTextView = (TextView)dialog.findViewById(R.id.selectionTitleTextView);
    			mTitleTextView.setText(mTitle);
    			
    			// cancel
    			mCancelTextView = (TextView)dialog.findViewById(R.id.selectionCancelTextView);
    			mCancelTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					try {
					    // -1 tells the listener that no new choice was made.
					    mListener.onSelectionDialogClick(-1);
				    		
					    dismiss();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
    			});
    			
    			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					boolean result = false;
					try {
						// Only the Back key's down event is consumed and reported as -1; its up
						// event and all other keys return false.
						if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
							mListener.onSelectionDialogClick(-1);
				    		
							dismiss();
							result = true;
						}
					} catch(Exception e) {
						e.printStackTrace();
						result = false;
					}
					
					return result;
				}
            });
    			
    			// listview
    			mListGroup = (SortableListView)dialog.findViewById(R.id.selectionListGroup);
                // One map per item, holding itemKey, itemName and itemSelected.
                ArrayList<Map<String, Object>> itemlist = createListViewItems();
    		
                if(mAdapter == null) {
			    mAdapter = new ListTemplateAdapter(getActivity(), itemlist, R.layout.fragment_list, m_from_template, m_to_template);
    				
			    // getView reads the adapter's own items list rather than SimpleAdapter's data, so
			    // the rows must be copied in here. An empty list leaves getSize at 0, and the list
			    // view gets no adapter.
			    if(itemlist != null && itemlist.size() > 0){
				    mAdapter.setListData(itemlist);
			    }
	    				
			    if(mAdapter.getSize() > 0){
				    mListGroup.setAdapter(mAdapter);
			    }
                }
    			
			// Back still reports -1 through the key listener above, and touching outside does
			// nothing.
			setCancelable(false);
			
			return dialog;
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		
    		return null;
    	}
    
    protected ArrayList<Map<String, Object>> createListViewItems()
    {
	    	ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    
	    	for(Pair<String, String> value : mItemList) {
	    		Map<String, Object> map = new HashMap<String, Object>();
	            map.put("itemKey", value.first);
	            map.put("itemName", value.second);
	            // Compares references, so an item is flagged only when its key is the same String
	            // object that addItem stored as mSelectedKey.
	            map.put("itemSelected", value.first == mSelectedKey);
	            list.add(map);
	    	}
	    
	    	return list;
    }
    
    private class ListTemplateAdapter extends SimpleAdapter
    {
        /**
         * The rows getView draws; empty until setListData is called.
         */
        private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	    
        private ListTemplateAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
	    }
	    
        private void setListData(ArrayList<Map<String, Object>> items)
        {
            this.items = items;
        }

        private int getSize()
        {
            return items.size();
        }
	    
	    @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	try {
				// A position outside items returns convertView unchanged, and an
				// IndexOutOfBoundsException thrown while binding gives a null view.
				if((0 <= position) && (items.size() > position))
					convertView = setViewControl(position, items.get(position), convertView);
        	} catch(IndexOutOfBoundsException e) {
        		e.printStackTrace();
        		convertView = null;
        	}
            
            return convertView;
        }
    }
    
    private View setViewControl(final int position, Map<String, Object> data, View v)
    {
	    	ViewHolder viewHolder;
	    	
        // A new row gets a ViewHolder stored as its tag; a recycled row reuses its holder and is
        // reset to the off state before it is bound again.
        if(v == null) {
			v = getActivity().getLayoutInflater().inflate(R.layout.listview_item, null);
			viewHolder = new ViewHolder(v);
			v.setTag(viewHolder);
		} else{
			viewHolder = (ViewHolder)v.getTag();
			viewHolder.initViewHolder();
		}
        
        final String itemKey = data.get("itemKey").toString();
        final String name = data.get("itemName").toString();
        // itemSelected was stored as a Boolean object, and toString followed by parseBoolean turns
        // it back into a boolean.
        final boolean itemSelected = Boolean.parseBoolean(data.get("itemSelected").toString());
        
        int stateColor;
        int stateTextColor;
        if(itemSelected) {
            stateColor = mOnStateColor;
            stateTextColor = mOnStateTextColor;
        } else{
            stateColor = mOffStateColor;
            stateTextColor = mOffStateTextColor;
        }
        
        viewHolder.stateColorView.setBackgroundColor(stateColor);
        viewHolder.itemTextView.setTextColor(stateTextColor);
        viewHolder.itemTextView.setText(name);
        
        // Each bind replaces the row's click listener, so the captured position and itemSelected
        // always match the data the row now shows.
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				try {
                    // 選択済みの項目は-1を返す
                    mListener.onSelectionDialogClick(itemSelected ? -1 : position);
				    
                    dismiss();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
        
        return v;
    }
    
    /**
     * Holds the two child views of a listview_item row, so recycled rows skip findViewById.
     */
    protected class ViewHolder
    {
        View stateColorView;
        TextView itemTextView;

        protected ViewHolder(View view)
        {
            stateColorView = view.findViewById(R.id.stateColorView);
            itemTextView = (TextView)view.findViewById(R.id.itemTextView);
        }
        
        /**
         * Resets a recycled row to the unselected colours and empty text before setViewControl
         * fills it in.
         */
        protected void initViewHolder()
        {
            stateColorView.setBackgroundColor(mOffStateColor);
            itemTextView.setText("");
            itemTextView.setTextColor(mOffStateTextColor);
        }
    }
}
