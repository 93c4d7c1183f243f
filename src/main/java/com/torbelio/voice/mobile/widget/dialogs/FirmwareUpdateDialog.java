/*
 * Offers either an app update or a device firmware (OTA) update in a bottom sheet. It downloads
 * the package into the cache directory and checks the file's MD5 against the server's sign. It
 * then either installs the APK or sends the file to the device through SwissDeviceManager.
 * checkAndShow picks the update bean and file path and shows the sheet; the confirm button reuses
 * a matching cached file or submits DownloadTask to TaskExecutor. DownloadTask and the upgrade
 * callbacks only post messages, while the handler owns progressDialog, the wake lock and the
 * DeviceManager busy flag. For firmware, one progress bar covers both stages: the download fills 0
 * to 5 and the device upgrade fills 5 to 100.
 */
package com.torbelio.voice.mobile.widget.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.callback.StringCallback;
import com.torbelio.common.crash.CrashReporter;
import com.torbelio.library.utils.AppUpdater;
import com.torbelio.library.utils.EventTracker;
import com.torbelio.mike.R;
import com.solvifen.swiss.sdk.util.IoUtils;
import com.torbelio.voice.recording.PreferenceUtils;
import com.torbelio.library.utils.ScreenUtils;
import com.torbelio.voice.mobile.base.ApiUtils;
import com.torbelio.voice.mobile.base.net.FirmwareUtil;
import com.torbelio.voice.mobile.entry.impl.IUpdateBean;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.util.LogUtils;
import com.solvifen.util.TaskExecutor;
import com.solvifen.util.ToastUtil;
import com.solvifen.util.WakeLockManager;
import com.solvifen.device.DeviceManager;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.core.model.Segment;
import com.solvifen.swiss.core.util.Logger;
import com.solvifen.swiss.core.util.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Implements ProgressListener so that SwissDeviceManager.startUpgrade can report byte progress and
 * the final Segment straight back to this instance. Callers configure it with the chained setters,
 * then call checkAndShow.
 */
public class FirmwareUpdateDialog implements ProgressListener {
    public static final String TAG = "x0";
    /**
     * With UPGRADE_TYPE_APP, checkAndShow takes its bean from AppUpdater and setUpgradeType picks
     * ".apk". Any other value takes the bean from FirmwareUtil.firmwareBeans and uses ".ota".
     */
    public static final int UPGRADE_TYPE_APP = 100;
    public static final int UPGRADE_TYPE_OTA = 101;

    /**
     * Selects the entry in FirmwareUtil.firmwareBeans and the SwissDeviceManager device key. It is
     * passed to startUpgrade and compared in onDeviceDisconnected, so only a disconnect of this
     * same device cancels the upgrade.
     */
    private int firmwareIndex = 0;

    private String fileExtension;
    /**
     * Created lazily by the first START message and then reused, so the bar carries on from the
     * download stage into the device upgrade without a new dialog.
     */
    private CommonDialog progressDialog;
    /**
     * Built as cacheDir + sign + extension, so the cached file is named after the hash it must
     * match. checkAndShow sets it before showing the sheet, and the confirm button needs it to be
     * non-null.
     */
    private String filePath;
    protected Activity activity;
    /**
     * Set back to null by dismiss, so the next checkAndShow inflates fresh views bound to the
     * current bean.
     */
    private Dialog dialog;
    private IUpdateBean updateBean;
    private int upgradeType;

    private DismissListener dismissListener;

    private UpgradeCallback upgradeCallback;


    /**
     * These codes are only consumed by handler. DownloadTask and the ProgressListener callbacks
     * post them instead of touching views directly.
     */
    private final int MSG_DOWNLOAD_START = 0x00;
    private final int MSG_DOWNLOAD_PROGRESS = 0x01;
    private final int MSG_DOWNLOAD_FINISH = 0x02;

    private final int MSG_UPGRADE_START = 0x03;
    private final int MSG_UPGRADE_PROGRESS = 0x04;
    private final int MSG_UPGRADE_FINISH = 0x05;

