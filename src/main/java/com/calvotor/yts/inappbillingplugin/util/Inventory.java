/*
 * Two sku-keyed maps that IabHelper fills during an inventory query. A getter returns null for any
 * sku that is not in its map.
 */
package com.calvotor.yts.inappbillingplugin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases, by sku, as returned by an inventory query.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	/**
	 * A second purchase with the same sku replaces the first.
	 */
	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
