/*
 * Asks whether playback should resume from the saved position of the current content, and reports
 * the chosen start second to a listener. newInstance stores the arguments and, optionally, a
 * target fragment. onAttach picks the listener, preferring that target fragment over the activity.
 * onCreateDialog reads the resume position from ListDataManager and builds the Yes/No layout. Yes,
 * No and a zero saved position each make one onResumeDialogClick call and then dismiss.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;

public class ResumeDialog extends DialogFragment
{
    /**
     * Set in onAttach; both buttons and the zero-position shortcut report through it.
     */
    private OnResumeDialogListener mListener;
    
    public interface OnResumeDialogListener
    {
        void onResumeDialogClick(int startTimeSec);
    }
    
    public static ResumeDialog newInstance(Bundle args)
    {
        ResumeDialog frg = new ResumeDialog();
        frg.setArguments(args);
        return frg;
    }
    
	public static ResumeDialog newInstance(Bundle args, Fragment fragment)
	{
    		ResumeDialog frg = new ResumeDialog();
		frg.setArguments(args);
		// When a target fragment is given, onAttach makes it the listener instead of the activity.
		frg.setTargetFragment(fragment, 0);
    		return frg;
    	}

    @Override
    public void onAttach(Activity activity)
    {
        try {
            super.onAttach(activity);
            
            // コールバック
            Fragment f = getTargetFragment();
            // The target fragment takes priority; without one, the hosting activity must implement
            // OnResumeDialogListener.
            if(f != null) {
                try {
                    mListener = (OnResumeDialogListener)f;
                } catch(ClassCastException e) {
                    throw new ClassCastException("Don't implement OnResumeDialogListener.");
                }
            } else{
                try {
                    mListener = (OnResumeDialogListener)activity;
                } catch(ClassCastException e) {
                    throw new ClassCastException("Don't implement OnResumeDialogListener.");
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
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
            View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_resume, null);
            
            ListDataManager mLDM = ListDataManager.getInstance();
            // With no saved position there is nothing to ask, so the listener is told to start at
            // 0 and no dialog is returned.
            if(mLDM.currentContentsResumePos() == 0) {
                mListener.onResumeDialogClick(0);
                dismiss();
                return null;
            }
            final int resumeSec = mLDM.currentContentsResumePos();
            // Splits the seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as
            // 01:02:05. Hours are not wrapped, so 100 hours or more prints three hour digits.
            int rH = resumeSec / 3600;
            int rM = (resumeSec % 3600) / 60;
            int rS = resumeSec % 60;
			
            TextView timeTV = (TextView)layout.findViewById(R.id.startTimeTextView);
            timeTV.setText(String.format("%02d:%02d:%02d", rH, rM, rS));
            Button pbYes = (Button)layout.findViewById(R.id.resumeYesButton);
            pbYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Yes starts from resumeSec, which was captured as final when the dialog was
                    // built.
                    mListener.onResumeDialogClick(resumeSec);
                    ResumeDialog.this.dismiss();
                }
            });
            Button pbNo = (Button)layout.findViewById(R.id.resumeNoButton);
            pbNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // No restarts playback from second 0.
                    mListener.onResumeDialogClick(0);
                    ResumeDialog.this.dismiss();
                }
            });
        
            // Back and outside touches cannot dismiss the dialog, so the user has to choose Yes or
            // No.
            setCancelable(false);
        
            // The inflated layout is shown inside an AlertDialog built here.
            return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .create();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