    public FirmwareUpdateDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fills title, version and release notes from updateBean, so the bean must already be set. A
     * firmware version of "1.2.3" shows as "(V1.2.3)". The subtitle appears only when the firmware
     * result says a newer app is needed.
     */
    private void bindDialogView(View dialogView) {
        ((TextView) ApiUtils.findViewInView(dialogView, R.id.update_title)).setText(activity.getString(upgradeType == UPGRADE_TYPE_APP ? R.string.downapk_title : R.string.downfirmware_title));
        TextView tvFirmwareSubtitle = (TextView) ApiUtils.findViewInView(dialogView, R.id.tv_firmware_subtitle);
        tvFirmwareSubtitle.setVisibility(updateBean.getResult().isAppNeedUpdate() ? View.VISIBLE : View.GONE);
        tvFirmwareSubtitle.setText(String.format(activity.getString(R.string.downfirmware_subtitle), updateBean.getResult().getAppVersion()));
        ((TextView) ApiUtils.findViewInView(dialogView, R.id.tv_new_version)).setText("(V"+(upgradeType == UPGRADE_TYPE_APP ? updateBean.getResult().getVersion() : updateBean.getResult().getFirmwareVersion())+")");
        ((TextView) ApiUtils.findViewInView(dialogView, R.id.tv_new_content)).setText(updateBean.getResult().getInfo());
        TextView downloadBtnConfirm = (TextView) ApiUtils.findViewInView(dialogView, R.id.download_confirm);
        TextView downloadBtnCancel = (TextView) ApiUtils.findViewInView(dialogView, R.id.download_cancel);
        // Clears the busy flag that checkAndShow set when it showed the sheet, then notifies
        // dismissListener so the caller can move on.
        downloadBtnCancel.setOnClickListener(v -> {
            DeviceManager.getInstance().setBusy(false);
            dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            if (upgradeType == UPGRADE_TYPE_APP) {
                EventTracker.sendEvent(activity, "event_app_upgrade_window", "cancel");
            } else if (upgradeType == UPGRADE_TYPE_OTA) {
                EventTracker.sendEvent(activity, "event_ota_upgrade_window", "cancel");
            }
        });
        downloadBtnConfirm.setOnClickListener(v -> {
            dismiss();
            // When the firmware needs a newer app, the click switches this instance to app mode
            // with AppUpdater's bean. The hash check, install and event below then apply to the
            // APK, using the filePath chosen in checkAndShow's success callback.
            if (updateBean.getResult().isAppNeedUpdate()) {
                updateBean = AppUpdater.getUpdateBean();
                upgradeType = UPGRADE_TYPE_APP;
            }
            // A cached file whose MD5 equals the sign skips the download entirely. A file with a
            // different hash is deleted first, so DownloadTask always starts from an empty file.
            if (new File(filePath).exists()) {
                if (Objects.equals(MediaFileUtils.computeMd5(new File(filePath)), updateBean.getResult().getSign())) {
                    if (this.upgradeType == UPGRADE_TYPE_APP) {
                        ApiUtils.installApk(activity, filePath);
                        if (dismissListener != null) {
                            dismissListener.onDismiss();
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_UPGRADE_START);
                    }
                } else {
                    MediaFileUtils.deleteFileQuietly(filePath);
                    TaskExecutor.getInstance().execute(new DownloadTask());
                }
            } else {
                TaskExecutor.getInstance().execute(new DownloadTask());
            }
            // Reads upgradeType after the possible switch above, so the firmware-needs-app case is
            // tracked as an app upgrade.
            if (upgradeType == UPGRADE_TYPE_APP) {
                EventTracker.sendEvent(activity, "event_app_upgrade_window", "upgrade");
            } else if (upgradeType == UPGRADE_TYPE_OTA) {
                EventTracker.sendEvent(activity, "event_ota_upgrade_window", "upgrade");

            }
        });
        // The extra tip row is visible only for firmware upgrades.
        View updateTips = ApiUtils.findViewInView(dialogView, R.id.tv_firmware_update_tip);
        updateTips.setVisibility(upgradeType == UPGRADE_TYPE_OTA ? View.VISIBLE : View.GONE);

    }

    /**
     * Streams the bean's file URL into filePath. Every outcome ends in one MSG_DOWNLOAD_FINISH
     * whose obj is a Boolean: true after the read loop ends, false when the file cannot be created
     * or any IOException occurs.
     */
    protected class DownloadTask implements Runnable {

