/*
 * Stand-in for Google Play's billing service, the host of in-app billing (not rebuilt here): an
 * in-process binder that knows the products it is given and the items owned. A buy comes back
 * unpaid (the purchase screen answers user-cancelled) unless allowPayment() is called, which only
 * a test does; a paid buy gives the purchase data, signed with this service's own key, and the
 * item is owned until consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair keys;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	/** sku → purchase data, signature, purchase token */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String[] pendingBuy;
	private boolean paying;

	public StandInBillingService(Context context) throws GeneralSecurityException {
		this.context = context;
		// Purchases are signed with a key pair made for each instance, so their signatures do not
		// verify against the app's Google Play public key.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void addProduct(String sku, String title, String price) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("price", price).toString());
	}

	/** Lets the purchase screen pay from now on. */
	public void allowPayment() {
		paying = true;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		pendingBuy = new String[] { packageName, sku, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, 0));
		return result;
	}

	/**
	 * What the purchase screen answers to the last buy intent: fills in its result data and
	 * returns its activity result code.
	 */
	public int answerPurchaseScreen(Intent data) throws JSONException, GeneralSecurityException {
		if (!paying) {
			data.putExtra(RESPONSE_CODE, USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", UUID.randomUUID().toString())
				.put("packageName", pendingBuy[0]).put("productId", pendingBuy[1])
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pendingBuy[2]).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(pendingBuy[1], new String[] { json, signature, token });
		data.putExtra(RESPONSE_CODE, OK).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}

	/**
	 * All owned items come back in one page, whatever the type or continuationToken, and without
	 * the INAPP_PURCHASE_ITEM_LIST that Google Play also returns.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
			if (it.next()[2].equals(purchaseToken)) {
				it.remove();
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt(RESPONSE_CODE, code);
		return result;
	}
}
