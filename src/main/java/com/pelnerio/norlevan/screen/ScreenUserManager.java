/*
 * Shows the signed-in user's profile and lets the user change it. onCreate builds the screen,
 * refreshViews fills each row from the shared AccountInfo profile and the SIP service, and the
 * screen registers as an Observer of ProfileManager so a profile change triggers a refresh on the
 * UI thread until onDestroy unregisters it. Taps go through clickListener, either to a dialog or
 * to an edit screen. Gender, presence and avatar changes go through submitInfo into an
 * UpdateInfoTask, which does the work off the UI thread and applies the result in onPostExecute. A
 * new avatar goes from the picker to onActivityResult, then to CropImageTask, and returns with
 * request code 7 before it is uploaded.
 */
package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.messaging.AttachmentPicker;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.BitmapUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.jivesoftware.smack.packet.Presence;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnPresenceStatus;

/**
 * Activity that also acts as a java.util.Observer of the profile manager, so update() runs
 * whenever the manager notifies its observers.
 */
public class ScreenUserManager extends BaseScreen implements Observer {
    private TextView idView, nameView, positionView, presenceView, sexView, emailView, phoneNumberView;
    private ImageView avatarView;
    private TextView locationView;
    private ProfileManager userManager;
    /**
     * Read when the activity object is constructed, before onCreate, so it is the same AccountInfo
     * the manager holds at that moment. This screen writes to it directly, through setPosition and
     * setAvatar, and does not copy it.
     */
    private AccountInfo currentUser = ProfileManager.getInstance().getProfile();
    /**
     * Starts the gallery or camera intents; its results come back through onActivityResult, where
     * getPathFromResult turns them into a local file path.
     */
    private AttachmentPicker avatarPicker;
    /**
     * Index of the currently selected gender option.
     */
    private int genderIndex;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, because initViews looks up every view by id and
        // would get null otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_user_manager);

        // Paints the window's decor view rather than the layout root, so the background also
        // covers the area behind the content.
        Window window = getWindow();
        View root = window.getDecorView();
        root.setBackgroundResource(R.drawable.background_light_grey);

        // Created with this activity so that its picker intents deliver their results to this
        // screen's onActivityResult.
        avatarPicker = new AttachmentPicker(this);

        // Get user manager instance
        userManager = ProfileManager.getInstance();