        @Override
        public void run() {

            HttpURLConnection con = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(updateBean.getResult().getFile());
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(5 * 1000);
                con.connect();
                int length = con.getContentLength();

                is = con.getInputStream();
                LogUtils.error("length = " + length);
                int progress = 0;
                int lastProgress = 0;
                File file = new File(filePath);
                // START is posted only after the file exists. If creation fails, no progress
                // dialog exists yet, so the FINISH handler shows a separate failure dialog.
                if (MediaFileUtils.tryCreateEmptyFile(file)) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_START);
                    int bufSize = 0;
                    fos = new FileOutputStream(file);
                    byte[] buf = new byte[32];
                    // length is -1 when the server sends no size: then read to the end.
                    while (length < 0 || progress < length) {
                        bufSize = is.read(buf);
                        if (bufSize == -1) {
                            break;
                        }
                        fos.write(buf, 0, bufSize);
                        progress += bufSize;
                        // report progress about every 100 KB
                        if (length > 0 && progress - lastProgress > 100 * 1024) {
                            lastProgress = progress;
                            Message msg = new Message();
                            msg.what = MSG_DOWNLOAD_PROGRESS;
                            msg.obj = (double) progress / length * 100;
                            handler.sendMessage(msg);
                        }
                    }
                    fos.close();
                    is.close();
                    Message msg = new Message();
                    msg.what = MSG_DOWNLOAD_FINISH;
                    msg.obj = true;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_DOWNLOAD_FINISH;
                    msg.obj = false;
                    handler.sendMessage(msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log(TAG, e.toString());
                CrashReporter.reportException(120101, "", e);
                Message msg = new Message();
                msg.what = MSG_DOWNLOAD_FINISH;
                msg.obj = false;
                handler.sendMessage(msg);
            } finally {
                IoUtils.close(fos);
                IoUtils.close(is);
                if (con != null) {
                    con.disconnect();
                }
            }

        }


    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object. All
     * dialog, wake lock and busy-flag changes therefore happen on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            double progress = 0;
            switch (msg.what) {
                case MSG_DOWNLOAD_PROGRESS:
                    progress = (double) msg.obj;
                    Logger.log(TAG, "CODE_DOWNLOAD_PROGRESS pregress : " + progress);
                    if (upgradeType == UPGRADE_TYPE_APP) {
                        progressDialog.setProgress((int) progress);
                    } else {
                        // Download progress fills only the first 5% of the firmware bar. The cast
                        // happens before integer division, so 60.0 becomes 60 / 20 = 3, and 99.9
                        // becomes 99 / 20 = 4.
                        progressDialog.setProgress((int) progress / 20);
                    }
                    break;
                case MSG_DOWNLOAD_START:
                    Logger.log(TAG, "CODE_DOWNLOAD_START");
                    WakeLockManager.getInstance().acquireWakeLock(activity);
                    if (progressDialog == null) {
                        progressDialog = CommonDialog.showProgressDialog(activity, activity.getString(R.string.str_download), 100);
                    }
                    break;

                case MSG_DOWNLOAD_FINISH:

                    Logger.log(TAG, "CODE_DOWNLOAD_FINISH");
                    boolean res = (boolean) msg.obj;
                    if (res) {
                        // App mode releases the busy flag and wake lock and closes both dialogs
                        // before checking the hash. The APK is installed only when its MD5 equals
                        // the sign; otherwise nothing further happens.
                        if (upgradeType == UPGRADE_TYPE_APP) {
                            DeviceManager.getInstance().setBusy(false);
                            WakeLockManager.getInstance().releaseWakeLock();
                            progressDialog.setProgress(100);
                            progressDialog.dismiss();
                            FirmwareUpdateDialog.this.dismiss();
                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                            if (Objects.equals(MediaFileUtils.computeMd5(new File(filePath)), updateBean.getResult().getSign())) {
                                ApiUtils.installApk(activity, filePath);
                            }
                        } else {
                            // Setting 5 marks the end of the download stage. A matching hash hands
                            // over to MSG_UPGRADE_START on this same handler. A mismatch reports
                            // 120103, shows a toast, closes the bar, and clears the busy flag and
                            // wake lock.
                            progressDialog.setProgress(5);

                            if (Objects.equals(MediaFileUtils.computeMd5(new File(filePath)), updateBean.getResult().getSign())) {

                                handler.sendEmptyMessage(MSG_UPGRADE_START);
                            } else {
                                Logger.log(TAG, "MD5值不同， 服务器sign = " + updateBean.getResult().getSign() + ", 文件md5 : " + MediaFileUtils.computeMd5(new File(filePath)));
                                CrashReporter.reportException(120103, "remote sign : " + updateBean.getResult().getSign() + ", local sign : " + MediaFileUtils.computeMd5(new File(filePath)));
                                Toast.makeText(activity, activity.getString(R.string.str_firmware_update_failed), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                DeviceManager.getInstance().setBusy(false);
                                WakeLockManager.getInstance().releaseWakeLock();
                            }
                        }

                    } else {
                        // If START never ran, progressDialog is null and a standalone failure
                        // dialog appears whose dismissal notifies dismissListener. Otherwise the
                        // existing bar is reset to 0 and becomes a failure message with a cancel
                        // button.
                        DeviceManager.getInstance().setBusy(false);
                        WakeLockManager.getInstance().releaseWakeLock();
                        if (progressDialog == null) {
                            progressDialog = CommonDialog.showCustomButtonDialogWithDismiss(activity, null, activity.getString(R.string.str_down_failed), activity.getString(R.string.dialog_bt_confirm),
                                    activity.getResources().getColor(R.color.color_font_black_dark),
                                    null, new DismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            if (dismissListener != null) {
                                                dismissListener.onDismiss();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                        } else {
                            progressDialog.setProgress(0);
                            progressDialog.setMessage(activity.getString(R.string.str_down_failed));
                            progressDialog.setCancelVisible(true);
                            progressDialog.setCancelListener(view -> {
                                if (dismissListener != null) {
                                    dismissListener.onDismiss();
                                }
                            });
                        }

                    }

                    break;

                // Reached from the confirm button when a matching file is already cached, where
                // progressDialog may still be null, and after a verified download. It acquires the
                // wake lock again in both cases.
                case MSG_UPGRADE_START:
                    WakeLockManager.getInstance().acquireWakeLock(activity);
                    Logger.log(TAG, "CODE_UPGRADE_START");
                    if (progressDialog == null) {
                        progressDialog = CommonDialog.showProgressDialog(activity, activity.getString(R.string.str_firmware_near_device_tip), 100);
                    } else {
                        progressDialog.setMessage(activity.getString(R.string.str_firmware_near_device_tip));
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // Starts at 5 to match the offset used by onRangeChanged. startUpgrade gets
                    // this instance as its listener, so progress arrives in onRangeChanged and the
                    // outcome in onSegment.
                    progressDialog.setProgress(5);
                    SwissDeviceManager.getInstance().startUpgrade(filePath, FirmwareUpdateDialog.this, firmwareIndex);
                    break;

                case MSG_UPGRADE_PROGRESS:
                    int upgradeProgress = (int) msg.obj;
                    Logger.log(TAG, "CODE_UPGRADE_PROGRESS progress : " + upgradeProgress + ", ksongDialog = " + progressDialog);
                    if (progressDialog != null) {
                        progressDialog.setProgress(upgradeProgress);
                    }
                    break;

                // Releases the wake lock, closes the bar and clears the busy flag before looking
                // at the result, so every outcome leaves the device idle.
                case MSG_UPGRADE_FINISH:
                    WakeLockManager.getInstance().releaseWakeLock();
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                    }
                    DeviceManager.getInstance().setBusy(false);
                    Segment upgradeState = (Segment) msg.obj;
                    Logger.log(TAG, "CODE_UPGRADE_FINISH upgradeState : " + upgradeState);
                    // On success, dismissListener is delayed until the user closes the
                    // confirmation dialog. upgradeCallback is told the firmwareIndex right away.
                    if (upgradeState == Segment.SUCCESS) {
                        EventTracker.trackUpgradeSuccess(activity);
                        CommonDialog.showCustomButtonDialogWithDismiss(activity, null, activity.getString(R.string.dialog_firmware_update_success_title), activity.getString(R.string.dialog_bt_confirm),
                                activity.getResources().getColor(R.color.color_font_black_dark),
                                null, new DismissListener() {
                                    @Override
                                    public void onDismiss() {

                                        if (dismissListener != null) {
                                            dismissListener.onDismiss();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                        if (upgradeCallback != null) {
                            upgradeCallback.onUpgradeFinished(firmwareIndex);
                        }
                    } else {
                        // Every failure is reported under 120102 with the segment name. NO_SUPPORT
                        // only shows a toast, while other failures show a bottom dialog that
                        // includes the segment code.
                        CrashReporter.reportException(120102, upgradeState.name());
                        if (upgradeState == Segment.NO_SUPPORT) {
                            Toast.makeText(activity, activity.getString(R.string.str_no_support_device), Toast.LENGTH_SHORT).show();
                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }

                        } else {
                            EventTracker.trackUpgradeFail(activity, upgradeState.name());
                            CommonDialog.showBottomDialog(activity, String.format(activity.getString(R.string.str_firmware_update_failed_retry), upgradeState.getCode()), false, null, null, false);
                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                        }

                    }
                default:
                    break;
            }
        }
    };

    private int countdownSeconds = 30;

    private boolean startCountdown() {
        countdownSeconds = 30;
        EventTracker.trackUpgradeSuccess(activity);
        progressDialog = CommonDialog.showCustomButtonDialogWithDismiss(activity, null, String.format(activity.getString(R.string.str_firmware_wait_upgrade_finish), countdownSeconds + ""), activity.getString(R.string.dialog_bt_confirm),
                activity.getResources().getColor(R.color.color_font_black_dark),
                null, new DismissListener() {
                    @Override
                    public void onDismiss() {

                        if (dismissListener != null) {
                            dismissListener.onDismiss();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                activity.runOnUiThread(() -> progressDialog.setMessage(String.format(activity.getString(R.string.str_firmware_wait_upgrade_finish), countdownSeconds + "")));
                if(countdownSeconds <= 0) {
                    timer.cancel();
                    activity.runOnUiThread(progressDialog::dismiss);
                }

            }
        }, 1000, 1000);
        return true;
    }

    /**
     * Releases the wake lock only while the busy flag is set, then clears the flag, closes both
     * dialogs and asks SwissDeviceManager to stop the transfer.
     */
    public void cancelUpgrade() {
        if (DeviceManager.getInstance().isBusy()) {
            WakeLockManager.getInstance().releaseWakeLock();
        }
        DeviceManager.getInstance().setBusy(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        dismiss();
        SwissDeviceManager.getInstance().stopUpgrade();
    }

    public FirmwareUpdateDialog setFirmwareIndex(int firmwareIndex) {
        this.firmwareIndex = firmwareIndex;
        return this;
    }

    /**
     * Must be called before checkAndShow, because it picks both the bean source and the extension.
     * UPGRADE_TYPE_APP gives ".apk"; any other value gives ".ota".
     */
    public FirmwareUpdateDialog setUpgradeType(int upgradeType) {
        this.upgradeType = upgradeType;
        fileExtension = upgradeType == UPGRADE_TYPE_APP ? ".apk" : ".ota";
        return this;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public FirmwareUpdateDialog setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Builds a bottom-aligned sheet that neither the back key nor an outside tap can close, with
     * 50 px of bottom padding. Its width is 89% of the screen's x size in portrait and y size in
     * landscape; a 1080-wide portrait screen gives 961.
     */
    private FirmwareUpdateDialog createDialog() {
        View dialogView = createContentView(LayoutInflater.from(activity));
        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        int type = activity.getResources().getConfiguration().orientation;
        View contentView = window.getDecorView();
        contentView.setPadding(0, 0, 0, 50);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        Point point = ScreenUtils.getScreenSize(activity);
        if (type == Configuration.ORIENTATION_LANDSCAPE) {
            lp.x = 0;
            lp.y = 0;
            lp.width = (int) (point.y * 0.89);
        } else {
            lp.x = 0;
            lp.y = 0;
            lp.width = (int) (point.x * 0.89);
        }

        dialog.setCanceledOnTouchOutside(false);
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setOnDismissListener(dialog -> {
        });
        return this;
    }

    private View createContentView(LayoutInflater inflater) {
        View dialogView = inflater.inflate(R.layout.update_dialog, null);
        bindDialogView(dialogView);
        return dialogView;
    }

    /**
     * Every early exit notifies dismissListener, so a caller chaining several checks always gets a
     * callback. With forceShow, an up-to-date result still shows a "latest version" dialog. The
     * sheet is shown only after filePath is set.
     */
    public FirmwareUpdateDialog checkAndShow(boolean forceShow) {

        if (upgradeType == UPGRADE_TYPE_APP) {
            updateBean = AppUpdater.getUpdateBean();
            if (updateBean == null || !updateBean.getResult().hasUpdate()) {
                if (forceShow) {
                    CommonDialog.showCustomButtonDialogWithDismiss(activity, null, activity.getString(R.string.str_app_versiong_lastest), activity.getString(R.string.dialog_bt_confirm),
                            activity.getResources().getColor(R.color.color_font_black_dark), view -> {
                            }, null);
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }


        } else {
            // An empty slot for this firmwareIndex ends the check without any dialog.
            updateBean = FirmwareUtil.firmwareBeans[firmwareIndex];
            if (updateBean == null) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }
            Logger.log(TAG, updateBean.toString());
            // Proceeds when no version is stored under this device key, when VersionUtils.compare
            // ranks the bean's version above the stored one, or when forced. The stored version is
            // written after the sheet is shown, so the same firmware is offered once unless
            // forced.
            if (TextUtils.isEmpty(PreferenceUtils.getDefaultString(SwissDeviceManager.getInstance().getDeviceKey(firmwareIndex)))
                    || VersionUtils.compare(updateBean.getResult().getFirmwareVersion(), PreferenceUtils.getDefaultString(SwissDeviceManager.getInstance().getDeviceKey(firmwareIndex))) > 0
                    || forceShow) {
                if (!updateBean.getResult().hasUpdate()) {
                    if (forceShow) {
                        CommonDialog.showCustomButtonDialogWithDismiss(activity, null, String.format(activity.getString(R.string.str_versiong_lastest), updateBean.getResult().getFirmwareVersion()), activity.getString(R.string.dialog_bt_confirm),
                                activity.getResources().getColor(R.color.color_font_black_dark), view -> {
                                }, null);
                    }
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                    return this;
                }
            } else {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }

            // In this case the sheet appears only after AppUpdater.checkUpdate succeeds, with an
            // ".apk" path. The method returns early, so the offered firmware version is not stored
            // on this path.
            if (updateBean.getResult().isAppNeedUpdate()) {
                //需要后台请求新的APP对应的updateBean，请求完毕后再显示弹窗
                AppUpdater.checkUpdate(activity, new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        fileExtension = ".apk";
                        filePath = StoragePaths.cacheDir + updateBean.getResult().getSign() + fileExtension;
                        if (dialog == null) {
                            createDialog();
                        }
                        dialog.show();
                        DeviceManager.getInstance().setBusy(true);
                    }
                });
                return this;

            }

        }

        filePath = StoragePaths.cacheDir + updateBean.getResult().getSign() + fileExtension;
        if (dialog == null) {
            createDialog();
        }
        dialog.show();
        DeviceManager.getInstance().setBusy(true);
        // Records the offered firmware version under the device key, which suppresses the unforced
        // prompt for the same version next time.
        if (upgradeType == UPGRADE_TYPE_OTA) {
            if (updateBean != null) {
                PreferenceUtils.putDefaultString(SwissDeviceManager.getInstance().getDeviceKey(firmwareIndex), updateBean.getResult().getFirmwareVersion());
            }
        }
        return this;
    }


    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Nulling the field makes isShowing false and forces the next checkAndShow to build a new
     * dialog.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }


    @Override
    public void onRangeChanged(long current, long total) {
        Log.e("SWLog", "onReceive: " + current + ", " + total);
        Message msg = new Message();
        msg.what = MSG_UPGRADE_PROGRESS;
        // map the upgrade progress into 5..100
        msg.obj = (int) ((double) current / total * 95 + 5);
        handler.sendMessage(msg);
    }

    @Override
    public void onSegment(Segment segment) {

        Log.e("SWLog", "onUpgrade: " + segment.getCode());
        if (segment == Segment.TIME_OUT) {
            CrashReporter.reportException(120102, segment.name());
            return;
        }
        Message msg = new Message();
        msg.what = MSG_UPGRADE_FINISH;
        msg.obj = segment;
        handler.sendMessage(msg);
    }

    /**
     * Acts only during a busy OTA upgrade when the disconnected device has the same index as this
     * one. cancelUpgrade stops the device transfer and closes both dialogs.
     */
    public void onDeviceDisconnected(boolean isConnected, int firmwareIndex) {
        if (upgradeType == UPGRADE_TYPE_OTA && DeviceManager.getInstance().isBusy()
                && !isConnected && this.firmwareIndex == firmwareIndex) {
            ToastUtil.showResourceShort(R.string.str_firmware_update_failed_disconnect);
            EventTracker.trackUpgradeFail(activity, "设备断开，升级失败");
            cancelUpgrade();
            dismiss();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public FirmwareUpdateDialog setUpgradeCallback(UpgradeCallback upgradeCallback) {
        this.upgradeCallback = upgradeCallback;
        return this;
    }

    /**
     * Called only after Segment.SUCCESS, with the index of the device that was upgraded.
     */
    public interface UpgradeCallback {
        void onUpgradeFinished(int firmwareIndex);
    }
}
