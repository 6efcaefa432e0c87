/*
 * Builds a QR code for joining the Wi-Fi network the device is connected to. onCreate sizes the QR
 * view, makes the network label open a list of scanned network names, and makes the create button
 * open a password dialog. It also registers for network_changed broadcasts, whose connected flag
 * drives updateWifiState. When connected, earlier QR files for the SSID are found on disk and
 * shown with Picasso. A submitted password becomes a wifi URI carrying ssid, password and security
 * mode; QrCodeUtils.QrCodeTask renders it, and the resulting file path is cached by QR file name.
 */
package com.pelnerio.norlevan.screen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.QrCodeUtils;
import com.pelnerio.norlevan.util.UiHelper;
import com.squareup.picasso.Picasso;

import org.norlevan.ngn.model.WifiSecurityType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenWifiQRCode extends BaseScreen {
	boolean scanning;
	ImageView qrImageView;

	/**
	 * Side length in pixels chosen by resizeQrImage.
	 */
	private int qrSize;

	TextView wifiNameView;
	Button createButton;

	WifiListDialog wifiListDialog;
	PasswordDialog passwordDialog;

	/**
	 * Maps a QR file name to its absolute path; findCachedQr fills it from disk, successful
	 * generations add to it, and getCachedQrPath reads it by QrCodeUtils.wifiQrFileName(ssid).
	 */
	Map<String, String> qrFileCache = new HashMap<String, String>();

	BroadcastReceiver networkReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_create_wifi_qr_code);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		qrImageView = (ImageView) this.findViewById(R.id.ivQR);
		wifiNameView = (TextView) this.findViewById(R.id.tvWifi);
		createButton = (Button) findViewById(R.id.btnCreateQRCode);

		wifiListDialog = new WifiListDialog(this);

		// Changes the layout params before the first layout pass, so the view is drawn at the new
		// square size.
		resizeQrImage();

		wifiNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanForWifi();
			}
		});

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasswordDialog();
			}
		});

		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra counts as disconnected.
				boolean connected = intent.getBooleanExtra("connected", false);
				updateWifiState(connected);
			}
		};
		IntentFilter filter = new IntentFilter("network_changed");
		UiHelper.registerAppReceiver(this, networkReceiver, filter);

		// Sets the initial UI from the current network state, since no broadcast may arrive while
		// the screen is open.
		updateWifiState(NetworkUtils.isNetworkAvailableWithToast(this, false));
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

		if (wifiListDialog != null)
			wifiListDialog.dismiss();

		if (passwordDialog != null)
			passwordDialog.dismiss();

		if (networkReceiver != null)
			unregisterReceiver(networkReceiver);
	}

	/**
	 * When connected, shows the SSID, or an unknown placeholder with no cache lookup if it is
	 * empty. When disconnected, hides create, makes the label unclickable and closes an open
	 * password dialog.
	 */
	private void updateWifiState(boolean connected) {
		if (connected) {
			String ssid = getCurrentSsid();
			if (TextUtils.isEmpty(ssid)) {
				ssid = getString(R.string.unknown);
			} else {
				// Must run before the lookup below so that QR files from earlier sessions are
				// found.
				findCachedQr(ssid);

				String qrFile = getCachedQrPath(ssid);
				if (!TextUtils.isEmpty(qrFile)) {
					Picasso.with(getApplicationContext()).load(new File(qrFile)).into(qrImageView);
				}
			}

			wifiNameView.setText(ssid);

			Drawable drawable = getResources().getDrawable(R.drawable.ic_selector_light);
			wifiNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			wifiNameView.setVisibility(View.VISIBLE);
			createButton.setVisibility(View.VISIBLE);
			wifiNameView.setClickable(true);
		} else {
			wifiNameView.setCompoundDrawables(null, null, null, null);
			wifiNameView.setText(R.string.no_connection);
			createButton.setVisibility(View.INVISIBLE);
			wifiNameView.setClickable(false);

			if ((passwordDialog != null) && passwordDialog.isShowing()) {
				passwordDialog.dismiss();
			}
		}
	}

	/**
	 * Each call replaces the listener; a selection only changes the label text, which the next
	 * password dialog and QR then use.
	 */
	private void showWifiList(List<String> wifis) {
		if (wifiListDialog.isShowing())
			wifiListDialog.dismiss();

		wifiListDialog.listener = new OnInputListener() {
			@Override
			public void onInput(String input) {
				wifiNameView.setText(input);
			}
		};

		wifiListDialog.showList(wifis);
	}

	/**
	 * Created once and reused; on reuse the title is refreshed from the label, which is safe
	 * because titleView exists after the first show ran onCreate.
	 */
	private void showPasswordDialog() {
		if (passwordDialog == null) {
			passwordDialog = new PasswordDialog(this, wifiNameView.getText().toString());
		} else {
			passwordDialog.titleView.setText(wifiNameView.getText().toString());
		}


		if (passwordDialog.isShowing())
			passwordDialog.dismiss();

		passwordDialog.listener = new OnInputListener() {
			@Override
			public void onInput(String input) {
				// The label is read at submit time, so a network chosen from the list after the
				// dialog opened is still used.
				final String ssid = wifiNameView.getText().toString();
				String mode = getWifiSecurity(ssid);

				Uri uri = buildQrUri(ssid, input, mode);

				QrCodeUtils.QrCodeTask task = new QrCodeUtils.QrCodeTask();
				task.listener = new QrCodeUtils.QrResultListener() {
					@Override
					public void onResult(String filePath) {
						if (!TextUtils.isEmpty(filePath)) {
							String qrFileName = QrCodeUtils.wifiQrFileName(ssid);
							// Cached under the same name that getCachedQrPath derives, so
							// returning to this network shows the new code.
							qrFileCache.put(qrFileName, filePath);

							Picasso.with(getApplicationContext()).load(new File(filePath)).into(qrImageView);
						}
					}
				};
				task.execute(new Uri[]{uri});

			}
		};

		passwordDialog.show();
	}

	/**
	 * Query values are encoded by Uri.Builder: ssid Home, password abc and mode WPA2 give a URI
	 * with authority wifi and query ssid=Home&password=abc&mode=WPA2.
	 */
	private Uri buildQrUri(String ssid, String password, String mode) {
		Uri.Builder builder = new Uri.Builder();

		builder.scheme("facepro");
		builder.authority("wifi");

		builder.appendQueryParameter("ssid", ssid);
		builder.appendQueryParameter("password", password);
		builder.appendQueryParameter("mode", mode);

		Uri uri = builder.build();

		return uri;
	}

	private String getWifiSecurity(String ssid) {
		WifiManager wifimanager = (WifiManager) ScreenWifiQRCode.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Uses the results of the last system scan; no new scan is started here.
		List<ScanResult> networks = wifimanager.getScanResults();

		if (networks != null && !networks.isEmpty()) {
			for (ScanResult network : networks) {
				// Exact match, first hit wins. With no scan results or no match, WPA2 is
				// returned.
				if (ssid.equals(network.SSID)) {
					return WifiSecurityType.detectSecurityType(network);
				}
			}
		}

		// return default
		return "WPA2";
	}

	/**
	 * Uses a substring match, so files of other networks whose names contain this SSID are added
	 * too; lookups by exact file name are unaffected.
	 */
	private void findCachedQr(String ssid) {
		File[] qrFiles = listQrFiles();

		if (qrFiles.length > 0) {
			for (int i = 0; i < qrFiles.length; i++) {
				if (qrFiles[i].getName().contains(ssid))
					qrFileCache.put(qrFiles[i].getName(), qrFiles[i].getAbsolutePath());
			}
		}
	}

	public File[] listQrFiles() {
		File[] files = new File(QrCodeUtils.WIFI_QR_DIR).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				boolean isQr = file.getName().contains("_qrcode");
				return file.isFile() && !file.isDirectory() && isQr;
			}
		});

		// listFiles returns null when the directory is missing or unreadable, which becomes an
		// empty array here.
		if (files == null)
			return new File[0];

		return files;
	}

	private String getCachedQrPath(String ssid) {
		String qrName = QrCodeUtils.wifiQrFileName(ssid);
		return qrFileCache.get(qrName);
	}

	/**
	 * Makes the QR view a square of two thirds of the shorter screen side: a 1080x1920 screen
	 * gives 720 px.
	 */
	private void resizeQrImage() {
		if (qrImageView.getLayoutParams() != null) {
			ScreenSize screenSize = UiHelper.getScreenInfo(AppConfig.getAppContext());
			int screenWidth = screenSize.width;
			int screenHeight = screenSize.height;

			int smallerSize;
			if (screenWidth < screenHeight)
				smallerSize = screenWidth * 2 / 3;
			else
				smallerSize = screenHeight * 2 / 3;

			qrImageView.getLayoutParams().height = smallerSize;
			qrImageView.getLayoutParams().width = smallerSize;
			qrSize = smallerSize;
		}
	}

	private String getCurrentSsid() {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo conn = wm.getConnectionInfo();

		// Quotes around the SSID are stripped so it matches scan results and QR file names.
		if (conn != null)
			return conn.getSSID().replace("\"", "");
		else
			return null;
	}

	/**
	 * Works from cached scan results only. If there are none, it turns Wi-Fi on when it is off and
	 * shows nothing, so a later tap is needed; results that are all unnamed also show no list.
	 */
	private void scanForWifi() {
		scanning = true;
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> wifiScanResults = wm.getScanResults();
		List<String> ssids = new ArrayList<String>();

		if (wifiScanResults == null || wifiScanResults.isEmpty()) {
			if (!wm.isWifiEnabled())
				wm.setWifiEnabled(true);

		} else {
			for (ScanResult res : wifiScanResults) {
				if (!TextUtils.isEmpty(res.SSID))
					ssids.add(res.SSID);
			}

			if (!ssids.isEmpty())
				showWifiList(ssids);

			scanning = false;
		}

	}

	public static class PasswordDialog extends Dialog {
		String ssid;
        OnInputListener listener;
		EditText passwordInput;
		TextView titleView;

			public PasswordDialog(Context context, String ssid) {
               super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
				this.ssid = ssid;
			}

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_input_wifi_password);

				passwordInput = (EditText) findViewById(R.id.edt);
				titleView = (TextView) findViewById(R.id.title);

				titleView.setText(ssid);

				findViewById(R.id.btUpdate).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Editable input = passwordInput.getEditableText();
						String password = input.toString();
						// An empty password is ignored and the dialog stays open.
						if (!TextUtils.isEmpty(password) && listener != null) {
							listener.onInput(password);
							dismiss();
						}
					}
				});
			}

			@Override
			public void show() {
				super.show();

				// Set after super.show because the window is sized only once the dialog is
				// showing.
				getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

				// Every show clears the field.
				passwordInput.setText("");

				passwordInput.requestFocus();

				// auto show keyboard
				InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open when the field does not already have the input
				// method.
				if (!m.isActive(passwordInput)) {
					m.toggleSoftInputFromWindow(passwordInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 1);
				}
			}
		}

	public static class WifiListDialog extends Dialog {
		OnInputListener listener;
		ListView listView;
		ArrayAdapter<String> adapter;



		public WifiListDialog(Context context) {
			super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_add_wifi);

			listView = (ListView) this.findViewById(android.R.id.list);
			adapter = new ArrayAdapter<String>(this.getContext(), R.layout.view_simple_text_item, android.R.id.text1, new ArrayList<String>());
			listView.setAdapter(adapter);
		}

		/**
		 * show comes first because it runs onCreate, which creates the adapter; populate does
		 * nothing while the adapter is null.
		 */
		public void showList(final List<String> ssids) {
			this.show();
			populate(ssids);

		}

		public void populate(final List<String> ssids) {
			if (adapter == null)
				return;

			adapter.clear();

			adapter.addAll(ssids);
			adapter.notifyDataSetChanged();

			// Lists longer than 5 are capped at 5 rows, measured from the first row: 8 networks
			// with 48 px rows give a 240 px list. Shorter lists keep the layout height.
			final int MAX_VISIBLE_ITEMS = 5;
			if (ssids.size() > MAX_VISIBLE_ITEMS) {
				View listItem = adapter.getView(0, null, listView);
				listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				int totalItemsHeight = listItem.getMeasuredHeight() * MAX_VISIBLE_ITEMS;
				listView.getLayoutParams().height = totalItemsHeight;

			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Uses the list passed to this populate call, which matches the adapter
					// contents.
					final String ssid = ssids.get(position);
					if (listener != null) {
						listener.onInput(ssid);
						dismiss();
					}
				}
			});
		}
	}

	/**
	 * Lets both dialogs report the chosen SSID or password back to the activity.
	 */
	public interface OnInputListener {
		void onInput(String text);
	}
}
