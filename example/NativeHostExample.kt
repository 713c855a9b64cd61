/*
 * Drives the billing data source and the text input dialog as the native engine would, under
 * Robolectric, and prints what reaches the shadowed native provider instead of asserting. The
 * store part runs in order: initialization through initializeFromMitrah, a wait for both purchase
 * lists, one purchase flow per product type, consumption of a purchase the store does not own,
 * then a flow with null details. The provider field is the record shared with the data source,
 * because the data source reports under the same storeProviderPtr it was given. The text part
 * shows a password dialog, lets the main looper run so focus and keyboard arrive, and types
 * through an input connection.
 */
import android.app.Activity
import android.app.NativeActivity
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.android.billingclient.api.Purchase
import com.seldenix.mitrah.billing.BillingDataSource
import com.seldenix.mitrah.billing.ShadowBillingDataSource
import com.selretra.ColibriInputType
import com.selretra.TextInputDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Does the native engine's part, with the stand-ins of stubs/: `mvn -q test -Dtest=NativeHostExample`.
 * An example, not a test: it prints what the engine would see and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class NativeHostExample {
    private val storeProviderPtr = 0x5A17L
    private val provider = ShadowBillingDataSource.provider(storeProviderPtr)

    /** Lets the coroutine threads and the main looper work until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // 2000 rounds, each sleeping 5 ms, give up after at least ten seconds. Giving up only
        // prints, so the lines after it may show partial state.
        repeat(2000) {
            if (done()) return
            // The billing client's purchase results are posted to the main looper, so they arrive
            // only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        println("(gave up waiting)")
    }

    @Test
    fun run() {
        println("== Store")
        val nativeActivity = Robolectric.buildActivity(NativeActivity::class.java).get()
        val store = BillingDataSource.initializeFromMitrah(nativeActivity, storeProviderPtr, "engine",
            arrayOf("gems_100", "starter_pack"), arrayOf("vip_monthly"))
        // Key 2 holds the subscription purchases. The wait ends once that list has reached the
        // provider.
        waitFor { provider.purchases.containsKey(2) }
        println("online: ${provider.online}")
        provider.productDetails.values.forEach { println("product ${it.productId}: ${it.productType}") }
        println("country code: ${provider.countryCode}")
        println("in-app purchases: ${provider.purchases[1]}, subscriptions: ${provider.purchases[2]}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val subscription = provider.productDetails.getValue("vip_monthly")
        // An in-app product needs no offer token. The subscription passes the token of its first
        // offer, and the billing client gives each subscription exactly one offer.
        store.launchBillingFlow(activity, provider.productDetails["gems_100"], null, "player-1")
        store.launchBillingFlow(activity, subscription, subscription.subscriptionOfferDetails!![0].offerToken, "player-1")
        // Each of the two flows posts one USER_CANCELED result, so two updates are expected.
        waitFor { provider.purchaseUpdates.size == 2 }
        provider.purchaseUpdates.forEach { println("purchase update: ${it.responseCode} '${it.message}' ${it.purchases}") }

        // The store owns no purchase with this token, so consumption fails and the provider
        // records it in failedConsumptions.
        val notOwned = Purchase("""{"productIds":["gems_100"],"purchaseToken":"not-owned"}""", "")
        store.consumePurchaseAsync(notOwned)
        waitFor { provider.failedConsumptions.isNotEmpty() }
        provider.failedConsumptions.forEach { println("consumption failed: ${it.skus} token ${it.purchaseToken}") }
        try {
            // Null product details make launchBillingFlow throw IllegalArgumentException, which is
            // caught here so the example goes on.
            store.launchBillingFlow(activity, null, null, "player-1")
        } catch (e: IllegalArgumentException) {
            println("launchBillingFlow without details: ${e.message}")
        }

        println("== Text input")
        val dialog = TextInputDialog(activity, "Ada", "your name", ColibriInputType.Password)
        dialog.show()
        val field = dialog.editText
        println("hint: '${field.hint}', input type: 0x${Integer.toHexString(field.inputType)} (Password)")
        println("width: ${dialog.window!!.attributes.width} of ${activity.resources.displayMetrics.widthPixels} px")
        // Focus and keyboard come only after the main looper has run, so it is idled for 50 ms
        // first.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        println("focused: ${field.hasFocus()}, keyboard up: ${keyboard.isSoftInputVisible}")
        field.setSelection(field.length())
        // With the cursor at the end, committing with newCursorPosition 1 appends the text after
        // it: "Ada" becomes "Ada Lovelace".
        field.onCreateInputConnection(EditorInfo())!!.commitText(" Lovelace", 1)
        println("the caller reads: '${field.text}'")
    }
}
