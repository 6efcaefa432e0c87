/*
 * Shows a QR code for the current account and lets the user save it or switch to one made on
 * another screen. On create the code sizes the image view, indexes QR image files already in the
 * public Pictures directory, and then shows the saved file whose name matches the account. If
 * there is no such file, it builds a new code in a background task from the login URI. The image
 * view's tag always holds the path of the file on display, and saveQrCode reads that tag to move
 * the file into Pictures and record it in savedQrFiles. A screen started with request code 101 can
 * return a different file path, which replaces the image and shows the button that brings back the
 * account's own code.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.QrCodeUtils;
import com.pelnerio.norlevan.util.UiHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class ScreenQRCode extends BaseScreen {
    ImageView qrImage;
    Button showQrButton;

    /**
     * Maps a file name to its absolute path. It is filled from Pictures on create and updated
     * after each successful save, and findQrPath looks names up here.
     */
    Map<String, String> savedQrFiles = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_create_qr);

        //enable button home
        getActionBar().setDisplayHomeAsUpEnabled(true);

        qrImage = (ImageView) findViewById(R.id.image);
        resizeQrImage();
        // Must run before refreshQrCode(true) below, because the saved-file lookup reads only this
        // map.
        loadSavedQrFiles();

        showQrButton = (Button) findViewById(R.id.btnShowMyQRCode);

        findViewById(R.id.btnCreateQRCodeForAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createNewQrScreen = new Intent(ScreenQRCode.this, ScreenCreateQRCode.class);
                // Request code 101 is the only one onActivityResult acts on.
                startActivityForResult(createNewQrScreen, 101);
            }
        });

        showQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshQrCode(true);
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast appears only on success; a failed save shows nothing.
                if (saveQrCode()) {
                    UiHelper.showToast(view.getContext(), "Success!", Toast.LENGTH_SHORT);
                }
            }
        });

        refreshQrCode(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned path comes from the "info" extra. Showing the button lets the user go back
        // to the account code through refreshQrCode(true).
        if (RESULT_OK == resultCode && 101 == requestCode) {
            String path = data.getStringExtra("info");
            showQrButton.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext()).load(new File(path)).into(qrImage);
            // The tag is set so a later Save moves this file rather than the previous one.
            qrImage.setTag(path);
        }
    }

    /**
     * With isUseSaved false the path is forced to "", so a new code is always made. With true, a
     * missing map entry gives null, which TextUtils.isEmpty also treats as empty, so a code is
     * made in that case too.
     */
    private void refreshQrCode(boolean isUseSaved) {
        String filePath = isUseSaved ? findQrPath(AppEngine.getInstance().getImpi()) : "";
        if (TextUtils.isEmpty(filePath)) {
            Uri loginUri = QrCodeUtils.buildLoginUri(AppEngine.getInstance().getImpi() , AppEngine.getDefaultConfigService().getStringOrDefault("pazzword", ""), AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", ""));
            QrCodeUtils.QrCodeTask task = new QrCodeUtils.QrCodeTask();
            task.listener = new QrCodeUtils.QrResultListener() {
                @Override
                public void onResult(String file) {
                    // An empty result from the task leaves the current image, tag and button as
                    // they were.
                    if (!TextUtils.isEmpty(file)) {
                        Picasso.with(getApplicationContext()).load(new File(file)).into(qrImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Once the generated image loads, it is moved into Pictures so the
                                // next visit finds it through findQrPath.
                                saveQrCode();
                            }

                            @Override
                            public void onError() {

                            }
                        });
                        qrImage.setTag(file);
                        // The button is hidden because the account's own code is what is now
                        // shown.
                        showQrButton.setVisibility(View.INVISIBLE);
                    }
                }
            };
            task.execute(loginUri);
        } else {
            Picasso.with(getApplicationContext()).load(new File(filePath)).into(qrImage);
            qrImage.setTag(filePath);
            showQrButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the displayed file into Pictures under the same name. It returns false when no code is
     * loaded, when the file does not exist or when renameTo fails, and in each of those cases the
     * map and tag stay unchanged.
     */
    private boolean saveQrCode() {
        String filePath = (String) qrImage.getTag();
        // No QR code has been loaded yet
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            // Keeping the name lets findQrPath match it later through accountQrFileName.
            File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getName());
            if (file.renameTo(newFile)) {
                savedQrFiles.put(newFile.getName(), newFile.getAbsolutePath());
                // The tag is updated because the old path no longer exists after the move.
                qrImage.setTag(newFile.getAbsolutePath());
                return true;
            }
        }

        return false;
    }

    private String findQrPath(String impi) {
        String fileName = QrCodeUtils.accountQrFileName(impi);

        return savedQrFiles.get(fileName);
    }

    private void loadSavedQrFiles() {
        File[] files = listSavedQrFiles();
        if (files.length > 0) {
            for (int i = 0, n = files.length; i < n; i++) {
                String name = files[i].getName();
                String filePath = files[i].getAbsolutePath();
                savedQrFiles.put(name, filePath);
            }
        }
    }

    /**
     * Accepts regular image files whose name contains "_qrcode" anywhere, not only as a prefix. A
     * null from listFiles, such as for a missing or unreadable directory, becomes an empty array,
     * so callers never see null.
     */
    private File[] listSavedQrFiles() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] files = pictures.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean hasPrefix = file.getName().contains("_qrcode");
                return file.isFile() && !file.isDirectory() && FileUtils.isImageFile(file.getName()) && hasPrefix;
            }
        });

        return files == null ? new File[0] : files;
    }

    private void resizeQrImage() {
        // Without layout params the view keeps the size from its layout.
        if (qrImage.getLayoutParams() == null) return;

        ScreenSize screenInfo = UiHelper.getScreenInfo(AppConfig.getAppContext());
        int width = screenInfo.width;
        int height = screenInfo.height;

        // Makes a square two-thirds of the shorter screen side. For example, 1080x1920 gives 720,
        // and 1920x1080 also gives 1080*2/3 = 720.
        width = width < height ? (width * 2 / 3) : (height * 2 / 3);
        qrImage.getLayoutParams().height = width;
        qrImage.getLayoutParams().width = width;
    }
}
