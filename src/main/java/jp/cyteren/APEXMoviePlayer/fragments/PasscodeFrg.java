/*
 * Runs a passcode settings screen with two flows: turning the passcode off, and changing it. Both
 * flows open PasscodeInputDialog with this fragment as its target. Each entered code comes back
 * through onPasscodeInputDialog, which moves forward whichever flow its flag marks.
 * mPasscodeSetting marks the three-step change (old code, new code, confirm new code).
 * mPasscodeConfirmed marks the check of the current code before turning it off. Results go into
 * the static fields of AppConf and are saved with AppConf.saveAppConf. The dialog reports a cancel
 * as an empty string.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.widget.CustomTextView;

public class PasscodeFrg extends BaseFragment implements PasscodeInputDialog.OnPasscodeInputDialogListener {
    private MainActivity mParent;
    private boolean mFrgCreated = false;
    private View mRootView;

    private TextView mSettingTextView;
    private TextView mModfiyTextView;

    private Button mSettingBtn, mModfiyBtn;
    private ImageButton mBackBtn;

    /**
     * Shared by both buttons of the turn-off alert. It is assigned after the setting button's
     * click listener is registered, which works because the listener reads this field only when
     * the button is clicked.
     */
    private DialogInterface.OnClickListener mPasscodeOffDlgClickLis;

    /**
     * True from a modify-button click until the change flow finishes, fails or is cancelled. While
     * it is set, further modify clicks and the turn-off positive button do nothing.
     */
    private boolean mPasscodeSetting = false;
    /**
     * True only while the current code is awaited to confirm turning the passcode off.
     */
    private boolean mPasscodeConfirmed = false;
    /**
     * An empty string marks a step not yet done in the change flow. The old value holds the
     * verified current code; the new value holds the first entry of the new code.
     */
    private String mInputOldPasscode, mInputNewPasscode;

    @Override
    public void onStart() {
        try {
            super.onStart();
            if (isHidden()) return;
            if (mFrgCreated) return;

            // Inflated only once, so a later onStart reuses the same views instead of adding a
            // second copy to mMainLayout.
            if (mRootView == null) mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_passcode, mMainLayout);

            mBackBtn = (ImageButton) mRootView.findViewById(R.id.backButton);
            mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A down and up pair of KEYCODE_BACK events makes the activity run its own
                        // back handling, which leaves this screen.
                        mParent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        mParent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_BACK));

                    } catch(Exception e) { e.printStackTrace(); }
                }
            });

            mSettingBtn = (Button) mRootView.findViewById(R.id.passcodeSettingButton);
            mSettingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The title area is a vertical layout with a title and a message. Both
                        // dialog buttons go to mPasscodeOffDlgClickLis, and only the positive one
                        // acts.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mParent);

                        CustomTextView titleView = new CustomTextView(mParent);
                        titleView.setTextSize(20.f);
                        titleView.setTextColor(Color.BLACK);
                        titleView.setGravity(Gravity.CENTER);
                        titleView.setText(getString(R.string.PasscodeForm_TurnOffTitle));

                        CustomTextView messageView = new CustomTextView(mParent);
                        messageView.setPadding(0,  20, 0, 20);
                        messageView.setTextSize(14.f);
                        messageView.setTextColor(Color.BLACK);
                        messageView.setGravity(Gravity.CENTER);
                        messageView.setText(getString(R.string.PasscodeForm_TurnOffMessage));


                        LinearLayout linearLayout = new LinearLayout(mParent);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.addView(titleView);
                        linearLayout.addView(messageView);

                        builder.setCustomTitle(linearLayout);
                        builder.setPositiveButton(getString(R.string.PasscodeForm_TurnOffButton_Content), mPasscodeOffDlgClickLis);
                        builder.setNegativeButton(getString(R.string.General_DialogCancel), mPasscodeOffDlgClickLis);

                        AlertDialog alertDlg = builder.create();
                        alertDlg.show();

                    } catch (Exception e) { e.printStackTrace(); }
                }
            });

            mPasscodeOffDlgClickLis = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            // Entering the current code is required only when a non-empty passcode
                            // is active. For example, if PasscodeAvail is true but Passcode is "",
                            // the setting is cleared at once without a dialog.
                            if (AppConf.PasscodeAvail && AppConf.Passcode != null && AppConf.Passcode.length() > 0) {
                                if (mPasscodeSetting) break;

                                mPasscodeConfirmed = true;
                                // mParent.mPasscodeFrg is set to this fragment in onAttach, so the
                                // dialog's result arrives in onPasscodeInputDialog below.
                                PasscodeInputDialog dlg = PasscodeInputDialog.newInstance(null, mParent.mPasscodeFrg);
                                dlg.setTitle(getString(R.string.PasscodeForm_TurnOffTitle));
                                dlg.setComment(getString(R.string.PasscodeDialog_InputOld));
                                dlg.show(getFragmentManager(), "");
                            } else {
                                turnOffPasscode();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                }
            };

            mSettingTextView = (TextView) mRootView.findViewById(R.id.passcodeSettingTextView);
            mSettingTextView.setText(AppConf.PasscodeAvail ? getString(R.string.PasscodeForm_TurnOff) : getString(R.string.PasscodeForm_TurnOn));
            mModfiyTextView  = (TextView) mRootView.findViewById(R.id.passcodeModfiyTextView);

            boolean passcodeAvail = AppConf.PasscodeAvail;

            mModfiyBtn = (Button) mRootView.findViewById(R.id.passcodeModfiyButton);
            mModfiyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (mPasscodeSetting) return;

                        // Resetting both inputs to "" starts the change flow again at the old-code
                        // step.
                        mPasscodeSetting = true;
                        mInputOldPasscode = "";
                        mInputNewPasscode = "";

                        PasscodeInputDialog dlg = PasscodeInputDialog.newInstance(null, mParent.mPasscodeFrg);
                        dlg.setTitle(getString(R.string.PasscodeDialog_Change));
                        dlg.setComment(getString(R.string.PasscodeDialog_InputOld));
                        dlg.show(getFragmentManager(), "");

                    } catch(Exception e) { e.printStackTrace(); }
                }
            });
            // Changing the code is possible only while a passcode is on. Otherwise the label is
            // drawn in the config_text colour.
            mModfiyBtn.setEnabled(passcodeAvail);
            mModfiyTextView.setTextColor(passcodeAvail ? Color.BLACK : getResources().getColor(R.color.config_text));

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            mParent = (MainActivity) activity;
            super.onAttach(activity);

            // Registers this instance on the activity so the input dialogs can name it as their
            // target.
            mParent.mPasscodeFrg = this;
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        try {
            super.onHiddenChanged(hidden);

            if (hidden) {
                // Drops a pending turn-off check when the screen is hidden, so a later dialog
                // result is not read as that check.
                mPasscodeConfirmed = false;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void redraw() {
        setAuthCtrl();
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            mPasscodeConfirmed = false;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears and saves the passcode, then leaves the screen with a simulated back press.
     */
    private void turnOffPasscode() {
        AppConf.Passcode = "";
        AppConf.PasscodeAvail = false;
        AppConf.saveAppConf(mParent);

        mParent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mParent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_BACK));
    }

    /**
     * Keeps the label, modify button and label colour in step with the flag before saving it.
     */
    private void setPasscodeAvail(boolean passcodeAvail) {
        mSettingTextView.setText(getString(passcodeAvail ? R.string.PasscodeForm_TurnOff : R.string.PasscodeForm_TurnOn));
        mModfiyBtn.setEnabled(passcodeAvail);
        mModfiyTextView.setTextColor(passcodeAvail ? Color.BLACK : getResources().getColor(R.color.config_text));

        AppConf.PasscodeAvail = passcodeAvail;
        AppConf.saveAppConf(mParent);
    }

    @Override
    public void onPasscodeInputDialog(String inputPasscode) {
        try {
            if (mPasscodeSetting) {
                // An empty string means the dialog was cancelled, so the whole change flow ends.
                if (inputPasscode.length() == 0) {
                    mPasscodeSetting = false;
                    return;
                }

                // Step one. A wrong current code ends the flow with a toast, and the user must
                // press modify again.
                if (mInputOldPasscode.length() == 0) {
                    if (!AppConf.Passcode.equals(inputPasscode)) {
                        Toast.makeText(getActivity(), getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
                        mPasscodeSetting = false;
                        return;
                    }

                    mInputOldPasscode = inputPasscode;
                    PasscodeInputDialog dlg = PasscodeInputDialog.newInstance(null, mParent.mPasscodeFrg);
                    dlg.setTitle(getString(R.string.PasscodeDialog_Change));
                    dlg.setComment(getString(R.string.PasscodeDialog_InputNew));
                    dlg.show(getFragmentManager(), "");

                } else {
                    // Step two stores the first entry of the new code. Step three must match it:
                    // "1234" then "1243" shows a toast and leaves AppConf.Passcode unchanged.
                    if (mInputNewPasscode.length() == 0) {
                        mInputNewPasscode = inputPasscode;
                        PasscodeInputDialog dlg = PasscodeInputDialog.newInstance(null, mParent.mPasscodeFrg);
                        dlg.setTitle(getString(R.string.PasscodeDialog_Change));
                        dlg.setComment(getString(R.string.PasscodeDialog_ConfirmNew));
                        dlg.show(getFragmentManager(), "");

                    } else {
                        if (!mInputNewPasscode.equals(inputPasscode)) {
                            Toast.makeText(getActivity(), getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
                            mPasscodeSetting = false;
                            return;
                        }

                        // Only a confirmed match reaches this point, where the code is saved and
                        // the flow ends.
                        AppConf.Passcode = inputPasscode;
                        AppConf.saveAppConf(getActivity());

                        mPasscodeSetting = false;
                    }
                }

            } else {
                // A result that arrives when neither flag is set is ignored.
                if (mPasscodeConfirmed) {
                    if (inputPasscode.length() == 0) {
                        mPasscodeConfirmed = false;
                        return;
                    }

                    if (!AppConf.Passcode.equals(inputPasscode)) {
                        Toast.makeText(getActivity(), getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
                        mPasscodeConfirmed = false;
                        return;
                    }

                    // The flag is cleared before turnOffPasscode, so no second result can repeat
                    // the turn-off.
                    mPasscodeConfirmed = false;
                    turnOffPasscode();
                }

            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
