/*
 * Checks a server for a newer build of the running app, offers it in a dialog, downloads the apk
 * to external storage and hands it to the system installer. checkForUpdate runs the version
 * request on an AsyncTask; when the returned packed version code beats the installed one, it scans
 * earlier downloads and opens showUpdateDialog, where choosing to update either installs a local
 * apk or calls startDownload. ApkDownloadTask does the download while a separate thread polls the
 * shared downloading and downloadProgress fields every 500 ms to refresh a progress notification,
 * then offers installation. A connectivity receiver cancels a running download when the network
 * drops. One shared instance holds all this state, and getInstance must be called with a live
 * activity first because dialogs, receivers and intents use it.
 */
package com.pelnerio.norlevan.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;

/**
 * 
 * Automatic version update manager
 * 
 */
public class UpdateManager {

    /**
     * Created when the class loads; every caller of getInstance shares this object and its
     * download state.
     */
    private static UpdateManager instance = new UpdateManager();
    /**
     * Compared against downloaded archives in scanDownloadedApks and used to read the installed
     * version in the constructor.
     */
    private final String packageName = AppConfig.getAppContext().getPackageName();
    /**
     * Full apk address from the server's "url" field; cleared when a check fails and passed to
     * ApkDownloadTask as its first parameter.
     */
    private String downloadUrl = "";
    /**
     * Display form such as "3.1.29", rebuilt from newVersionCode by formatVersion; stays null
     * until a server reply reports an update, and showUpdateDialog fills its detail view only when
     * it is set.
     */
    private String newVersionName;

    // "norlevan_3_1_23.apk"
    private String apkFileName = "";
    // Folder on external storage for the downloaded apk
    private String downloadDir = String.format("/%s/%s/", Environment.getExternalStorageDirectory().getAbsolutePath(), "Android");
    /**
     * Most recent activity passed to getInstance; dialogs, receivers, the package manager and
     * install intents all use it, so it must be set before those calls.
     */
    private Activity activity;
    private BroadcastReceiver networkReceiver;
    /**
     * Activity the network receiver was registered on, kept so unregisterNetworkReceiver uses the
     * same one even after getInstance has swapped activity.
     */
    private Activity receiverActivity;
    /**
     * Receiver for the "INSTALL" broadcast fired by the notification's first content intent; it is
     * registered on the application context.
     */
    private BroadcastReceiver updateReceiver;
    private Dialog updateDialog;
    /**
     * Content intent of the progress notification: first a broadcast to updateReceiver, then
     * replaced by an activity intent once the download completes.
     */
    PendingIntent updatePendingIntent;
    private String changeLog;

    /**
     * Running download task, cancelled by the network receiver when the connection drops.
     */
    private ApkDownloadTask downloadTask = null;
    /**
     * True from startDownload until the task finishes or is cancelled; the polling thread loops on
     * it, and startDownload and startUpdateCheck use it as a guard.
     */
    private boolean downloading = false;
    /**
     * @return the downloading
     */
    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Set by a successful download; the polling thread and the INSTALL receiver check it before
     * installing.
     */
    private boolean installReady = false;
    /**
     * @return the installReady
     */
    public boolean isInstallReady() {
        return installReady;
    }

    /**
     * Set when the server reports a higher version code and cleared when the update dialog is
     * dismissed.
     */
    private boolean updateAvailable = false;
    /**
     * @return the updateAvailable
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Keeps showUpdateDialog from opening a second dialog; set by the dialog's show listener and
     * cleared on dismiss.
     */
    private boolean dialogShowing = false;
    /**
     * Copied from checkForUpdate; decides whether check results and download failures appear as
     * dialogs or as a toast.
     */
    private boolean interactive = true;
    /**
     * Packed value from parseVersion of the installed versionName, or 0 if the package lookup
     * fails.
     */
    private long currentVersionCode;

    private String currentVersionName;

