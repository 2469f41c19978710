/*
 * Hosts a single purchase flow for the Unity side. It reads the key, SKU and Unity receiver name
 * from its launching intent and starts the purchase through the plugin's shared helper. It passes
 * its activity result to that helper, then closes and tells Unity it is gone.
 */
package com.lorvilix.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.example.inapppurchasepackageandroidforcoinshooter.R;
import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class ActivityForInAppPurchase extends Activity{

	public static final String EXTRA_STRING_PARAM1 = "basekey";
	public static final String EXTRA_STRING_PARAM3 = "SKU";
	public static final String EXTRA_STRING_PARAM4 = "nameOfManagerClass";
	static  String EXTRA_INT_PARAM3 = "101";
	
	String Mybase64EncodedPublicKey;
	String data;
	String debugTAG = "lorvilix";
	
	int requestCode = 100;
	String nameOfManagerClassInUnity;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are written by PluginForInAppPurchase.purchaseItem under the same key
		// strings.
		Mybase64EncodedPublicKey = getIntent().getExtras().getString(EXTRA_STRING_PARAM1);
		
		data = getIntent().getExtras().getString(EXTRA_STRING_PARAM3);
		
		nameOfManagerClassInUnity = getIntent().getExtras().getString(EXTRA_STRING_PARAM4);
		

		// The plugin starts this activity only when its helper exists.
		purchaseItem(data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The activity finishes in both branches, so each launch handles exactly one attempt; the
		// outcome reaches Unity through the plugin's purchase listener.
		if (!PluginForInAppPurchase.instance().getHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			finish();
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Runs after every finish() above.
		UnityPlayer.UnitySendMessage(nameOfManagerClassInUnity, "onDestroyedActivityForInAppPurchase", "mHelperDisposed");
	}
	public void setManagerClassNameInUnity(String managerClassName){
		nameOfManagerClassInUnity = managerClassName;
	}
	public void purchaseItem(String SKU){
		 // The helper matches requestCode 100 in handleActivityResult; the last argument is a
		 // fixed developer payload.
		 PluginForInAppPurchase.instance().getHelper().launchPurchaseFlow(this, SKU, requestCode,
				 PluginForInAppPurchase.instance().getPurchaseFinishedListener(), "testCodeThatContainsUserInformation");
	}
}
