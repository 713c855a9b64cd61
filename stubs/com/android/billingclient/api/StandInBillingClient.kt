/*
 * Stand-in for Google Play's billing service, which no machine here has (a billing service, not rebuilt).
 * ShadowBillingClientBuilder hands out a StandInBillingClient in place of the real client. It answers
 * unpaid: the store owns no purchase and every purchase flow ends USER_CANCELED. While not connected
 * every query and launchBillingFlow answer SERVICE_DISCONNECTED, as the real client does.
 */
package com.android.billingclient.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ConnectionState
import com.android.billingclient.api.BillingClient.ProductType
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.Collections
import java.util.Locale

@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var realBuilder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return realBuilder
    }

    @Implementation
    fun build(): BillingClient = StandInBillingClient(listener)
}

class StandInBillingClient(private val purchasesUpdatedListener: PurchasesUpdatedListener?) : BillingClient() {
    @Volatile
    private var state = ConnectionState.DISCONNECTED

    /** The purchases the store owns, by product type: none, since nobody pays. */
    val ownedPurchases: Map<String, MutableList<Purchase>> = mapOf(
        ProductType.INAPP to Collections.synchronizedList(mutableListOf()),
        ProductType.SUBS to Collections.synchronizedList(mutableListOf()))

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /** SERVICE_DISCONNECTED while not connected, else null. */
    private fun notConnected() = if (state == ConnectionState.CONNECTED) null
        else result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected")

    override fun getConnectionState() = state

    override fun startConnection(listener: BillingClientStateListener) {
        state = ConnectionState.CONNECTED
        // Reports setup as finished at once, before startConnection returns; the real client binds
        // to the Play service and calls the listener later, asynchronously.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        state = ConnectionState.CLOSED
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        notConnected()?.let { return listener.onProductDetailsResponse(it, emptyList()) }
        @Suppress("UNCHECKED_CAST")
        val products = params.zza() as List<QueryProductDetailsParams.Product>
        // Returns details for every requested id under the requested type; the real service
        // returns only products that are set up for the app.
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), products.map { productDetails(it.zza(), it.zzb()) })
    }

    /** In-app products get a one-time offer, subscriptions one offer with its own offer token. */
    private fun productDetails(productId: String, productType: String): ProductDetails {
        val json = JSONObject().put("productId", productId).put("type", productType)
            .put("title", productId).put("name", productId)
        if (productType == ProductType.SUBS) {
            json.put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("basePlanId", "base")
                .put("offerIdToken", "$productId-offer").put("pricingPhases", JSONArray())))
        } else {
            json.put("oneTimePurchaseOfferDetails", JSONObject())
        }
        return ProductDetails(json.toString())
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        notConnected()?.let { return listener.onQueryPurchasesResponse(it, emptyList()) }
        val owned = ownedPurchases.getValue(params.zza())
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), synchronized(owned) { owned.toList() })
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val token = params.purchaseToken
        notConnected()?.let { return listener.onConsumeResponse(it, token) }
        val consumed = ownedPurchases.values.any { owned -> owned.removeIf { it.purchaseToken == token } }
        listener.onConsumeResponse(
            if (consumed) result(BillingResponseCode.OK)
            else result(BillingResponseCode.ITEM_NOT_OWNED, "The store owns no purchase with this token"), token)
    }

    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        notConnected()?.let { return listener.onBillingConfigResponse(it, null) }
        listener.onBillingConfigResponse(result(BillingResponseCode.OK),
            BillingConfig(JSONObject().put("countryCode", Locale.getDefault().country).toString()))
    }

    /** The flow starts, then, as on the device, the result arrives on the main thread: nobody pays. */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        notConnected()?.let { return it }
        Handler(Looper.getMainLooper()).post {
            purchasesUpdatedListener?.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "The user canceled the purchase"), null)
        }
        return result(BillingResponseCode.OK)
    }

    private fun unused(): Nothing = throw UnsupportedOperationException("Not used by this project")

    /**
     * Throws here, while the real client returns whether it is connected.
     */
    override fun isReady(): Boolean = unused()
    override fun isFeatureSupported(feature: String): BillingResult = unused()
    override fun showAlternativeBillingOnlyInformationDialog(
        activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener): BillingResult = unused()
    override fun showExternalOfferInformationDialog(
        activity: Activity, listener: ExternalOfferInformationDialogListener): BillingResult = unused()
    override fun showInAppMessages(
        activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener): BillingResult = unused()
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = unused()
    override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) = unused()
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = unused()
}