        // initialize screen views
        initViews();
        // refresh screen views
        refreshViews(true);
        // listen for profile changes
        userManager.addObserver(this);
    }

    /**
     * Caches the views refreshViews writes to and attaches the one shared clickListener to each
     * tappable row. Rows that do not apply to the current edition or build are hidden instead of
     * being wired.
     */
    private void initViews() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        avatarView = (ImageView) findViewById(R.id.contact_item_avatar);
        idView = (TextView) findViewById(R.id.contact_item_id);
        nameView = (TextView) findViewById(R.id.contact_item_name);
        positionView = (TextView) findViewById(R.id.position);
        presenceView = (TextView) findViewById(R.id.contact_item_presence);
        sexView = (TextView) findViewById(R.id.contact_item_sex);
        locationView = (TextView) findViewById(R.id.location);
        emailView = (TextView) findViewById(R.id.contact_item_email);
        phoneNumberView = (TextView) findViewById(R.id.contact_item_phone_number);


        findViewById(R.id.rlAvatar).setOnClickListener(clickListener);
        findViewById(R.id.rlID).setOnClickListener(clickListener);
        findViewById(R.id.rlName).setOnClickListener(clickListener);
        findViewById(R.id.rlPosition).setOnClickListener(clickListener);
        findViewById(R.id.rlStatus).setOnClickListener(clickListener);
        findViewById(R.id.rlSex).setOnClickListener(clickListener);
        
        findViewById(R.id.rlEmail).setOnClickListener(clickListener);
        
        // The phone number row and the location row are exclusive: carrier edition shows location
        // only, every other edition shows phone number only.
        if (!EsfpProject.isCarrierEdition()) {
        	findViewById(R.id.rlPhoneNumber).setOnClickListener(clickListener);
        } else {
        	findViewById(R.id.rlPhoneNumber).setVisibility(View.GONE);
        }    
        
        if (EsfpProject.isCarrierEdition()) {
            findViewById(R.id.rlLocation).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.rlLocation).setVisibility(View.GONE);
        }

        // The two QR code entries are reachable only in debug builds; elsewhere they are removed
        // from the layout.
        if (AppConfig.isDebugBuild()) {
            findViewById(R.id.tvQrCode).setOnClickListener(clickListener);
            findViewById(R.id.tvQrWifiCode).setOnClickListener(clickListener);
        } else {
            findViewById(R.id.tvQrCode).setVisibility(View.GONE);
            findViewById(R.id.tvQrWifiCode).setVisibility(View.GONE);
        }

        // The avatar image has its own listener in addition to its row, and clickListener tells
        // the two apart by view id: the image enlarges the picture, the row opens the change
        // dialog.
        avatarView.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the addObserver in onCreate; without it the manager would keep calling update()
        // on a destroyed activity.
        userManager.deleteObserver(this);
    }

    /**
     * Fills every row from currentUser and the services. The flag only controls whether the avatar
     * is reloaded, and every caller in this class passes true.
     */
    private void refreshViews(boolean userProfileChanged) {
        // carrier edition: display account name if set, else the user id
        if(EsfpProject.isCarrierEdition()) {
            // In carrier edition an empty or null account name falls back to the formatted user
            // id.
            String accountName = currentUser.getAccountName();
            String displayedId = TextUtils.isEmpty(accountName) ? currentUser.getFormattedUserId() : accountName;
            idView.setText(displayedId);
        } else {
            idView.setText(UiHelper.stripLeadingZero(currentUser.getFormattedUserId()));
        }

        // Position uses a fallback chain: the profile's own position, then the self contact's
        // group name, then the ProfileManager contact's group name. A fallback value is written
        // back into currentUser, so the next refresh takes the first branch.
        NgnContact contact = this.getCore().getContactService().getSelfContact();
        if (!TextUtils.isEmpty(currentUser.getPosition())) {
            positionView.setText(UiHelper.formatBreadcrumb(currentUser.getPosition()));
        } else if(contact != null) {
            String position = UiHelper.formatBreadcrumb(contact.getGroupName());
            positionView.setText(position);
            currentUser.setPosition(position);
        } else {
            String position = UiHelper.formatBreadcrumb(ProfileManager.getInstance().getContact().getGroupName());
            positionView.setText(position);
            currentUser.setPosition(position);
        }

        // Covers the case where every source produced an empty breadcrumb, so the row never shows
        // blank.
        if(TextUtils.isEmpty(positionView.getText())) {
            positionView.setText(R.string.unknown);
        }

        if (userProfileChanged) {
            refreshAvatar();
        }

        // Order matters: refreshQuickMessage runs after refreshPresence and writes to the same
        // presenceView, so its text replaces the presence label while the icon set by
        // refreshPresence stays.
        refreshName();
        refreshEmail();
        refreshQuickMessage();
        refreshPresence();
        refreshGender();
        refreshLocation();
        refreshPhoneNumber();
    }

    private void refreshPresence() {
        // Presence is read live from the SIP service, not from the stored profile.
        NgnPresenceStatus presenceStatus = AppEngine.getInstance().getSipService().getPresenceStatus();
        presenceView.setText(UiHelper.getPresenceLabelRes(presenceStatus));
        // The status icon is set only outside carrier edition; carrier builds show the label text
        // alone.
        if(!EsfpProject.isCarrierEdition()) {
            presenceView.setCompoundDrawablesWithIntrinsicBounds(UiHelper.getPresenceIconRes(presenceStatus),
                    0, 0, 0);
        }
    }

    private void refreshName() {
        nameView.setText(currentUser.getName());
    }

    private void refreshEmail() {
        String email = currentUser.getEmail();
        // TextUtils.isEmpty treats both null and "" as unset and shows the not_set string instead.
        if (!TextUtils.isEmpty(email)) {
            emailView.setText(email);
        } else {
            emailView.setText(R.string.not_set);
        }
    }

    private void refreshPhoneNumber() {
        String phoneNumber = currentUser.getPhoneNumber();
    	if (!TextUtils.isEmpty(phoneNumber)) {
    		phoneNumberView.setText(phoneNumber);
    	} else {
    		phoneNumberView.setText(R.string.not_set);
    	}
	}

	/**
	 * Shows the quick message from the SIP service in the presence row, replacing the label text
	 * there.
	 */
	private void refreshQuickMessage() {
        String quick_msg = AppEngine.getInstance().getSipService().getQuickMessage();
        presenceView.setText(quick_msg);
    }

    /**
     * Builds a temporary contact with no id or name, carrying only the avatar URL, type and Online
     * presence, so the shared avatar loader can render the user's own picture.
     */
    private void refreshAvatar() {
        // Avatar
        NgnContact contact = new NgnContact(null, null);
        contact.setType(NgnContact.Type.Norlevan);
        contact.setPresence(NgnPresenceStatus.Online);
        contact.setAvatarRemoteUrl(currentUser.getAvatar());

        UiHelper.loadContactAvatar(contact, avatarView);
    }

    /**
     * Maps the stored gender code to the index of R.array.gender and also remembers that index for
     * showGenderDialog. For example, gender 2 gives index 1 and the text array[1], while 0 or any
     * other value gives index 2.
     */
    private void refreshGender() {
        String[] array = getResources().getStringArray(R.array.gender);
        // Defaults to the third entry, which any code other than 1 or 2 keeps.
        String val = array[2];
        int gender = currentUser.getGender();
        if (gender == 1) {
            this.genderIndex = 0;
            val = array[0];
        } else if (gender == 2) {
            this.genderIndex = 1;
            val = array[1];
        } else {
            this.genderIndex = 2;
        }
        sexView.setText(val);
    }

    private void refreshLocation() {
        // Joins country, state and city; if all three are empty the row shows not_set.
        String location = UiHelper.joinNonEmpty(currentUser.getCountry(), currentUser.getState(),
                currentUser.getCity());
        if (TextUtils.isEmpty(location)) {
            location = getString(R.string.not_set);
        }
        locationView.setText(location);
    }

    /**
     * The Observable may notify from any thread, so the refresh is posted to the UI thread before
     * any view is touched.
     */
    @Override
    public void update(Observable observable, Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshViews(true);
            }
        });
    }

    /**
     * Display the avatar bigger when clicked on the picture
     */
    public void showEnlargedAvatar() {
        // Shows the picture in a title-less dialog with a transparent background.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { }
        });

        // The dialog content is a square whose side is the screen width in pixels, for example
        // 1080×1080 on a 1080-pixel-wide display. FIT_CENTER keeps the aspect ratio inside that
        // square.
        DisplayMetrics mertrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mertrics);
        int width = mertrics.widthPixels;

        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        // Reuses the drawable already shown in avatarView, so nothing is loaded again.
        img.setImageDrawable(avatarView.getDrawable());
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, width);
        dialog.addContentView(img, layoutParam);
        dialog.show();
    }

    /**
     * Offers gallery or camera, plus a remove option only when the profile has an avatar. The item
     * index of the chosen option decides the action.
     */
    private void showAvatarDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.avatar));

        // The order of both arrays fixes the indices the click handler checks: 0 gallery, 1
        // camera, 2 remove.
        final CharSequence[] optionsWithDelete = {
                getString(R.string.label_image_from_gallery),
                getString(R.string.label_image_from_camera),
                getString(R.string.label_remove_picture)
        };
        final CharSequence[] optionsWithoutDelete = {
                getString(R.string.label_image_from_gallery),
                getString(R.string.label_image_from_camera)
        };

        // Create dialog options
        dialogBuilder.setItems(
                TextUtils.isEmpty(currentUser.getAvatar()) ? optionsWithoutDelete : optionsWithDelete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Every option needs the network, because each one ends in an upload or
                        // delete. When it is unavailable a toast is shown and nothing else
                        // happens.
                        if(!NetworkUtils.isNetworkAvailableWithToast(ScreenUserManager.this, true)) {
                            return;
                        }
                        if (item == 0) {
                            pickAvatarFromGallery();
                        } else if (item == 1) {
                            takeAvatarPhoto();
                        } else if (item == 2) {
                            // Removal sends update=false, which UpdateInfoTask turns into
                            // uploadAvatar("", false).
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("update", false);
                            submitInfo(InfoType.Avatar, bundle, true);
                        }
                    }
                });
        dialogBuilder.create().show();
    }

    protected void pickAvatarFromGallery() {
        avatarPicker.pickImage();
    }

    /**
     * Opens the camera through the same picker; the captured photo returns to onActivityResult
     * like a gallery pick.
     */
    @SuppressLint("DefaultLocale")
    protected void takeAvatarPhoto() {
        avatarPicker.captureImage();
    }

    /**
     * Handles two stages. Request code 7 is the crop activity launched by CropImageTask, whose
     * output is already in the crop file. Any other successful result is a freshly picked or
     * captured image that must be size-checked and then cropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK, such as a cancelled pick or crop, fall through and are
        // ignored.
        if (requestCode == 7 &&
                resultCode == RESULT_OK) {
            // Get saved cropped file
            File file = createCropFile();
            // createCropFile returns the same per-user file the crop activity wrote to, and
            // returns null only if that file cannot be created.
            if (file == null) {
                return;
            }
            String avatarLocalUrl = file.getAbsolutePath();
            Bundle bundle = new Bundle();
            bundle.putString("avatar", avatarLocalUrl);
            bundle.putBoolean("update", true);
            submitInfo(InfoType.Avatar, bundle, true);
        }
        else if (resultCode == RESULT_OK) {
            // For request code 11 a result without a data URI is dropped before the picker is
            // asked for a path.
            if (requestCode == 11 &&
                    data.getData() == null) {
                // missing image URI
                return;
            }

            String localPath = avatarPicker.getPathFromResult(requestCode, data);

            if (TextUtils.isEmpty(localPath)) {
                return;
            }

            // Decoding with inJustDecodeBounds reads only the width and height, with no pixel
            // memory allocated.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // Both sides must be at least 192 pixels. For example, a 180×400 image is rejected
            // with an error dialog, while a 192×192 image passes.
            if (width < 192 || height < 192) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.string_error)
                        .setMessage(R.string.error_small_image)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }

            // Cropping continues off the UI thread. The task gets the picked file as a file URI,
            // which it passes to the crop activity and also keeps for its scaling fallback.
            CropImageTask task = new CropImageTask();
            AsyncTaskUtil.executeParallel(task, new Uri[]{Uri.fromFile(new File(localPath))});
        }
    }

    /**
     * @param imageUrl
     *            The file name of original image
     * @return The file path of scaled image
     */
    private String saveScaledAvatar(String imageUrl) throws FileNotFoundException {
        // Downsamples while decoding, then stretches to exactly 320×320 without keeping the aspect
        // ratio. For example, a 640×480 image ends up square with its width compressed.
        Bitmap bitmap = BitmapUtils.decodeSampled(imageUrl, 320);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                bitmap, 320, 320, false);

        // Writes to the same per-user crop file used by the crop path; a null file is turned into
        // FileNotFoundException so the caller's single catch covers it.
        File file = createCropFile();
        if (file == null) {
            throw new FileNotFoundException();
        }
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 100. The stream is closed in finally whether or not compress succeeds,
        // and a close failure is only logged.
        try {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * One file per user id in AppConfig.storageRoot. The directory is created first, and
     * createNewFile leaves an existing file in place, so repeated calls return the same path. Null
     * is returned only when creation throws.
     */
    private File createCropFile() {
        String filename = "cropped_" + currentUser.getUserId() + ".png";

        File dest = new File(AppConfig.storageRoot, filename);
        new File(AppConfig.storageRoot).mkdirs();
        try {
            dest.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return dest;
    }

    /**
     * Tries to hand the image to a system crop activity. A true result means that activity was
     * launched and the outcome will arrive in onActivityResult with code 7; false makes
     * onPostExecute scale and upload the original itself.
     */
    private class CropImageTask extends AsyncTask<Uri, Void, Boolean> {
        private ProgressDialog progressDialog;
        /**
         * Kept so onPostExecute can reach the source image for the fallback.
         */
        private Uri localPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown until onPostExecute, so it covers only the lookup and launch of the crop
            // activity, not the crop itself.
            progressDialog = new ProgressDialog(ScreenUserManager.this);
            progressDialog.setMessage(getString(R.string.string_buddy_waiting));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            localPath = params[0];
            final String CROP = "crop";
            Intent crop = new Intent("com.android.camera.action.CROP");
            crop.setType("image/*");
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(crop, 0);
            int size = list.size();
            if (size == 0) {
                Log.e("doCropImageProcess", "Can not found CROP package...");
                return false;
            } else {
                // Asks for a square 1:1 crop scaled to 256×256, written to the crop file instead
                // of returned as intent data.
                crop.setData(localPath);
                crop.putExtra(CROP, "true");
                crop.putExtra("outputX", 256);
                crop.putExtra("outputY", 256);
                crop.putExtra("aspectX", 1);
                crop.putExtra("aspectY", 1);
                crop.putExtra("scale", true);
                crop.putExtra("noFaceDetection", true);
                crop.putExtra("return-data", false);
                File cropFile = createCropFile();
                if (cropFile == null) {
                    return false;
                }
                // The crop activity writes its output to the same file onActivityResult reads for
                // code 7.
                crop.putExtra("output", Uri.fromFile(cropFile));

                Intent i = new Intent(crop);
                // The intent is made explicit with the first matching activity, so no chooser is
                // shown.
                ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName,
                        res.activityInfo.name));

                try {
                    // Request code 7 is what onActivityResult matches to recognize the cropped
                    // result.
                    startActivityForResult(i, 7);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean cropSuccess) {
            super.onPostExecute(cropSuccess);
            // The dialog is dismissed in both outcomes; only failure does more work here.
            progressDialog.dismiss();
            if (!cropSuccess) {
                try {
                    // Fallback path: the original image is scaled to 320×320, and that file is
                    // uploaded through the same Avatar update used after a crop.
                    String scaledUri = saveScaledAvatar(localPath.getPath());
                    Bundle bundle = new Bundle();
                    bundle.putString("avatar", scaledUri);
                    bundle.putBoolean("update", true);
                    submitInfo(InfoType.Avatar, bundle, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A new task is built on every call, because an AsyncTask instance can be executed only once.
     * The bundle becomes the task's single parameter.
     */
    private void submitInfo(InfoType type, Bundle bundle, boolean showProgress) {
        UpdateInfoTask task = new UpdateInfoTask(type, showProgress);
        AsyncTaskUtil.executeParallel(task, new Bundle[]{bundle});
    }

    /**
     * UpdateInfoTask handles Avatar, PresenceStatus, QuickMessage and Gender. Email, DisplayName
     * and PhoneNumber are passed by name in the "type" extra to the edit screen.
     */
    protected enum InfoType {
        Avatar,
        PresenceStatus,
        DisplayName,
        QuickMessage,
        Email,
        PasswordReset,
        PasswordChange,
        Gender,
        PhoneNumber,
    }

    /**
     * Runs one profile change in the background, returning 0 for success and 100 for failure, then
     * applies the result on the UI thread.
     */
    private class UpdateInfoTask extends AsyncTask<Bundle, Integer, Integer> {
        private InfoType infoType;
        private Bundle args;
        private ProgressDialog progressDialog;
        /**
         * False for presence changes, so choosing a status shows no blocking dialog.
         */
        private boolean showProgress;
        /**
         * Filled in doInBackground and read in onUpdateResult; for an avatar it becomes the bundle
         * passed to notifyProfileChanged.
         */
        private Bundle resultBundle;

        public UpdateInfoTask(InfoType infoType, boolean showProgress) {
            this.infoType = infoType;
            this.showProgress = showProgress;
            this.resultBundle = new Bundle();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is always created but shown only when requested, so the dismiss check in
            // onUpdateResult always has an object to test.
            progressDialog = new ProgressDialog(ScreenUserManager.this);
            progressDialog.setMessage(getString(R.string.updating_info));
            progressDialog.setCancelable(false);
            if (this.showProgress) {
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Bundle... params) {
            int i;
            if (params.length > 0) {
                this.args = params[0];
            }
            // An avatar update uploads the local file from the "avatar" key. A removal, with
            // update=false, calls uploadAvatar with an empty path and false. A null URL from
            // either call counts as failure.
            if (infoType == InfoType.Avatar) {
                String avatarUrl;
                if (args.getBoolean("update")) {
                    avatarUrl =
                            userManager.uploadAvatar(args.getString("avatar"), true);
                } else {
                    avatarUrl = userManager.uploadAvatar("", false);
                }

                resultBundle.putString("info", "avatar");
                resultBundle.putString("avatar", avatarUrl);

                return (avatarUrl == null ? 100 : 0);

            } else if (infoType == InfoType.PresenceStatus) {
                // Presence and quick message changes call the SIP service and fall through to
                // return 0 unconditionally.
                AppEngine.getInstance().getSipService().setPresenceStatus(
                        NgnPresenceStatus.valueOf(args.getString("presence")));
            } else if (infoType == InfoType.QuickMessage) {
                AppEngine.getInstance().getSipService().setQuickMessage(
                        args.getString("quick_message"));
            } else if (infoType == InfoType.Gender) {
                // Converts the dialog index back to the stored code, the inverse of refreshGender:
                // index 0 gives "1", index 1 gives "2", and any other index gives "0". For
                // example, choosing the second entry stores gender 2.
                String val = "0";
                if (args.getInt("gender") == 0) {
                    val = "1";
                } else if (args.getInt("gender") == 1) {
                    val = "2";
                }
                resultBundle.putString("info", "gender");
                resultBundle.putInt("gender", Integer.parseInt(val));
                // Only the gender argument is passed; every other field is null. The boolean
                // outcome becomes 0 or 100.
                if (userManager.updateProfile(null, null, val, null, null, null, null, null)) {
                    i = 0;
                } else {
                    i = 100;
                }
                return Integer.valueOf(i);
            }
            return Integer.valueOf(0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onUpdateResult(result);
        }

        /**
         * Called from onPostExecute, so it runs on the UI thread. Only avatar, presence and quick
         * message results change local state, and each does so only when the result is 0.
         */
        protected void onUpdateResult(Integer result) {
            super.onPostExecute(result);

            if (infoType == InfoType.Avatar) {
                if (result == 0) {
                    // On a successful avatar change the new URL, or the value returned for a
                    // removal, is stored in the shared profile, observers are notified with
                    // info_changed set, and the profile is saved. This screen is one of those
                    // observers.
                    currentUser.setAvatar(resultBundle.getString("avatar"));
                    resultBundle.putBoolean("info_changed", true);
                    userManager.notifyProfileChanged(resultBundle);
                    userManager.saveProfile();
                }
            } else if (infoType == InfoType.PresenceStatus) {
                if (result.intValue() == 0) {
                    refreshPresence();
                }
            } else if (infoType == InfoType.QuickMessage) {
                if (result.intValue() == 0) {
                    refreshQuickMessage();
                }
            } else if (infoType == InfoType.Gender) {
                if (result.intValue() == 0) {
                    // Nothing to do here for gender.
                }
            }

            // Checks whether the dialog is still up before dismissing it; it is not up when
            // showProgress was false.
            boolean hasDialog = progressDialog != null;
            if (progressDialog.isShowing() & hasDialog) {
                progressDialog.dismiss();
            }
        }
    }

    private void showGenderDialog() {
        AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.sex);
        // The dialog opens with the index refreshGender recorded, and the tapped index is
        // submitted as is. It also becomes the new genderIndex immediately, before the update
        // finishes.
        dialogBuilder.setSingleChoiceItems(getResources().getStringArray(R.array.gender),
                this.genderIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("gender", which);
                        submitInfo(InfoType.Gender, bundle, true);
                        ScreenUserManager.this.genderIndex = which;
                        dialog.dismiss();
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * Lets the user pick one of four statuses. The adapter marks the current status with a visible
     * checked box, and the choice is sent both as an XMPP presence packet and to the SIP service.
     */
    private void showPresenceDialog() {
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.presence));
        final NgnPresenceStatus[] statusList2 =
            {NgnPresenceStatus.Online,
                    NgnPresenceStatus.Away,
                    NgnPresenceStatus.Busy,
                    NgnPresenceStatus.Invisible};

        // Finds the position of the current status in the list, or 0 when it is not one of the
        // four, as with Offline. For example, Busy gives 2.
        int i = 0;
        NgnPresenceStatus currentStatus = AppEngine.getInstance().getSipService().getPresenceStatus();
        while (true) {
            if (i < statusList2.length) {
                if (statusList2[i] == currentStatus) {
                    break;
                }
                i++;
            } else {
                i = 0;
                break;
            }
        }
        final int selected = i;
        final NgnPresenceStatus[] finalStatusList = statusList2;
        ListAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return finalStatusList.length;
            }

            @Override
            public Object getItem(int position) {
                return getStatus(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when the list passes one, and inflates a row layout only when
                // it is null.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ScreenUserManager.this)
                        .inflate(R.layout.view_simple_presence_item, null);
                }
                NgnPresenceStatus status = getStatus(position);
                ((ImageView) convertView.findViewById(R.id.icon))
                    .setImageResource(UiHelper.getPresenceIconRes(status));
                ((TextView) convertView.findViewById(R.id.text))
                    .setText(UiHelper.getPresenceLabelRes(status));
                CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
                // Only the current status row shows a checked box. Other rows keep theirs
                // invisible rather than gone, so every row has the same width.
                if (position == selected) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(true);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            public NgnPresenceStatus getStatus(int position) {
                return finalStatusList[position];
            }
        };
        dialogBuilder.setSingleChoiceItems(listAdapter, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Online maps to an available presence. Busy and Away map to available
                        // with the dnd or away mode, and Invisible and Offline to unavailable. Any
                        // other status keeps the unavailable presence created first.
                        NgnPresenceStatus status = finalStatusList[which];
                        Presence mPresence = new Presence(Presence.Type.unavailable);
                        if (NgnPresenceStatus.Online == status) {
                            mPresence = new Presence(Presence.Type.available);
                        } else if (NgnPresenceStatus.Offline == status) {
                            mPresence = new Presence(Presence.Type.unavailable);
                        } else if (NgnPresenceStatus.Busy == status) {
                            mPresence =
                                    new Presence(Presence.Type.available, "", 0, Presence.Mode.dnd);
                        } else if (NgnPresenceStatus.Away == status) {
                            mPresence =
                                    new Presence(Presence.Type.available, "", 0, Presence.Mode.away);
                        }  else if (NgnPresenceStatus.Invisible == status) {
                            mPresence =
                                    new Presence(Presence.Type.unavailable);
                        }
                        // The packet goes out directly, and the SIP side is updated separately
                        // through the PresenceStatus task, without a progress dialog.
                        IMService.sendPacket(mPresence);
                        Bundle bundle = new Bundle();
                        bundle.putString("presence", finalStatusList[which].name());
                        submitInfo(InfoType.PresenceStatus, bundle, false);
                        dialog.dismiss();
                    }
                });

        dialogBuilder.setNegativeButton(getString(R.string.string_cancel), null);
        dialogBuilder.create().show();
    }

    /**
     * Shared by every row wired in initViews and by the avatar image; each view id decides whether
     * a dialog or another screen opens.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rlAvatar) {
                showAvatarDialog();
            } else if (id == R.id.rlSex) {
                showGenderDialog();
            } else if (id == R.id.rlStatus) {
                showPresenceDialog();
            } else if (id == R.id.rlEmail) {
                // Email, name and phone number all use the same edit screen, told apart by the
                // InfoType name in "type". A null current value is sent as an empty string.
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateEmail.class);
                intent.putExtra("type", InfoType.Email.name());
                String email = currentUser.getEmail();
                intent.putExtra("value", email == null ? "" : email);
                startActivity(intent);

            } else if (id == R.id.rlName) {
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateEmail.class);
                intent.putExtra("type", InfoType.DisplayName.name());
                String name = currentUser.getName();
                intent.putExtra("value", name == null ? "" : name);
                startActivity(intent);
            } else if (id == R.id.rlLocation) {
                // Passes the current state and city to the location editor.
                Intent local = new Intent(ScreenUserManager.this, ScreenUserUpdateLocation_ChinaMobile.class);
                local.putExtra("state", currentUser.getState());
                local.putExtra("city", currentUser.getCity());
                startActivity(local);
            } else if (id == R.id.contact_item_avatar) {
                // The enlarged view opens only when an avatar URL is set.
                if (!TextUtils.isEmpty(currentUser.getAvatar())) {
                    showEnlargedAvatar();
                }
            } else if (id == R.id.rlPhoneNumber) {
                Intent intent = new Intent(ScreenUserManager.this, ScreenUserUpdateEmail.class);
                intent.putExtra("type", InfoType.PhoneNumber.name());
                String phoneNumber = currentUser.getPhoneNumber();
                intent.putExtra("value", phoneNumber == null ? "" : phoneNumber);
                startActivity(intent);
            } else if (id == R.id.tvQrCode) {
                // The QR screens can only be reached from debug builds, since initViews hides
                // these entries otherwise.
                startScreen(v.getContext(), ScreenQRCode.class);
            } else if (id == R.id.tvQrWifiCode) {
                startScreen(v.getContext(), ScreenWifiQRCode.class);
            }
        }
    };
}
