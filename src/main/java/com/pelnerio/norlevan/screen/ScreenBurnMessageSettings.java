/*
 * Edits the burn-message setting for the contact whose jid comes from the jid intent extra. The
 * checkbox writes to the shared ChatSettings at once and makes the delay row clickable only while
 * it is checked. The row opens a list dialog of delay labels.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.service.ChatSettings;

public class ScreenBurnMessageSettings extends BaseScreen {

    private CheckBox enableCheckBox;
    private TextView stateText;
    private TextView delayValueText;
    private String[] delayOptions;
    /**
     * Both arrays come from resources and are indexed by the same dialog position, so they must
     * keep the same length and order.
     */
    private int[] delayValues;

    private ChatSettings burnMessageManager;
    private String contactJid;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.screen_burn_message_settings);

        burnMessageManager = ChatSettings.getInstance();
        contactJid = getIntent().getStringExtra("jid");

        delayOptions = getResources().getStringArray(R.array.delay_burn_message_options);
        delayValues = getResources().getIntArray(R.array.delay_burn_message_option_values);

        stateText = (TextView) findViewById(R.id.textView1);
        delayValueText = (TextView) findViewById(R.id.tvValue);
        enableCheckBox = (CheckBox)findViewById(R.id.chb_enable);
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle updates the On/Off text and the row's clickability, so a delay can
                // only be chosen while burn is on.
                stateText.setText(isChecked?R.string.text_on:R.string.text_off);
                ((ViewGroup)delayValueText.getParent()).setClickable(isChecked);
                if (isChecked) {
                    burnMessageManager.addBurn(contactJid, true);
                } else {
                    burnMessageManager.removeBurn(contactJid, true);
                }
            }
        });

        ((ViewGroup)delayValueText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelayOptions();
            }
        });

        boolean isBurn = burnMessageManager.isBurn(contactJid);

        // The listener is already attached, so when isBurn is true this call fires it and addBurn
        // runs once more for the contact.
        enableCheckBox.setChecked(isBurn);
        ((ViewGroup)delayValueText.getParent()).setClickable(isBurn);
        stateText.setText(isBurn?R.string.text_on:R.string.text_off);
        // The label starts at the first option each time the screen opens.
        delayValueText.setText(delayOptions[0]);
    }

    private void showDelayOptions() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.options)
                .setItems(R.array.delay_burn_message_options , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same resource array that filled delayOptions, so the
                        // label matches the tapped item.
                        delayValueText.setText(delayOptions[which]);
                        onDelaySelected(which);
                    }
                });
        // Create the AlertDialog
        dialog = builder.create();
        dialog.show();
    }

    private void onDelaySelected(int which) {
        int readDelay = delayValues[which];
    }
}
