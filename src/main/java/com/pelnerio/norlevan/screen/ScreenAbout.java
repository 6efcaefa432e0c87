/*
 * About screen that shows version text, hides or wires the update button and the client company
 * label according to project flags, and can open the public information screen. Tapping the update
 * button checks the network first. It then shows a notice if a download is already running, or
 * else asks the shared UpdateManager to check for an update. Tapping the icon three or more times
 * shows a long toast with project settings and device build fields.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.service.UpdateManager;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

public class ScreenAbout extends BaseScreen implements View.OnClickListener {
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_about);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        updateManager = UpdateManager.getInstance(this);
        // Clears the manager's dialog-showing flag each time this screen is created.
        updateManager.setDialogShowing(false);
        View vUpdate = findViewById(R.id.btUpdate);
        // A hidden button gets no click listener, so the btUpdate branch in onClick only runs when
        // the button is shown.
        if (EsfpProject.isUpdateHidden()) {
            vUpdate.setVisibility(View.GONE);
        } else {
            vUpdate.setOnClickListener(this);
        }

        findViewById(R.id.icon).setOnClickListener(this);

        if (EsfpProject.hasPublicInformation()) {
            TextView tvPublicInformation = (TextView) findViewById(R.id.txtPublicInformation);
            tvPublicInformation.setVisibility(View.VISIBLE);
            tvPublicInformation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseScreen.startScreen(getActivity(), ScreenPublicInformation.class);
                }
            });
        }

        showVersionInformation((TextView) findViewById(R.id.tvAbout));


        TextView aboutClientCompany = (TextView) findViewById(R.id.about_client_company);

        if (EsfpProject.isClientCompanyHidden()) {
            // INVISIBLE, unlike GONE, keeps the label's space in the layout.
            aboutClientCompany.setVisibility(View.INVISIBLE);
        }
    }

    private void showVersionInformation(TextView tvAbout) {
        String releaseDate = "2018-04-25";
        try {
            // If parsing throws, the raw literal assigned above stays as the shown release date.
            releaseDate = DateTimeUtils.parseDate("2018-04-25", "-", true);
        } catch (Exception ex) { //do nothing
        }
        // The store flag appends a Google Play marker to the version string before it fills the
        // format's first slot.
        tvAbout.setText(
                String.format(
                        getString(R.string.version_information), "3.1.29" + (EsfpProject.store ? " (Google Play)" : ""), releaseDate));
    }

    /**
     * Never reset, so once it reaches three, every further tap shows the diagnostics toast again.
     */
    int iconClickCount = 0;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btUpdate) {
            boolean netState = NetworkUtils.isNetworkAvailableWithToast(this, true);
            if (!netState) {
                return;
            }
            // While a download runs, a notice naming the app takes the place of a new update check
            // and the method returns.
            if (updateManager.isDownloading()) {
                new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setMessage(String.format(getString(R.string.downloading_norlevan_inprogress), getString(R.string.app_name)))
                .setPositiveButton(getString(R.string.string_close_dialog), null).show();
                return;
            }
            updateManager.checkForUpdate(true);
        } else if (id == R.id.icon) {
            iconClickCount++;
            if (iconClickCount >= 3) {
                UiHelper.showToast(this, "Project configuration: project = " + EsfpProject.project + ", appCode = "
                + EsfpProject.appCode + ", release = " + EsfpProject.release + ", store = " + EsfpProject.store + "\nBuild: model=" + Build.MODEL
                + ", manufacture=" + Build.MANUFACTURER + ", brand=" + Build.BRAND + Build.VERSION.CODENAME + ", device=" + Build.DEVICE + ", product="
                + Build.PRODUCT + ", type=" + Build.TYPE + ", release=" + Build.VERSION.RELEASE + ", sdk=" + Build.VERSION.SDK + ", sdk-int="
                + Build.VERSION.SDK_INT, Toast.LENGTH_LONG);
            }
        }
    }

}
