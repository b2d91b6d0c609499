/*
 * Shows a full-screen dialog with four single-character fields and reports the typed code to a
 * listener. The listener is the target fragment if one was set, otherwise the host activity.
 * setTitle and setComment must be called before the dialog is created, because onCreateDialog
 * copies their values into the views. One text watcher, shared by all four fields, moves focus
 * forward after each character; on the fourth field it joins the four texts and reports them. The
 * delete key steps focus back. Cancel, back, or delete in the first field reports an empty string,
 * and each report is followed by dismiss.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import jp.cyteren.APEXMoviePlayer.R;

public class PasscodeInputDialog extends DialogFragment {
    private TextView mTitleTextView, mCommentTextView, mCancelTextView;

    private EditText mCode1EditText, mCode2EditText, mCode3EditText, mCode4EditText;
    /**
     * The field that most recently gained focus. The watcher and key listener use it to decide
     * which field an edit or a delete belongs to.
     */
    private View mFocusView;

    private OnPasscodeInputDialogListener mListener;

    private String mTitle, mComment;

    public static PasscodeInputDialog newInstance(Bundle args) {
        PasscodeInputDialog dlg = new PasscodeInputDialog();
        dlg.setArguments(args);
        return dlg;
    }

    /**
     * Sets request code 0 on the target. onAttach prefers this target over the activity as the
     * listener.
     */
    public static PasscodeInputDialog newInstance(Bundle args, Fragment targetFragment) {
        PasscodeInputDialog dlg = new PasscodeInputDialog();
        dlg.setArguments(args);
        dlg.setTargetFragment(targetFragment, 0);

        return dlg;
    }

    /**
     * Receives the four joined characters, or an empty string when the user cancels.
     */
    public interface OnPasscodeInputDialogListener {
        public void onPasscodeInputDialog(String inputPasscode);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);

            Fragment targetFragment = getTargetFragment();
            try {
                // A target fragment or activity that does not implement the interface raises the
                // ClassCastException. The outer catch then prints it, and mListener stays unset.
                mListener = (targetFragment != null) ? (OnPasscodeInputDialogListener) targetFragment : (OnPasscodeInputDialogListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Don't implement OnPasscodeInputDialogListener.");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The base dialog is not used; a plain Dialog without a title is built instead.
            super.onCreateDialog(savedInstanceState);

            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//タイトルを非表示にする

            // Together with the transparent background and MATCH_PARENT size, this lets the layout
            // cover the whole screen.
            dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_passcode_input);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            mTitleTextView = (TextView) dialog.findViewById(R.id.passcodeTitleTextView);
            mTitleTextView.setText(mTitle);

            mCommentTextView = (TextView) dialog.findViewById(R.id.passcodeCommentTextView);
            mCommentTextView.setText(mComment);

            mCancelTextView = (TextView) dialog.findViewById(R.id.passcodeCancelTextView);
            mCancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The listener is told of the cancel before dismiss, so the caller can
                        // reset its flow state.
                        mListener.onPasscodeInputDialog("");
                        dismiss();
                    } catch(Exception e) { e.printStackTrace(); }
                }
            });

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    try {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Only the down event of back is handled and consumed. All other keys
                            // and actions pass through.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                mListener.onPasscodeInputDialog("");
                                dismiss();
                                return true;
                            }
                        }

                        return false;
                    } catch(Exception e) { e.printStackTrace(); }

                    return false;
                }
            });

            mCode1EditText = (EditText) dialog.findViewById(R.id.code1EditText);
            mCode2EditText = (EditText) dialog.findViewById(R.id.code2EditText);
            mCode3EditText = (EditText) dialog.findViewById(R.id.code3EditText);
            mCode4EditText = (EditText) dialog.findViewById(R.id.code4EditText);

            View.OnFocusChangeListener focusChangeLis = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mFocusView = v;
                    }
                }
            };

            TextWatcher textWatcher1 = new TextWatcher() {
                // Carries from onTextChanged to afterTextChanged whether the edit was exactly one
                // character inserted at the start of the field.
                private boolean inputFlag = false;
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (mFocusView == null) return;
                        if (s.equals("")) return;

                        // Typing "5" into an empty field gives start 0 and count 1, which sets the
                        // flag. Pasting "56" gives count 2, which clears it, so focus stays put.
                        if (start == 0 && count == 1) {
                            inputFlag = true;

                        } else {
                            inputFlag = false;
                        }
                    } catch(Exception e) { e.printStackTrace(); }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Cleared before each edit so a flag left over from an earlier edit cannot
                    // move focus.
                    inputFlag = false;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (inputFlag) {
                        // Focus moves forward one field at a time: 1 to 2, 2 to 3, 3 to 4.
                        if (mFocusView.equals(mCode1EditText)) {
                            mCode2EditText.requestFocus();

                        } else if (mFocusView.equals(mCode2EditText)) {
                            mCode3EditText.requestFocus();

                        } else if (mFocusView.equals(mCode3EditText)) {
                            mCode4EditText.requestFocus();

                        } else if (mFocusView.equals(mCode4EditText)) {
                            String code1 = mCode1EditText.getText().toString();
                            String code2 = mCode2EditText.getText().toString();
                            String code3 = mCode3EditText.getText().toString();
                            String code4 = mCode4EditText.getText().toString();

                            // Fields holding "1", "2", "3" and "4" give "1234".
                            String passcode = code1 + code2 + code3 + code4;
                            mListener.onPasscodeInputDialog(passcode);

                            PasscodeInputDialog.this.dismiss();
                        }
                    }

                    // Reset after every edit, whether or not it moved focus.
                    inputFlag = false;
                }
            };

            View.OnKeyListener onKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Delete in field 1 cancels the dialog. In fields 2 to 4 it clears the
                        // previous field and moves focus back to it. Returning false lets the
                        // field still apply the delete to its own text.
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            if (mFocusView.equals(mCode1EditText)) {
                                mListener.onPasscodeInputDialog("");
                                dismiss();

                            } else if (mFocusView.equals(mCode2EditText)) {
                                mCode1EditText.setText("");
                                mCode1EditText.requestFocus();

                            } else if (mFocusView.equals(mCode3EditText)) {
                                mCode2EditText.setText("");
                                mCode2EditText.requestFocus();

                            } else if (mFocusView.equals(mCode4EditText)) {
                                mCode3EditText.setText("");
                                mCode3EditText.requestFocus();
                            }
                        }
                    }
                    return false;
                }
            };

            mCode1EditText.setOnFocusChangeListener(focusChangeLis);
            mCode1EditText.addTextChangedListener(textWatcher1);
            mCode1EditText.setOnKeyListener(onKeyListener);
            mCode2EditText.setOnFocusChangeListener(focusChangeLis);
            mCode2EditText.addTextChangedListener(textWatcher1);
            mCode2EditText.setOnKeyListener(onKeyListener);
            mCode3EditText.setOnFocusChangeListener(focusChangeLis);
            mCode3EditText.addTextChangedListener(textWatcher1);
            mCode3EditText.setOnKeyListener(onKeyListener);
            mCode4EditText.setOnFocusChangeListener(focusChangeLis);
            mCode4EditText.addTextChangedListener(textWatcher1);
            mCode4EditText.setOnKeyListener(onKeyListener);

            // Touching outside cannot dismiss the dialog, so each close goes through a path that
            // notifies the listener first.
            setCancelable(false);

            return dialog;
        } catch(Exception e) { e.printStackTrace(); }

        // Reached only when building the dialog threw an exception.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            // The thread only posts back to the UI thread. There it focuses field 1 and forces the
            // soft keyboard open.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mCode1EditText.requestFocus();

                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(mCode1EditText, InputMethodManager.SHOW_FORCED);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });

                }
            }).start();

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Hides the soft keyboard for the activity's window once the dialog closes.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            super.onDismiss(dialog);
        } catch(Exception e) { e.printStackTrace(); }
    }
}
