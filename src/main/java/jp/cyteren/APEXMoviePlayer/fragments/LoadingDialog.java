/*
 * Shows a full-screen progress dialog that the user cannot dismiss with the back key. Callers
 * configure it through setters that store flags and text and also update the views directly once
 * they exist, so settings made before the dialog is shown are applied when onCreateDialog builds
 * the views. A background thread dismisses the dialog once the static target-fragment reference is
 * null or the dialog is no longer showing. The optional cancel button either dismisses the dialog
 * or runs a caller-supplied Runnable on the UI thread. onDismiss records the dismissal so
 * isDismissed can report it.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.cyteren.APEXMoviePlayer.R;

public class LoadingDialog extends DialogFragment {

	/**
	 * These flags and the two strings hold settings made before onCreateDialog runs, because the
	 * views they control do not exist until then.
	 */
	private boolean mShowProgress = false;
	private boolean mShowDataSize = false;
	private boolean mShowProcessName = false;
	private boolean mShowCancelBtn = false;
	private boolean mDismissed = false;
	private String mMessage = null;
	private String mAlert = null;
	/**
	 * Runs at most once: the cancel click clears it after posting it.
	 */
	private Runnable mRunCancel = null;

	private ProgressBar mProgressBar;
	private TextView mProgressTV;
	private TextView mDataSizeTV;
	private TextView mPercentageTV;
	private TextView mProcessNameTV;
	private TextView mMessageTV;
	private TextView mAlertTV;
	private Button mCancelBtn;

	/**
	 * Static, so it is shared by every LoadingDialog: each newInstance call overwrites it, and the
	 * watcher thread of every open dialog reads it.
	 */
	private static Fragment mFragment = null;

	/**
	 * The target fragment is recorded twice: as the framework target and in the static field the
	 * watcher thread polls.
	 */
	public static LoadingDialog newInstance(Bundle str, Fragment targetFragment) {
		mFragment = targetFragment;
		LoadingDialog ld = new LoadingDialog();
		ld.setArguments(str);
		ld.setTargetFragment(targetFragment, 0);
		return ld;
	}
	
	public boolean isDismissed() {
		return mDismissed;
	}

	/**
	 * Same pattern as the other show setters: the flag is stored for onCreateDialog, and if the
	 * views already exist they switch between VISIBLE and GONE straight away.
	 */
	public void setShowProgress(boolean show) {
		mShowProgress = show;
		if (mProgressBar != null && mProgressTV != null) {
			int visibility = (show) ? View.VISIBLE : View.GONE;
			mProgressBar.setVisibility(visibility);
			mProgressTV.setVisibility(visibility);
		}
	}
	
	public void setShowDataSize(boolean show) {
		mShowDataSize = show;
		if (mDataSizeTV != null && mPercentageTV != null) {
			int visibility = (show) ? View.VISIBLE : View.GONE;
			mDataSizeTV.setVisibility(visibility);
			mPercentageTV.setVisibility(visibility);
		}
	}
	
	public void setShowProcessName(boolean show) {
		mShowProcessName = show;
		if (mProcessNameTV != null) {
			int visibility = (show) ? View.VISIBLE : View.GONE;
			mProcessNameTV.setVisibility(visibility);
		}
	}

	/**
	 * Only the text changes here; the message view is made visible only in onCreateDialog, and
	 * only if mMessage was non-null at that time.
	 */
	public void setMessage(String str) {
		mMessage = str;
		if (mMessageTV != null) mMessageTV.setText(str);
	}
	
	public void setAlert(String str) {
		mAlert = str;
		if (mAlertTV != null) mAlertTV.setText(str);
	}
	
	/**
	 * Unlike the show flags, progress and the text setters below are not stored, so calls made
	 * before the views exist have no effect.
	 */
	public void setProgress(int progress) {
		if (mProgressBar != null) mProgressBar.setProgress(progress);
	}

	public void setProgressText(String str) {
		if (mProgressTV != null) mProgressTV.setText(str);
	}

	public void setDataSizeText(String str) {
		if (mDataSizeTV != null) mDataSizeTV.setText(str);
	}

	public void setPercentageText(String str) {
		if (mPercentageTV != null) mPercentageTV.setText(str);
	}

	public void setProcessNameText(String str) {
		if (mProcessNameTV != null) mProcessNameTV.setText(str);
	}

	/**
	 * The click listener is attached only in onCreateDialog, and only when this flag is true at
	 * that time.
	 */
	public void setCancelButton(boolean show) {
		mShowCancelBtn = show;
		if (mCancelBtn != null) mCancelBtn.setVisibility((show) ? View.VISIBLE : View.GONE);
	}

	public void setRunCancel(Runnable run) {
		mRunCancel = run;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Any exception during setup is printed and the method returns null instead of a dialog.
		try {
			Dialog dialog = new Dialog(getActivity());

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			dialog.setContentView(R.layout.dialog_loading);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT);

			// polls until the owner fragment is gone or the dialog is hidden, then dismisses it
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The loop waits 1 s and then checks every 2 s, so the earliest
						// self-dismissal is about 3 s after creation, and later ones fall at 5 s,
						// 7 s and so on.
						Thread.sleep(1000);
						while (true) {
							Thread.sleep(2000);
							if (mFragment != null && dialog.isShowing()) continue;
							dialog.dismiss();
							break;
						}
					}
					catch (Exception e) {e.printStackTrace();}
				}
			}).start();

			mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
			mProgressTV = (TextView) dialog.findViewById(R.id.progressTextView);
			mDataSizeTV = (TextView) dialog.findViewById(R.id.dataSizeTextView);
			mPercentageTV = (TextView) dialog.findViewById(R.id.percentageTextView);
			mProcessNameTV = (TextView) dialog.findViewById(R.id.processNameTextView);

			// Only VISIBLE is ever set here, so when a flag is false the view keeps whatever
			// visibility the layout gives it.
			if (mShowProgress) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressTV.setVisibility(View.VISIBLE);
			}
			if (mShowDataSize) {
				mDataSizeTV.setVisibility(View.VISIBLE);
				mPercentageTV.setVisibility(View.VISIBLE);
			}
			if (mShowProcessName) {
				mProcessNameTV.setVisibility(View.VISIBLE);
			}

			mMessageTV = (TextView) dialog.findViewById(R.id.messageTextView);
			if (mMessage != null) {
				mMessageTV.setText(mMessage);
				mMessageTV.setVisibility(View.VISIBLE);
			}
			mAlertTV = (TextView) dialog.findViewById(R.id.alertTextView);
			if (mAlert != null) {
				mAlertTV.setText(mAlert);
				mAlertTV.setVisibility(View.VISIBLE);
			}


			mCancelBtn = (Button) dialog.findViewById(R.id.cancelButton);
			if (mShowCancelBtn) {
				mCancelBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// A click disables and greys out the button and hides the progress,
							// size, process and alert views with INVISIBLE, which keeps their
							// space in the layout; the message stays visible.
							mCancelBtn.setEnabled(false);
							mCancelBtn.setBackgroundColor(Color.DKGRAY);
							mCancelBtn.setTextColor(Color.GRAY);
							mProgressBar.setVisibility(View.INVISIBLE);
							mProgressTV.setVisibility(View.INVISIBLE);
							mDataSizeTV.setVisibility(View.INVISIBLE);
							mPercentageTV.setVisibility(View.INVISIBLE);
							mProcessNameTV.setVisibility(View.INVISIBLE);
							mAlertTV.setVisibility(View.INVISIBLE);
							// With no Runnable the dialog closes itself. Otherwise the Runnable is
							// posted to the UI thread and cleared, leaving the dialog open for the
							// caller to close.
							if (mRunCancel == null) {
								dismiss();
							}
							else {
								getActivity().runOnUiThread(mRunCancel);
								mRunCancel = null;
							}
						}
						catch (Exception e) {e.printStackTrace();}
					}
				});
			}

			// This blocks the back key and outside touches, so the dialog closes only through
			// dismiss or the watcher thread.
			setCancelable(false);

			return dialog;
		}
		catch (Exception e) {e.printStackTrace();}
		return null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
			// Set after super.onDismiss, so isDismissed turns true only once the framework
			// dismissal has gone through.
			mDismissed = true;
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
