/*
 * Parses the purchase JSON once. It keeps the raw string and the signature so both can be passed
 * on unchanged, and it reads productId for Inventory's key and purchaseToken for consumeAsync.
 */
package com.calvotor.yts.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: the purchase data JSON the billing service returned, and its signature.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString gives an empty string for a missing key; only text that is not a JSON object
		// makes the constructor throw.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
