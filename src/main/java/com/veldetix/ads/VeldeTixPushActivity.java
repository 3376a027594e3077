/*
 * Opens the destination of a tapped push notification and then closes itself. A click URL from the
 * intent is opened with a view intent; otherwise the activity class passed in the extras is
 * started.
 */
package com.veldetix.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class VeldeTixPushActivity extends Activity implements VeldeTixPrivate
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	    
	    final String url = getIntent().getStringExtra("ad_fresca_click_url");
	    final Class<?> targetActivityClass = (Class<?>) getIntent().getSerializableExtra("ad_fresca_target_class");
	    
	    try{
	    	Intent intent = null;
	    	if(url != null)
	    		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	else
	    		intent = new Intent(this, targetActivityClass);
	    	// CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and removes the
	    	// activities above it.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
	    }catch(Exception e){
	    	Log.w(TAG, e.getMessage());
	    }
		// Runs whether or not starting the activity succeeded, and handlePushNotificationRun is
		// called after it.
		finish();
	    VeldeTixView.handlePushNotificationRun();
	}
}
