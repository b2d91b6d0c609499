/*
 * Implements a movie player's settings screen: a parental-control toggle gated by the passcode,
 * two-step passcode setup, a choice of download storage that moves the user's content to another
 * storage root, a language choice, server requests that clear the hidden list and play history,
 * and a disk-usage bar. A storage move is tracked by two small text marker files under the user
 * root, "transfer" and "incomplete", together with AppConf flags such as UnderTransfer,
 * PostTransfer and FailTransferCounter. onStart reads them to resume, retry or roll back a move
 * that a previous run left unfinished. Dialog results come back through the listener callbacks,
 * and the mSetting* and mDestPath fields carry the pending choice from one step to the next.
 * Confirming a parental-control, language or plain storage change saves AppConf, finishes the
 * activity and calls System.exit(0), so the new setting takes effect on the next launch.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;
import jp.cyteren.APEXMoviePlayer.controller.AppConf.Storage;
import jp.cyteren.APEXMoviePlayer.controller.AsyncHttpRequest;
import jp.cyteren.APEXMoviePlayer.controller.DataTransfer;
import jp.cyteren.APEXMoviePlayer.controller.FileController;
import jp.cyteren.APEXMoviePlayer.controller.ListDataManager;
import jp.cyteren.APEXMoviePlayer.controller.UserInfo;
import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;
import jp.cyteren.Lib.XmlDecoder;
import jp.cyteren.Lib.XmlEncoder;

/**
 * Implements the dialog listener interfaces so that PasscodeInputDialog, SelectionDialog and the
 * permission request report back here. Dialogs are created with mParent.mConfigFrg as their
 * listener, and onAttach sets that field to this instance.
 */
