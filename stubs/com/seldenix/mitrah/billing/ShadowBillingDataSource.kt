/*
 * Stand-in for the engine's native store provider (the host's C++ side, not rebuilt here): implements
 * BillingDataSource's seven jni* functions and keeps, per storeProviderPtr, what a native provider
 * receives. The callbacks come from coroutine threads and the main thread, so the state is thread-safe.
 */
package com.seldenix.mitrah.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class NativeStoreProvider {
    /** Null until the data source tells it. */
    @Volatile var online: Boolean? = null
    val productDetails = ConcurrentHashMap<String, ProductDetails>()
    @Volatile var lastProductDetailsResponseCode: Int? = null
    /** By type: 1 in-app, 2 subscriptions. */
    val purchases = ConcurrentHashMap<Int, List<Purchase>>()
    @Volatile var countryCode: String? = null
    val consumedSkus: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val failedConsumptions: MutableList<Purchase> = Collections.synchronizedList(mutableListOf())
    val purchaseUpdates: MutableList<PurchaseUpdate> = Collections.synchronizedList(mutableListOf())

    data class PurchaseUpdate(val responseCode: Int, val message: String, val purchases: List<Purchase>)
}

@Implements(BillingDataSource::class)
class ShadowBillingDataSource {
    companion object {
        val providers = ConcurrentHashMap<Long, NativeStoreProvider>()

        fun provider(storeProviderPtr: Long): NativeStoreProvider =
            providers.computeIfAbsent(storeProviderPtr) { NativeStoreProvider() }
    }

    @Implementation
    fun jniBillingServiceOnline(bOnline: Boolean, storeProviderPtr: Long) {
        provider(storeProviderPtr).online = bOnline
    }

    @Implementation
    fun jniOnPurchaseUpdated(billingResult: Int, extraMessage: String, list: List<Purchase>, storeProviderPtr: Long) {
        provider(storeProviderPtr).purchaseUpdates += NativeStoreProvider.PurchaseUpdate(billingResult, extraMessage, list.toList())
    }

    @Implementation
    fun jniCountryCode(countryCode: String, storeProviderPtr: Long) {
        provider(storeProviderPtr).countryCode = countryCode
    }

    @Implementation
    fun jniProcessProductPurchases(purchases: List<Purchase>, iapType: Int, storeProviderPtr: Long) {
        provider(storeProviderPtr).purchases[iapType] = purchases.toList()
    }

    @Implementation
    fun jniReceiveProductDetails(responseCode: Int, extraMessage: String, skuDetails: List<ProductDetails>,
                                 storeProviderPtr: Long) {
        val provider = provider(storeProviderPtr)
        skuDetails.forEach { provider.productDetails[it.productId] = it }
        provider.lastProductDetailsResponseCode = responseCode
    }

    @Implementation
    fun jniSkusConsumedOrAck(purchaseSkus: List<String>, bConsumed: Boolean, storeProviderPtr: Long) {
        if (bConsumed) provider(storeProviderPtr).consumedSkus += purchaseSkus
    }

    @Implementation
    fun jniConsumptionFailed(purchase: Purchase, storeProviderPtr: Long) {
        provider(storeProviderPtr).failedConsumptions += purchase
    }
}
