/*
 * Tests BillingDataSource against the billing client built by the shadow builder and the shadowed
 * native provider, checking what native receives from each entry point. The entry points covered
 * are initialization, purchase flows, consumption, restart and retries, failed setup or
 * disconnect, empty SKU arrays, a closed connection and the singleton. Each test starts with the
 * static instance and all provider records cleared. Because the data source gets this class's
 * scope, settle can join the coroutines it launched before the provider is read. Many tests clear
 * the providers between steps, so each set of assertions sees only what the last call sent.
 * Results posted to the main looper are awaited with awaitUntil instead.
 */
package com.seldenix.mitrah.billing

import android.app.Activity
import android.app.NativeActivity
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInBillingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BillingDataSourceTest {
    private val ptr = 42L
    /**
     * A getter, not a stored value: after providers.clear(), the next read creates a fresh record
     * for ptr.
     */
    private val provider get() = ShadowBillingDataSource.provider(ptr)
    /**
     * The Job is the parent of every coroutine launched in this scope, which is what lets settle
     * find them as its children.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    /** What native hears from a store that owns nothing: empty lists of type 1 (in-app) and 2 (subscriptions). */
    private val noPurchases = mapOf(1 to emptyList<Purchase>(), 2 to emptyList())
    /**
     * Lazy, so only the tests that launch a billing flow build an activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun freshInstance() {
        // Without this reset, getInstance would hand back the instance of an earlier test, with
        // its old SKUs and pointer.
        ReflectionHelpers.setStaticField(BillingDataSource::class.java, "sInstance", null)
        ShadowBillingDataSource.providers.clear()
    }

    /**
     * The defaults give one in-app product, "gems", and one subscription, "vip". Settling right
     * after creation lets the connection and the queries it starts finish first.
     */
    private fun dataSource(inappSkus: Array<String>? = arrayOf("gems"), subsSkus: Array<String>? = arrayOf("vip")) =
        BillingDataSource.getInstance(RuntimeEnvironment.getApplication(), scope, ptr, inappSkus, subsSkus)
            .also { settle() }

    /** Waits for every coroutine that the data source launched in [scope]. */
    private fun settle() = runBlocking { scope.coroutineContext.job.children.toList().joinAll() }

    /** Waits for work on other threads and the main looper. */
    private fun awaitUntil(condition: () -> Boolean) {
        // A ten-second deadline turns a wait that never ends into a failed assertion instead of a
        // hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The private billingClient field is read by reflection. The cast holds because the shadow
     * builder always builds a StandInBillingClient.
     */
    private fun client(dataSource: BillingDataSource) =
        ReflectionHelpers.getField<StandInBillingClient>(dataSource, "billingClient")

    private fun productTypes() = provider.productDetails.mapValues { it.value.productType }

    private fun assertQueriedEverything() {
        // The billing client returns details for every id it is asked for, so exactly the two
        // default ids appear, each with its own type.
        assertEquals(mapOf("gems" to ProductType.INAPP, "vip" to ProductType.SUBS), productTypes())
        // The billing client builds the country code from the JVM's default locale.
        assertEquals(Locale.getDefault().country, provider.countryCode)
        assertEquals(noPurchases, provider.purchases)
    }

    @Test
    fun initializeFromMitrahConnectsAndHandsNativeDetailsCountryAndPurchases() {
        val nativeActivity = Robolectric.buildActivity(NativeActivity::class.java).get()
        BillingDataSource.initializeFromMitrah(nativeActivity, ptr, "engine", arrayOf("gems", "coins"), arrayOf("vip"))
        // Key 2, the subscription list, is awaited because initialization finishes on other
        // threads. No scope of this class is involved, so settle cannot be used.
        awaitUntil { provider.purchases.containsKey(2) }

        assertEquals(true, provider.online)
        assertEquals(BillingResponseCode.OK, provider.lastProductDetailsResponseCode)
        assertEquals(mapOf("gems" to ProductType.INAPP, "coins" to ProductType.INAPP, "vip" to ProductType.SUBS),
            productTypes())
        assertEquals(Locale.getDefault().country, provider.countryCode)
        assertEquals(noPurchases, provider.purchases)
    }

    @Test
    fun buyingIsCanceledSinceNobodyPays() {
        val dataSource = dataSource()
        val subscription = provider.productDetails.getValue("vip")
        // The billing client passes null purchases with USER_CANCELED, yet each update must reach
        // native with an empty list.
        dataSource.launchBillingFlow(activity, provider.productDetails["gems"], null, "account")
        dataSource.launchBillingFlow(activity, subscription, subscription.subscriptionOfferDetails!![0].offerToken, "account")
        awaitUntil { provider.purchaseUpdates.size == 2 }

        provider.purchaseUpdates.forEach {
            assertEquals(BillingResponseCode.USER_CANCELED, it.responseCode)
            assertEquals(emptyList<Purchase>(), it.purchases)
        }
    }

    @Test
    fun anOwnedPurchaseIsListedAndConsumedOnceThenFailsAndCanBeTriedAgain() {
        val dataSource = dataSource()
        val owned = Purchase("""{"orderId":"GPA.1","productIds":["gems"],"purchaseToken":"token-1","purchaseState":1}""", "")
        // The purchase is added straight to the client's owned in-app list, then purchases are
        // queried again so native sees it.
        client(dataSource).ownedPurchases.getValue(ProductType.INAPP) += owned
        dataSource.retryRefreshPurchases()
        settle()
        assertEquals(listOf(owned), provider.purchases[1])

        // The first consumption removes the token from the owned list and reports the product ids
        // as consumed.
        dataSource.consumePurchaseAsync(owned)
        awaitUntil { provider.consumedSkus.isNotEmpty() }
        assertEquals(listOf("gems"), provider.consumedSkus)

        // The token is no longer owned, so each further attempt fails with ITEM_NOT_OWNED. Each
        // one adds one failed consumption while consumedSkus stays unchanged.
        dataSource.consumePurchaseAsync(owned)
        awaitUntil { provider.failedConsumptions.size == 1 }
        dataSource.consumePurchaseAsync(owned)
        awaitUntil { provider.failedConsumptions.size == 2 }
        assertEquals(listOf(owned, owned), provider.failedConsumptions)
        assertEquals(listOf("gems"), provider.consumedSkus)
    }

    @Test
    fun restartAndRetriesRunTheirQueriesAgain() {
        val dataSource = dataSource()
        assertQueriedEverything()

        // Clearing before each step proves that the step itself re-sends product details, country
        // code and purchases.
        ShadowBillingDataSource.providers.clear()
        dataSource.restartConnection()
        settle()
        assertEquals(true, provider.online)
        assertQueriedEverything()

        ShadowBillingDataSource.providers.clear()
        dataSource.retryDownloadSkus()
        settle()
        assertQueriedEverything()

        ShadowBillingDataSource.providers.clear()
        dataSource.retryRefreshPurchases()
        settle()
        assertEquals(noPurchases, provider.purchases)
        // Refreshing purchases alone sends no product details, so the type map stays empty.
        assertEquals(emptyMap<String, String>(), productTypes())
    }

    @Test
    fun aFailedSetupOrADisconnectTellsNativeOfflineAndQueriesNothing() {
        val dataSource = dataSource()
        ShadowBillingDataSource.providers.clear()
        // Calling the listener directly with BILLING_UNAVAILABLE simulates a failed setup: native
        // hears offline, and no query follows.
        dataSource.onBillingSetupFinished(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).build())
        settle()
        assertEquals(false, provider.online)
        assertNull(provider.lastProductDetailsResponseCode)
        assertNull(provider.countryCode)
        assertTrue(provider.purchases.isEmpty())

        ShadowBillingDataSource.providers.clear()
        dataSource.onBillingServiceDisconnected()
        // Checked without settle, so the offline report must arrive synchronously within
        // onBillingServiceDisconnected.
        assertEquals(false, provider.online)
    }

    @Test
    fun noProductQueryForANullOrEmptySkuArray() {
        // A null in-app array and an empty subscription array skip the product query entirely, so
        // the response code stays null. Both purchase lists are still queried.
        dataSource(inappSkus = null, subsSkus = arrayOf())
        assertNull(provider.lastProductDetailsResponseCode)
        assertEquals(noPurchases, provider.purchases)
    }

    @Test
    fun whileNotConnectedNativeHearsServiceDisconnectedAndNullDetailsThrow() {
        val dataSource = dataSource()
        val details = provider.productDetails.getValue("gems")
        // endConnection leaves the client CLOSED, so every later query and flow answers
        // SERVICE_DISCONNECTED. The details read above stay usable.
        client(dataSource).endConnection()
        ShadowBillingDataSource.providers.clear()

        dataSource.retryDownloadSkus()
        settle()
        // The failed response code reaches native without details, and no purchases or country
        // code follow it.
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, provider.lastProductDetailsResponseCode)
        assertTrue(provider.productDetails.isEmpty())
        assertTrue(provider.purchases.isEmpty())
        assertNull(provider.countryCode)

        // While disconnected, the client returns SERVICE_DISCONNECTED at once and posts nothing.
        // Native must still hear exactly one update with that code and an empty list.
        dataSource.launchBillingFlow(activity, details, null, "account")
        awaitUntil { provider.purchaseUpdates.isNotEmpty() }
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, provider.purchaseUpdates.single().responseCode)
        assertEquals(emptyList<Purchase>(), provider.purchaseUpdates.single().purchases)
        // Null details throw IllegalArgumentException whether or not the client is connected.
        assertThrows(IllegalArgumentException::class.java) {
            dataSource.launchBillingFlow(activity, null, null, "account")
        }
    }

    @Test
    fun getInstanceKeepsTheFirstInstanceAndItsProvider() {
        val first = dataSource()
        // A second call with another pointer and null SKUs returns the first instance unchanged.
        val second = BillingDataSource.getInstance(RuntimeEnvironment.getApplication(), scope, 7L, null, null)
        assertSame(first, second)
        ShadowBillingDataSource.providers.clear()
        second.retryRefreshPurchases()
        settle()
        // The refresh still reports to ptr 42, the pointer of the first instance; pointer 7 gets
        // no record.
        assertEquals(setOf(ptr), ShadowBillingDataSource.providers.keys)
    }
}
