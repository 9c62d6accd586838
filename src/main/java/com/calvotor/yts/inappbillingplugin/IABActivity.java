/*
 * Runs one in-app purchase. It reads the sku and developerPayload extras, starts the purchase flow
 * on the IabHelper held by InAppBillingPlugin, reports the outcome to the Unity receiver as a JSON
 * string, and finishes. The billing result reaches onActivityResult, which hands it to the helper;
 * the helper then calls mPurchaseFinishedListener.
 */
package com.calvotor.yts.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvotor.yts.inappbillingplugin.util.IabHelper;
import com.calvotor.yts.inappbillingplugin.util.IabResult;
import com.calvotor.yts.inappbillingplugin.util.Purchase;
import com.unity3d.player.UnityPlayer;

//Activity for Purchasing IAB.
public class IABActivity extends Activity {
	
	String mDebugTag = "IABActivity";
	
	// The helper object
	// (The helper object is already created in the caller)
	
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase

	String sku;
	String developerPayload;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Create intent and get extra data
		Intent intent = getIntent();
		sku = intent.getStringExtra("sku");
		developerPayload = intent.getStringExtra("developerPayload");
		
		// The helper is created and set up outside this activity and must be ready before the
		// activity starts.
		InAppBillingPlugin.getHelper().launchPurchaseFlow(this, sku, RC_REQUEST,
				mPurchaseFinishedListener, developerPayload);
	}
	
	// Listener that's called when we finish a purchase flow
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				// For example, a result with response 1 and message User canceled produces
				// {"response":1,"message":"User canceled"}.
				String errorStr =
						"{\"response\":" +
								result.getResponse() +
								",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call IABReceiver.purchaseFailed(" + errorStr + ")");
				UnityPlayer.UnitySendMessage
				(InAppBillingPlugin.getReceiver(), "purchaseFailed", errorStr);
				IABActivity.this.finish();
				return;
			}

			logDebug("Purchase successful.");

			// Add Purchase data to the cache
			InAppBillingPlugin.addPurchaseCache(purchase);
			
			// Call Unity Method.
			String successStr =
					"{\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"") + "\",\"signature\":\"" + purchase.getSignature() + "\"}";
			logDebug("call IABReceiver.purchaseSucceeded(" + successStr + ")");
			UnityPlayer.UnitySendMessage
			(InAppBillingPlugin.getReceiver(), "purchaseSucceeded", successStr);
			
			IABActivity.this.finish();
			return;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// handleActivityResult returns true when the result matches its pending purchase request;
		// it then calls the listener. Any other result goes to the default handling.
		if (!InAppBillingPlugin.getHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			logDebug("onActivityResult handled by IABUtil.");
		}
	}

	void logDebug(String msg) {
		// Logging is controlled by a switch held in InAppBillingPlugin, shared with the rest of
		// the billing plugin.
		if(InAppBillingPlugin.getEnableLogging()) {
			Log.d(mDebugTag, msg);
		}
	}
}
