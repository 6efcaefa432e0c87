/*
 * Starts pickers, the camera, the in-app video recorder and map screens for chat attachments from
 * one Activity, and getPathFromResult turns what that Activity receives back into local paths.
 * Content URIs are copied into the chat folder under their display name, while the camera photo
 * path is fixed before capture and returned as it stands. The static recordedVideoPath is read
 * back for request 19 and changes only through its setter and clear method. useGoogleMaps, set by
 * checkPlayServices, chooses the map screen for received locations. The class also opens images,
 * audio and vCards, and writes a contact out as a vCard.
 */
package com.pelnerio.norlevan.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.maps.BaiduMapTrack;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.maps.MapTrack;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.screen.ScreenImageBrowse;
import com.pelnerio.norlevan.screen.ScreenRecordingVideo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

import org.norlevan.ngn.model.NgnContact;

/**
 * Starts the pickers for chat attachments and turns their results into local file paths.
 * Request codes: 11 image, 12 video, 14 camera photo, 16 map location, 19 recorded video, 20 file.
 */
public class AttachmentPicker {

    /**
     * Stays false until checkPlayServices runs; showReceivedLocation reads it.
     */
    public static boolean useGoogleMaps = false;
    /**
     * Static, so it outlives any one picker instance; getPathFromResult returns it for request 19.
     */
    private static String recordedVideoPath;

    private final Activity activity;
    /**
     * Set by captureImage and returned for request 14, so the result must reach the same picker
     * instance that started the capture.
     */
    private String capturedImagePath;

    public AttachmentPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Google maps are used only where Google Play services are installed.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; that
            // exception is the whole test.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            useGoogleMaps = true;
        } catch (PackageManager.NameNotFoundException e) {
            useGoogleMaps = false;
        }
        return useGoogleMaps;
    }

    public static String getRecordedVideoPath() {
        return recordedVideoPath;
    }

    public static void setRecordedVideoPath(String path) {
        recordedVideoPath = path;
    }

    public static void clearRecordedVideoPath() {
        recordedVideoPath = null;
    }

    public void pickImage() {
        pickContent("image/*", 11, null);
    }

    public void pickVideo() {
        pickContent("video/*", 12, null);
    }

    public void pickFile() {
        pickFileWithInitialUri(null);
    }

    public void pickFileWithInitialUri(String directory) {
        pickContent("*/*", 20, directory);
    }

    private void pickContent(String type, int requestCode, String directory) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or empty directory leaves the picker at its default start location.
        if (!TextUtils.isEmpty(directory)) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(directory)));
        }
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    public void captureImage() {
        new File(AppConfig.chatDir).mkdirs();
        // The path is chosen before the camera starts because the camera writes to EXTRA_OUTPUT
        // and returns no path; getPathFromResult(14) returns it without checking the result code.
        capturedImagePath = AppConfig.chatDir + "/" + ChatUtils.createFileName() + ".jpg";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturedImagePath)));
        activity.startActivityForResult(intent, 14);
    }

    public void recordVideo() {
        activity.startActivityForResult(new Intent(activity, ScreenRecordingVideo.class), 19);
    }

    public void openMapTrack(LocationService.SourceService source) {
        Class<?> screen = source == LocationService.SourceService.Google ? MapTrack.class : BaiduMapTrack.class;
        activity.startActivityForResult(new Intent(activity, screen), 16);
    }

    /**
     * A location comes back as "image path&lt;Location&gt;lat,lng". Null when no path can be had.
     */
    public String getPathFromResult(int requestCode, Intent data) {
        // Requests 14 and 19 are checked before the null data test because their paths are already
        // known and their result intents are not used.
        if (requestCode == 14) {
            return capturedImagePath;
        } else if (requestCode == 19) {
            return recordedVideoPath;
        } else if (data == null) {
            return null;
        } else if (requestCode == 16) {
            String location = data.getStringExtra("CURRENT_LOCATION");
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            String image = data.getStringExtra("IMAGE_LOCATION");
            // Image "/sd/map.png" with location "31.2,121.5" gives
            // "/sd/map.png<Location>31.2,121.5"; with no image it gives "<Location>31.2,121.5".
            return (image == null ? "" : image) + "<Location>" + location;
        }
        // Requests 11, 12 and 20, and any other code, copy the returned URI.
        return copyToLocal(data.getData());
    }

    private String copyToLocal(Uri uri) {
        if (uri == null) {
            return null;
        }
        // File URIs are already local and are returned without copying.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
            // The display name comes from the first row; if the query fails or has no such column,
            // a generated name is used.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name != null) {
            // getName keeps only the last path part, so a name such as "a/../b.txt" becomes
            // "b.txt" and the copy stays inside the chat folder.
            name = new File(name).getName();
        }
        // Empty, "." and ".." names would not make a usable file name in the chat folder, so a
        // generated name replaces them.
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            name = ChatUtils.createFileName();
        }
        new File(AppConfig.chatDir).mkdirs();
        File file = new File(AppConfig.chatDir, name);
        int copy = 1;
        // Existing names get a counter prefix: if "doc.pdf" exists the copy goes to "1_doc.pdf",
        // then "2_doc.pdf", and so on.
        while (file.exists()) {
            file = new File(AppConfig.chatDir, copy++ + "_" + name);
        }
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out;
            // If the output file cannot be opened, the input stream is closed before the exception
            // is passed to the outer handler.
            try {
                out = new FileOutputStream(file);
            } catch (Exception e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void viewImage(String path) {
        Intent intent = new Intent(activity, ScreenImageBrowse.class);
        intent.putExtra("imageurl", path);
        activity.startActivity(intent);
    }

    public void playAudio(String path) {
        openFile(new File(path), "audio/*");
    }

    /**
     * The system contacts app offers to import the vCard.
     */
    public void importContact(File file) {
        openFile(file, "text/x-vcard");
    }

    private void openFile(File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        // Lets the viewing app read the file it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public void showReceivedLocation(String latitude, String longitude) {
        Intent intent = new Intent(activity, useGoogleMaps ? MapTrack.class : BaiduMapTrack.class);
        // View mode "1" with the coordinates as strings shows the received point instead of
        // picking a new one.
        intent.putExtra("view-mode", "1");
        intent.putExtra("map-latitude", latitude);
        intent.putExtra("map-longitude", longitude);
        activity.startActivity(intent);
    }

    /**
     * Writes the contact as a vCard 3.0 file in the chat folder. Null when it cannot be written.
     */
    public String exportContact(NgnContact contact) {
        new File(AppConfig.chatDir).mkdirs();
        File file = new File(AppConfig.chatDir, ChatUtils.createFileName() + ".vcf");
        try {
            FileWriter writer = new FileWriter(file);
            try {
                // vCard lines end in CRLF, as the vCard format requires.
                writer.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
                writer.write("FN:" + contact.getDisplayName() + "\r\n");
                // The TEL line is left out when there is no primary number, so a reader such as
                // VCardParser then finds only a name.
                if (!TextUtils.isEmpty(contact.getPrimaryNumber())) {
                    writer.write("TEL:" + contact.getPrimaryNumber() + "\r\n");
                }
                writer.write("END:VCARD\r\n");
            } finally {
                writer.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
