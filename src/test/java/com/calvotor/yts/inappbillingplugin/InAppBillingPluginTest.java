/*
 * Drives the in-app billing plug-in against an in-process billing service that Robolectric hands
 * to the plug-in's bindService, and checks the messages the plug-in sends to the game object
 * IABReceiver. Each test starts a player activity, registers two products and names the receiver.
 * The test that skips init shows that every call made before init answers Failed. Purchases go
 * through IABActivity, whose activity result comes from the billing service, so a buy is paid only
 * after allowPayment has been called.
 */
package com.calvotor.yts.inappbillingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.calvotor.yts.GameMessages;
import com.calvotor.yts.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
	private UnityPlayerActivity player;
	private StandInBillingService billing;
	private final InAppBillingPlugin plugin = InAppBillingPlugin.getInstance();

	@Before
	public void startPlayer() throws Exception {
		player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		billing = new StandInBillingService(player);
		billing.addProduct("gem_pack", "Gems", "$0.99");
		billing.addProduct("coin_pack", "Coins", "$1.99");
		// Any bindService for this component is answered with the billing binder itself, so the
		// plug-in's calls reach it in the same process.
		shadowOf(player.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// Every answer the tests wait for is prefixed with this game object's name, as in
		// "IABReceiver.billingSupported(true)".
		InAppBillingPlugin.setReceiver("IABReceiver");
	}

	@After
	public void unbind() {
		// Unbinds the service bound during the test before the next test binds its own.
		plugin.unbindService();
	}

	private void init() throws Exception {
		plugin.init();
		// The billing service answers OK to isBillingSupported only for API version 3 and type
		// inapp, so true here also shows that the plug-in asks with those values.
		assertEquals("IABReceiver.billingSupported(true)", GameMessages.await("IABReceiver.billingSupported"));
	}

	/** Buys sku through IABActivity; the purchase screen answers as the billing service says. */
	private String purchase(String sku) throws Exception {
		plugin.purchaseProduct(sku, "payload-1");
		// The buy intent the plug-in got from getBuyIntent is started as an activity, and the
		// shadow records it so that IABActivity can be built from it.
		Intent started = shadowOf(player).getNextStartedActivity();
		IABActivity activity = Robolectric.buildActivity(IABActivity.class, started).create().get();
		Intent data = new Intent();
		// Java evaluates arguments from left to right, so answerPurchaseScreen fills data before
		// onActivityResult reads it.
		activity.onActivityResult(IABActivity.RC_REQUEST, billing.answerPurchaseScreen(data), data);
		assertTrue(activity.isFinishing());
		return GameMessages.last();
	}

	@Test
	public void productDetailsOfKnownSkusOnly() throws Exception {
		init();
		// The service leaves unknown skus out of DETAILS_LIST, so only gem_pack should come back.
		plugin.querySkuDetails(new String[] { "gem_pack", "no_such_sku" });
		String answer = GameMessages.await("IABReceiver.querySkuDetails");
		assertTrue(answer, answer.startsWith("IABReceiver.querySkuDetailsSucceeded([{\"skuDetail\":\"{\\\"productId\\\":\\\"gem_pack\\\""));
		// Counting by split: one "skuDetail" inside the text gives two pieces, and 2 - 1 = 1.
		assertEquals(1, answer.split("skuDetail").length - 1);
	}

	@Test
	public void purchaseIsRefusedUntilPaidThenOwnedUntilConsumed() throws Exception {
		init();
		// Before allowPayment the screen answers RESULT_CANCELED, which reaches the game as
		// response -1005. The item is not owned afterwards, so gem_pack can be bought again below.
		assertEquals("IABReceiver.purchaseFailed({\"response\":-1005,\"message\":\"User canceled.\"})", purchase("gem_pack"));

		billing.allowPayment();
		String bought = purchase("gem_pack");
		assertTrue(bought, bought.startsWith("IABReceiver.purchaseSucceeded({\"purchaseData\":\"{\\\"orderId\\\""));
		assertTrue(bought, bought.contains("\\\"productId\\\":\\\"gem_pack\\\"") && bought.contains("\\\"developerPayload\\\":\\\"payload-1\\\""));
		// If the pattern does not match, replaceAll returns the whole text unchanged, which is why
		// the next line also rejects a result equal to bought.
		String signature = bought.replaceAll(".*\"signature\":\"([^\"]+)\"}\\)$", "$1");
		assertFalse(signature.isEmpty() || signature.equals(bought));

		plugin.queryInventory(new String[] { "gem_pack", "coin_pack" });
		String owned = GameMessages.await("IABReceiver.queryInventory");
		// Only gem_pack was paid for, so the inventory holds one purchase and ends with the same
		// signature.
		assertTrue(owned, owned.startsWith("IABReceiver.queryInventorySucceeded([{\"purchaseData\":")
				&& owned.endsWith("\"signature\":\"" + signature + "\"}])"));

		plugin.consumeProduct("gem_pack");
		String consumed = GameMessages.await("IABReceiver.consumePurchase");
		assertTrue(consumed, consumed.startsWith("IABReceiver.consumePurchaseSucceeded({\"purchaseData\":"));
		// Asking the service directly shows that the consume removed the owned item.
		assertEquals(0, billing.getPurchases(3, player.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

		plugin.consumeProduct("coin_pack");
		// coin_pack was never bought, so there is nothing to consume and the failure carries no
		// purchase data.
		assertEquals("IABReceiver.consumePurchaseFailed()", GameMessages.last());
	}

	@Test
	public void callsBeforeInitAnswerFailed() {
		plugin.querySkuDetails(new String[] { "gem_pack" });
		plugin.queryInventory(new String[] { "gem_pack" });
		plugin.purchaseProduct("gem_pack", "payload-1");
		plugin.consumeProduct("gem_pack");
		// No init ran in this test, so each call fails at once, and the answers arrive in the
		// order the calls were made.
		assertEquals(Arrays.asList("IABReceiver.querySkuDetailsFailed()", "IABReceiver.queryInventoryFailed()",
				"IABReceiver.purchaseFailed()", "IABReceiver.consumePurchaseFailed()"), GameMessages.received());
	}
}
