/*
 * Applies the app's shared typefaces to a button from its layout attributes. The attribute
 * constructors run getFont, which loads an optional asset font, then getStyle, which picks a style
 * or swaps in the bold face, then init, which falls back to AppConf.AppTypeface, applies the
 * result and adds bottom padding. getFont must run first because the bold cases check whether a
 * font was already loaded. In the layout editor preview all of this is skipped.
 */
package jp.cyteren.APEXMoviePlayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;

public class CustomButton extends AppCompatButton {

	private Typeface	mTypeface = null;
	private int 		mStyle = -1;

	public CustomButton(Context context) {
		super(context);
		try {
			if (isInEditMode()) {
				return;
			}
			init();
		}catch(Exception err) {
			err.printStackTrace();
		}
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			if (isInEditMode()) {
				return;
			}
			getFont(context, attrs);
			getStyle(context, attrs);
			init();
		}catch(Exception err) {
			err.printStackTrace();
		}
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			if (isInEditMode()) {
				return;
			}
			getFont(context, attrs);
			getStyle(context, attrs);
			init();
		}catch(Exception err){
			err.printStackTrace();
		}
	}

	private void getFont(Context context, AttributeSet attrs) {
		final TypedArray ary = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

		// index 0: font asset path
		String fontname  = ary.getString(0);
		if (fontname !=null && fontname.length() > 0) {
			mTypeface = Typeface.createFromAsset(getContext().getAssets(), fontname);
		}

		ary.recycle();
	}

	private void getStyle(Context context, AttributeSet attrs) {
		final TypedArray ary = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		// index 1: style name
		String stylename  = ary.getString(1);
		if (stylename != null) {
			// A name other than these three cases leaves mStyle at -1, so init() sets the face
			// with no style argument.
			switch (stylename) {
				case "italic":
					mStyle = Typeface.ITALIC;
					break;
				case "bold":
					// When no asset font was given and a separate bold face is configured,
					// boldness comes from swapping to that face. Otherwise a BOLD style is applied
					// to whichever face ends up in use.
					if (mTypeface == null && AppConf.AppTypeface != AppConf.AppTypefaceBold) {
						mTypeface = AppConf.AppTypefaceBold;
					} else {
						mStyle = Typeface.BOLD;
					}
					break;
				case "bold_italic":
					// Bold comes from a separate bold face, so only italic is added as style.
					if (mTypeface == null && AppConf.AppTypeface != AppConf.AppTypefaceBold) {
						mTypeface = AppConf.AppTypefaceBold;
						mStyle = Typeface.ITALIC;
					} else {
						mStyle = Typeface.BOLD_ITALIC;
					}
					break;
			}
		}
		ary.recycle();
	}

	private void init() {
		if (mTypeface == null) {
			mTypeface = AppConf.AppTypeface;
		}
		if (mStyle < 0) {
			setTypeface(mTypeface);
		} else {
			setTypeface(mTypeface, mStyle);
		}
		// The size is truncated before the integer division, so a 42.5px text size gives 42 / 5 =
		// 8 extra pixels at the bottom.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) getTextSize() / 5);
	}
}
