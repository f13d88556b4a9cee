/*
 * Shows a language-specific startup image, handles storage permissions, runs first-launch
 * bookkeeping, and then waits for UUID initialisation before opening MainActivity. initFirstUUID
 * runs at once when both permissions are held, or from onRequestPermissionsResult when the first
 * requested one is granted. If that one is denied, a dialog offers the app settings page, and the
 * polling thread keeps waiting. The two volatile flags link the UI thread to a background thread
 * that checks every 500 ms, and onDestroy ends that loop.
 */
package com.jalretec.freetravel.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;

import com.jalretec.freetravel.Comm.Config;
import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.Comm.Store;
import com.jalretec.freetravel.MainActivity;
import com.jalretec.freetravel.R;
import com.jalretec.freetravel.Utils.GetDeviceId;

public class StartupPageActivity extends BaseActivity {
    private Context mContext;
    /**
     * Request code that onRequestPermissionsResult matches against the storage request.
     */
    private final int STORE_CODE = 1003;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_page);
        ImageView img=this.findViewById(R.id.startup_page_img);
        // Default image, replaced by the switch; "ru" shares the English image.
        img.setImageResource(R.mipmap.new_ic_launcher);
        switch (Store.getLanguageLocal(this)){
            case  "en":
                img.setImageResource(R.mipmap.new_ic_launcher_en);
                break;
            case  "zh":
                img.setImageResource(R.mipmap.new_ic_launcher);
                break;
            case  "ru":
                img.setImageResource(R.mipmap.new_ic_launcher_en);
                break;
            default:
                img.setImageResource(R.mipmap.new_ic_launcher);
        }
        // Must be assigned before checkStoragePermission, because initFirstUUID can run from
        // inside it and reads mContext.
        mContext = getApplicationContext();
        // On the permission path the UUID is only initialised from onRequestPermissionsResult, so
        // the waiting thread below keeps polling until then, or until this screen is destroyed.
        checkStoragePermission();
        /**
         * 第一次开启程序初始化
         */
        initFirstStartApp();
        // This reads the lock ID before initFirstUUID may write one, so on a first install with
        // storage already granted, checkStoragePermission has written " " and the logout here
        // is skipped.
        initFirstOPEN();
        //开启子线程，等待uuid初始化完成后进入主页
        new Thread() {
            @Override
            public void run() {
                // These flags are written on the UI thread and read here, so they are volatile.
                while (initUUIDWhilestatus) {
                    try {
                        sleep(500);
                        if (initUUIDstatus) {
                            // The loop is cleared before starting MainActivity, so it is launched
                            // at most once.
                            initUUIDWhilestatus = false;
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        // Any exception, including an interrupt during sleep, is printed and the
                        // loop carries on.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 首次开启app初始化任务
     */
    private void initFirstStartApp() {
        Boolean firstStartAppStatus=LocalStorage.getBoolean(mContext,"firstStartAppStatus");
        // Set once on the first launch, but updateStatus and dialog below are removed on every
        // start.
        if(!firstStartAppStatus){
            LocalStorage.set(mContext,"firstStartAppStatus",true);
        }
        LocalStorage.rm(mContext,"updateStatus");
        LocalStorage.rm(mContext,"dialog");
    }
    /**
     * app首次开启初始化uuid
     */
    private void initFirstUUID() {
        Boolean firstGetUUID = LocalStorage.getBoolean(mContext, "FirstGetUUID");
        String lockID = GetDeviceId.readLock(this);
        // Runs only when neither the flag nor a lock ID exists; it clears macAddress, stores a
        // single-space lock ID, and sets the flag so the step is not repeated.
        if (!firstGetUUID && lockID == null) {
            LocalStorage.rm(mContext, "macAddress");
            GetDeviceId.saveLockID(" ", this);
            LocalStorage.set(mContext, "FirstGetUUID", true);
        }
        // Runs on every successful call, first launch or not, and then releases the waiting
        // thread.
        Config.initUUID(this);
        initUUIDstatus = true;
    }

    /**
     * app首次开启2.3版本时退出登录
     */
    private void initFirstOPEN() {
        Boolean firstOpen2_3 = LocalStorage.getBoolean(mContext, "FirstOPEN2.3");
        String lockID = GetDeviceId.readLock(this);
        // Logs out only when the flag is unset and no lock ID is stored; setting the flag
        // afterwards keeps it from repeating while storage persists.
        if (!firstOpen2_3 && lockID == null) {
            Config.outLogin(mContext);
            LocalStorage.set(mContext, "FirstOPEN2.3", true);
        }
    }
    private volatile boolean initUUIDstatus=false;
    private volatile boolean initUUIDWhilestatus=true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the waiting thread, so it no longer holds this activity
        initUUIDWhilestatus = false;
    }

    /**
     * 启动时获取权限处理
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkStoragePermission() {
        // Either storage permission missing triggers the request for both.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                ||ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
        ){
            // The result comes back later through onRequestPermissionsResult; until then
            // initUUIDstatus stays false.
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},STORE_CODE);
        }else{
            Log.i("Home","拥有权限");
            initFirstUUID();
        }
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.btn_yes, okListener)
                .setNegativeButton(R.string.btn_no, null)
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("onRequest",String.valueOf(requestCode));
        if(requestCode==STORE_CODE) {
            // Only the first entry (read storage) is checked; for example, {GRANTED, DENIED} still
            // initialises, while an empty array from a cancelled request shows the dialog.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                Log.i("Home","权限回调");
                initFirstUUID();
            }
            else{
                showMessageOKCancel(getString(R.string.msg_insertDummyContactWrapper2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(getAppDetailSettingIntent());
                            }
                        });
            }
        }
    }
    // 获取应用详情页面intent
    @SuppressLint("ObsoleteSdkInt")
    private Intent getAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 9 the standard app-details action is used with a package: URI; older versions
        // open the settings component directly and pass the package name as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

}