public class ConfigFrg extends BaseFragment
		implements PasscodeInputDialog.OnPasscodeInputDialogListener
		 , SelectionDialog.OnSelectionDialogListener
         , ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the document-tree picker started in onSelectionDialogClick;
     * onActivityResult does not check it.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Request code for the write-storage permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;
	
	private View mRootView = null;
	private MainActivity mParent;
	private Button mSideMenuBtn;
	private TextView mNewArrivalsText;
	private ToggleButton mPtlCtrlBtn;
	private Button mPasscodeBtn;
	private TextView mPasscodeTextView;
	/**
	 * Local marker file recording the target of a move in progress. It has four lines: storage
	 * name, removable path, tree URI and destination path.
	 */
	private String mTransferFilePath;
	/**
	 * Local marker file for a move that needs rollback or cleanup. It has five lines: millisecond
	 * timestamp, storage name, removable path, tree URI and a directory path.
	 */
	private String mIncompleteFilePath;
	private Animation mBlinkingAnimation;
	private Button mDownloadBtn;
	private TextView mDownloadTextView;
	/**
	 * Entries for the storage selection dialog as (key, label). For built-in storages the key is
	 * compared case-insensitively with Storage names; for extra mounted storages the key is the
	 * mount path and the label is its last path segment.
	 */
	private ArrayList<Pair<String, String>> mDownloadItemList;
	private Button mLanguageBtn;
	private TextView mLanguageTextView;
	private ArrayList<Pair<String, String>> mLanguageItemList;
	private Button mResetHiddenBtn;
	private Button mDelHistoryBtn;
	private Button mLoginBtn;
	private Button mLogoutBtn;
	private TextView mVersionNameTextView;
	private TextView mCapacityUsedTextView;
	private TextView mCapacityDUGATextView;
	private TextView mCapacityFreeTextView;
	private ImageView mCapacityImage;
	private ImageView mCapacityUsedImage;
	private ImageView mCapacityDUGAImage;
	/**
	 * Set at the end of the first full onStart so that later starts do not inflate the views,
	 * attach listeners or run transfer recovery again.
	 */
	private boolean mFrgCreated = false;
	/**
	 * True while the two-entry passcode setup is running; onPasscodeInputDialog uses it to route
	 * the dialog result.
	 */
	private boolean mPasscodeSetting = false;
	/**
	 * First passcode entry during setup. It is reset to "" when setup starts, so a length of 0
	 * marks the first of the two entries.
	 */
	private String mInputPasscode;
	/**
	 * True while the parental-control passcode check is pending. It also stops the toggle's
	 * listener from opening a second dialog.
	 */
	private boolean mPtlCtrlSetting = false;
	private OnClickListener mPtlCtrlDlgClickLis;
	protected ListDataManager mLDM;

	/**
	 * Byte size of the parent directory of UserInfo.UserRootDir, used as the total amount to copy.
	 * It is cached by updateProgress when 0 and recomputed by hasSufficientFreeSpace.
	 */
	private long mAppSize = 0;
	private OnClickListener mPermissionDlgClickLis;
	private OnClickListener mDlConfDlgClickLis;
	private OnClickListener mChgStConfDlgClickLis;
	private OnClickListener mRtyTrfConfDlgClickLis;
	private OnClickListener mLangConfDlgClickLis;
	private OnClickListener mResetHiddenDlgClickLis;
	private OnClickListener mDelHistoryDlgClickLis;
	/**
	 * Language key chosen in the selection dialog, held until the confirm dialog is answered.
	 */
	private String mSettingLanguage;
	/**
	 * Tells onSelectionDialogClick that the open SelectionDialog is the language list; it also
	 * blocks a second dialog from repeated taps.
	 */
	private boolean mLanguageDialogActive = false;
	/**
	 * Tells onSelectionDialogClick that the open SelectionDialog is the storage list, and blocks
	 * reopening it while it is shown.
	 */
	private boolean mDownloadDialogActive = false;
	/**
	 * Pending target storage. It is set from the user's choice or reloaded from a marker file, and
	 * set to null whenever a flow is cancelled or finished.
	 */
	private Storage mSettingStorage;
	/**
	 * Pending removable path. It starts as the mount path and onActivityResult extends it with the
	 * folder picked in the tree picker.
	 */
	private String mSettingRemovablePath;
	/**
	 * Pending tree URI granted by the document picker. It is passed to FileController when the
	 * destination is EXT on Lollipop or later.
	 */
	private Uri mSettingRemovableUri;
	/**
	 * Destination user directory, built as the storage root plus "/apexmovie/" plus the user id,
	 * or read back from a marker file.
	 */
	private String mDestPath;
	/**
	 * Set when the user accepts the low-space warning so that the re-entrant
	 * changeDestStorage(true) skips the free-space check once. changeDestStorage clears it again.
	 */
	private boolean mSpaceAlertConfirmed = false;
	/**
	 * In-memory flag for a copy started by this instance. While it is set, onResume and redraw
	 * skip loading new-arrival counts.
	 */
	private boolean mUnderTransfer = false;

    /**
     * Result of the shared SelectionDialog; which is the index into the list that was shown, and a
     * negative value means nothing was chosen. For storage, APP and INN go straight to the confirm
     * dialog. Any other key is treated as an external mount path: on Lollipop or later the
     * document-tree picker is opened and the flow continues in onActivityResult, while on older
     * versions it also goes straight to confirmation.
     */
    @Override
    public void onSelectionDialogClick(int which) {
        try {
            if (which >= 0) {
                if (mDownloadDialogActive) {
                    Pair<String, String> item = mDownloadItemList.get(which);
                    // Keys in the resource array may be lower case, so they are upper-cased before
                    // being compared with the enum names.
                    if (item.first.toUpperCase().equals(Storage.APP.name())) {
                        mSettingStorage = Storage.APP;
                        mSettingRemovablePath = null;
                    } else if (item.first.toUpperCase().equals(Storage.INN.name())) {
                        mSettingStorage = Storage.INN;
                        mSettingRemovablePath = null;
                    } else {
                        mSettingStorage = Storage.EXT;
                        mSettingRemovablePath = item.first;
                        // Write access to a removable volume on Lollipop or later goes through a
                        // tree URI, so the user has to pick the folder first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE);
                            // The flag is cleared here because the early return below skips the
                            // common reset at the end.
                            mDownloadDialogActive = false;
                            return;
                        }
                    }
                    showSetDlConfDialog();
                } else if (mLanguageDialogActive) {
                    mSettingLanguage = mLanguageItemList.get(which).first;
                    showSetLangConfDialog();
                }
            }
            // Both flags are cleared on every path, including a cancel with which < 0, so the next
            // button tap can open a dialog again.
            mDownloadDialogActive = false;
            mLanguageDialogActive = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles only the tree-picker result; a cancelled picker leaves the pending storage set but
	 * shows no confirm dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri treeUri = data.getData();
                // The tree id has the form "volume:folder", and the folder part is appended to the
                // mount path. For example, "XXXX:Movies" turns "/mnt/sd" into "/mnt/sd/Movies",
                // and an id without a colon leaves the path unchanged.
                String lastPathSegment = data.getData().getLastPathSegment();
                String[] separated = lastPathSegment.split(":");
                mSettingRemovablePath += separated.length > 1 ? "/" + separated[1] : "";
                mSettingRemovableUri = treeUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Keeps the granted read and write access across app restarts, which later
                    // sessions need to reach the same folder through the saved SDCardURI.
                    getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                showSetDlConfDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * Receives each passcode dialog entry and routes it by mode. In setup mode, the first entry is
	 * stored and a confirm dialog is opened; the second entry must equal the first before it is
	 * saved to AppConf. In parental-control mode, the entry must equal AppConf.Passcode before the
	 * confirm dialog is shown. An empty entry in either mode ends the mode without changing
	 * anything.
	 */
	@Override
	public void onPasscodeInputDialog(String passcode) {
		try {
			if (mPasscodeSetting) {
				if (passcode.length() == 0) {
					mPasscodeSetting = false;
					return;
				}
				// mInputPasscode was reset to "" when setup began, so an empty value means this is
				// the first entry.
				if (mInputPasscode.length() == 0) {
					mInputPasscode = passcode;
					// The confirm dialog reports back to this same method; mPasscodeSetting stays
					// true so the second entry takes the comparison branch.
					PasscodeInputDialog passcodeInputDialog = PasscodeInputDialog.newInstance(null, mParent.mConfigFrg);
					passcodeInputDialog.setTitle(getString(R.string.PasscodeDialog_Confirm));
					passcodeInputDialog.setComment(getString(R.string.PasscodeDialog_Confirm));
					passcodeInputDialog.show(getFragmentManager(), "");
				} else {
					// A mismatch only shows a toast and ends setup, so the user has to start again
					// from the passcode button.
					if (mInputPasscode.equals(passcode)) {
						AppConf.Passcode = passcode;
						AppConf.PasscodeAvail = true;
						AppConf.saveAppConf(getActivity());
						mPasscodeTextView.setText(getString(R.string.Settings_PasscodeSettingChange));
					} else {
						Toast.makeText(getActivity(), getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
					}
					mPasscodeSetting = false;
				}
			} else if (mPtlCtrlSetting) {
				if (passcode.length() == 0) {
					mPtlCtrlSetting = false;
					return;
				}
				// This check runs only after the toggle's listener opened the passcode dialog,
				// which happens only when a passcode exists.
				if (AppConf.Passcode.equals(passcode)) {
					showSetPtlCtrlDialog();
					mPtlCtrlSetting = false;
				} else {
					Toast.makeText(getActivity(), getString(R.string.PasscodeForm_WrongPasscode), Toast.LENGTH_SHORT).show();
					mPtlCtrlSetting = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first grant result is checked, because the request asks for the single
	 * write-storage permission.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The download button's handler cleared this flag after sending the request,
                    // so it is set again before the selection dialog is shown.
                    mDownloadDialogActive = true;
                    showSelectDlDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Builds the screen once per instance, then checks for an unfinished storage move. It returns
	 * early while hidden, and mFrgCreated blocks a rebuild on later starts. After the views are
	 * wired up, it either force-cancels a move when AppConf.CancelRetrySD is set, or resumes or
	 * cleans up a move recorded in the marker files.
	 */
	@Override
	public void onStart() {
		try {
			super.onStart();
			
			// A hidden instance is not built now; if it is shown later, redraw refreshes it.
			if (isHidden())
				return;
			
			if (mFrgCreated)
				return;

			mParent.sendGAScreenView(getString(R.string.ga_screen_config));

			// 転送ファイルのパスを作成
            mTransferFilePath = UserInfo.UserRootDir + "/transfer";
			// 未完転送ファイルのパスを取得する
            mIncompleteFilePath = UserInfo.UserRootDir + "/incomplete";

			// レイアウト用XMLファイルの値を取得をコピー
			if (mRootView == null) 
				mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_config, mMainLayout);
			
			// ListDataManager is a shared instance; the side menu and the new-arrivals badge both
			// use it.
			mLDM = ListDataManager.getInstance();
			
			// サイドメニューボタンイベント設定
			mSideMenuBtn = (Button)mRootView.findViewById(R.id.sideMenuButton);
			// Opening the side menu also reloads new arrivals with no callback and hides the
			// badge, since the menu shows the counts itself.
			mSideMenuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showSideMenu();
						
						if (UserInfo.Authorized) {
							mLDM.loadNewArrivalsMap(null);
							mNewArrivalsText.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 新着件数テキスト
			mNewArrivalsText = (TextView)mRootView.findViewById(R.id.newArrivalsText);
			
			// ペアレンタルコントロールボタンイベント設定
			mPtlCtrlBtn = (ToggleButton)mRootView.findViewById(R.id.ptlCtrlButton);
			// The state is set before the listener below is attached, so restoring it does not
			// open a confirmation dialog.
			mPtlCtrlBtn.setChecked(AppConf.ParentalControl);
            mPtlCtrlBtn.setBackgroundResource(mPtlCtrlBtn.isChecked() ? R.drawable.config_switch_on : R.drawable.config_switch_off);
			// Fires on every change, including the user's tap. AppConf.ParentalControl is not
			// taken from isChecked; the confirm dialog flips the stored value instead.
			mPtlCtrlBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						// Skips the change while a passcode dialog from an earlier tap is still
						// open.
						if (mPtlCtrlSetting) {
							return;
						}
						mPtlCtrlSetting = true;
						// With no passcode in use, confirmation is asked directly and the flag is
						// cleared at once, since no passcode dialog will report back.
						if (AppConf.PasscodeAvail && AppConf.Passcode.length() > 0) {
							PasscodeInputDialog passcodeInputDialog = PasscodeInputDialog.newInstance(null, mParent.mConfigFrg);
							passcodeInputDialog.setTitle(getString(R.string.PasscodeDialog_Input));
							passcodeInputDialog.setComment(getString(R.string.PasscodeDialog_Input));
							passcodeInputDialog.show(getFragmentManager(), "");
						} else {
							showSetPtlCtrlDialog();
							mPtlCtrlSetting = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Positive flips the stored parental-control value, saves it and ends the process so
			// the app restarts with the new setting. Negative only closes the dialog.
			mPtlCtrlDlgClickLis = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						try {
							// アプリケーション設定に設定値を保存する
							AppConf.ParentalControl = !AppConf.ParentalControl;
							AppConf.saveAppConf(mParent);
							mParent.finish();
							System.exit(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						break;
					}
				}
			};
			
			// パスコードテキストビュー設定
			mPasscodeTextView = (TextView)mRootView.findViewById(R.id.passcodeTextView);
			// The label shows "change" once a passcode string exists, and "off" otherwise.
			mPasscodeTextView.setText(AppConf.Passcode.length() > 0
					? getString(R.string.Settings_PasscodeSettingChange)
							: getString(R.string.Settings_PasscodeSettingOff));
			// パスコードボタンイベント設定
			mPasscodeBtn = (Button)mRootView.findViewById(R.id.passcodeButton);
			// With a passcode already set, changing it is handled by the activity's passcode
			// screen. Otherwise a two-entry setup starts here, guarded by mPasscodeSetting.
			mPasscodeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A passcode already exists, so this screen does not start the two-entry
						// setup.
						if (AppConf.Passcode.length() > 0) {
							mParent.dispPasscodeFrg();
						} else {
							if (mPasscodeSetting)
								return;
							mPasscodeSetting = true;
							mInputPasscode = "";
							PasscodeInputDialog passcodeInputDialog = PasscodeInputDialog.newInstance(null, mParent.mConfigFrg);
							passcodeInputDialog.setTitle(getString(R.string.PasscodeDialog_Input));
							passcodeInputDialog.setComment(getString(R.string.PasscodeDialog_Input));
							passcodeInputDialog.show(getFragmentManager(), "");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Resources res = getResources();

			// 点滅アニメーション設定
			mBlinkingAnimation = new AlphaAnimation(1.0f, 0.0f);
			// Fades from opaque to clear over 500 ms and reverses forever, so one visible blink
			// takes one second. It marks the storage label while a move or cleanup is running.
			mBlinkingAnimation.setDuration(500);
			mBlinkingAnimation.setInterpolator(new LinearInterpolator());
			mBlinkingAnimation.setRepeatCount(Animation.INFINITE);
			mBlinkingAnimation.setRepeatMode(Animation.REVERSE);
			
			// ダウンロードテキストビュー設定
			mDownloadTextView = (TextView)mRootView.findViewById(R.id.downloadTextView);
			// ダウンロードボタンイベント設定
			mDownloadBtn = (Button)mRootView.findViewById(R.id.downloadButton);
			// The list is rebuilt here from a typed array of string-array resources. Each inner
			// array holds a key at index 0 and a label at index 1.
			mDownloadItemList = new ArrayList<>();
			TypedArray storageItemsRes = res.obtainTypedArray(R.array.Settings_StorageItems);
			for(int i = 0; i < storageItemsRes.length(); i++){
				// Entries that do not resolve to a resource come back as -1 and are skipped.
				int itemRes = storageItemsRes.getResourceId(i, -1);
				if (itemRes != -1) {
					String[] storageItem = res.getStringArray(itemRes);
					mDownloadItemList.add(new Pair<>(storageItem[0], storageItem[1]));
					// Shows the label of the currently saved target storage. If none matches, the
					// label stays as the layout defines it until the fallback below.
					if (AppConf.TargetStorage != null && storageItem[0].toUpperCase().equals(AppConf.TargetStorage.name()))
						mDownloadTextView.setText(storageItem[1]);
				}
			}

            // Extra mounted volumes are offered on every version except KitKat and KitKat watch.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT_WATCH) {
            for (String mountedExtStoragePath : AppConf.MountedExtStoragePaths) {
                // The label is the last path segment. For example, "/mnt/sdcard1" is listed as
                // "sdcard1".
                String[] splitedPath = mountedExtStoragePath.split("/");
                String mountedExtStorage = splitedPath[splitedPath.length - 1];
                mDownloadItemList.add(new Pair<>(mountedExtStoragePath, mountedExtStorage));
                // A removable path saved under a mount path (the mount path plus a picked folder)
                // selects that volume's label.
                if ((AppConf.RemovablePath != null) && (AppConf.RemovablePath.startsWith(mountedExtStoragePath))) {
                    mDownloadTextView.setText(mountedExtStorage);
                }
            }
            }
			// Typed arrays must be recycled after use; the per-item string arrays have already
			// been copied into the list.
			storageItemsRes.recycle();
			// With no saved target storage, the first entry's label is shown as the default.
			mDownloadTextView.setText(AppConf.TargetStorage == null ? mDownloadItemList.get(0).second : mDownloadTextView.getText());
			// Opens the storage choice, asking for write permission first on Marshmallow or later
			// if it is not yet granted. If the permission was asked before and the system no
			// longer shows a rationale, the user is sent to the app's settings screen; otherwise
			// the runtime request is made and the flow continues in onRequestPermissionsResult.
			mDownloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
                        if (mDownloadDialogActive) {
                            return;
                        }
						mDownloadDialogActive = true;
                        // ストレージへの書き込み用権限確認
                        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale is false both before the first request and after the
                            // user chose not to be asked again. The saved WritePermissionConfirmed
                            // flag tells those two cases apart.
                            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (AppConf.WritePermissionConfirmed && !showRationale) {
                                showPermissionDialog();
                            } else {
                                // Requested through the registered fragment so that the result
                                // arrives at this instance's onRequestPermissionsResult.
                                mParent.mConfigFrg.requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                            }
                            // 許可状態保存
                            AppConf.WritePermissionConfirmed = true;
                            AppConf.saveAppConf(mParent);
							// Cleared because no dialog opened on this path;
							// onRequestPermissionsResult sets it again when permission is granted.
							mDownloadDialogActive = false;
                        } else {
                            showSelectDlDialog();
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Positive opens the system details screen for this package, where the user can grant
			// the permission by hand.
			mPermissionDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							Intent i = new Intent();
							i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							i.setData(Uri.fromParts("package", mParent.getPackageName(), null));
							mParent.startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						break;
					}
				}
			};
			// Confirmation of a new storage choice. It builds the destination as the storage root
			// plus "/apexmovie/" plus the user id, then checks what is already there. Existing
			// content with no half-finished move (favoritelist present, and both markers present
			// or both absent) asks whether to switch to that content. Anything else resets the
			// stagnation counters and either cleans up leftovers before copying or starts copying
			// at once.
			mDlConfDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							mDestPath = "";
							// APP uses the app's files directory and INN uses the external storage
							// directory; EXT and any other value use the removable path from the
							// picker.
							switch (mSettingStorage) {
							case APP:
								mDestPath = mParent.getFilesDir().getAbsolutePath();
								break;
							case INN:
								mDestPath = Environment.getExternalStorageDirectory().getAbsolutePath();
								break;
							case EXT:
							default:
								mDestPath = mSettingRemovablePath;
								break;
							}
							// For example, the user id u1 on APP gives ".../files/apexmovie/u1".
							mDestPath += String.format("/apexmovie/%s", UserInfo.UserId);
							boolean fileExist = FileController.exists(mDestPath + "/favoritelist");
							boolean transferExist = FileController.exists(mDestPath + "/transfer");
							boolean incompleteExist = FileController.exists(mDestPath + "/incomplete");
							// transferExist == incompleteExist is true when both markers exist or
							// neither does. Exactly one marker at the destination counts as a
							// half-finished move and takes the cleanup or copy branch.
							if (fileExist && (transferExist == incompleteExist)) {
								showSetChgStConfDialog();
							} else {
								AppConf.IgnoreTransfer = false;
								AppConf.FailTransferCounter = 0;
								AppConf.PreTransferSize = 0L;
								AppConf.saveAppConf(mParent);
								// A leftover incomplete marker at the destination means its
								// partial data must be deleted before copying again.
								if (FileController.exists(mDestPath + "/incomplete")) {
									cleanUpStorage(true);
								} else {
									changeDestStorage(true);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// Cancelling drops every pending field, so a later flow does not act on a
					// stale choice.
					case DialogInterface.BUTTON_NEGATIVE:
						try {
							mSettingStorage = null;
							mSettingRemovablePath = null;
							mSettingRemovableUri = null;
							mDestPath = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				}
			};
			// Positive uses the content already at the destination: its markers are deleted, the
			// counters are reset, and changeDestStorage(false) switches the saved target and
			// restarts without copying anything.
			mChgStConfDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							// The tree URI is used for deletes only for a removable volume on
							// Lollipop or later, where plain file access cannot write.
							boolean isExt = mSettingStorage == Storage.EXT
									&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
							FileController.delete(mDestPath + "/transfer", isExt, mSettingRemovableUri);
							FileController.delete(mDestPath + "/incomplete", isExt, mSettingRemovableUri);
							AppConf.IgnoreTransfer = false;
							AppConf.FailTransferCounter = 0;
							AppConf.PreTransferSize = 0L;
							AppConf.saveAppConf(mParent);
							changeDestStorage(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						try {
							mSettingStorage = null;
							mSettingRemovablePath = null;
							mSettingRemovableUri = null;
							mDestPath = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				}
			};
			// Answers the retry dialog shown when a copy fails. The click is ignored while
			// AppConf.UseDF is on and the DF root does not exist. Retry resumes the copy if the
			// marker timestamps match, or otherwise cleans up the destination and copies again.
			// Cancel drops the transfer marker and either rolls back the destination or simply
			// clears the move state.
			mRtyTrfConfDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (AppConf.UseDF) {
							if (!FileController.getRootDF().exists()) {
								return;
							}
						}
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							try {
								// Timestamps that match mean the destination still belongs to this
								// attempt, so the copy continues. Otherwise a destination
								// directory that still exists is cleared first.
								if (checkTransferTimestamp()) {
									changeDestStorage(true);
								} else if (mSettingStorage != null
										&& FileController.exists(FileUtil.getDirFromPath(mDestPath))) {
									cleanUpStorage(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							try {
								// Removing the transfer marker stops onStart from resuming this
								// move.
								FileController.delete(mTransferFilePath);
								// While a move is recorded as running and the destination still
								// exists, the partial copy is rolled back. The incomplete marker
								// keeps its original timestamp but now describes the destination,
								// and is then passed to cleanUpStorage(false).
								if (AppConf.UnderTransfer && FileController.exists(FileUtil.getDirFromPath(mDestPath))) {
									try {
                                        BufferedReader br = new BufferedReader(new InputStreamReader(FileController.getInputStream(mIncompleteFilePath)));
										String timestamp = br.readLine();
										br.close();
										// Line order must match what cleanUpStorage and
										// checkTransferStagnant read: timestamp, storage,
										// removable path, URI, path.
										StringBuffer incompleteData = new StringBuffer();
										incompleteData.append(timestamp + "\n");
										incompleteData.append(mSettingStorage.name() + "\n");
										incompleteData.append((mSettingRemovablePath == null
												? ""
														: mSettingRemovablePath) + "\n");
										incompleteData.append((mSettingRemovableUri == null
												? ""
														: mSettingRemovableUri.toString()) + "\n");
										incompleteData.append((mDestPath != null
												? mDestPath
														: "") + "\n");
										// 変換後転送情報出力
                                        OutputStream os = FileController.getOutputStream(mIncompleteFilePath);
										os.write(incompleteData.toString().getBytes());
										os.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Reloading AppConf drops the new TargetStorage, RemovablePath
									// and SDCardURI that changeDestStorage set in memory but had
									// not saved yet.
									AppConf.loadAppConf(mParent);
									cleanUpStorage(false);
								} else {
									// No destination to roll back, so the marker is removed and
									// every move flag is reset after the reload.
									FileController.delete(mIncompleteFilePath);
									AppConf.loadAppConf(mParent);
									AppConf.UnderTransfer = false;
									AppConf.PostTransfer = false;
									AppConf.DestStorage = Storage.NON;
									AppConf.saveAppConf(mParent);
									mUnderTransfer = false;
									mSettingStorage = null;
									mSettingRemovablePath = null;
									mSettingRemovableUri = null;
									mDestPath = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// 言語テキストビュー設定
			mLanguageTextView = (TextView)mRootView.findViewById(R.id.languageTextView);
			// 言語ボタンイベント設定
			mLanguageBtn = (Button)mRootView.findViewById(R.id.languageButton);
			// Built the same way as the storage list; here keys are compared exactly with
			// AppConf.Language.
			mLanguageItemList = new ArrayList<>();
			TypedArray localeItemsRes = res.obtainTypedArray(R.array.Settings_LanguageItems);
			for(int i = 0; i < localeItemsRes.length(); i++){
				int itemRes = localeItemsRes.getResourceId(i, -1);
				if (itemRes != -1) {
					String[] localeItem = res.getStringArray(itemRes);
					mLanguageItemList.add(new Pair<>(localeItem[0], localeItem[1]));
					if (localeItem[0].equals(AppConf.Language))
						mLanguageTextView.setText(localeItem[1]);
				}
			}
			localeItemsRes.recycle();
			// An empty saved language means the default, which is the first entry.
			mLanguageTextView.setText(AppConf.Language.isEmpty() ? mLanguageItemList.get(0).second : mLanguageTextView.getText());
			// mLanguageDialogActive blocks a second dialog and tells onSelectionDialogClick which
			// list the index refers to.
			mLanguageBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if (mLanguageDialogActive) {
                            return;
                        }
						mLanguageDialogActive = true;
						showSelectLangDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Positive saves the language and ends the process so the next launch uses the new
			// locale; negative drops the pending choice.
			mLangConfDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							AppConf.Language = mSettingLanguage;
							AppConf.saveAppConf(mParent);
							mParent.finish();
							System.exit(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						try {
							mSettingLanguage = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				}
			};
			// Asks for confirmation before calling clearHiddenItemList.
			mResetHiddenBtn = (Button)mRootView.findViewById(R.id.clearHiddenListButton);
			mResetHiddenBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						showResetHiddenDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mResetHiddenDlgClickLis = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							clearHiddenItemList();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						break;
					}
				}
			};
			// Asks for confirmation before calling clearPlayHistory.
			mDelHistoryBtn = (Button)mRootView.findViewById(R.id.clearHistoryButton);
			mDelHistoryBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						showDelHistoryDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mDelHistoryDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							clearPlayHistory();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						break;
					}
				}
			};
			// パッケージ情報を取得
			PackageInfo pinfo = null;
			try {
				// If lookup fails, pinfo stays null and the exception from the next statement is
				// caught by onStart's outer handler, which skips the rest of the setup.
				pinfo = getActivity().getPackageManager().getPackageInfo(mParent.getPackageName(), PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}
			
			// The version label and the views below are found through the activity rather than
			// mRootView.
			mVersionNameTextView = (TextView)getActivity().findViewById(R.id.versionNameTextView);
			mVersionNameTextView.setText(pinfo.versionName);
			
			// 容量表示ビュー
			mCapacityUsedTextView = (TextView)getActivity().findViewById(R.id.capacityUsedTextView);
			mCapacityDUGATextView = (TextView)getActivity().findViewById(R.id.capacityDUGATextView);
			mCapacityFreeTextView = (TextView)getActivity().findViewById(R.id.capacityFreeTextView);
			mCapacityUsedImage = (ImageView)getActivity().findViewById(R.id.capacityUsedImage);
			mCapacityDUGAImage = (ImageView)getActivity().findViewById(R.id.capacityDUGAImage);
			mCapacityImage = (ImageView)getActivity().findViewById(R.id.capacityImage);
			// Registers a layout listener that fills in the capacity bar once the bar's width is
			// known.
			setCapacityDisplay();
			
			// ログインボタンイベント設定
			mLoginBtn = (Button)getActivity().findViewById(R.id.loginButton);
			// The login dialog is held by the base class and shown on request; setAuthCtrl swaps
			// this button with the logout button.
			mLoginBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						mLoginDialog.show(getFragmentManager(), "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// ログアウトボタンイベント設定
			mLogoutBtn = (Button)getActivity().findViewById(R.id.logoutButton);
			mLogoutBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						mLogoutDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// Shows login or logout to match the current sign-in state.
			setAuthCtrl();

            // AppConf.UnderTransfer still set at startup means a previous run did not finish a
            // move.
            if (AppConf.UnderTransfer) {
                // Force-cancel mode drops the unfinished move without retrying. An existing
                // "apexmovie" directory on the destination storage is renamed and then deleted in
                // the background, the lists are reloaded, and the move flags are cleared and
                // saved.
                if (AppConf.CancelRetrySD) {
                    // 強制的にデータ移行処理を中断する設定が有効
                    String destPath = "";

                    // For EXT and any other value, destPath stays "", so the exists check below is
                    // false and nothing is deleted.
                    switch (AppConf.DestStorage) {
                        case APP:
                            destPath = mParent.getFilesDir().getAbsolutePath() + "/apexmovie";
                            break;
                        case INN:
                            destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apexmovie";
                            break;
                        case EXT:
                        default:
                            break;
                    }

                    if (FileController.exists(destPath)) {
                        // 移行先にコンテンツファイルが存在している

                        final CharSequence storagetext = mDownloadTextView.getText();

                        // While the background delete runs, the storage label blinks a cancel
                        // message and the button is disabled; runAfterDelete restores both.
                        mDownloadTextView.setText(mParent.getString(R.string.Settings_DownloadDataTransferCancel));
                        mDownloadTextView.setAnimation(mBlinkingAnimation);
                        mDownloadBtn.setEnabled(false);

                        final Runnable runAfterDelete = new Runnable() {
                            public void run() {
                                try {
                                    mDownloadTextView.setText(storagetext);
                                    mDownloadTextView.clearAnimation();
                                    mDownloadBtn.setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // 削除処理を開始する 1
                        final File tmpfile = new File(destPath + System.currentTimeMillis());
                        // Renaming first takes the directory away from its usual path right away.
                        // The slow recursive delete can then run on another thread under a name no
                        // other code uses.
                        new File(destPath).renameTo(tmpfile);

                        // 削除処理を開始する 2
                        Runnable runDeleteAll = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FileController.deleteAll(tmpfile.getPath(), false, null);
                                    // Deletion runs off the UI thread, so the label and button are
                                    // restored through runOnUiThread.
                                    mParent.runOnUiThread(runAfterDelete);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        new Thread(runDeleteAll).start();
                    }

                    // The lists are reloaded while the rename and delete go on, and the move flags
                    // are cleared at once so the next start does not repeat this.
                    mLDM.loadAllList();
                    AppConf.UnderTransfer = false;
                    AppConf.DestStorage = Storage.NON;
                    AppConf.saveAppConf(mParent);
                }else if (!AppConf.IgnoreTransfer && FileController.exists(mTransferFilePath)) {
					// checkTransferStagnant returns false after showing its own dialog; the resume
					// below runs only when progress has not stalled.
					if (checkTransferStagnant()) {
						if (checkTransferTimestamp()) {
							changeDestStorage(true);
						} else if (mSettingStorage != null
								&& FileController.exists(FileUtil.getDirFromPath(mDestPath))) {
							cleanUpStorage(true);
						}
					}
				}
			}
			
			// An incomplete marker with no transfer marker means a rollback or cleanup did not
			// finish, so it is run again without copying.
			if (!AppConf.IgnoreTransfer && !FileController.exists(mTransferFilePath)&& FileController.exists(mIncompleteFilePath) && checkTransferStagnant()) {
				cleanUpStorage(false);
			}
			
			// Set only when no exception escapes, so a failed build is attempted again on the next
			// onStart.
			mFrgCreated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets mParent before super.onAttach because the rest of the fragment uses it, then registers
	 * this instance as the activity's config fragment, which is the listener target the dialogs
	 * are given.
	 */
	@Override
	public void onAttach(Activity activity) {
		try {
			mParent = (MainActivity)activity;
			
			super.onAttach(activity);
			
			mParent.mConfigFrg = this;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the new-arrivals badge when the screen is visible, the user is signed in, and this
	 * instance is not copying.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			
			if (!isHidden() && UserInfo.Authorized && !mUnderTransfer)
				mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the screen when it is shown again after onStart has already built it. It logs the
	 * screen view, updates login state and capacity, and relabels the passcode row.
	 */
	@Override
	protected void redraw() {
		mParent.sendGAScreenView(getString(R.string.ga_screen_config));
		
		setAuthCtrl();
		
		setCapacityDisplay();
		
		// The label follows AppConf.PasscodeAvail here, whereas onStart uses the length of the
		// passcode string.
		if (mPasscodeTextView != null)
			mPasscodeTextView.setText(getString(AppConf.PasscodeAvail
					? R.string.Settings_PasscodeSettingChange
							: R.string.Settings_PasscodeSettingOff));
		
		if (UserInfo.Authorized && !mUnderTransfer)
			mLDM.loadNewArrivalsMap(runSetNewArrivalsCountTop);
	}
	
	// Authorizeに応じてContronlを制御する
	@Override
	protected void setAuthCtrl() {
		// Shows exactly one of the login and logout buttons, after the base class applies its own
		// changes.
		super.setAuthCtrl();
		
		if (UserInfo.Authorized) {
			mLoginBtn.setVisibility(View.GONE);
			mLogoutBtn.setVisibility(View.VISIBLE);
		} else {
			mLoginBtn.setVisibility(View.VISIBLE);
			mLogoutBtn.setVisibility(View.GONE);
		}
	}
	
	// 新着件数セット用ランナブル
	Runnable runSetNewArrivalsCountTop = new Runnable() {
		// UI callback passed to loadNewArrivalsMap. It sums the per-list counts and shows the
		// total on the side-menu badge; the badge is hidden when offline or at zero. For example,
		// counts of 60 and 45 give 105, which is shown as the over-100 string rather than the
		// number.
		@Override
		public void run() {
			try {
				if (!Util.isConnected(getActivity().getApplicationContext())) {
					mNewArrivalsText.setVisibility(View.GONE);
					return;
				}
				Integer totalCount = 0;
				for (Map.Entry<String, Integer> newArrivalsCountEntry : ListDataManager.getInstance().newArrivalsCountList().entrySet())
					totalCount += newArrivalsCountEntry.getValue();
				if (totalCount <= 0) {
					mNewArrivalsText.setVisibility(View.GONE);
				} else if (totalCount <= 100) {
					mNewArrivalsText.setText(String.valueOf(totalCount));
					mNewArrivalsText.setVisibility(View.VISIBLE);
				} else {
					mNewArrivalsText.setText(getString(R.string.over100));
					mNewArrivalsText.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens the storage list with the saved choice marked, and defaults to the first entry's key
	 * when none is saved. For EXT, the entry whose mount path is a prefix of the saved removable
	 * path is marked. For other storages, the saved name is compared with each upper-cased key.
	 * The choice returns through onSelectionDialogClick.
	 */
	private void showSelectDlDialog() {
		String storage = AppConf.TargetStorage == null
				? mDownloadItemList.get(0).first
						: AppConf.TargetStorage.name();
        SelectionDialog dataTransferDialog = SelectionDialog.newInstance(null, mParent.mConfigFrg);
		dataTransferDialog.setTitle(getString(R.string.Settings_Download_Text));
		for (Pair<String, String> item : mDownloadItemList) {
            boolean selected = false;
            if (storage.toUpperCase().equals(Storage.EXT.name())) {
                selected = (AppConf.RemovablePath != null) && (AppConf.RemovablePath.startsWith(item.first));
            } else {
                selected = storage.equals(item.first.toUpperCase());
            }
            dataTransferDialog.addItem(item.first, item.second, selected);
		}
        dataTransferDialog.show(getFragmentManager(), "");
	}
	
	/**
	 * Opens the language list with the saved language marked, or the first entry when it is empty.
	 * The choice returns through onSelectionDialogClick.
	 */
	private void showSelectLangDialog() {
		String language = AppConf.Language.isEmpty()
				? mLanguageItemList.get(0).first
						: AppConf.Language;
        SelectionDialog languageDialog = SelectionDialog.newInstance(null, mParent.mConfigFrg);
        languageDialog.setTitle(getString(R.string.Settings_Language_Text));
		for (Pair<String, String> item : mLanguageItemList) {
			boolean selected = language.equals(item.first);
            languageDialog.addItem(item.first, item.second, selected);
		}
        languageDialog.show(getFragmentManager(), "");
	}

    /**
     * Tells the user that storage access must be granted in system settings; OK opens the app's
     * settings page.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
        checkChecker.setMessage(getString(R.string.Settings_PermissionConfirm));
        checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mPermissionDlgClickLis);
        checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mPermissionDlgClickLis);
        checkChecker.create().show();
    }

	/**
	 * Parental-control confirmation; it can be cancelled by tapping outside, which leaves the
	 * stored setting unchanged.
	 */
	private void showSetPtlCtrlDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_ParentalControlConfirm));
		checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mPtlCtrlDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mPtlCtrlDlgClickLis);
		checkChecker.create().show();
	}
	
	/**
	 * Storage-change confirmation. setCancelable(false) forces an OK or Cancel answer so the
	 * pending fields are always either used or cleared.
	 */
	private void showSetDlConfDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_DownloadConfirm));
		checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mDlConfDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mDlConfDlgClickLis);
        AlertDialog alertDialog = checkChecker.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
	}
	
	/**
	 * Asks whether to switch to content already found at the destination; it cannot be dismissed
	 * without an answer.
	 */
	private void showSetChgStConfDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_DownloadFileExist));
		checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mChgStConfDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mChgStConfDlgClickLis);
        AlertDialog alertDialog = checkChecker.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
	}
	
	/**
	 * Shown when a copy fails or the destination is missing; Retry and Cancel are handled by
	 * mRtyTrfConfDlgClickLis.
	 */
	private void showSetRtyTrfConfDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_DownloadDataTransferDstErr));
		checkChecker.setPositiveButton(getString(R.string.General_DialogRetry), mRtyTrfConfDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mRtyTrfConfDlgClickLis);
        AlertDialog alertDialog = checkChecker.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
	}
	
	/**
	 * Language confirmation; a positive answer restarts the process.
	 */
	private void showSetLangConfDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_LanguageConfirm));
		checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mLangConfDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mLangConfDlgClickLis);
        AlertDialog alertDialog = checkChecker.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
	}
	
	/**
	 * Confirms clearing the server-side hidden item list; this dialog may be dismissed.
	 */
	private void showResetHiddenDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_ResetPPVListConfirm));
		checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mResetHiddenDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mResetHiddenDlgClickLis);
		checkChecker.create().show();
	}
	
	/**
	 * Confirms clearing the server-side play history.
	 */
	private void showDelHistoryDialog() {
        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
		checkChecker.setMessage(getString(R.string.Settings_ClearHistoryConfirm));
		checkChecker.setPositiveButton(getString(R.string.General_DialogOK), mDelHistoryDlgClickLis);
		checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), mDelHistoryDlgClickLis);
		checkChecker.create().show();
	}
	
	/**
	 * Applies the pending storage choice. With isTransfer false, it saves the new target and
	 * restarts the app without copying. With isTransfer true, it writes the marker files, starts
	 * the DataTransfer copy, shows progress, and relies on the callbacks to delete the old data
	 * and restart. The callback order is: copied, then source deleted, then exit; an error leads
	 * to the retry dialog, and cancel leads to rollback.
	 */
	private void changeDestStorage (boolean isTransfer) {
		// A free-space check is made only for a fresh move. It is skipped when a move is being
		// resumed or the low-space warning was already accepted.
		if (isTransfer && !AppConf.UnderTransfer && !mSpaceAlertConfirmed) {
			if (!hasSufficientFreeSpace()) {
				return;
			}
		}
		// The confirmation lasts for a single call, so it is reset before anything else can
		// return.
		mSpaceAlertConfirmed = false;
		
		// An existing transfer marker overrides the pending fields, so a resumed move keeps the
		// target it started with.
		if (FileController.exists(mTransferFilePath)) {
			try {
                BufferedReader br = new BufferedReader(new InputStreamReader(FileController.getInputStream(mTransferFilePath)));
				// A missing line falls back to APP. A line that is not a Storage name makes
				// valueOf throw, and the IOException handler does not catch that.
				String storage = br.readLine();
				mSettingStorage = storage == null
				        ? Storage.APP
				                : Storage.valueOf(storage);
				String removablePath = br.readLine();
				mSettingRemovablePath = removablePath == null
				        ? ""
				                : removablePath;
				String removableUri = br.readLine();
				mSettingRemovableUri = removableUri == null
                        ? null
                                : Uri.parse(removableUri);
				String destPath = br.readLine();
				mDestPath = destPath == null ? "" : destPath;
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Without a destination path there is nothing to copy to or switch to.
		if (mDestPath == null || mDestPath.length() == 0)
			return;
		
		// UnderTransfer is saved before copying so that a crash during the copy is detected at the
		// next start.
		if (isTransfer) {
			if (!AppConf.UnderTransfer) {
				AppConf.UnderTransfer = true;
				AppConf.DestStorage = mSettingStorage;
				AppConf.saveAppConf(mParent);
			}
		}

		// RestartTransfer is cleared before the new target is applied.
		AppConf.RestartTransfer = false;

        // The current target is kept so that the incomplete marker can record where the data came
        // from.
        Storage oldTargetStorage = AppConf.TargetStorage;
        String removablePath = AppConf.RemovablePath;
        Uri sdCardURI = AppConf.SDCardURI;

		// The new target is set in memory only. It is saved at 1094 for a plain switch, or by the
		// copied callback after a successful copy.
		AppConf.TargetStorage = mSettingStorage;
		AppConf.RemovablePath = mSettingRemovablePath;
		AppConf.SDCardURI = mSettingRemovableUri;

		// Switching to content that already exists needs no copy, so the new target is saved and
		// the process restarts.
		if (!isTransfer) {
			AppConf.saveAppConf(mParent);
			mParent.finish();
			System.exit(0);
			return;
		}
		
		mUnderTransfer = true;
		// The copy runs in DataTransfer, which reports back through the runnables registered
		// below.
		final DataTransfer dt = new DataTransfer(mParent);
		final LoadingDialog ld = LoadingDialog.newInstance(null, mParent.mConfigFrg);
		String srcRoot = FileUtil.getDirFromPath(UserInfo.UserRootDir);
		String destRoot = FileUtil.getDirFromPath(mDestPath);
		// After a successful copy, the transfer marker is removed and PostTransfer is saved
		// together with the new target; deletion of the source then begins. The dialog hides size
		// and file-name rows while deleting and cannot be cancelled.
		dt.setRunCopied(new Runnable() {
			@Override
			public void run() {
				try {
					ld.setShowDataSize(false);
					ld.setShowProcessName(false);
					
					FileController.delete(mTransferFilePath);

					AppConf.UnderTransfer = false;
					AppConf.PostTransfer = true;
					AppConf.DestStorage = Storage.NON;
					AppConf.IgnoreTransfer = false;
					AppConf.FailTransferCounter = 0;
					AppConf.PreTransferSize = 0L;
					AppConf.saveAppConf(mParent);
					
					// Starts removing the source copy; setRunDeleted is called when that ends.
					dt.delete();
					ld.setCancelButton(false);
					ld.setMessage(getString(R.string.Settings_DownloadDataDeletion));
					ld.setAlert(mParent.getString(R.string.Settings_DownloadDataTransferAlert));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// After the source is removed, the destination's incomplete marker is deleted and the
		// process exits so the app restarts on the new storage.
		dt.setRunDeleted(new Runnable() {
			@Override
			public void run() {
				try {
					AppConf.PostTransfer = false;
					AppConf.saveAppConf(mParent);
					boolean isExt = mSettingStorage == Storage.EXT
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
					FileController.delete(mDestPath + "/incomplete", isExt, AppConf.SDCardURI);
					mParent.finish();
					System.exit(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Waits two seconds, then offers a retry. Nothing is shown while a DF root is required but
		// missing, or while AppConf.UnmountSrcSD is set.
		dt.setRunErrored(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000L);
					
					if (AppConf.UseDF) {
						if (!FileController.getRootDF().exists()) {
							return;
						}
					}
					
					if (AppConf.UnmountSrcSD) {
                        return;
					}
					
					ld.dismiss();
					showSetRtyTrfConfDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The transfer marker is written only if absent, so a resumed move keeps its original
		// record. Its line order matches what changeDestStorage, checkTransferStagnant and
		// checkTransferTimestamp read back.
		if (!FileController.exists(mTransferFilePath)) {
			try {
				StringBuffer transferData = new StringBuffer();
				transferData.append(mSettingStorage.name() + "\n");
				transferData.append((mSettingRemovablePath == null
						? ""
								: mSettingRemovablePath) + "\n");
				transferData.append((mSettingRemovableUri == null
						? ""
								: mSettingRemovableUri.toString()) + "\n");
				transferData.append((mDestPath == null
						? ""
								: mDestPath) + "\n");
				OutputStream os = FileController.getOutputStream(mTransferFilePath);
				os.write(transferData.toString().getBytes());
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The incomplete marker records the time and the old storage settings, plus srcRoot joined
		// with the user id. It is written only once per move, so a resumed move keeps the first
		// timestamp.
		if (!FileController.exists(mIncompleteFilePath)) {
			try {
				StringBuffer incompleteData = new StringBuffer();
				incompleteData.append(System.currentTimeMillis() + "\n");
				incompleteData.append(oldTargetStorage.name() + "\n");
				incompleteData.append((removablePath == null
						? ""
								: removablePath) + "\n");
				incompleteData.append((sdCardURI == null
						? ""
								: sdCardURI.toString()) + "\n");
				incompleteData.append((srcRoot + "/" + UserInfo.UserId) + "\n");
				OutputStream os = FileController.getOutputStream(mIncompleteFilePath);
				os.write(incompleteData.toString().getBytes());
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Copying starts before the dialog is shown; updateProgress polls the DataTransfer for
		// counts and sizes.
		dt.transfer(srcRoot, destRoot, mSettingStorage);
		ld.setShowProgress(true);
		ld.setMessage(mParent.getString(R.string.Settings_DownloadDataTransfer));
		ld.setAlert(mParent.getString(R.string.Settings_DownloadDataTransferAlert));
		ld.setCancelButton(true);
		// Cancel rolls back. It removes the transfer marker and rewrites the incomplete marker
		// with its original timestamp, the in-memory new target and the destination path. It then
		// reloads AppConf to restore the saved old target, clears move state, and asks
		// DataTransfer to stop.
		ld.setRunCancel(new Runnable() {
			@Override
			public void run() {
				try {
					FileController.delete(mTransferFilePath);
                    try {
                        // Only the timestamp line is reused; the other lines now describe the
                        // destination being abandoned.
                        BufferedReader br = new BufferedReader(new InputStreamReader(FileController.getInputStream(mIncompleteFilePath)));
                        String timestamp = br.readLine();
                        br.close();
                        StringBuffer incompleteData = new StringBuffer();
                        incompleteData.append(timestamp + "\n");
                        incompleteData.append(AppConf.TargetStorage + "\n");
                        incompleteData.append((AppConf.RemovablePath == null
                                ? ""
                                : AppConf.RemovablePath) + "\n");
                        incompleteData.append((AppConf.SDCardURI == null
                                ? ""
                                : AppConf.SDCardURI.toString()) + "\n");
                        incompleteData.append(mDestPath + "\n");
                        OutputStream os = FileController.getOutputStream(mIncompleteFilePath);
                        os.write(incompleteData.toString().getBytes());
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
					// Reloading first restores the old, saved target; the move flags are then
					// cleared and saved again.
					AppConf.loadAppConf(mParent);
					AppConf.UnderTransfer = false;
					AppConf.PostTransfer = false;
					AppConf.DestStorage = Storage.NON;
					AppConf.saveAppConf(mParent);
					mUnderTransfer = false;
					mSettingStorage = null;
					mSettingRemovablePath = null;
					mSettingRemovableUri = null;
					mDestPath = null;
					ld.dismiss();
					// The current label is kept so setRunCanceled can restore it after the
					// blinking cancel message.
					final CharSequence storagetext = mDownloadTextView.getText();
					mDownloadTextView.setText(mParent.getString(R.string.Settings_DownloadDataTransferCancel));
					mDownloadTextView.setAnimation(mBlinkingAnimation);
					mDownloadBtn.setEnabled(false);
					// When cancellation completes, the incomplete marker is removed and the
					// storage label and button are restored.
					dt.setRunCanceled(new Runnable() {
						@Override
						public void run() {
							try {
								FileController.delete(mIncompleteFilePath);
								mDownloadTextView.setText(storagetext);
								mDownloadTextView.clearAnimation();
								mDownloadBtn.setEnabled(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					dt.setCancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ld.show(getFragmentManager(), "");
		
		// Starts the polling thread that updates the dialog and dismisses it when the work ends.
		this.updateProgress(ld, dt);
	}
	
	/**
	 * Deletes destination data through DataTransfer. With isTransfer true, it records a new
	 * incomplete marker both locally and at the destination, shows a cancellable progress dialog,
	 * and starts a fresh copy once deletion succeeds. With isTransfer false, it rolls back using
	 * the local incomplete marker, and only the blinking label shows progress.
	 */
	private void cleanUpStorage (final boolean isTransfer) {
		// The move is marked as not running before deletion, so a restart during cleanup is
		// recovered from the incomplete marker instead.
		if (AppConf.UnderTransfer) {
			AppConf.UnderTransfer = false;
			AppConf.DestStorage = Storage.NON;
			AppConf.saveAppConf(mParent);
		}
		final DataTransfer dt = new DataTransfer(mParent);
		final LoadingDialog ld = LoadingDialog.newInstance(null, mParent.mConfigFrg);
		// The current label is kept for restoring after deletion, since it is replaced below
		// during rollback.
		final CharSequence storagetext = mDownloadTextView.getText();
		
		// The same five lines go to the local marker and into the destination directory, so both
		// copies carry this cleanup's timestamp.
		if (isTransfer) {
			try {
				StringBuffer incompleteData = new StringBuffer();
				incompleteData.append(System.currentTimeMillis() + "\n");
				incompleteData.append(mSettingStorage.name() + "\n");
				incompleteData.append((mSettingRemovablePath == null
						? ""
								: mSettingRemovablePath) + "\n");
				incompleteData.append((mSettingRemovableUri == null
						? ""
								: mSettingRemovableUri.toString()) + "\n");
				incompleteData.append((mDestPath == null
						? ""
								: mDestPath) + "\n");
				// 未完転送情報出力
                OutputStream os = FileController.getOutputStream(mIncompleteFilePath);
				os.write(incompleteData.toString().getBytes());
				os.close();
				
				// 未完転送情報出力
				boolean isExt = mSettingStorage == Storage.EXT
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                // The destination copy goes through the tree URI for a removable volume on
                // Lollipop or later.
                os = FileController.getOutputStream(mDestPath + "/incomplete", false, isExt, mSettingRemovableUri);
				os.write(incompleteData.toString().getBytes());
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Rollback: the pending fields are reloaded from the local incomplete marker.
			try {
                BufferedReader br = new BufferedReader(new InputStreamReader(FileController.getInputStream(mIncompleteFilePath)));
				String timestamp = br.readLine();
				String storage = br.readLine();
				mSettingStorage = storage == null
				        ? Storage.APP
				                : Storage.valueOf(storage);
				String removablePath = br.readLine();
				mSettingRemovablePath = removablePath == null
				        ? ""
				                : removablePath;
				String removableUri = br.readLine();
				mSettingRemovableUri = removableUri == null
                        ? null
                                : Uri.parse(removableUri);
				String destPath = br.readLine();
				mDestPath = destPath == null ? "" : destPath;
				br.close();
				
				// If the recorded path is gone, the directory part of the path is followed by the
				// recorded timestamp, then "/" and the user id.
				if (!FileController.exists(mDestPath)) {
					mDestPath = FileUtil.getDirFromPath(mDestPath)
							+ timestamp
							+ "/"
							+ UserInfo.UserId;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// No destination parent directory means there is nothing to delete, so the marker and
		// pending fields are cleared and the method returns.
		if (!FileController.exists(FileUtil.getDirFromPath(mDestPath))) {
			FileController.delete(mIncompleteFilePath);
			mSettingStorage = null;
			mSettingRemovablePath = null;
			mSettingRemovableUri = null;
			mDestPath = null;
			return;
		}
		
		// Once deletion finishes, the counters are reset and the local marker removed. A cleanup
		// before copying then starts the copy unless it was cancelled; a rollback restores the
		// label and button instead.
		dt.setRunDeleted(new Runnable() {
			@Override
			public void run() {
				try {
					AppConf.PostTransfer = false;
					AppConf.FailTransferCounter = 0;
					AppConf.PreTransferSize = 0L;
					AppConf.saveAppConf(mParent);
					
					FileController.delete(mIncompleteFilePath);
					// changeDestStorage(true) runs its free-space check again here, unless
					// mSpaceAlertConfirmed is set.
					if (isTransfer && !dt.isCanceled()) {
						ld.dismiss();
						changeDestStorage(true);
					} else {
						mSettingStorage = null;
						mSettingRemovablePath = null;
						mSettingRemovableUri = null;
						mDestPath = null;
						mDownloadTextView.setText(storagetext);
						mDownloadTextView.clearAnimation();
						mDownloadBtn.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// On a delete error, only the dialog is dismissed; the markers stay, so the next start
		// retries the cleanup.
		dt.setRunErrored(new Runnable() {
			@Override
			public void run() {
				try {
					ld.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// As elsewhere, the tree URI is used only for a removable volume on Lollipop or later.
		boolean isExt = mSettingStorage == Storage.EXT
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		// Deletes the parent of the destination user directory, not only the user directory.
		dt.delete(FileUtil.getDirFromPath(mDestPath), isExt, mSettingRemovableUri);
		// A rollback shows no dialog; the blinking label reads "post-processing" when the source
		// is being removed after a finished copy, and "cancelling" otherwise.
		if (!isTransfer) {
			int message = AppConf.PostTransfer
					? R.string.Settings_DownloadDataTransferPostProc
							: R.string.Settings_DownloadDataTransferCancel;
			mDownloadTextView.setText(mParent.getString(message));
			mDownloadTextView.setAnimation(mBlinkingAnimation);
			mDownloadBtn.setEnabled(false);
			return;
		}
		// A cleanup before copying shows a cancellable deletion dialog; cancelling stops
		// DataTransfer and leaves the label blinking until runDeleted restores it.
		ld.setShowProgress(true);
		ld.setMessage(mParent.getString(R.string.Settings_DownloadDataDeletion));
		ld.setAlert(mParent.getString(R.string.Settings_DownloadDataTransferReset));
		ld.setCancelButton(true);
		ld.setRunCancel(new Runnable() {
			@Override
			public void run() {
				try {
					ld.dismiss();
					mDownloadTextView.setText(mParent.getString(R.string.Settings_DownloadDataTransferCancel));
					mDownloadTextView.setAnimation(mBlinkingAnimation);
					mDownloadBtn.setEnabled(false);
					dt.setCancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ld.show(getFragmentManager(), "");
		
		this.updateProgress(ld, dt);
	}

    /**
     * Polls the DataTransfer every 200 ms and pushes the figures into the loading dialog on the UI
     * thread. One Runnable instance is reused, so its fields hold the last values shown and each
     * pass updates only what changed. The total size is the cached byte size of the user root's
     * parent directory.
     */
    private void updateProgress(final LoadingDialog ld, final DataTransfer dt) {
        // Computed once and cached; hasSufficientFreeSpace also sets it before a fresh move.
        if (mAppSize == 0) {
            File appDir = new File(UserInfo.UserRootDir);
            mAppSize = FileController.getSize(appDir.getParentFile());
        }

        final Runnable updateRun = new Runnable() {
            String fileName = null;
            int totalCount = 0;
            int copiedCount = 0;
            int deletedCount = 0;
            int progress = 0;
            // Bytes are converted to MB and truncated to two decimals. For example, 524288000
            // bytes gives 500.00.
            double totalSize = new BigDecimal(mAppSize / 1048576.0d)
                    .setScale(2, BigDecimal.ROUND_DOWN)
                    .doubleValue();
            double copiedSize = 0.0d;

            @Override
            public void run() {
                try {
                    if (dt == null) {
                        return;
                    }
                    // The first pass only fetches the file count and returns; while the count
                    // stays 0, later passes keep fetching it.
                    if (totalCount == 0) {
                        totalCount = dt.getTotalFileCount();
                        return;
                    }
                    // In the delete phase only the file count is shown. The percentage is integer
                    // division; for example, 37 of 120 files gives 3700 / 120 = 30.
                    if (dt.isDeleteStarted()) {
                        if (copiedSize != 0.0d) {
                            copiedSize = 0.0d;
                            ld.setShowDataSize(false);
                        }
                        if (deletedCount == 0) {
                            progress = 0;
                        }
                        int deletedFileCount = dt.getDeletedFileCount();
                        if (deletedCount != deletedFileCount) {
                            deletedCount = deletedFileCount;
                            ld.setProgressText(
                                    getString(R.string.Settings_DownloadItemCount)
                                    + " : " + deletedCount + " / " + totalCount);
                            // totalCount is non-zero here because of the early return on the first
                            // pass.
                            int percentage = deletedCount * 100 / totalCount;
                            if (progress != percentage) {
                                progress = percentage;
                                ld.setProgress(percentage);
                            }
                        }
                        return;
                    }
                    // The file-name row is switched on for the first pass of the copy phase.
                    if (fileName == null) {
                        ld.setShowProcessName(true);
                    }
                    String fileNameTmp = dt.getCurrentFileName();
                    if (!fileNameTmp.equals(fileName)) {
                        fileName = fileNameTmp;
                        ld.setProcessNameText(fileName);
                    }
                    if (copiedSize == 0.0d) {
                        ld.setShowDataSize(true);
                    }
                    // For example, 131072000 bytes copied gives 125.00 MB, which against 500.00 MB
                    // shows 25.00% and sets the bar to 25.
                    double sizeTmp = new BigDecimal((double) dt.getCopiedDataSize() / 1048576.0d)
                            .setScale(2, BigDecimal.ROUND_DOWN)
                            .doubleValue();
                    if (copiedSize != sizeTmp) {
                        copiedSize = sizeTmp;
                        ld.setDataSizeText(
                                String.format("%.2fMB / %.2fMB", copiedSize, totalSize));
                        double percentage = copiedSize * 100.0d / totalSize;
                        ld.setPercentageText(
                                String.format("%.2f%%", percentage));
                        // The progress bar takes whole percent, so the value is floored; it is set
                        // only when that whole value changes.
                        int percentTmp = (int) Math.floor(percentage);
                        if (progress != percentTmp) {
                            progress = percentTmp;
                            ld.setProgress(percentTmp);
                        }
                        copiedCount = dt.getCopiedFileCount();
                        ld.setProgressText(
                                getString(R.string.Settings_DownloadItemCount)
                                        + " : " + copiedCount + " / " + totalCount);
                    }
                    // File counts can change without the MB figure changing, so the count is
                    // checked separately.
                    int copiedFileCount = dt.getCopiedFileCount();
                    if (copiedCount != copiedFileCount) {
                        copiedCount = copiedFileCount;
                        ld.setProgressText(
                                getString(R.string.Settings_DownloadItemCount)
                                        + " : " + copiedCount + " / " + totalCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The poll loop ends when the storage is undetermined, the dialog is dismissed, or the
        // transfer is cancelled. After the loop, the dialog is dismissed and setCancel is called
        // on the transfer, whichever condition ended it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // isDismissed is read off the UI thread, and the updates themselves are posted
                    // with runOnUiThread.
                    while (!AppConf.UndeterminedStorage && ld != null && !ld.isDismissed()) {
                        if (dt == null || dt.isCanceled())
                            break;
                        mParent.runOnUiThread(updateRun);
                        Thread.sleep(200L);
                    }
                    mParent.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (ld != null)
                                    ld.dismiss();
                                if (dt != null)
                                    dt.setCancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
	
	/**
	 * Checks that the destination can hold the data about to be copied, and shows a dialog when it
	 * cannot or when space would run low. Returns true only when space is enough. On false the
	 * caller stops; the low-space dialog can still continue the move itself.
	 */
	private boolean hasSufficientFreeSpace() {
		boolean isOk = false;
		
		try {
			File destDir = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
					&& mSettingStorage == Storage.EXT) {
			}
			// EXT measures the removable path; APP and INN both measure the external storage
			// directory.
			destDir = mSettingStorage == Storage.EXT
					? new File(mSettingRemovablePath)
							: Environment.getExternalStorageDirectory();
			// The size to copy is measured fresh here, and the cached value is updated for the
			// progress dialog.
			File appDir = new File(UserInfo.UserRootDir);
			mAppSize = FileController.getSize(appDir.getParentFile());
			
			long space = destDir.getTotalSpace();
			long freeSpace = destDir.getFreeSpace();
			// Not enough free space is a hard stop: the OK dialog has no listener, so the move
			// does not go ahead.
			if (freeSpace < mAppSize) {
		        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
				checkChecker.setMessage(getString(R.string.Settings_DownloadInsufficientFreeSpace));
				checkChecker.setPositiveButton(getString(R.string.General_DialogOK), null);
				checkChecker.create().show();
			} else if (freeSpace - mAppSize < (space * 0.10f)) {
		        AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
				checkChecker.setMessage(getString(R.string.Settings_DownloadDataTransferSpaceAlert));
				OnClickListener chgStorageAlertDlgClickLis = new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							try {
								AppConf.IgnoreTransfer = false;
								AppConf.FailTransferCounter = 0;
								AppConf.PreTransferSize = 0L;
								AppConf.saveAppConf(mParent);
								// Accepting sets the flag so that the re-entrant call skips this
								// check, and the move continues from here.
								mSpaceAlertConfirmed = true;
								changeDestStorage(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							try {
								mSettingStorage = null;
								mSettingRemovablePath = null;
								mSettingRemovableUri = null;
								mDestPath = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}
					}
				};
				checkChecker.setPositiveButton(getString(R.string.General_DialogYes), chgStorageAlertDlgClickLis);
				checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), chgStorageAlertDlgClickLis);
                AlertDialog alertDialog = checkChecker.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
			} else {
				isOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isOk;
	}
	
	/**
	 * Detects a stalled move across app starts. It loads the pending fields from the transfer
	 * marker, or from the incomplete marker with the timestamp fallback, and measures the
	 * destination's parent directory. A size equal to the one saved last time increments
	 * FailTransferCounter; any other size resets it. At 5 or more it asks the user and returns
	 * false; otherwise it returns true.
	 */
	private boolean checkTransferStagnant() {
		boolean isOk = true;
		boolean isTransfer = false;
		long preSize = 0L;
		try {
			// The transfer marker wins when both markers exist, and isTransfer records which one
			// was read.
			if (FileController.exists(mTransferFilePath)) {
                BufferedReader br1 = new BufferedReader(new InputStreamReader(FileController.getInputStream(mTransferFilePath)));
				String storage = br1.readLine();
				mSettingStorage = storage == null
				        ? Storage.APP
				                : Storage.valueOf(storage);
				String removablePath = br1.readLine();
				mSettingRemovablePath = removablePath == null
				        ? ""
				                : removablePath;
				String removableUri = br1.readLine();
				mSettingRemovableUri = removableUri == null
                        ? null
                                : Uri.parse(removableUri);
				String destPath = br1.readLine();
				mDestPath = destPath == null ? "" : destPath;
				isTransfer = true;
			} else if(FileController.exists(mIncompleteFilePath)) {
                BufferedReader br2 = new BufferedReader(new InputStreamReader(FileController.getInputStream(mIncompleteFilePath)));
				String timestamp = br2.readLine();
				if (timestamp == null) {
					timestamp = "";
				}
				String storage = br2.readLine();
				mSettingStorage = storage == null
				        ? Storage.APP
				                : Storage.valueOf(storage);
				String removablePath = br2.readLine();
				mSettingRemovablePath = removablePath == null
				        ? ""
				                : removablePath;
				String removableUri = br2.readLine();
				mSettingRemovableUri = removableUri == null
                        ? null
                                : Uri.parse(removableUri);
				String destPath = br2.readLine();
				mDestPath = destPath == null ? "" : destPath;
				// The same fallback path rule as in cleanUpStorage's rollback branch.
				if (!FileController.exists(mDestPath)) {
					mDestPath = FileUtil.getDirFromPath(mDestPath)
							+ timestamp
							+ "/"
							+ UserInfo.UserId;
				}
			}
			
			// If reading or measuring fails, preSize stays 0 and is compared as usual.
			preSize = FileController.getSize(new File(FileUtil.getDirFromPath(mDestPath)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Trace: if the saved size is 0, a first measure of 800 resets the counter and saves 800.
		// Five more starts at 800 raise the counter to 5, and the dialog appears on that fifth
		// equal reading.
		if (AppConf.PreTransferSize == preSize) {
			AppConf.FailTransferCounter++;
		} else {
			AppConf.FailTransferCounter = 0;
			AppConf.PreTransferSize = preSize;
		}
		AppConf.saveAppConf(mParent);

		// Stalled: Yes resumes or cleans up like onStart would; Cancel drops the move and sets
		// IgnoreTransfer so later starts stop trying.
		if (AppConf.FailTransferCounter >= 5) {
			final boolean isTransferfinal = isTransfer;
			
		    AlertDialog.Builder checkChecker = new AlertDialog.Builder(mParent);
			checkChecker.setMessage(getString(R.string.Settings_DownloadDataTransferStagnant));
			OnClickListener dataTransferStagnantDlgClickLis = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try {
							// A move read from the transfer marker takes the same resume-or-clean
							// path as onStart; a move known only from the incomplete marker is
							// rolled back.
							if (isTransferfinal) {
								if (checkTransferTimestamp()) {
									changeDestStorage(true);
								} else if (mSettingStorage != null
										&& FileController.exists(FileUtil.getDirFromPath(mDestPath))) {
									cleanUpStorage(true);
								}
							} else {
								cleanUpStorage(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					// Both markers are deleted and AppConf is reloaded before the flags are
					// cleared, so unsaved in-memory target changes are dropped too.
					case DialogInterface.BUTTON_NEGATIVE:
						try {
							FileController.delete(mTransferFilePath);
							FileController.delete(mIncompleteFilePath);
							AppConf.loadAppConf(mParent);
							AppConf.IgnoreTransfer = true;
							AppConf.UnderTransfer = false;
	                        AppConf.PostTransfer = false;
							AppConf.DestStorage = Storage.NON;
							AppConf.saveAppConf(mParent);
							mSettingStorage = null;
							mSettingRemovablePath = null;
							mSettingRemovableUri = null;
							mDestPath = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				}
			};
			checkChecker.setPositiveButton(getString(R.string.General_DialogYes), dataTransferStagnantDlgClickLis);
			checkChecker.setNegativeButton(getString(R.string.General_DialogCancel), dataTransferStagnantDlgClickLis);
            AlertDialog alertDialog = checkChecker.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
			// Returning false stops the caller from resuming while the dialog is waiting for an
			// answer.
			isOk = false;
		}
		return isOk;
	}
	
	/**
	 * Loads the pending fields from the transfer marker, then compares the first line (the
	 * timestamp) of the local incomplete marker with the first line of the incomplete marker
	 * inside the destination directory. Returns true only when they are equal. A missing
	 * destination shows the retry dialog and returns false, and any read error also gives false.
	 */
	private boolean checkTransferTimestamp() {
		boolean isOk = false;
		BufferedReader br2 = null;
		BufferedReader br3 = null;
		try {
            // This read also refreshes mSettingStorage, mSettingRemovablePath,
            // mSettingRemovableUri and mDestPath, which the callers use afterwards.
            br2 = new BufferedReader(new InputStreamReader(FileController.getInputStream(mTransferFilePath)));
			String storage = br2.readLine();
			mSettingStorage = storage == null
			        ? Storage.APP
			                : Storage.valueOf(storage);
			String removablePath = br2.readLine();
			mSettingRemovablePath = removablePath == null
			        ? ""
			                : removablePath;
			String removableUri = br2.readLine();
			mSettingRemovableUri = removableUri == null
                    ? null
                            : Uri.parse(removableUri);
			String destPath = br2.readLine();
			mDestPath = destPath == null ? "" : destPath;
            br3 = new BufferedReader(new InputStreamReader(FileController.getInputStream(mIncompleteFilePath)));
			String timestamp3 = br3.readLine();
			// The destination marker is read through the tree URI for a removable volume on
			// Lollipop or later.
			if (FileController.exists(FileUtil.getDirFromPath(mDestPath))) {
				boolean isExt = mSettingStorage == Storage.EXT
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                br3 = new BufferedReader(new InputStreamReader(FileController.getInputStream(mDestPath+ "/incomplete", isExt, mSettingRemovableUri)));
				String timestamp2 = br3.readLine();
				// timestamp3 comes from the local marker; if that marker is empty, equals throws
				// and the result stays false.
				isOk = timestamp3.equals(timestamp2);
			} else {
				showSetRtyTrfConfDialog();
			}
			br3.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}

    /**
     * Asks the server to clear the user's hidden item list. The request body is XML built from the
     * user id and session id, and the request runs on AsyncTask's thread pool. The reply is
     * decoded from the "res" entry and its Status is read from the
     * MoviePlayerClearHiddenItemListResponse element.
     */
    private void clearHiddenItemList() {
        HashMap<String, Object> requestParamMap = new HashMap<>();
        requestParamMap.put("DRMSessionUser", UserInfo.UserId);
        requestParamMap.put("DRMSessionVars", UserInfo.SessionId);
        String postParam = XmlEncoder.createXmlString(requestParamMap);

        // The no-argument run of the PostRunnable has an empty body.
        AsyncHttpRequest clearHiddenItemListReq = new AsyncHttpRequest(
                "https://cms.vendor.example/prog/movieplayer.php?mode=clearhiddenitemlist", new AsyncHttpRequest.PostRunnable() {
            public void run(final HashMap<String, String> resultMap) {
                Map<String, Object> clearHiddenItemListRes = XmlDecoder.createXmlMap(resultMap.get("res"));
                clearHiddenItemListRes = (Map<String, Object>) clearHiddenItemListRes
                        .get("MoviePlayerClearHiddenItemListResponse");
                Object clearHiddenItemListStatus = clearHiddenItemListRes.get("Status");

                if ("NG".equals(clearHiddenItemListStatus)) {
                }
            }

            public void run() {
            }
        }, true);
        clearHiddenItemListReq.setParams(postParam);
        clearHiddenItemListReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same request pattern as clearHiddenItemList, using the clearplayhistory mode and the
     * MoviePlayerClearPlayHistoryResponse element.
     */
    private void clearPlayHistory() {
        HashMap<String, Object> requestParamMap = new HashMap<>();
        requestParamMap.put("DRMSessionUser", UserInfo.UserId);
        requestParamMap.put("DRMSessionVars", UserInfo.SessionId);
        String postParam = XmlEncoder.createXmlString(requestParamMap);

        AsyncHttpRequest clearPlayHistoryReq = new AsyncHttpRequest(
                "https://cms.vendor.example/prog/movieplayer.php?mode=clearplayhistory", new AsyncHttpRequest.PostRunnable() {
            public void run(final HashMap<String, String> resultMap) {
                Map<String, Object> clearPlayHistoryRes = XmlDecoder.createXmlMap(resultMap.get("res"));
                clearPlayHistoryRes = (Map<String, Object>) clearPlayHistoryRes
                        .get("MoviePlayerClearPlayHistoryResponse");
                Object clearPlayHistoryStatus = clearPlayHistoryRes.get("Status");

                if ("NG".equals(clearPlayHistoryStatus)) {
                }
            }

            public void run() {
            }
        }, true);
        clearPlayHistoryReq.setParams(postParam);
        clearPlayHistoryReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	/**
	 * Fills in the usage texts and bars after layout, when the bar's width is known. Each layout
	 * pass starts a thread that measures sizes in GB (bytes divided by 1073741824). The thread
	 * posts runOnUi, which sets the texts and widths and then removes the listener, so the figures
	 * are computed after the first layout.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setCapacityDisplay() {
		ViewTreeObserver vto = mRootView.getViewTreeObserver();
		
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			// Keeps a reference to this listener so that runOnUi can unregister it from inside the
			// nested Runnable.
			OnGlobalLayoutListener victim = this;
			
			/**
			 * 空き容量情報
			 */
			double freeByteSize = 0.0d;
			double totalByteSize = 0.0d;
			double dugaByteSize = 0.0d;
			
			/**
			 * 空き容量取得用スレッドランナブル
			 */
			private Runnable runGetSize = new Runnable() {
				@Override
				public void run() {
					try {
						// Sizes are measured only when external storage is mounted, read-only
						// included; otherwise the fields keep their earlier values.
						String state = Environment.getExternalStorageState();
						if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							// The app's share is the parent directory of getFilesDir, that is, the
							// whole app data directory.
							double appSize = FileUtil.getSizeOfDir(new File(mParent.getFilesDir().getAbsolutePath()).getParentFile().getPath()) / 1073741824.0d;
							double userSize = FileUtil.getSizeOfDir(new File(UserInfo.UserRootDir).getPath()) / 1073741824.0d;
							
							// For EXT, free and total space come from the removable path, and the
							// app's share on it is the user directory alone.
							if (AppConf.TargetStorage == Storage.EXT) {
								freeByteSize = (double)new File(AppConf.RemovablePath).getFreeSpace() / 1073741824.0d;
								totalByteSize = (double)new File(AppConf.RemovablePath).getTotalSpace() / 1073741824.0d;
								dugaByteSize = userSize;
							} else {
								freeByteSize = (double)Environment.getExternalStorageDirectory().getFreeSpace() / 1073741824.0d;
								totalByteSize = (double)Environment.getExternalStorageDirectory().getTotalSpace() / 1073741824.0d;
								// For APP, the user data sits inside the app directory, so appSize
								// alone is counted. Other storages add the user directory on top
								// of it.
								dugaByteSize = AppConf.TargetStorage == Storage.APP ? appSize 
										                                            : appSize + userSize;
							}
						}
						
						// Views may only be changed on the UI thread, so the results are posted
						// there.
						mParent.runOnUiThread(runOnUi);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			/**
			 * UIテキストビューセット用ランナブル
			 */
			private Runnable runOnUi = new Runnable() {
				@Override
				public void run() {
					try {
						// "Used" is other data only: total minus free minus the app's share.
						mCapacityUsedTextView.setText(getString(R.string.Settings_DiskUsageUsed) + "\n" + String.format("%.2f GB", totalByteSize - freeByteSize - dugaByteSize));
						mCapacityDUGATextView.setText(getString(R.string.Settings_DiskUsageDUGA) + "\n" + String.format("%.2f GB", dugaByteSize));
						mCapacityFreeTextView.setText(getString(R.string.Settings_DiskUsageFree) + "\n" + String.format("%.2f GB", freeByteSize));
						
						// usedRatio is the fraction used by other data, and the DUGA bar spans
						// other data plus the app's share. Example: 64 GB total, 20 free and 4 app
						// give 40 used, so the bars sit at 62.5% and 68.75% of the width.
						double usedRatio = (totalByteSize - freeByteSize - dugaByteSize) / totalByteSize;
						double usedPlusDugaRatio = (totalByteSize - freeByteSize) / totalByteSize;
						
						// Both bars are drawn over the full-width capacity image, and their widths
						// are fractions of that image's measured width.
						ViewGroup.LayoutParams usedLayoutParams = mCapacityUsedImage.getLayoutParams();
						usedLayoutParams.width = (int)(mCapacityImage.getWidth() * usedRatio);
						mCapacityUsedImage.setLayoutParams(usedLayoutParams);
						ViewGroup.LayoutParams dugaLayoutParams = mCapacityDUGAImage.getLayoutParams();
						dugaLayoutParams.width = (int)(mCapacityImage.getWidth() * usedPlusDugaRatio);
						mCapacityDUGAImage.setLayoutParams(dugaLayoutParams);
						
						// The older removeGlobalOnLayoutListener is used below API 16, where
						// removeOnGlobalLayoutListener does not exist.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
						} else {
							vto.removeGlobalOnLayoutListener(victim);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			@Override
			public void onGlobalLayout() {
				// File sizes are measured on a separate thread, so layout passes are not held up
				// by directory walks.
				try {
					// スレッドでストレージのサイズを取得する
					new Thread(runGetSize).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
