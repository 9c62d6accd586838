/*
 * Bridges Unity scripts to the in-app billing helper. One shared IabHelper, created by init,
 * serves SKU detail queries, owned-purchase queries, purchase launches and consumption. Every
 * outcome is reported back through UnitySendMessage to the object name held in strReceiver. All
 * state lives in static fields, so every instance shares the helper, logging flag, receiver and
 * purchase cache. Purchases enter the cache through queryInventory or addPurchaseCache and leave
 * it after a successful consume, so consumeProduct works only for a SKU already cached.
 * setReceiver and init must run before the other calls, which report failure when no helper
 * exists.
 */
package com.calvotor.yts.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.calvotor.yts.inappbillingplugin.util.IabHelper;
import com.calvotor.yts.inappbillingplugin.util.IabResult;
import com.calvotor.yts.inappbillingplugin.util.Inventory;
import com.calvotor.yts.inappbillingplugin.util.Purchase;
import com.calvotor.yts.inappbillingplugin.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingPlugin
{
	/**
	 * IABプラグインクラスインスタンス
	 */
	private static InAppBillingPlugin _instance;
	
	/**
	 * 課金処理ヘルパーインスタンス
	 */
	private static IabHelper helper = null;
	
	/**
	 * デバッグログフラグ
	 */
	private static boolean bLogging = false;
	
	/**
	 * 未消化アイテムのキャッシュ
	 */
	private static List<Purchase> cachedPurchases = new ArrayList<Purchase>();
	
	/**
	 * コールバック送信先
	 */
	private static String strReceiver = "";
	
	/**
	 * デバッグタグ名
	 */
	String 	mDebugTag = "InAppBillingPlugin";
	
	/**
	 * 商品の詳細情報
	 */
	private String[] strSkuDetails;
	
	/**
	 * 購入確認用データ
	 */
	private String[] strCheckInventorys;
	
	/**
	 * 処理が結果を取得できた場合は詳細情報を文字列で送る(ターゲットオブジェクト送信)
	 */
	IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// Builds a JSON array with one object per requested SKU that has details in the inventory,
		// in request order. SKUs without details are skipped, and idx counts written entries so
		// commas go only between them. For requested SKUs a and b where only b has details, the
		// result is [{"skuDetail":"..."}].
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			logDebug("Query SkuDetails finished.");
			
			if(!result.isFailure())
			{
				String strReplace = "";
				String strResult = "[";
				int idx = 0;
				logDebug("querySkuDetails was successful.");
				logDebug("strCheckInventorys.Length: " + strSkuDetails.length);
				for(int i = 0; i < strSkuDetails.length; i ++)
				{
					SkuDetails skuDetail = inventory.getSkuDetails(strSkuDetails[i]);
					if(skuDetail != null)
					{
						if(idx > 0)
						{
							strResult += ",";
						}
						// Escapes each double quote in the raw JSON as backslash-quote so it can
						// sit inside a JSON string value: {"productId":"x"} becomes
						// {\"productId\":\"x\"}.
						strReplace = skuDetail.getOriginalJson().replaceAll("\\\"", "\\\\\"");

						strResult += "{\"skuDetail\":\"" + strReplace + "\"}";
						idx ++;
					}
				}
				strResult += "]";
				
				logDebug("call " + strReceiver + ".querySkuDetailsSucceeded(" + strResult + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsSucceeded", strResult);
			}
			else
			{
				// The failure payload carries the numeric response code and the message, with the
				// message inserted as is.
				String strResult = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call " + strReceiver + ".queryInventoryFailed(" + strResult + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsFailed", strResult);
			}
		}
	};
	
	/**
	 * 商品の購入情報が取得できた場合、全SkuIdの文字列を取得する(ターゲットオブジェクト送信)
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener(){
		
		// Filters the owned-purchase inventory down to the SKUs passed to queryInventory, caches
		// each match for later consumption, and sends the matches as an array of purchaseData and
		// signature objects. Each successful query appends again, so repeating the query for an
		// unconsumed SKU leaves several cache entries for it.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			logDebug("Query inventory finished.");
			
			if(!result.isFailure())
			{
				String strReplace = "";
				String strResult = "[";
				int idx = 0;
				logDebug("Query inventory was successful.");
				logDebug("strCheckInventorys.Length: " + strCheckInventorys.length);
				for(int i = 0; i < strCheckInventorys.length; i ++)
				{
					Purchase purchase = inventory.getPurchase(strCheckInventorys[i]);
					if(purchase != null)
					{
						cachedPurchases.add(purchase);
						if(idx > 0)
						{
							strResult += ",";
						}
						strReplace = purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"");

						strResult += "{\"purchaseData\":\"" + strReplace + "\",\"signature\":\"" + purchase.getSignature() + "\"}";
						idx ++;
					} else {
						logDebug("inventory.getPurchase(" + strCheckInventorys[i] + ") is null");
					}
				}
				strResult += "]";
				
				logDebug("call " + strReceiver + ".queryInventorySucceeded(" + strResult + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "queryInventorySucceeded", strResult);
			}
			else
			{
				String strResult = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call " + strReceiver + ".queryInventoryFailed(" + strResult + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", strResult);
			}
		}
	};
	
	/**
	 * 消費処理終了後、情報をコールバックする(ターゲットオブジェクト送信)
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// On success the purchase is first dropped from the cache, then its escaped JSON and
		// signature are sent. A later consumeProduct for the same SKU finds no entry unless the
		// cache held duplicates.
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			if(result.isSuccess())
			{
				removePurchaseCache(purchase);
				String strReplace = purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"");
				String strResult = "{\"purchaseData\":\"" + strReplace + "\",\"signature\":\"" + purchase.getSignature() + "\"}";
				logDebug("call " + strReceiver + ".consumePurchaseSucceeded(" + strResult + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseSucceeded", strResult);
			}
			else
			{
				String strResult = "{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}";
				logDebug("call " + strReceiver + ".consumePurchaseFailed(" + strResult + ")");
				UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", strResult);
			}
		}
	};
	
	/**
	 * コンストラクタ
	 */
	public InAppBillingPlugin()
	{
		// Clears the static helper and logging flag, which all instances share; getInstance runs
		// this only once.
		helper = null;
		bLogging = false;
	}
	
	/**
	 * シングルトン
	 * @return プラグインクラスインスタンス
	 */
	public static synchronized InAppBillingPlugin getInstance()
	{
		// Synchronized so that concurrent first calls create a single instance.
		if (_instance == null)
		{
			_instance = new InAppBillingPlugin();
		}
		return _instance;
	}
	
	/**
	 * 初期化処理
	 */
	public void init()
	{
		// The cache is replaced on every call, even when a helper already exists and setup is
		// skipped, so purchases cached before a second init are dropped.
		cachedPurchases = new ArrayList<Purchase>();
		
		if(getHelper() == null)
		{
			final String base64EncodedPublicKey = "";
			helper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
			
			// Setup completes asynchronously, and billingSupported receives "true" or "false" from
			// the setup result.
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					logDebug("Setup finished.");
					logDebug("call " + strReceiver + ".billingSupported(" + ((result.isSuccess() == true) ? "true" : "false") + ")");
					UnityPlayer.UnitySendMessage(strReceiver, "billingSupported", (result.isSuccess() == true) ? "true" : "false");
				}
			});
		}
	}
	
	/**
	 * ユーザクラスの破棄
	 */
	public void unbindService()
	{
		if(helper != null)
		{
			helper.dispose();
		}
		// The helper is cleared even when it was already null, so later calls report failure until
		// init runs again.
		helper = null;
	}
	
	/**
	 * デバッグログ出力の有効・無効を設定
	 * @param flag ログ出力許可フラグ
	 */
	public void enableLogging(boolean flag)
	{
		bLogging = flag;
		// init does not pass this flag to a helper it creates, so the helper's own logging follows
		// the flag only when this is called after init.
		if(getHelper() != null)
		{
			getHelper().enableDebugLogging(flag);
		}
	}
	
	/**
	 * 各商品アイテムの情報の問い合わせ
	 * @param skuDetails 商品のSKUデータ
	 */
	public void querySkuDetails(final String[] skuDetails)
	{
		// Without a helper the failure callback is sent at once with an empty payload, unlike the
		// JSON payload of helper-reported failures.
		if(getHelper() == null)
		{
			logDebug("call " + getReceiver() + ".querySkuDetailsFailed()");
			UnityPlayer.UnitySendMessage(getReceiver(), "querySkuDetailsFailed", "");
			return;
		}
		// Kept so the listener can walk the requested SKUs in the same order when the result
		// arrives; a second call before the first finishes replaces it.
		strSkuDetails = skuDetails;
		
		final List<String> skuList = new ArrayList<String>();
		
		for(int i = 0; i < strSkuDetails.length; i ++)
		{
			skuList.add(skuDetails[i]);
		}
		
		final Activity a = UnityPlayer.currentActivity;
		// The helper call is posted to the UI thread of the current Unity activity, so this method
		// returns before any callback.
		a.runOnUiThread(new Runnable()
		{
			public void run()
			{
				getHelper().queryInventoryAsync(skuList, mGotSkuDetailsListener);
			}
		});
	}
	
	/**
	 * 購入アイテムの問い合わせ
	 */
	public void queryInventory(final String[] skuList)
	{
		if(getHelper() == null)
		{
			logDebug("call " + getReceiver() + ".queryInventoryFailed()");
			UnityPlayer.UnitySendMessage(getReceiver(), "queryInventoryFailed", "");
			return;
		}
		strCheckInventorys = skuList;
		for(int i = 0; i < strCheckInventorys.length; i ++)
		{
			logDebug("strCheckInventorys[" + i + "]: " + strCheckInventorys[i]);
		}
		
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// This overload takes no SKU list; filtering against strCheckInventorys happens in
				// mGotInventoryListener.
				getHelper().queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	/**
	 * 商品の購入処理
	 * @param skuItem アイテムのSKUデータ
	 * @param developerPayload ペイロードデータ
	 */
	public void purchaseProduct(String skuItem, final String developerPayload)
	{
		if(getHelper() == null)
		{
			logDebug("call " + getReceiver() + ".purchaseFailed()");
			UnityPlayer.UnitySendMessage(getReceiver(), "purchaseFailed", "");
		}
		else
		{
			
			Activity a = UnityPlayer.currentActivity;
			{
				// Purchasing is handed to IABActivity through the sku and developerPayload extras;
				// on this path the method itself sends nothing to the receiver.
				Intent intent = new Intent(a, IABActivity.class);
				intent.putExtra("sku", skuItem);
				intent.putExtra("developerPayload", developerPayload);
				a.startActivity(intent);
			}
		}
		
	}
	
	/**
	 * 消費処理を実行する
	 * @param item アイテムのSKUデータ(key)
	 */
	public void consumeProduct(String item)
	{
		if(getHelper() != null)
		{
			Purchase tmpPurchase = null;
			// Linear search for the first cached purchase whose SKU equals item, skipping null
			// entries.
			for(int i = 0; i < cachedPurchases.size(); i ++)
			{
				Purchase purchase = cachedPurchases.get(i);
				
				if(purchase != null && purchase.getSku().equals(item))
				{
					tmpPurchase = purchase;
					break;
				}
			}
			
			if(tmpPurchase != null)
			{
				final Purchase purchase = tmpPurchase;
				final Activity a = UnityPlayer.currentActivity;
				a.runOnUiThread(new Runnable()
				{
					public void run()
					{
						getHelper().consumeAsync(purchase, mConsumeFinishedListener);
					}
				});
			}
			else
			{
				// A SKU not in the cache fails at once with an empty payload, for example when
				// queryInventory was never run or the purchase was already consumed.
				logDebug("call " + getReceiver() + ".consumePurchaseFailed()");
				UnityPlayer.UnitySendMessage(getReceiver(), "consumePurchaseFailed", "");
			}
		}
		else
		{
			logDebug("call " + getReceiver() + ".consumePurchaseFailed()");
			UnityPlayer.UnitySendMessage(getReceiver(), "consumePurchaseFailed", "");
		}
	}
	
	/**
	 * デバッグ時のログ出力
	 * @param msg ログ表示文字列
	 */
	public void logDebug(String msg)
	{
		if(getEnableLogging())
		{
			Log.d(mDebugTag, msg);
		}
	}
	
	/**
	 * 課金Helperクラスインスタンスの取得
	 * @return 課金Helper
	 */
	public static IabHelper getHelper()
	{
		return helper;
	}
	
	/**
	 * デバッグログ用フラグの取得
	 * @return デバッグログ表示許可フラグ
	 */
	public static boolean getEnableLogging()
	{
		return bLogging;
	}
	
	/**
	 * 購入アイテムのキャッシュに追加
	 * @param purchase キャッシング対象の購入アイテム情報
	 */
	public static void addPurchaseCache(Purchase purchase)
	{
		cachedPurchases.add(purchase);
	}
	
	/**
	 * 購入アイテムのキャッシュから削除
	 * @param purchase 削除対象の購入アイテム情報
	 */
	public static void removePurchaseCache(Purchase purchase)
	{
		int remIndex = -1;
		for(int i = 0; i < cachedPurchases.size(); i ++)
		{
			Purchase tmp = cachedPurchases.get(i);
			// Matches by toString rather than identity, so a separate Purchase object with the
			// same text still removes its entry; only the first match is removed.
			if(tmp != null && tmp.toString().equals(purchase.toString()))
			{
				remIndex = i;
				break;
			}
		}
		if(remIndex >= 0)
		{
			cachedPurchases.remove(remIndex);
		}
	}
	
	/**
	 * コールバック受け取り先オブジェクト取得
	 * @return 受け取り先
	 */
	public static String getReceiver()
	{
		return strReceiver;
	}
	
	/**
	 * コールバック受け取り先オブジェクト設定
	 * @param str オブジェクト名
	 */
	public static void setReceiver(String str)
	{
		// All callbacks target this Unity object name, so it must be set before init for
		// billingSupported to reach it.
		strReceiver = str;
	}
}
