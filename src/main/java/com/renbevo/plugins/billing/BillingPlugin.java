/*
 * Bridges Unity calls to BillingManager and turns its handler callbacks into UnitySendMessage
 * calls carrying JSON strings to a named GameObject. onCreate fetches the shared manager, and init
 * passes the key along with this object as handler. The action methods store the target GameObject
 * name and then forward to the manager. Every callback sends to whichever name was stored last, so
 * overlapping requests from different GameObjects all report to the most recent one. Lifecycle
 * hooks query purchases again on resume and end the connection on destroy.
 */
package com.renbevo.plugins.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.renbevo.plugins.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin extends UnityPlugin implements BillingManager.IBillingHandler {

	// Base
	private Context context;
	protected static String TAG = "Billing: BillingPlugin";
	/**
	 * Separate from the BillingManager singleton; instance() fills it lazily.
	 */
	private static BillingPlugin instance = null;

	// Private
	private BillingManager mBillingManager;
	private boolean isReady = false;

	// Events
	private String gameObjectName;

	@Override
	public void onCreate(Activity activity, UnityPlayer player)
	{
		super.onCreate(activity, player); // <- Important
		context = this.getRootContext();

		// This Activity stays with BillingManager for its whole life, since getInstance ignores
		// Activities passed later.
		mBillingManager = BillingManager.getInstance(activity);
	}

	public void init(String key, String gameObjectName) {
		Log.d(TAG, "Init(String publicKey)");
		this.gameObjectName = gameObjectName;
		// BillingSupported and later results arrive on the GameObject named here.
		mBillingManager.Init(key, this);
	}

	public void purchaseProduct(String gameObjectName, String productId) {
		Log.d(TAG, "purchaseProduct: " + productId + " gameobject:" + gameObjectName);
		this.gameObjectName = gameObjectName;
		mBillingManager.launchBillingFlow(productId);
	}

	public void consumeProduct(String gameObjectName, String purchaseToken) {
		Log.d(TAG, "consumeProduct: " + purchaseToken);
		this.gameObjectName = gameObjectName;
		mBillingManager.consumePurchase(purchaseToken);
	}

	public void acknowledgeProduct(String gameObjectName, String purchaseToken) {
		Log.d(TAG, "acknowledgeProduct: " + purchaseToken);
		this.gameObjectName = gameObjectName;
		mBillingManager.acknowledgePurchase(purchaseToken);
	}

	/**
	 * Takes the same path as purchaseProduct; the SKU must have been returned by a SUBS query in
	 * queryInventory.
	 */
	public void subscribe(String gameObjectName, String productId) {
		Log.d(TAG, "subscribe: " + productId);
		this.gameObjectName = gameObjectName;
		mBillingManager.launchBillingFlow(productId);
	}

	/**
	 * productIds must be non-null, since Arrays.asList throws on a null array. subscriptionIds may
	 * be null or empty, and then only the INAPP query runs. Each query sends its own
	 * QueryInventorySucceeded message to the last stored GameObject name.
	 */
	public void queryInventory(String[] productIds, String[] subscriptionIds) {
		Log.d(TAG, "queryInventory");
		mBillingManager.querySkuDetails(Arrays.asList(productIds), BillingClient.SkuType.INAPP);
		if (subscriptionIds != null && subscriptionIds.length > 0) {
			mBillingManager.querySkuDetails(Arrays.asList(subscriptionIds), BillingClient.SkuType.SUBS);
		}
	}

	public void queryHistory() {
		Log.d(TAG, "queryHistory");
		mBillingManager.queryPurchases();
	}

	/**
	 * Queries in-app purchases again on every resume; processPurchases suppresses the message when
	 * the list is unchanged.
	 */
	@Override public void onResume() {
		if (mBillingManager != null && mBillingManager.isInitialized()) {
			mBillingManager.queryPurchases();
		}
	}

	@Override public void onPause() {}

	@Override public void onDestroy() {
		if (mBillingManager != null && mBillingManager.isInitialized()) {
			mBillingManager.release();
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * Handlers
	 */
	@Override
	public void onBillingInitialized() {
		Log.d(TAG,"onBillingInitialized");

		// Sends an empty payload; the message name alone signals readiness.
		UnityPlayer.UnitySendMessage(gameObjectName, "BillingSupported", "");
		// Buy is supported
		isReady = true;
	}

	@Override
	public void onPurchaseUpdate(List<Purchase> purchases) {
		JSONArray purchasesArray = new JSONArray();

		// A null list still sends PurchaseSucceeded, with the payload "[]".
		if(null != purchases) {
			Log.d(TAG, "onPurchaseUpdate PurchasesSize: " + purchases.size());

			for (Purchase p : purchases) {
				purchasesArray.put(PurchaseDetailsToJson(p));
			}
		}

		UnityPlayer.UnitySendMessage(gameObjectName, "PurchaseSucceeded", purchasesArray.toString());
	}

	@Override
	public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
		JSONArray skusArray = new JSONArray();

		if(null != skuDetails) {
			Log.d(TAG, "onSkuDetailsResponse SkuDetailsSize: " + skuDetails.size());

			for (SkuDetails s : skuDetails) {
				skusArray.put(SkuDetailsToJson(s));
			}
		}

		UnityPlayer.UnitySendMessage(gameObjectName, "QueryInventorySucceeded", skusArray.toString());
	}

	@Override
	public void onConsumeResponse(int responseCode, String purchaseToken, String debugMessage) {
		Log.d(TAG, "onConsumeSuccess responseCode: " + responseCode);

		if(responseCode == BillingResponseCode.OK) {
			// On success the payload has the form {"responseCode":0,"purchaseToken":"..."}.
			UnityPlayer.UnitySendMessage(gameObjectName, "ConsumePurchaseSucceeded", ConsumeResponse(responseCode, purchaseToken));
		} else {
			UnityPlayer.UnitySendMessage(gameObjectName, "ConsumePurchaseFailed", ErrorToJson(responseCode, debugMessage));
		}
	}

	@Override
	public void onAcknowledgeResponse(int responseCode, String purchaseToken, String debugMessage) {
		Log.d(TAG, "onAcknowledgeSuccess responseCode: " + responseCode);

		if(responseCode == BillingResponseCode.OK) {
			// Acknowledge success reuses ConsumeResponse, so both success payloads share the
			// responseCode and purchaseToken keys.
			UnityPlayer.UnitySendMessage(gameObjectName, "AcknowledgePurchaseSucceeded", ConsumeResponse(responseCode, purchaseToken));
		} else {
			UnityPlayer.UnitySendMessage(gameObjectName, "AcknowledgePurchaseFailed", ErrorToJson(responseCode, debugMessage));
		}
	}

	@Override
	public void onBillingError(int errorCode, @Nullable Throwable e) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("errorCode", errorCode);
			// The message key is added only when a Throwable is given. BillingManager always
			// passes null, so a cancel, for example, reaches Unity as {"errorCode":1}.
			if(e != null)
				jsonObject.put("message", e.getMessage());
			Log.d(TAG, " onBillingError: " + jsonObject.toString());
			UnityPlayer.UnitySendMessage(gameObjectName, "PurchaseFailed", jsonObject.toString());
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to parse response data", ex);
		}
	}

	/**
	 * Returns null when a JSONException occurs.
	 */
	private String ConsumeResponse(int responseCode, String purchaseToken) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("responseCode", responseCode);
			jsonObject.put("purchaseToken", purchaseToken);
			return jsonObject.toString();
		}catch(JSONException e) {
			Log.e(TAG, "Failed to convert ConsumeDetails", e);
		}
		return null;
	}

	private String ErrorToJson(int errorCode, String debugMessage){
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("errorCode", errorCode);
			jsonObject.put("message", debugMessage);
			return jsonObject.toString();
		} catch(JSONException e) {
			Log.e(TAG, "Failed to convert ErrorDetails", e);
		}
		return null;
	}

	private JSONObject PurchaseDetailsToJson(Purchase p) {
		try {
			JSONObject jsonPurchaseDetail = new JSONObject();
			jsonPurchaseDetail.put("packageName", p.getPackageName());
			jsonPurchaseDetail.put("orderId", p.getOrderId());
			// Only the first SKU of the purchase is exported.
			jsonPurchaseDetail.put("sku", p.getSkus().get(0));
			jsonPurchaseDetail.put("purchaseState", p.getPurchaseState());
			jsonPurchaseDetail.put("purchaseToken", p.getPurchaseToken());
			jsonPurchaseDetail.put("isAcknowledged", p.isAcknowledged());
			// Time and price micros are sent as strings rather than JSON numbers.
			jsonPurchaseDetail.put("purchaseTime",String.valueOf(p.getPurchaseTime()));
			jsonPurchaseDetail.put("signature",p.getSignature());
			jsonPurchaseDetail.put("originalJson", p.getOriginalJson());

			return jsonPurchaseDetail;
		} catch(JSONException e) {
			Log.e(TAG, "Failed to convert TransactionDetails", e);
		}
		return null;
	}

	private JSONObject SkuDetailsToJson(SkuDetails skus) {
		try {
			JSONObject jsonProductDetail = new JSONObject();
			jsonProductDetail.put("title", skus.getTitle());
			jsonProductDetail.put("price", skus.getPrice());
			jsonProductDetail.put("type", skus.getType());
			jsonProductDetail.put("description", skus.getDescription());
			jsonProductDetail.put("sku", skus.getSku());
			jsonProductDetail.put("price_currency_code",skus.getPriceCurrencyCode());
			jsonProductDetail.put("price_amount_micros",String.valueOf(skus.getPriceAmountMicros()));

			return jsonProductDetail;
		} catch(JSONException e) {
			Log.e(TAG, "Failed to convert SkuDetails", e);
		}
		return null;
	}

	/**
	 * Singleton
	 */
	public static BillingPlugin instance() {
		// Created lazily on the first call, without the locking that BillingManager.getInstance
		// uses.
		if(instance == null) {
			instance = new BillingPlugin();
		}

		return instance;
	}
}
