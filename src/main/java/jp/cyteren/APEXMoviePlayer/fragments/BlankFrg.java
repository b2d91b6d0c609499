/*
 * Serves as the empty start screen: it shows the side menu, handles the passcode dialog's result,
 * and lets the Back key close the app. onAttach registers the fragment with MainActivity. The
 * first onResume builds the menu and attaches the key listener, and later resumes do nothing.
 * redraw rebuilds only the menu. A wrong passcode re-opens the dialog with this fragment as its
 * target until a match, and an empty one exits the app.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;

public class BlankFrg extends BaseFragment implements PasscodeInputDialog.OnPasscodeInputDialogListener{
    static final String TAG = "BlankFrg";

    private MainActivity mParent;

    /**
     * Set after the first onResume, so that the menu build and key listener setup are not repeated
     * on later resumes.
     */
    private boolean mFrgCreated = false;

    public BlankFrg() {
    }


    //passcode入力ダイアログからのコールバック
    @Override
    public void onPasscodeInputDialog(String passcode)
    {
        try {
            // An empty entry is taken as giving up, and System.exit stops everything after this
            // point.
            if (passcode.length() == 0) { //パスコードが空の場合
                //アプリを終了する
                mParent.finish();
                System.exit(0);
            }

            // A match only records the success on the activity; nothing else is redrawn here.
            if (AppConf.Passcode.equals(passcode)) {
                mParent.sentPasscode = true;
            } else {
                Toast.makeText(mParent, getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
                //パスコードが一致するまでダイアログを出し直す
                PasscodeInputDialog passcodeDlg = PasscodeInputDialog.newInstance(null, this);
                passcodeDlg.setTitle(getString(R.string.PasscodeDialog_Input));
                passcodeDlg.setComment(getString(R.string.PasscodeDialog_Input));
                passcodeDlg.show(getFragmentManager(), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // Assigned before super.onAttach so mParent is ready for any callback the base class
            // may trigger.
            mParent = (MainActivity)activity;
            super.onAttach(activity);
            // Gives MainActivity a handle to this fragment.
            mParent.mBlankFrg = BlankFrg.this;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        try {
            super.onResume();

            //初回フラグ（初期化済みなら何もしない）
            if (mFrgCreated) { return; }
            // Built only on the first resume; afterwards only redraw rebuilds the menu.
            showStartMenu();

            //リスナをセット
            mMenuView.setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent e) {
                    boolean result = false;
                    try {
                        // Only key-down of Back is handled; all other keys fall through with false
                        // so the view processes them.
                        if (e.getAction() == KeyEvent.ACTION_DOWN) {
                            switch(keyCode) {
                                case KeyEvent.KEYCODE_BACK:

                                    // finish() and System.exit end the app, so the true result
                                    // below is never returned.
                                    mParent.finish();
                                    System.exit(0);

                                    result = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return result;
                }
            });

            //初回フラグオン
            mFrgCreated = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void redraw(){
        // Rebuilds the menu and side layout only; the key listener from the first resume stays
        // attached.
        try {
            //画面再構成
            showStartMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStartMenu(){
        // Every build of the menu sends a top-screen view report, including each redraw.
        mParent.sendGAScreenView(getString(R.string.ga_screen_top));
        Log.d(TAG, "[showStartMenu]:sendGAScreenView()");

        //メニュー構成
        setMenuItemView();
        setAuthCtrl();

        //Sideメニューを表示
        mSideLayout.setVisibility(View.VISIBLE);
    }
}
