/*
 * Shows an update notice and, on request, downloads the new APK through DownloadManager, then
 * hands it to the system installer. The caller fills the public notice fields before the dialog is
 * shown. onCreateDialog builds the view and registers a receiver for download-complete broadcasts.
 * The update button first settles write-storage permission: it starts the download directly, asks
 * the system, or offers the app settings screen. The receiver matches the finished download by its
 * stored id and launches the installer or shows an error, then ends the process. onDestroyView
 * unregisters the receiver, and the next onCreateDialog registers a new one.
 */
package jp.cyteren.APEXMoviePlayer.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import jp.cyteren.APEXMoviePlayer.MainActivity;
import jp.cyteren.APEXMoviePlayer.R;
import jp.cyteren.APEXMoviePlayer.controller.AppConf;

public class AppUpdateDialog extends DialogFragment implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * The cancel button calls this method on the parent activity directly, not through mListener.
     */
    public interface OnAppUpdateDialogListener {
        void onAppUpdateDialogCancel();
    }
    private OnAppUpdateDialogListener mListener;

    private LoadingDialog mLoadingDialog;
    /**
     * Points to this instance from onCreateDialog on, so it is set before any button handler or
     * downloadStart can use it.
     */
    private AppUpdateDialog mAppUpdateDialog = null;

    private MainActivity mParent;
    private TextView mTitleTV, mMessageTV;
    private DialogInterface.OnClickListener mPermissionDlgClickLis;
    private Button mUpdateBtn, mCancelBtn;

    private CompleteReceiver mCR = null;
    /**
     * Filled by enqueue() and compared with the id carried by each completion broadcast.
     */
    private Long mFileId; //ダウンロードしたファイルのID
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;

    //お知らせ内容
    public String noticeTitle;
    /**
     * These fields are set by the caller before show(): onCreateDialog reads the title, message
     * and level, and downloadStart reads downloadURL, so the message and level must be non-null by
     * then.
     */
    public String noticeMessage;
    public String downloadURL;
    public String noticeLevel;
    public String versionName;

    /**
     * Builds the dialog without a target fragment, so getTargetFragment() later returns null.
     */
    public static AppUpdateDialog newInstance(Bundle args){
        AppUpdateDialog f = new AppUpdateDialog();
        f.setArguments(args);
        return f;
    }
    /**
     * The target fragment is passed on to the LoadingDialog created in downloadStart.
     */
    public static AppUpdateDialog newInstance(Bundle args, Fragment target){
        AppUpdateDialog f = new AppUpdateDialog();
        f.setArguments(args);
        f.setTargetFragment(target, 0);
        return f;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    // Only a grant of the first requested permission starts the download; a denial
                    // leaves the dialog as it is.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        downloadStart();
                    }
                    break;
            }
        } catch (Exception e) {
        e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the settings intent, saving AppConf and the cancel callback; an activity other
        // than MainActivity fails this cast.
        mParent = (MainActivity)activity;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        mAppUpdateDialog = this;

        Dialog dialog = new Dialog(getActivity());
        // The transparent background lets the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_appupdate,null);

        mTitleTV = dlgView.findViewById(R.id.noticeTitle);
        mTitleTV.setText(noticeTitle);

        mMessageTV = dlgView.findViewById(R.id.noticeMessage);
        // Carriage returns become newlines so the TextView breaks lines there.
        mMessageTV.setText(noticeMessage.replace("\r", "\n"));

        // Shared by both buttons of the settings prompt: OK opens this app's details page in
        // system settings, and Cancel does nothing.
        mPermissionDlgClickLis = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ボタンをクリックした時の処理
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // 設定画面への遷移
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", mParent.getPackageName(), null);
                        intent.setData(uri);
                        mParent.startActivity(intent);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // 何もしない
                        break;
                }
            }
        };

        mUpdateBtn = dlgView.findViewById(R.id.updateButton);
        mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (
                            ActivityCompat.checkSelfPermission(
                                    getActivity().getApplicationContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // 許可が必要なパーミッションが未許可の場合
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // This is false both before the first request and after the user chose
                            // never to be asked again, so the stored flag below tells the two
                            // cases apart.
                            boolean shouldShowRequest =
                                    ActivityCompat.shouldShowRequestPermissionRationale(
                                            getActivity(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    );
                            // Once a request was made before and no rationale is due, the system
                            // will not show its prompt again, so the user is sent to settings
                            // instead.
                            if (AppConf.WritePermissionConfirmed && !shouldShowRequest){
                                //パーミッション申請済み、かつ保留ではない（Never ask againしていない）場合
                                showPermissionDialog();
                            } else {
                                // パーミッションのリクエストを出す
                                mAppUpdateDialog.requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                                );
                            }

                            // Saved after either branch, so every later denied click on this
                            // device takes the settings route unless a rationale is due.
                            AppConf.WritePermissionConfirmed = true;
                            AppConf.saveAppConf(mParent);
                        } else {
                            // 実行時パーミッションのないOSではそのままダウンロード
                            downloadStart();
                        }
                    } else {
                        // 予め許可されていたパーミッションの場合
                        downloadStart();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mCancelBtn = dlgView.findViewById(R.id.cancelButton);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUpdateDialog.this.dismiss();
                mParent.onAppUpdateDialogCancel();
            }
        });

        //noticeLevelに応じたボタン表示の変更
        if(noticeLevel.equals("notice")) {
            // "notice" keeps the cancel button; "shutdown" hides it, and with setCancelable(false)
            // updating is then the only way out; any other level keeps the layout's default.
            mCancelBtn.setVisibility(View.VISIBLE);
        } else
        if(noticeLevel.equals("shutdown")) {
            mCancelBtn.setVisibility(View.GONE);
        }

        // Registered once per created dialog and released in onDestroyView.
        if (mCR == null) {
            mCR = new CompleteReceiver();
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            getActivity().registerReceiver(mCR, filter);
        }

        setCancelable(false); //EscやBackといったダイアログ消去を防ぐ

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dlgView);

        // The built Dialog above only sets the background and is not returned; the AlertDialog
        // wrapping dlgView is what is shown.
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();

            // Matches the registration in onCreateDialog, so a recreated dialog registers a new
            // receiver.
            getActivity().unregisterReceiver(mCR);
            mCR = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 設定画面に飛ばすか問うダイアログを出す
    private void showPermissionDialog(){
        // Uses mPermissionDlgClickLis, so it needs onCreateDialog to have run.
        AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
        builder.setMessage(getString(R.string.Settings_PermissionConfirm));
        builder.setPositiveButton(getString(R.string.General_DialogOK), mPermissionDlgClickLis);
        builder.setNegativeButton(getString(R.string.General_DialogCancel), mPermissionDlgClickLis);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ダウンロード開始
    private void downloadStart(){
        try {
            //progress表示
            mLoadingDialog =
                LoadingDialog.newInstance(null, mAppUpdateDialog.getTargetFragment());
            // The loading dialog stays up until the completion broadcast arrives or the enqueue
            // fails.
            mLoadingDialog.show(getFragmentManager(), "");

            //DownloadManagerの取得
            DownloadManager downloadManager =
                    (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL));

            File outputDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Saved under a fixed name in the public Downloads folder, so each update overwrites
            // the previous file.
            request.setDestinationUri(
                    Uri.fromFile(new File(outputDir, "DugaPlayer.apk"))
            );
            request.setDescription("");
            // Hidden from the Downloads app; progress is shown only by the loading dialog.
            request.setVisibleInDownloadsUi(false);
            // Either Wi-Fi or mobile data may carry the download.
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI |
                            DownloadManager.Request.NETWORK_MOBILE
            );
            request.setMimeType("application/vnd.android.package-archive");

            // ダウンロード開始
            mFileId = downloadManager.enqueue(request);
        } catch (Exception e) {
            // The error toast appears only if the loading dialog was created; a failure before
            // that point is only swallowed.
            if (mLoadingDialog != null){
                mLoadingDialog.dismiss();
                //ダウンロードできなかったのでエラーメッセージを表示
                Toast.makeText(
                        getActivity(),
                        getString(R.string.UpdateDialog_CantDownloadAPK),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    // ダウンロード完了の通知を受け取る
    private class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // Dismissed before the id check, so any completion broadcast reaching this
                    // receiver closes the loading dialog.
                    mLoadingDialog.dismiss();

                    long completeDownloadId =
                            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

                    if (completeDownloadId == mFileId) {
                        // query作成
                        DownloadManager.Query query = new DownloadManager.Query();

                        // Status and id filters together return the row only once the download has
                        // finished, whether it succeeded or failed.
                        query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);
                        query.setFilterById(completeDownloadId);

                        DownloadManager manager =
                                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = manager.query(query);

                        // ダウンロード完了
                        if (cursor.moveToFirst()) {
                            // The local URI and media type are read here so the installer gets the
                            // file exactly as DownloadManager stored it.
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                // ファイルを指定して端末のインストーラを起動
                                install(context, uriStr, type);
                            } else {
                                //ダウンロードできなかったのでエラーメッセージを表示
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.UpdateDialog_CantDownloadAPK),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                        cursor.close();
                        // Runs for every matching download, whether the installer was launched,
                        // the error toast was queued, or no row was found.
                        System.exit(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * ファイルのインストール
         * URIからインストーラに渡す
         */
        private void install(Context context, String uriStr, String type) {
            // ファイルを指定して端末のインストーラを起動
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.parse(uriStr), type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // Android7.0以上はFileProvider経由のURIを渡す
                File file = new File(Uri.parse(uriStr).getPath());
                // The file path is taken from the stored file URI and exposed under the provider
                // authority declared for this app.
                Uri uri = FileProvider.getUriForFile(
                        mParent,
                        "jp.cyteren.android.dugaplayer.provider",
                        file
                );

                intent.setDataAndType(uri, type);
                // The read grant lets the installer open the content URI, which file URIs never
                // needed.
                intent.setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                );
            }
            context.startActivity(intent);
        }
    }
}