    /**
     * Packed version from the server; -1 until a reply sets it and 0 after a failed check, so in
     * both cases it does not compare as newer than the installed code.
     */
    private long newVersionCode;
    /**
     * @param dialogShowing the dialogShowing to set
     */
    public void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    /**
     * Matching apk files found by scanDownloadedApks other than the newest one; the dialog deletes
     * them before a fresh download.
     */
    private LinkedList<File> apkFiles = new LinkedList<File>();
    /**
     * Last percentage reported by the download task, read by the polling thread for the
     * notification text.
     */
    private int downloadProgress = 0;
    /**
     * Packed version of the newest matching apk already in downloadDir, or -1 when the scan found
     * none.
     */
    private long latestApkVersion;
    private final Resources resources = AppConfig.getAppContext().getResources();
    /**
     * Size from the server in bytes, replaced by a formatted MB string, or by the "unknown" text
     * if it doesn't parse.
     */
    private String newVersionSize;

    /**
     * Created by startDownload; both stay null before the first download, which is why
     * resetDownload checks them.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /***
     * Use this method to instantialize the update manager
     */
    public static UpdateManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new UpdateManager();
        }
        // Rebinding on every call means later dialogs and receivers attach to the most recent
        // activity, not to the one that was current when the state was created.
        instance.activity = activity;
        return instance;
    }

    /**
     * Builds the application id sent to the version server from the package name: a package
     * "com.pelnerio.abc" gives "abc.android", or "abc.android.ocn" when EsfpProject.isOcnCode() is
     * true; other packages keep their full name.
     */
    private static String buildUpdateKey() {
        Context context = NgnApplication.getContext();
        String key = context.getPackageName();
        if (key.startsWith("com.pelnerio.")) {
            key = key.replace("com.pelnerio.", "");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append(".android");
        if (EsfpProject.isOcnCode()) {
            sb.append(".ocn");
        }
        return sb.toString();
    }

    /**
     * Reads the installed version name and packs it with parseVersion, so "3.1.29" becomes
     * 50397213; a missing package leaves code 0 and an empty name. Creating the download folder
     * here lets later scans and writes find it, and newVersionCode starts at -1 so nothing counts
     * as newer before a check.
     */
    private UpdateManager() {
        try {
            currentVersionName = AppConfig.getAppContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
            currentVersionCode = parseVersion(currentVersionName)[3];
        } catch (PackageManager.NameNotFoundException e) {
            currentVersionCode = 0;
            currentVersionName = "";
        }
        // First create the dir in SDcard
        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        newVersionCode = -1;
    }

    /**
     * Reverses the packing in parseVersion: for 50397213, dividing by 2^24 gives major 3, the
     * remainder 65565 divided by 2^16 gives minor 1, and 65565 mod 2^16 gives revision 29, so the
     * result is "3.1.29". Fields round-trip only while minor stays below 256 and revision below
     * 65536, since larger values spill into the next field.
     */
    private static String formatVersion(long value) {
        int firstPart = (int) Math.pow(2, 24 * 1);
        int majorValue = (int) (value / firstPart);
        int secondPart = (int) (value % firstPart);
        int minorValue = secondPart / ((int) Math.pow(2, 16 * 1));
        int rev = secondPart % ((int) Math.pow(2, 16 * 1));
        return majorValue + "." + minorValue + "." + rev;
    }

    /**
     * Asks the server for the latest version info; when interactive, shows
     * a progress dialog and the result to the user.
     */
    public void checkForUpdate(final boolean interactive) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
        // the network request and the apk scan stay off the UI thread while the dialogs are shown
        // on it.
        final AsyncTask<Void, Void, Boolean> checker = new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                // Stored on the manager rather than the task because the network receiver also
                // reads it to choose between a dialog and a toast.
                UpdateManager.this.interactive = interactive;
                if (UpdateManager.this.interactive) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle(resources.getString(R.string.app_name));
                    progressDialog.setMessage(resources.getString(R.string.requesting_update_info));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            // A failed request clears the server fields so a stale url or file name isn't reused,
            // and newVersionCode 0 keeps the installed version from counting as outdated. When a
            // newer version exists, the local folder is scanned here on the worker thread, so the
            // dialog can offer a local install.
            protected Boolean runInBackground(Void... args) {
                boolean ok = fetchServerInfo();
                if (!ok) {
                    newVersionCode = 0;
                    downloadUrl = "";
                    apkFileName = "";
                }
                if (newVersionCode > currentVersionCode) {
                    updateAvailable = true;
                    scanDownloadedApks();
                }
                return ok;
            }

            // Sends the app id, the three parts of APP_VERSION and the language code. A reply with
            // code 0 or uptodate 1 counts as success without touching the version fields;
            // otherwise every field must be present, since a missing key throws and the method
            // returns false.
            private boolean fetchServerInfo() {
                String appId = buildUpdateKey();
                String[] parts = APP_VERSION.split("\\.");
                String maj = parts[0];
                String sub = parts[1];
                String min = parts[2];
                Resources res = AppConfig.getAppContext().getResources();
                JSONObject result = MeetingApi.fetchVersionInfo(appId, maj, sub, min, res.getString(R.string.language_code));
                if (result == null) {
                    return false;
                }
                try {
                    int code = result.getInt("code");
                    if (code == 0) {
                        return true;
                    }
                    int uptodate = result.getInt("uptodate");
                    if (uptodate == 1) {
                        return true; // '1': uptodate
                    } else {
                        newVersionName = result.getString("ver");
                        newVersionSize = result.getString("size");
                        try {
                            long size = Long.parseLong(newVersionSize);
                            newVersionSize = UiHelper.formatFileSizeMb(activity, size);
                        } catch (Exception e) {
                            newVersionSize = res.getString(R.string.unknown);
                        }
                        changeLog = result.getString("changes");
                        try {
                            // The "ver" field carries the packed number; if it isn't numeric,
                            // newVersionCode keeps its previous value and the display name below
                            // is rebuilt from that value.
                            long versionCode = Long.parseLong(newVersionName);
                            newVersionCode = versionCode;
                        } catch (NumberFormatException ex) {
                        }
                        newVersionName = formatVersion(newVersionCode);
                        downloadUrl = result.getString("url");
                        // The file name is the last path segment, so ".../norlevan_3_1_23.apk"
                        // gives "norlevan_3_1_23.apk", which later names the local file and gives
                        // the scan its prefix.
                        apkFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                        return true;
                    }
                } catch (Exception ex) {
                    return false;
                }
            }

            // Returns early if the activity has finished, since no dialog can be attached to it. A
            // newer version opens the update dialog even in a non-interactive check, while failure
            // and "no update needed" are reported only when interactive.
            protected void onResult(Boolean ok) {
                if (AppEngine.isActivityFinished(activity)) {
                    return;
                }
                // Errors while dismissing are ignored so that the result handling below still
                // runs.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                if (!ok && UpdateManager.this.interactive) {
                    new AlertDialog.Builder(activity).setTitle(resources.getString(R.string.app_name))
                     .setMessage(resources.getString(R.string.update_info_failed))
                     .setPositiveButton(resources.getString(R.string.string_close_dialog), null).show();
                } else if (newVersionCode > currentVersionCode) {
                    showUpdateDialog();
                } else {
                    if (UpdateManager.this.interactive) {
                        new AlertDialog.Builder(activity).setTitle(resources.getString(R.string.app_name))
                         .setMessage(String.format(resources.getString(R.string.update_no_need)))
                         .setPositiveButton(resources.getString(R.string.string_close_dialog), null).show();
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onResult(result);
            }
        };
        AsyncTaskUtil.executeParallel(checker);
    }

    /**
     * Use this method to register a listener for network info updates.
     */
    public void registerNetworkReceiver() {
        // Registers at most once; further calls do nothing until unregisterNetworkReceiver clears
        // the field.
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Offline means DISCONNECTED or UNKNOWN; other states count as online. Only a
                    // running download reacts: it is cancelled, the shared notification switches
                    // to the failure text, the user is told by dialog or toast, and the partial
                    // apk is deleted so no incomplete file stays in downloadDir.
                    NetworkInfo networkInfo = (NetworkInfo)intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                    State state = networkInfo.getState();
                    boolean online = true;
                    if (state == State.DISCONNECTED || state == State.UNKNOWN) {
                        online = false;
                    }
                    if (!online) {
                        if (downloading) {
                            // Clearing the flag also ends the polling thread's loop in
                            // startDownload.
                            downloading = false;
                            downloadTask.cancel(true);
                            notificationBuilder.setContentText(context.getString(R.string.string_update_fail)).setProgress(0, 0, false).setAutoCancel(true);
                            notificationManager.notify(19833905, notificationBuilder.build());
                            if (interactive) {
                                new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.string_message))
                                        .setMessage(context.getString(R.string.string_update_fail))
                                        .setPositiveButton(context.getString(R.string.string_close_dialog), null).show();
                            } else {
                                Toast.makeText(context, R.string.string_update_fail, Toast.LENGTH_LONG).show();
                            }
                            File file = new File(downloadDir + apkFileName);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiverActivity = activity;
            receiverActivity.registerReceiver(networkReceiver, intentFilter);
            // With networkReceiver now set, this call takes the forced branch of startUpdateCheck
            // and runs a non-interactive check.
            startUpdateCheck(true);
        }
    }

    /**
     * UnRegister network intent listener
     */
    private void unregisterNetworkReceiver() {
        // Errors from unregistering are ignored; the field is cleared either way so
        // registerNetworkReceiver can register again.
        if (networkReceiver != null) {
            try {
                receiverActivity.unregisterReceiver(networkReceiver);
            } catch (Exception ex) {
            }
            networkReceiver = null;
        }
    }

    /**
     * Only the network receiver is released; the INSTALL receiver, a running download and any
     * shown dialog are left as they are.
     */
    public void release() {
        unregisterNetworkReceiver();
    }

    /**
     * Builds the update prompt; the detail view with current and new version, size and change log
     * is added only when a server reply has set newVersionName.
     */
    public void showUpdateDialog() {
        if (dialogShowing) {
            return;
        }
        View customView = null;
        if (newVersionName != null) {
            customView = activity.getLayoutInflater().inflate(R.layout.screen_new_application_version, null);
            Resources rc = activity.getResources();
            String currentVersionMessage = rc.getString(R.string.current_version_name, currentVersionName);
            ((TextView)customView.findViewById(R.id.current_version)).setText(currentVersionMessage);
            final String nameMessage = rc.getString(R.string.new_version_name, newVersionName);
            ((TextView)customView.findViewById(R.id.new_version)).setText(nameMessage);
            final String sizeMessage = rc.getString(R.string.new_version_size, newVersionSize);
            ((TextView)customView.findViewById(R.id.size)).setText(sizeMessage);
            final String changes = changeLog != null ? changeLog : AppConfig.getAppContext().getString(R.string.unknown);
            ((TextView)customView.findViewById(R.id.logs)).setText(changes);
        }
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity)
            .setTitle(resources.getString(R.string.app_name))
            .setPositiveButton(resources.getString(R.string.update_now), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // latestApkVersion above 0 means the scan found a matching local apk. If it is
                    // at least as new as the server version, it is installed without downloading;
                    // otherwise the older local files are deleted and a fresh download starts.
                    if (latestApkVersion > 0) {
                        // Using local apk file
                        if (latestApkVersion >= newVersionCode) {
                            installApk();
                        } else {
                            for (File file : apkFiles) {
                                file.delete();
                            }
                            startDownload();
                        }
                    } else {
                        startDownload();
                    }
                }
            }).setNegativeButton(resources.getString(R.string.later), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
        if (customView != null) {
            dlgBuilder.setView(customView);
        }
        updateDialog = dlgBuilder.create();
        // Dismissal clears updateAvailable as well, so any choice, including "later", marks the
        // offer as handled.
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                updateAvailable = false;
            }
        });
        updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        // The dialog is built but not shown when the activity has already finished.
        if (!AppEngine.isActivityFinished(activity)) {
            updateDialog.show();
        }
    }

    public void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * Version sent to the server; fetchServerInfo reads exactly three dot-separated parts, so it
     * must keep the major.minor.revision form.
     */
    private static final String APP_VERSION = "3.1.29";

    /**
     * Finds earlier downloads of this app in downloadDir whose names start with the base of
     * apkFileName and end in .apk. Archives the package manager can't read are deleted, and
     * archives of other packages are skipped.
     */
    private void scanDownloadedApks() {
        final String prefix = extractBaseName(apkFileName);
        FilenameFilter apkFiles_ = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".apk") && name.startsWith(prefix);
            }
        };
        File folder = new File(downloadDir);
        File[] files = folder.listFiles(apkFiles_);
        latestApkVersion = -1;
        if (files != null && files.length > 0) {
            apkFiles.clear();
            for (File file : files) {
                PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                if (packageInfo != null && packageInfo.packageName != null) {
                    if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                        String version = packageInfo.versionName;
                        // Each new maximum goes to the end and any other file to the front, so the
                        // last element is always the newest and removing it leaves only the files
                        // to discard. Example: versions 3.1.20, 3.1.25 and 3.1.22 give [3.1.22,
                        // 3.1.20, 3.1.25], which becomes [3.1.22, 3.1.20] after removal.
                        long versionValue = parseVersion(version)[3];
                        if (versionValue > latestApkVersion) {
                            latestApkVersion = versionValue;
                            apkFiles.addLast(file);
                        } else {
                            apkFiles.addFirst(file);
                        }
                    }
                } else {
                    file.delete();
                }
            }
            if (apkFiles.size() > 0) {
                apkFiles.removeLast();
            }
        }
    }

    /**
     * Does nothing while a download runs. Otherwise it resets progress and readiness, registers
     * the INSTALL receiver used by the notification, builds the progress notification, and then
     * starts the polling thread followed by the download task.
     */
    private void startDownload() {
        if (downloading) {
            return;
        }
        // Set before the polling thread starts so its loop doesn't exit at once; ApkDownloadTask
        // sets it again in onPreExecute.
        downloading = true;
        downloadProgress = 0;
        installReady = false;
        Intent updateIntent = new Intent("INSTALL");
        updatePendingIntent = PendingIntent.getBroadcast(activity, 0, updateIntent, 0);
        IntentFilter updateIntentFilter = new IntentFilter();
        updateIntentFilter.addAction("INSTALL");
        // Unregistering the previous receiver first keeps repeated downloads from stacking
        // receivers for the same action.
        if (updateReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(updateReceiver);
        }
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("INSTALL") && isInstallReady()) {
                    installApk();
                }
            }
        };
        UiHelper.registerAppReceiver(activity.getApplicationContext(), updateReceiver, updateIntentFilter);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(activity);
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name))
            .setContentText(resources.getString(R.string.downloading))
            .setTicker(String.format(resources.getString(R.string.downloading_norlevan), resources.getString(R.string.app_name)))
            .setSmallIcon(R.drawable.application_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)).setAutoCancel(false).setProgress(100, 0, true).setWhen(0L).setDefaults(1)
            .setContentIntent(updatePendingIntent);

        UiHelper.showToastById(activity, R.string.message_version_being_download, Toast.LENGTH_LONG);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean playSound = false;
                // Every 500 ms the thread copies downloadProgress into the notification, so 42
                // shows the downloading text followed by "42%". The check inside the lock pairs
                // with the synchronized resetDownload, so its failure text is not replaced by a
                // progress update posted after it.
                while (downloading) {
                    synchronized (UpdateManager.this) { // resetDownload's failure notice is not overwritten
                        if (!downloading) {
                            break;
                        }
                        notificationBuilder.setProgress(100, downloadProgress, false);
                        notificationBuilder.setContentText(resources.getString(R.string.downloading) + downloadProgress + "%");
                        Notification newApkNotification = notificationBuilder.build();
                        // Assigning FLAG_ONGOING_EVENT replaces the other flags, and keeps the
                        // user from swiping the progress notification away while it runs.
                        newApkNotification.flags = android.app.Notification.FLAG_ONGOING_EVENT;
                        if (playSound) {
                            // XOR flips the sound bit of the builder's defaults on every update
                            // after the first, so only the first progress notification plays the
                            // sound.
                            newApkNotification.defaults ^= android.app.Notification.DEFAULT_SOUND;
                        }
                        notificationManager.notify(19833905, newApkNotification);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) { }
                    playSound = true;
                }
                // onPostExecute sets installReady before clearing downloading, so after the loop
                // this check tells a completed download from a failed or cancelled one.
                if (isInstallReady()) {
                    Intent intent;
                    // Without unknown sources allowed, tapping the notification opens Main with an
                    // "action" extra instead of the installer. The timestamp data makes the intent
                    // differ from earlier ones under Intent.filterEquals, so the PendingIntent
                    // carries this intent and not an older one.
                    if (!isUnknownSourcesAllowed()) {
                        intent = new Intent(activity, Main.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setData(Uri.parse("time://" + System.currentTimeMillis()));
                        intent.putExtra("action", 14);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        int flag = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                        intent.setFlags(flag);
                        File srcFile = new File(downloadDir + apkFileName);
                        Uri data = Uri.fromFile(srcFile);
                        intent.setDataAndType(data, "application/vnd.android.package-archive");
                    }
                    updatePendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                    notificationBuilder.setContentIntent(updatePendingIntent);
                    notificationBuilder.setContentText(resources.getString(R.string.download_completed)).setProgress(0, 0, false)
                        .setAutoCancel(true);
                    notificationManager.notify(19833905, notificationBuilder.build());
                    // When the app is in the foreground, the installer starts at once and the
                    // completion notification is removed.
                    if (NorleVan.isForeground() && isInstallReady()) {
                        installApk(); // Install
                        notificationManager.cancel(19833905);
                    }
                }
            }
        }).start();
        // The task gets the url and the full target path, for example downloadDir followed by
        // "norlevan_3_1_23.apk".
        downloadTask = new ApkDownloadTask();
        AsyncTaskUtil.executeParallel(downloadTask, downloadUrl, downloadDir + apkFileName);
    }

    /**
     * Reads the secure setting "install_non_market_apps" and treats a missing value as not
     * allowed.
     */
    private boolean isUnknownSourcesAllowed() {
        ContentResolver resolver = activity.getContentResolver();
        String key = "install_non_market_apps";
        int allowed = Settings.Secure.getInt(resolver, key, 0);
        return allowed != 0;
    }

    /**
     * Starts the system installer for the downloaded apk.
     */
    public void installApk() {
        // installReady stays true when unknown sources are off, so a later INSTALL broadcast can
        // still call installApk; when they are allowed, it is cleared once the installer is
        // launched.
        installReady = !isUnknownSourcesAllowed();
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        File srcFile = new File(downloadDir + apkFileName);
        install.setDataAndType(Uri.fromFile(srcFile), "application/vnd.android.package-archive");
        // Started for a result with request code 101, which arrives in the activity's
        // onActivityResult.
        activity.startActivityForResult(install, 101);
    }

    /**
     * Clear updating stuffs and view
     */
    public synchronized void resetDownload() {
        // Synchronized on the manager like the polling thread's update block, so no progress
        // update follows the failure text posted here; it notifies only after startDownload has
        // created the builder and manager.
        downloading = false;
        downloadProgress = 0;
        if (notificationBuilder != null && notificationManager != null) {
            notificationBuilder.setContentText(resources.getString(R.string.string_update_fail)).setProgress(0, 0, false).setAutoCancel(true);
            notificationManager.notify(19833905, notificationBuilder.build());
        }
    }

    /**
     * Returns false while downloading. The first call registers the network receiver, which itself
     * runs a non-interactive check, and returns true. Later calls with force run a non-interactive
     * check and return false; without force they do nothing and return true.
     */
    public boolean startUpdateCheck(boolean force) {
        if (isDownloading()) {
            return false;
        } else if (networkReceiver == null) {
            registerNetworkReceiver();
        } else if (force) {
            checkForUpdate(false);
            return false;
        }
        return true;
    }

    /**
     * Parses "major.minor.revision" or "major.minor.revision ..." into {major, minor, revision, packed value}.
     */
    private static long[] parseVersion(String verString) {
        // Packs major from bit 24 up, minor from bit 16 and revision into the low 16 bits, so
        // "3.1.29 beta" gives {3, 1, 29, 50397213}. Input that is null or lacks two dots throws
        // inside the try and falls back to {1, 0, 0, 0}, whose packed value is 0.
        try {
            int start = verString.indexOf('.');
            long majorValue = Long.parseLong(verString.substring(0, start));
            verString = verString.substring(start + 1);
            start = verString.indexOf('.');
            long minorValue = Long.parseLong(verString.substring(0, start));
            verString = verString.substring(start + 1);
            start = verString.indexOf(' ');
            long revisionValue = Long.parseLong(start < 0 ? verString : verString.substring(0, start));
            long totalVersionValue = (majorValue << 24 * 1) + (minorValue << 16 * 1)
                    + (revisionValue << 0 * 1);
            return new long[] { majorValue, minorValue, revisionValue, totalVersionValue };
        } catch (Exception ex) {
        }
        return new long[] { 1, 0, 0, 0 };
    }

    /**
     * Joins the leading underscore-separated parts made only of letters or commas and stops at the
     * first other part: "norlevan_3_1_23.apk" gives "norlevan", and "my_app_3_1.apk" gives
     * "my_app".
     */
    private static String extractBaseName(String fileName) {
        String[] partNames = fileName.split("_");
        final int n = partNames.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            String part = partNames[i];
            if (!part.matches("[a-z,A-Z]+")) {
                break;
            }
            if (sb.length() == 0) {
                sb.append(part);
            } else {
                sb.append("_");
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Logs at error level under the "update" tag; the download task uses it to record where the
     * apk was saved.
     */
    public void logError(String message) {
        Log.e("update", message);
    }

    /**
     * Downloads params[0] to the file at params[1] in 1 KB chunks. It reports progress only
     * through downloadProgress, and it finishes by setting installReady and clearing downloading,
     * which the polling thread in startDownload acts on.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, Boolean> {
        private String targetPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloading = true;
            downloadProgress = 0;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The content length is -1 when unknown; then no progress is published and the
                // notification stays at 0%.
                int lenghtOfFile = connection.getContentLength();
                input = new BufferedInputStream(url.openStream());
                targetPath = params[1];
                output = new FileOutputStream(targetPath);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // A cancel ends the loop early; AsyncTask then calls onCancelled instead of
                // onPostExecute, so a partial file is never marked ready.
                while (!isCancelled()) {
                    count = input.read(data);
                    if (count == -1) {
                        break;
                    }
                    total += count;
                    output.write(data, 0, count);
                    if (lenghtOfFile > 0) {
                        // Example: 512000 of 1024000 bytes gives 51200000 / 1024000 = 50; total is
                        // a long, so total * 100 is computed in long arithmetic.
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }
                }
                output.flush();
                output.close();
                input.close();
                logError("Downloaded at " + targetPath);
            } catch (Exception e) {
                e.printStackTrace();
                downloadProgress = 0;
                return false;
            } finally {
                // The finally block also closes the streams on the exception path; errors while
                // closing are ignored.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread and only stores the percentage; the polling thread shows it in the
         * notification.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        public void updateProgress(Integer... values) {
            downloadProgress = values[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // installReady is set before downloading is cleared, so the polling thread sees a
            // completed download once its loop ends.
            super.onPostExecute(result);
            if (result) {
                installReady = true;
            } else {
                resetDownload();
            }
            downloading = false;
        }

        @Override
        protected void onCancelled() {
            // Both overloads clear the same flags, so the polling thread stops and installs
            // nothing whichever one AsyncTask calls.
            super.onCancelled();
            downloading = false;
            installReady = false;
        }

        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            downloading = false;
            installReady = false;
        }
    }
}
