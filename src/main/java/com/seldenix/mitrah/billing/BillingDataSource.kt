/*
 * Connects Google Play Billing to a native store provider, passing storeProviderPtr back unchanged
 * with every external call. The single instance comes from the companion's getInstance. Its init
 * block builds the BillingClient and starts the connection. A successful setup launches one
 * coroutine in defaultScope that queries in-app product details, then subscription details, then
 * the country code, and then current purchases. Each result goes to an external jni function.
 * Purchases begun by launchBillingFlow come back through onPurchasesUpdated. Consumption runs on
 * the main dispatcher, and purchaseConsumptionInProcess tracks the purchases being consumed.
 */
package com.seldenix.mitrah.billing

import android.app.Activity
import android.app.NativeActivity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come from getInstance, which keeps the first one
 * created.
 */
class BillingDataSource private constructor(
    context: Context,
    private val defaultScope: CoroutineScope,
    private val storeProviderPtr: Long,
    knownInappSKUs: Array<String>?,
    knownSubscriptionSKUs: Array<String>?
) : PurchasesUpdatedListener, BillingClientStateListener, BillingConfigResponseListener {
    /**
     * Filled in init from the constructor array, or empty when that array is null.
     */
    private val knownInappSKUs: List<String>
    private val knownSubscriptionSKUs: List<String>
    /**
     * Holds purchases whose consume call is in flight, so a repeated consumePurchase for an equal
     * Purchase returns early. It is a plain HashSet, and all access goes through consumePurchase.
     */
    private val purchaseConsumptionInProcess: MutableSet<Purchase>
    private val billingClient: BillingClient
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val response = billingResult.responseCode
        val debugMessage = billingResult.debugMessage 
        Log.d(
           TAG, "onBillingSetupFinished: $response $debugMessage"
        )
        // On OK, native code learns the service is online before the query coroutine starts. Any
        // other code reports offline and queries nothing.
        if (response == BillingClient.BillingResponseCode.OK) {
            jniBillingServiceOnline(true, storeProviderPtr);
            // The steps run in order inside one coroutine, so purchases are refreshed only after
            // both product detail queries and the country code request have been issued.
            defaultScope.launch {
                querySkuDetailsAsync()
                refreshPurchases()
            }
        } else {
            jniBillingServiceOnline(false, storeProviderPtr);
        }
    }
    /**
     * Only reports offline and does not reconnect here. Reconnecting is left to restartConnection.
     */
    override fun onBillingServiceDisconnected() {
        jniBillingServiceOnline(false, storeProviderPtr);
    }
    /**
     * Logs the response at a level matching its code, then always forwards it to native code,
     * errors included.
     */
    private fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>?
    ) {
        val response = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        when (response) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                /* These response codes are not expected. */
                Log.wtf(
                    TAG, "onProductDetailsResponse: $response $debugMessage"
                )
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, 
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, 
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, 
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR, 
            BillingClient.BillingResponseCode.ERROR -> {
                Log.e(
                    TAG, "onProductDetailsResponse: $response $debugMessage"
                )
            }
            BillingClient.BillingResponseCode.OK -> {
                Log.i(
                    TAG, "onProductDetailsResponse: $response $debugMessage"
                )
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(
                    TAG, "onProductDetailsResponse: $response $debugMessage"
                )
            }
            else -> {
                Log.wtf(
                    TAG, "onProductDetailsResponse: $response $debugMessage"
                )
            }
        }
        // A null list becomes an empty list, so the native side always receives a non-null list,
        // even on failure.
        jniReceiveProductDetails(response, debugMessage,
            productDetailsList ?: emptyList(), storeProviderPtr);
    }
    /**
     * Native code hears of the country code only on OK with a non-null config. Failures are only
     * logged.
     */
    override fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            billingConfig != null) {
            val countryCode = billingConfig.countryCode
            Log.d(
                TAG, "Success getting BillingConfig! Country Code: $countryCode");
            jniCountryCode(countryCode, storeProviderPtr);
        } else {
            Log.w(
                TAG, "Failed to get BillingConfig. Response code: "
                        + billingResult.responseCode);
        }
    }
    /**
     * Calls the billing client functions to query sku details for both the inapp and subscriptions.
     */
    private suspend fun querySkuDetailsAsync() {
        // The subscription query starts only after the in-app query has finished, because both
        // calls suspend.
        queryProductDetails(knownInappSKUs, false /* isSubscription */)
        queryProductDetails(knownSubscriptionSKUs, true /* isSubscription */)

        // Returns at once, and the result arrives later in onBillingConfigResponse.
        queryCountryCode();
    }
    /**
     * Queries the product details of the given SKUs for one product type.
     */
    private suspend fun queryProductDetails(knownSKUs: List<String>, isSubscription: Boolean) {
        // Builds one product entry per SKU, and every entry carries the same product type.
        val productsParamsList = ArrayList(
            knownSKUs.map { skuToQuery ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skuToQuery)
                    .setProductType(if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP)
                    .build()
            })
        // With no SKUs of this type, no query is made and native code gets no product details
        // callback for it.
        if (productsParamsList.isNotEmpty()) {
            // The query runs on the IO dispatcher, and the response handler then runs back in the
            // caller's context.
            val productDetailsResult = withContext(Dispatchers.IO) {
                billingClient.queryProductDetails(
                    QueryProductDetailsParams.newBuilder().setProductList(productsParamsList).build()
                )
            }
            onProductDetailsResponse(
                productDetailsResult.billingResult, productDetailsResult.productDetailsList)
        }
    }
    /**
     * Calls the billing client functions to query inapp and subscription purchase list.
     */
    suspend fun refreshPurchases() {
        Log.d(TAG, "Refreshing purchases.")
        val purchasesResult = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        )
        var billingResult = purchasesResult.billingResult
        var responseCode = billingResult.responseCode
        var debugMessage = billingResult.debugMessage 
        // A failed in-app query is only logged, and the subscription query below still runs.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Problem getting purchases: " + debugMessage);
        } else {
            val purchasesList = purchasesResult.purchasesList
            // The numbers 1 and 2 tell native code whether the list holds in-app or subscription
            // purchases.
            jniProcessProductPurchases(purchasesList, 1 /*IAP_INAPP*/, storeProviderPtr);
        }
        val subscriptionPurchasesResult = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build())
        billingResult = subscriptionPurchasesResult.billingResult
        responseCode = billingResult.responseCode
        debugMessage = billingResult.debugMessage
        // Subscription failures are likewise only logged, with no native callback.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Problem getting subscriptions: " + debugMessage);
        } else {
            jniProcessProductPurchases(subscriptionPurchasesResult.purchasesList,
                                       2 /*IAP_SUBS*/, storeProviderPtr);
        }
        Log.d(TAG, "Refreshing purchases finished.");
    }
    /**
     * Consumes the purchase in a coroutine on the main dispatcher.
     */
    fun consumePurchaseAsync(purchase: Purchase) {
        // A fresh scope is created for each call rather than using defaultScope, so the
        // consumption is not cancelled with defaultScope. Because every consumption runs on the
        // main thread, the check and add in consumePurchase are not interleaved.
        CoroutineScope(Dispatchers.Main).launch {
            consumePurchase(purchase)
        }
    }

    fun restartConnection() {
        // The outcome comes back through onBillingSetupFinished, which on OK reruns the whole
        // query sequence.
        billingClient.startConnection(this);
    }

    fun retryDownloadSkus() {
        // Runs the same sequence as a successful setup: product details and country code first,
        // then purchases.
        defaultScope.launch {
            querySkuDetailsAsync()
            refreshPurchases()
        }
    }

    fun retryRefreshPurchases() {
        defaultScope.launch {
            refreshPurchases()
        }
    }

    /**
     * When not connected it returns without any callback, so native code receives no country code
     * in that case.
     */
    fun queryCountryCode() {
        val connectionState = billingClient.connectionState
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            // The BillingConfig is only queried while the client is connected.
            return
        }
        val params = GetBillingConfigParams.newBuilder().build()
        billingClient.getBillingConfigAsync(
            params,
            /*BillingConfigResponseListener*/ this
        )
    }
    /**
     * Calls the billing client function to consume purchase.
     */
    private suspend fun consumePurchase(purchase: Purchase) {
        // weak check to make sure we're not already consuming the sku
        if (purchaseConsumptionInProcess.contains(purchase)) {
            // already consuming
            return
        }
        // The entry is added before the suspending call and removed as soon as it returns,
        // whatever the result. A failed consumption can therefore be attempted again later.
        purchaseConsumptionInProcess.add(purchase)
        val consumeResult = billingClient.consumePurchase(
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        )
        purchaseConsumptionInProcess.remove(purchase)
        if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Reports every product id in the purchase as consumed, with the consumed flag set to
            // true.
            jniSkusConsumedOrAck(
                purchase.skus, true /* bConsumed */, storeProviderPtr
            );
            Log.d(TAG, "Consumption successful.")
        } else {
            Log.e(TAG, "Error while consuming: ${consumeResult.billingResult.debugMessage}")
            // On failure the whole Purchase goes to native code, so it can decide whether to
            // retry.
            jniConsumptionFailed(purchase, storeProviderPtr);
        }
    }
    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails?,
                          offerToken: String?, accountId: String) {
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
        // Throws IllegalArgumentException before anything is launched if no details were given.
        requireNotNull(productDetails) { "ProductDetails is null!" }
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
        // An offer token is set only when one is supplied.
        if (offerToken != null) {
            productDetailsParamsBuilder.setOfferToken(offerToken)
        }
        billingFlowParamsBuilder.setProductDetailsParamsList(
            listOf(productDetailsParamsBuilder.build())
        )
        billingFlowParamsBuilder.setObfuscatedAccountId(accountId)
        // The flow starts in defaultScope, and the activity is held until that coroutine runs.
        defaultScope.launch {
            val billingResult = billingClient.launchBillingFlow(
                activity, billingFlowParamsBuilder.build()
            )
            // Only a failure to launch is reported here, through the same native callback used for
            // purchase updates, with an empty list. A launch that succeeds reports its outcome
            // later through onPurchasesUpdated.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Billing failed: + " + billingResult.debugMessage);
                jniOnPurchaseUpdated(billingResult.responseCode,
                                     billingResult.debugMessage, emptyList(),
                                     storeProviderPtr);
            }
        }
    }
    /**
     *  onPurchaseUpdated is the callBack when purchases -initiated by BillingFlows.launchBillingFlow- are updated.
     *   It has to be handled in this listener.
     * @param billingResult BillingResult of the update.
     * @param list (nullable) List of Purchases.
     *
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        // A null list becomes an empty list before it is handed to native code.
        jniOnPurchaseUpdated(billingResult.responseCode, billingResult.debugMessage, list ?: emptyList(), storeProviderPtr);
    }

    /**
     * Implemented in the library loaded by initializeFromMitrah. Calling any of these functions
     * before that load fails to link.
     */
    external fun jniBillingServiceOnline(bOnline: Boolean, storeProviderPtr: Long)
    external fun jniOnPurchaseUpdated(billingResult: Int,
                                      extraMessage: String,
                                      list: List<Purchase>,
                                      storeProviderPtr: Long)
    external fun jniCountryCode(countryCode: String, storeProviderPtr: Long)
    external fun jniProcessProductPurchases(purchases: List<Purchase>,
                                            iapType: Int, storeProviderPtr: Long);
    external fun jniReceiveProductDetails(responseCode: Int,
                                          extraMessage: String,
                                          skuDetails: List<ProductDetails>,
                                          storeProviderPtr: Long)
    external fun jniSkusConsumedOrAck(purchaseSkus: List<String>,
                                      bConsumed: Boolean, storeProviderPtr: Long);
    external fun jniConsumptionFailed(purchase: Purchase, storeProviderPtr: Long);
    companion object {
        private const val TAG = "Mitrah:BillingDataSource"

        /**
         * Volatile, so the unsynchronized first read in getInstance sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var sInstance: BillingDataSource? = null
        @JvmStatic
        fun getInstance(context: Context,
                        defaultScope: CoroutineScope,
                        _storeProviderPtr: Long,
                        knownInappSKUs: Array<String>?,
                        knownSubscriptionSKUs: Array<String>?): BillingDataSource {
            // Double-checked locking. Only the first call's arguments are used, and later calls
            // get the existing instance even if they pass a different pointer or different SKUs.
            return sInstance ?: synchronized(this) {
                sInstance
                    ?: BillingDataSource(context, defaultScope, _storeProviderPtr,
                                         knownInappSKUs,
                                         knownSubscriptionSKUs)
                        .also { sInstance = it }
            }
        }

        @JvmStatic
        fun initializeFromMitrah(nativeActivity: NativeActivity, _storeProviderPtr: Long,
                                 libraryName: String, inAppSkus: Array<String>, subsSkus: Array<String>): BillingDataSource {
            // The library has to be loaded before getInstance, because init starts the connection
            // and its callbacks call into native code.
            System.loadLibrary(libraryName)
            // Passes the application context rather than the activity, and GlobalScope as
            // defaultScope, so launched coroutines are not tied to any lifecycle.
            return getInstance(
                nativeActivity.application,
                GlobalScope,
                _storeProviderPtr,
                inAppSkus,
                subsSkus)
        }
    }
    init {
        // Arrays.asList gives a fixed-size list backed by the given array.
        this.knownInappSKUs = if (knownInappSKUs == null) java.util.ArrayList() else java.util.Arrays.asList(
            *knownInappSKUs
        )
        this.knownSubscriptionSKUs =
            if (knownSubscriptionSKUs == null) java.util.ArrayList() else java.util.Arrays.asList(
                *knownSubscriptionSKUs
            )
        purchaseConsumptionInProcess = HashSet()
        // Pending purchases are enabled for one-time products, and this instance receives purchase
        // updates.
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Runs last, after every field is assigned, because the setup callback reads the SKU lists
        // and billingClient.
        billingClient.startConnection(this /* BillingClientStateListener */)
    }
}
