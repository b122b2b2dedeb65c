/*
 * Wraps one BillingClient bound to one Activity and passes its asynchronous results to a single
 * IBillingHandler. Init must run first: it stores the handler and public key, builds the client
 * with this object as purchase listener, and starts the connection. An OK setup result then fires
 * onBillingInitialized. querySkuDetails caches each returned SkuDetails by SKU so that
 * launchBillingFlow can look it up. Purchases from the flow or from queryPurchases go through
 * processPurchases, which drops a list identical to the last one handled, checks each signature
 * and passes the rest on, while consume and acknowledge report back per token.
 */
package com.renbevo.plugins.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager
	implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

	/**
	 * Receiver for every result this class reports. Init stores it, and the client callbacks call
	 * it directly, so they depend on Init having run.
	 */
	public interface IBillingHandler {
		void onBillingInitialized();
		void onPurchaseUpdate(List<Purchase> purchases);
		void onSkuDetailsResponse(List<SkuDetails> skuDetails);
		void onAcknowledgeResponse(int responseCode, String purchaseToken, String debugMessage);
		void onConsumeResponse(int responseCode, String purchaseToken, String debugMessage);
		void onBillingError(int errorCode, @Nullable Throwable e);
	}

	// Base
	private static final String TAG = "BillingManager";
	private IBillingHandler eventHandler;
	private Activity activity;

	// Private
	private static volatile BillingManager INSTANCE = null;
	private BillingClient billingClient;
	private String signatureBase64;
	/**
	 * The last list that went through processPurchases, null included. The next list is compared
	 * against it so a repeated delivery is not sent again.
	 */
	private List<Purchase> lastPurchasesSent;
	/**
	 * Filled by onSkuDetailsResponse and keyed by SKU string; a later response for the same SKU
	 * replaces the earlier entry. launchBillingFlow reads only from here.
	 */
	private Map<String, SkuDetails> skusWithSkuDetails = new HashMap<String, SkuDetails>();

	private BillingManager(Activity activity) {
		super();
		this.activity = activity;
	}

	// Singleton
	public static BillingManager getInstance(Activity activity) {
		// Only the Activity from the first call is kept; later calls return the existing instance
		// whatever Activity they pass.
		if (INSTANCE == null) {
			synchronized (BillingManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new BillingManager(activity);
				}
			}
		}
		return INSTANCE;
	}

	// Lifecycle
	public void release() {
		// Needs Init to have built the client; only a ready client is disconnected.
		if (billingClient.isReady()) {
			billingClient.endConnection();
		}
	}

	//region BillingClient Listeners
	// PurchasesUpdatedListener
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
		if (billingResult == null) {
			Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");

		// Only OK hands purchases on. Every other code, cancel and already-owned included, becomes
		// onBillingError with no Throwable.
		switch (responseCode) {
			case BillingResponseCode.OK:
				if (purchases == null) {
					Log.d(TAG, "onPurchasesUpdated: null purchase list");
					// A null list still goes through processPurchases so that lastPurchasesSent is
					// reset to null; the handler gets nothing in that case.
					processPurchases(null);
				} else {
					processPurchases(purchases);
				}
				break;
			case BillingResponseCode.USER_CANCELED:
				Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
				eventHandler.onBillingError(responseCode, null);
				break;
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
				eventHandler.onBillingError(responseCode, null);
				break;
			case BillingResponseCode.DEVELOPER_ERROR:
				Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
					"does not recognize the configuration. If you are just getting started, " +
					"make sure you have configured the application correctly in the " +
					"Google Play Console. The SKU product ID must match and the APK you " +
					"are using must be signed with release keys."
				);
				eventHandler.onBillingError(responseCode, null);
				break;
			default:
				eventHandler.onBillingError(responseCode, null);
		}
	}

	// BillingClientStateListener
	@Override
	public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
		// A non-OK setup result is only logged and the handler hears nothing, yet isInitialized
		// still reports true because the client exists.
		if(responseCode == BillingResponseCode.OK) {
			eventHandler.onBillingInitialized();
		}
	}

	// BillingClientStateListener
	@Override
	public void onBillingServiceDisconnected() {
		// No reconnect happens here; the public methods check isReady before they use the client.
		Log.d(TAG, "onBillingServiceDisconnected");
	}

	// SkuDetailsResponseListener
	@Override
	public void onSkuDetailsResponse(
		@NonNull BillingResult billingResult,
		@Nullable List<SkuDetails> skuDetailsList) {

		if (billingResult == null) {
			Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
			return;
		}

		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
		switch (responseCode) {
			case BillingResponseCode.OK:
				// With OK but a null list, nothing is cached and the handler is not called.
				if (skuDetailsList == null) {
					Log.e(TAG, "onSkuDetailsResponse: Found null SkuDetails. " +
						"Check to see if the SKUs you requested are correctly published " +
						"in the Google Play Console.");
				} else {
					// Entries are cached before the handler is told, so a purchase started from
					// that callback finds its SkuDetails.
					for (SkuDetails skuDetails : skuDetailsList) {
						skusWithSkuDetails.put(skuDetails.getSku(), skuDetails);
					}
					eventHandler.onSkuDetailsResponse(skuDetailsList);
				}
				break;
			// These failure codes are only logged; onBillingError is not called for them.
			case BillingResponseCode.SERVICE_DISCONNECTED:
			case BillingResponseCode.SERVICE_UNAVAILABLE:
			case BillingResponseCode.BILLING_UNAVAILABLE:
			case BillingResponseCode.ITEM_UNAVAILABLE:
			case BillingResponseCode.DEVELOPER_ERROR:
			case BillingResponseCode.ERROR:
				Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
			case BillingResponseCode.USER_CANCELED:
				Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
				break;
			default:
				Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
		}
	}
	//endregion

	//region Public API

	public void Init(String publicKey, IBillingHandler eventHandler) {
		Log.d(TAG, "Init");

		// The handler and key are replaced on each call, and a new BillingClient is built each
		// time without ending the previous one here.
		this.eventHandler = eventHandler;
		signatureBase64 = publicKey;

		billingClient = BillingClient.newBuilder(activity)
			.setListener(this)
			.enablePendingPurchases()
			.build();
		if (!billingClient.isReady()) {
			Log.d(TAG, "BillingClient: Start connection...");
			// Connecting is asynchronous; the result arrives in onBillingSetupFinished.
			billingClient.startConnection(this);
		}
	}

	public void querySkuDetails(List<String> skuList, String skuType) {
		if (!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
		}
		Log.d(TAG, "querySkuDetails");
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
			.setType(skuType)
			.setSkusList(skuList)
			.build();
		Log.i(TAG, "querySkuDetailsAsync");
		// Results come back through onSkuDetailsResponse on this object, one response per call, so
		// an INAPP query plus a SUBS query gives two handler calls.
		billingClient.querySkuDetailsAsync(params, this);
	}

	/**
	 * Returns the client's code for starting the flow, or SERVICE_UNAVAILABLE when not ready; in
	 * that case the handler gets SERVICE_DISCONNECTED. The purchase outcome itself arrives later
	 * in onPurchasesUpdated.
	 */
	public int launchBillingFlow(String purchaseSku) {

		if (!billingClient.isReady()) {
			Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
			eventHandler.onBillingError(BillingResponseCode.SERVICE_DISCONNECTED, null);
			return BillingResponseCode.SERVICE_UNAVAILABLE;
		}

		// The SKU must have come back from an earlier querySkuDetails, because the map holds
		// nothing else.
		SkuDetails skuDetails = skusWithSkuDetails.get(purchaseSku);
		BillingFlowParams params = BillingFlowParams.newBuilder()
			.setSkuDetails(skuDetails)
			.build();
		BillingResult result = billingClient.launchBillingFlow(activity, params);
		int responseCode = result.getResponseCode();
		String debugMessage = result.getDebugMessage();
		Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

		return responseCode;
	}

	public void consumePurchase(String purchaseToken) {
		if (!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
			return;
		}
		Log.d(TAG, "consumePurchase");
		ConsumeParams params = ConsumeParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build();
		billingClient.consumeAsync(params, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token) {
				int consumeReponseCode = billingResult.getResponseCode();
				String debugMessage = billingResult.getDebugMessage();
				// Reports the token captured from the request rather than the callback's token, so
				// the caller can match the result to its own call.
				eventHandler.onConsumeResponse(consumeReponseCode, purchaseToken, debugMessage);
				Log.d(TAG, "consumePurchase: " + consumeReponseCode + " " + debugMessage);
			}
		});
	}

	public void acknowledgePurchase(String purchaseToken) {
		if (!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
			return;
		}
		Log.d(TAG, "acknowledgePurchase");
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build();
		billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
				int acknowledgeResponseCode = billingResult.getResponseCode();
				String debugMessage = billingResult.getDebugMessage();
				// Reports the requested token so the result can be matched to the acknowledge call
				// that asked for it.
				eventHandler.onAcknowledgeResponse(acknowledgeResponseCode, purchaseToken, debugMessage);
				Log.d(TAG, "acknowledgePurchase: " + acknowledgeResponseCode + " " + debugMessage);
			}
		});
	}

	public void queryPurchases() {
		if (!billingClient.isReady()) {
			Log.e(TAG, "queryPurchases: BillingClient is not ready");
			return;
		}

		Log.d(TAG, "queryPurchases: SUBS / INAPP");
		List<Purchase> queryList = new ArrayList<>();

		// Only in-app purchases are queried. An empty result is dropped, so lastPurchasesSent
		// keeps its previous value.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
				if(!list.isEmpty()) {
					processPurchases(list);
				}
			}
		});
	}

	public boolean isInitialized() {
		// True once Init has built a client, whether or not the connection succeeded.
		return billingClient != null;
	}
	//endregion

	//region Private API
	private void processPurchases(@Nullable List<Purchase> purchasesList) {
		if (purchasesList != null) {
			Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
		} else {
			Log.d(TAG, "processPurchases: with no purchases");
		}

		if (isUnchangedPurchaseList(purchasesList)) {
			Log.d(TAG, "processPurchases: Purchase list has not changed");
			return;
		}
		// Recorded before filtering, so later comparisons use the raw list, including purchases
		// whose signature failed.
		lastPurchasesSent = purchasesList;
		if (purchasesList == null) {
			return;
		}
		// Each purchase that fails verification triggers its own onBillingError with code 100, and
		// onPurchaseUpdate is still called once with the rest. For example, three purchases with
		// one bad signature give one error and then an update holding two, and possibly an empty
		// list.
		if (eventHandler != null) {
			List<Purchase> verifiedPurchases = new ArrayList<>();
			for (Purchase purchase : purchasesList) {
				String sku = purchase.getSkus().get(0);	// TODO: Check can getSkus return multiple?

				if (!verifyPurchaseSignature(sku, purchase.getOriginalJson(), purchase.getSignature())) {
					Log.d(TAG, "processPurchases: Public key signature doesn't match!");
					eventHandler.onBillingError(100, null);
				} else {
					verifiedPurchases.add(purchase);
				}
			}
			eventHandler.onPurchaseUpdate(verifiedPurchases);
		}
		logAcknowledgementStatus(purchasesList);
	}

	private boolean verifyPurchaseSignature(String productId, String originalJson, String signature) {
		try {
			// An empty or null key skips verification and accepts every purchase. Any exception
			// thrown during the check counts as a failure.
			return TextUtils.isEmpty(signatureBase64) ||
				Security.verifyPurchase(productId, signatureBase64, originalJson, signature);
		} catch (Exception ignored) {
			return false;
		}
	}

	private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
		// The list counts as unchanged only when it has the same size and is equal pair by pair in
		// the same order. A null on either side, or the same purchases in another order, counts as
		// changed.
		if ((purchasesList != null) && (lastPurchasesSent != null) && (purchasesList.size() == lastPurchasesSent.size())) {
			for (int i = 0; i < purchasesList.size(); i++) {
				if (!EqualPurchase(lastPurchasesSent.get(i), purchasesList.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean EqualPurchase(Purchase p1, Purchase p2) {
		// Equality uses token, order id and state only, so a purchase that moves from pending to
		// purchased counts as a change and is sent again.
		return
			p1.getPurchaseToken().equals(p2.getPurchaseToken()) &&
			p1.getOrderId().equals(p2.getOrderId()) &&
			p1.getPurchaseState() == p2.getPurchaseState();
	}

	private void logAcknowledgementStatus(List<Purchase> purchasesList) {
		int ack_yes = 0;
		int ack_no = 0;
		// Only reached with a non-null list, because processPurchases returns earlier on null.
		for (Purchase purchase : purchasesList) {
			if (purchase.isAcknowledged()) {
				ack_yes++;
			} else {
				ack_no++;
			}
		}
		Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
			" unacknowledged=" + ack_no);
	}
	//endregion

}
