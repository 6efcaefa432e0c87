/*
 * Base for fragment-hosting screens. Each lifecycle callback records a state code for the screen
 * id through Main.saveState: 1 for create, 2 for start, 3 for resume, 4 for pause, 8 for stop and
 * 9 for destroy. Resume and pause also mark the app as in the foreground or the background. On
 * resume, the engine is told about the screen when a network is available, unless skipReconnect is
 * set.
 */
package com.pelnerio.norlevan.screen;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.util.NetworkUtils;

public class FragmentBaseScreen extends FragmentActivity {


	/**
	 * This is set only by the constructor. Subclasses need a public no-argument constructor that
	 * passes a type and an id, because the platform creates activities that way.
	 */
	protected final BaseScreen.SCREEN_TYPE screenType;
	protected String screenId;
	protected Dialog dialog;
	/**
	 * When true, onResume skips the network check and the engine call.
	 */
	protected boolean skipReconnect;

	/**
	 * Constructor for creating instance of the screen.
	 * 
	 * @param type
	 *            : the screen type.
	 * @param id
	 *            : the screen Id.
	 * 
	 */
	protected FragmentBaseScreen(BaseScreen.SCREEN_TYPE type, String id) {
		this.screenType = type;
		this.screenId = id;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.saveState(this.getScreenId(), 1);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Main.saveState(this.getScreenId(), 2);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NorleVan.markForeground();
		Main.saveState(this.getScreenId(), 3);
		
		// The network check comes second, so a set skipReconnect skips it completely.
		if (!skipReconnect && NetworkUtils.isNetworkAvailableWithToast(this, false)) {
			getCore().onScreenResumed(getScreenId());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NorleVan.markBackground();
		Main.saveState(this.getScreenId(), 4);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismiss the dialog if it's visible
		if (dialog != null) {
			dialog.dismiss();
		}
		// The state is saved after the dialog is dismissed, unlike the other callbacks, where it
		// comes right after the superclass call.
		Main.saveState(this.getScreenId(), 8);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Main.saveState(this.getScreenId(), 9);

	}
	
	public String getScreenId() {
		return screenId;
	}
	
	protected AppEngine getCore() {
		return AppEngine.getInstance();
	}
	

}
