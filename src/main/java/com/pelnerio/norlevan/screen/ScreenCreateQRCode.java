/*
 * Collects an id and password, keeps the create button enabled only while both fields hold
 * non-whitespace text, and on click passes both plus the OAUTH_SERVER config value to
 * QrCodeUtils.buildLoginUri. The resulting Uri is run through a QrCodeUtils.QrCodeTask. When the
 * task reports a non-empty string, the screen returns it to its caller under the "info" extra with
 * RESULT_OK and closes. The shared inputWatcher tracks validity in formValid.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.util.QrCodeUtils;

public class ScreenCreateQRCode extends BaseScreen {

	private EditText idField;
	private EditText passwordField;
	private Button createButton;

	/**
	 * Mirrors the button's enabled state; it starts false to match the setEnabled(false) call in
	 * onCreate.
	 */
	boolean formValid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_input_qrcode_info);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		idField = (EditText) this.findViewById(R.id.edtId);
		passwordField = (EditText) this.findViewById(R.id.edtPassword);
		createButton = (Button) this.findViewById(R.id.btnCreateQRCode);
		// The watcher only runs on edits, so the button must start disabled while both fields are
		// still empty.
		createButton.setEnabled(false);

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = QrCodeUtils.buildLoginUri(idField.getEditableText().toString(),
						passwordField.getEditableText().toString(),
						AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", ""));

				QrCodeUtils.QrCodeTask task = new QrCodeUtils.QrCodeTask();
				task.listener = new QrCodeUtils.QrResultListener() {
					@Override
					public void onResult(String result) {
						// A null or empty result leaves the screen open with no result set, so the
						// user can press create again.
						if(!TextUtils.isEmpty(result)) {
							Intent data = new Intent();
							data.putExtra("info", result);
							setResult(Activity.RESULT_OK, data);
							finish();
						}
					}
				};
				task.execute(new Uri[]{uri});
			}
		});

		idField.addTextChangedListener(inputWatcher);
		passwordField.addTextChangedListener(inputWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard only when idField is not already the active input target.
		if(!imm.isActive(idField)) {
			imm.toggleSoftInputFromWindow(idField.getApplicationWindowToken(), 2, 1);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				// Returning false lets other handlers process items this screen does not handle.
				return false;
		}
	}

	private TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Trimming makes whitespace count as empty: id "a" with password " " is invalid, so
			// the button stays disabled.
			final boolean valid = idField.getText().toString().trim().length() > 0 &&
					passwordField.getText().toString().trim().length() > 0;
			// Comparing with formValid means setEnabled runs only when validity flips, not on
			// every keystroke.
			if (valid && (formValid == false)) {
				formValid = true;
				createButton.setEnabled(true);
			} else if(valid == false && formValid) {
				formValid = false;
				createButton.setEnabled(false);
			}
		}
	};
}
