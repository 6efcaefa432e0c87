/*
 * Offers sign-up options and relays a successful e-mail sign-up to whichever screen launched this
 * one. The e-mail button opens ScreenSignUpEmail for a result, and a RESULT_OK reply is handed
 * back unchanged before this screen finishes. Back finishes the screen.
 */
package com.pelnerio.norlevan.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelnerio.esfp.R;

public class ScreenSignUp extends BaseScreen {
	
	private static final String TAG = ScreenSignUp.class.getCanonicalName();
	
	Context activity;
	final int type = 1;
	
	public ScreenSignUp(){
		super(SCREEN_TYPE.SIGNUP, TAG);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_signup);
        
		getActionBar().setDisplayHomeAsUpEnabled(true);
		activity = this;
		
		// Both buttons share one listener, but only the e-mail button's id leads anywhere.
		findViewById(R.id.signup_withEmail).setOnClickListener(clickListener);
		findViewById(R.id.signup_withWeibo).setOnClickListener(clickListener);
	}
	
	OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Request code 1 is the one onActivityResult checks for.
			if(id == R.id.signup_withEmail)
				launchScreenForResult(ScreenSignUpEmail.class, 1);
			
			
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The e-mail sign-up result goes on to ScreenSignIn, which signs in with it.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The returned Intent, with its username and password extras, is passed on as is.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
	    switch (keyCode) {
		    // Back is consumed here and closes only this screen.
		    case KeyEvent.KEYCODE_BACK:
		    	finish();
		        return true;
		        
		    default:
		    	return super.onKeyDown(keyCode, e);
	    }
	    
	}// end onkeyDown
}
