/*
 * Wraps the bound billing service. startSetup binds and sets mService, and every later call
 * dereferences it, so the setup listener must have reported success before a purchase, query or
 * consume is started; dispose unbinds and clears it. A purchase takes two steps:
 * launchPurchaseFlow starts the buy screen and stores the request code and listener, and the host
 * activity's onActivityResult must pass its result to handleActivityResult, which parses it into a
 * Purchase. Inventory queries fill an Inventory from getPurchases and, when skus are given, from
 * getSkuDetails, and consumeAsync sends a purchase's token. Every outcome reaches a listener as an
 * IabResult.
 */
package com.calvotor.yts.inappbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service (billing API version 3, in-app items): setup, inventory
 * queries, the purchase flow and consumption. Queries and consumption run off the UI thread and
 * call their listener back on the thread that started them.
 */
public class IabHelper {
	/**
	 * The billing service's success code; IabResult.isSuccess accepts this value and no other.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Negative codes belong to this class and cover failures where no usable service response came
	 * back.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	Context mContext;
	/**
	 * Set when the binding connects and cleared on disconnect or dispose; the purchase, query and
	 * consume paths all use it without a null check.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog = false;
	/**
	 * Request code of the last purchase flow whose buy intent was obtained; handleActivityResult
	 * only answers results with this code.
	 */
	int mRequestCode;
	/**
	 * Kept between launchPurchaseFlow and handleActivityResult, and cleared by dispose.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is not checked here: a purchase's signature goes on to the game with its data.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * The listener is called from onServiceConnected with the isBillingSupported code, or else at
	 * once with code 3 when bindService refuses the bind.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// If the service connects again later, onServiceConnected runs again and calls the
				// setup listener a second time.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Asks about API version 3 in-app items for this app's package. Any non-zero
					// answer becomes a failed IabResult carrying that same code.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The service intent is limited to the Play Store package, because newer Android versions
		// reject implicit service binds.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// mServiceConn stays set on this path, so a later dispose still calls unbindService
			// for it.
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Only unbinds when startSetup ran; a second dispose finds mServiceConn null and just
		// clears fields that are already null.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// A non-OK code or a RemoteException here reaches the listener at once with a null
			// purchase, and the stored request code and listener are left unchanged.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// These are stored only after a usable buy intent came back, so handleActivityResult
			// can match the request code and reach this listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The three zeros are the fill-in flags mask, the flag values and the extra flags. The
			// result comes back through act's onActivityResult with requestCode.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Passes on the result of the purchase screen.
	 * @return false when the result is not for the purchase flow's request code
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left for the caller's own handling.
		if (requestCode != mRequestCode) {
			return false;
		}
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A missing RESPONSE_CODE extra counts as OK, so success then depends on resultCode
			// and on the two data extras.
			int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Cases: an OK result with an OK code gives a purchase, but only when both extras are
			// present and the JSON parses; an OK result with another code passes that code on; a
			// cancel gives -1005; anything else gives -1006. For example, RESULT_OK with
			// RESPONSE_CODE 7 gives IabResult(7, "Problem purchasing item.").
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else {
					try {
						// Purchase only reads productId and purchaseToken from the JSON; the
						// signature is stored with it and not verified.
						purchase = new Purchase(purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		logDebug("Purchase result: " + result);
		// The listener is always called here, with the parsed purchase on success and with null
		// otherwise.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Only owned purchases are read; no sku details are requested.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(null, listener);
	}

	/**
	 * Owned purchases and, for the given skus, their details.
	 */
	public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
		// new Handler() binds to the calling thread's Looper, so the caller must be on a thread
		// that has one; the listener runs there and not on the worker thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					// Sku details are skipped when the purchase query failed or no skus were
					// given. The result carries the first non-OK code.
					if (response == BILLING_RESPONSE_RESULT_OK && skus != null) {
						response = querySkuDetails(inv, skus);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The listener receives inv even on failure, holding whatever was added before the
				// error.
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Sends the token read from the purchase's purchaseToken field. The listener gets the same
	 * purchase back, on the calling thread's Looper, as in queryInventoryAsync.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * The two lists are paired by index, so the i-th signature belongs to the i-th purchase data.
	 * A non-OK code returns before the lists are read, and a later purchase with the same sku
	 * replaces an earlier one in inv.
	 */
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < purchaseDataList.size(); i++) {
			inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
		}
		return response;
	}

	int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		// The skus are copied because putStringArrayList takes an ArrayList and the caller may
		// pass any List.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// Each DETAILS_LIST string becomes a SkuDetails and is stored under its productId.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return response;
	}

	/**
	 * Writes under the tag IabHelper only after enableDebugLogging(true).
	 */
	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
