/*
 * Keeps a product's raw details JSON and reads only productId, the key Inventory stores it under.
 * Malformed JSON throws JSONException to the caller.
 */
package com.calvotor.yts.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details: the JSON the billing service returned for it.
 */
public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(mJson).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mJson;
	}
}
