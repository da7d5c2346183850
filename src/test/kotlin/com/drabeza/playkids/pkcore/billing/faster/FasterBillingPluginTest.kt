/*
 * Tests the billing plugin's game-facing calls against a local server with a billing part and a
 * BillingClient whose static state decides purchase outcomes: paid, owned, products, and calls,
 * which records the store calls made. Each plugin call names a game object and its method names,
 * and the plugin answers through UnityPlayer.sentMessages, which reply() polls while running the
 * main looper. setUp resets the store and plugin singletons by reflection, configures the store
 * with a fixed customer and short retry delays, and clears the client state and messages.
 * startBilling has to run before any store call. The assertions check replies, the server's
 * acquisitions and what the client still owns.
 */
package com.drabeza.playkids.pkcore.billing.faster

import android.app.Activity
import android.os.Looper
import backend.BackendServer
import backend.BillingPart
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.drabeza.faster.sdk.billing.client.BillingCustomerProvider
import com.drabeza.faster.sdk.billing.integration.google.playstore.FasterPlayStore
import com.drabeza.faster.sdk.billing.integration.google.playstore.sdk.client.RetryPolicy
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FasterBillingPluginTest {
    /**
     * Records registered acquisitions; skuTypes maps a SKU to the type the server reports for it.
     */
    private val billing = BillingPart()
    private val server = BackendServer().install(billing).start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Set before configure, so that the store created afterwards talks to this server.
        System.setProperty(ServerUrl.PROPERTY, server.url)
        // The plugin and the store are process singletons: each test starts them anew
        listOf(FasterPlayStore::class.java to "instance", FasterBillingPlugin::class.java to "fasterPlayStore",
            FasterBillingPlugin::class.java to "lastInitSignal").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // A short settling delay after connecting (the plugin keeps the policy set here)
        FasterPlayStore.configure(FasterBillingPlugin.provider, object : BillingCustomerProvider {
            // Always USER_ID, yet the subscription test sees launchBillingFlow use the userId
            // given to startPlayStoreSdk or updateSessionToken.
            override fun retrieveCustomer(): UUID = UUID.fromString(USER_ID)
        }, RetryPolicy(baseDelayMillis = 50, maxDelayMillis = 1_000, taskDelay = 50))
        // With paid false, a launched purchase flow ends with USER_CANCELED, as the purchase tests
        // show.
        BillingClient.paid = false
        // owned and calls are static and would carry purchases and recorded calls over from an
        // earlier test.
        BillingClient.owned.clear()
        BillingClient.calls.clear()
        // Cleared under the same monitor that reply() and the test's reads lock on.
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
        // setup() creates, starts and resumes the activity, so the plugin has a running current
        // activity for billing flows.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerUrl.PROPERTY)
        server.stop()
    }

    /** Waits (running the main looper, where replies are posted) for the reply to [obj].[method]. */
    private fun reply(obj: String, method: String): String {
        // About 400 rounds of 50 ms, roughly 20 s, before the AssertionError below lists every
        // message sent.
        repeat(400) {
            // Replies are posted to the main looper, so they appear only after its queued tasks
            // run.
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(UnityPlayer.sentMessages) {
                // Returns the first match, so a second reply to the same object and method would
                // never be seen; tests that repeat a call use a new object name such as "Again" or
                // "Vip".
                UnityPlayer.sentMessages.firstOrNull { it.gameObject == obj && it.method == method }
            }?.let { return it.message }
            Thread.sleep(50)
        }
        throw AssertionError("no reply to $obj.$method; sent: ${UnityPlayer.sentMessages}")
    }

    /** As the game starts billing: start on launch, then startPlayStoreSdk with the session. */
    private fun startBilling(token: String = "token", userId: String = USER_ID) {
        FasterBillingPlugin.start(app)
        FasterBillingPlugin.startPlayStoreSdk("Billing", "OnUnprocessed", "OnUnprocessedError", "OnStatus", token, userId)
        // The status method named in the start call is the one that hears the initialization
        // signal.
        assertEquals("BillingInitialized", reply("Billing", "OnStatus"))
        // The start also looks for unprocessed purchases once the connection has settled
        repeat(500) { if (BillingClient.calls.contains("queryPurchasesAsync subs")) return; Thread.sleep(20) }
    }

    /**
     * A second start with new receivers must answer those receivers too, not only the first.
     */
    @Test
    fun startRepliesBillingInitializedAndRepeatReplaysIt() {
        startBilling()

        FasterBillingPlugin.startPlayStoreSdk("Again", "OnOk", "OnError", "OnStatus", "token", USER_ID)
        assertEquals("BillingInitialized", reply("Again", "OnStatus"))
    }

    @Test
    fun fetchesProductsFromTheStore() {
        startBilling()

        // Asks for one known and one unknown SKU: the reply lists only the known one, priced in
        // micros (4 990 000 is 4.99).
        FasterBillingPlugin.fetchProducts("Shop", "OnProducts", "OnProductsError", arrayOf(PEGASUS, "unknown.sku"))
        val products = reply("Shop", "OnProducts")
        assertTrue(products, products.contains("\"sku\":\"$PEGASUS\"") && products.contains("\"priceAmountMicros\":4990000"))
        assertFalse(products.contains("unknown.sku"))

        // A single unknown SKU is reported through the error method, not as an empty product.
        FasterBillingPlugin.getProduct("Shop", "OnProduct", "OnProductError", "unknown.sku")
        assertEquals("SKU_NOT_FOUND", reply("Shop", "OnProductError"))
    }

    @Test
    fun unpaidPurchaseEndsCanceledAndNothingIsRegistered() {
        startBilling()

        // paid is false here, so the flow ends on the error method with USER_CANCELED.
        FasterBillingPlugin.buyIapProduct("Shop", "OnBought", "OnBuyError", "OnBuyStatus", PEGASUS)
        assertEquals("USER_CANCELED", reply("Shop", "OnBuyError"))
        // The start receiver's status method hears the failed purchases update too
        val statuses = UnityPlayer.sentMessages.filter { it.gameObject == "Billing" && it.method == "OnStatus" }
        assertEquals("""{"signal":"PurchaseInitializationFailed","errorCode":"1"}""", statuses.last().message)
        // A canceled flow registers nothing with the server and leaves nothing owned.
        assertTrue(billing.acquisitions.isEmpty())
        assertTrue(BillingClient.owned.isEmpty())
    }

    @Test
    fun fetchPurchasesRepliesNoPurchaseFoundWhenNothingIsOwned() {
        startBilling()

        FasterBillingPlugin.fetchPurchases("Shop", "OnPurchases", "OnPurchasesError")
        // With nothing owned, the reply goes to the error method.
        assertEquals("NoPurchaseFound", reply("Shop", "OnPurchasesError"))
    }

    @Test
    fun paidConsumableIsRegisteredCachedConsumedAndReported() {
        // Set before startBilling, so that every flow launched in this test completes as paid.
        BillingClient.paid = true
        startBilling()

        FasterBillingPlugin.buyIapProduct("Shop", "OnBought", "OnBuyError", "OnBuyStatus", PEGASUS)
        val bought = reply("Shop", "OnBought")
        // single() also checks that the purchase was registered exactly once.
        val acquisition = billing.acquisitions.single()
        assertEquals(PEGASUS, acquisition.skuId)
        assertEquals("USD" to 4_990_000L, acquisition.priceCurrencyCode to acquisition.priceAmountMicros)
        assertTrue(bought, bought.contains("\"purchaseToken\":\"${acquisition.purchaseToken}\"") && bought.contains("\"acknowledged\":true"))
        // A consumable is consumed after registration, so the client owns nothing afterwards.
        assertTrue("consumed", BillingClient.owned.isEmpty())

        FasterBillingPlugin.fetchPurchases("Shop", "OnPurchases", "OnPurchasesError")
        // Although consumed, the purchase is still returned by fetchPurchases with its token.
        assertTrue(reply("Shop", "OnPurchases").contains(acquisition.purchaseToken))
    }

    @Test
    fun paidNonConsumableIsAcknowledgedAndKept() {
        BillingClient.paid = true
        // Makes the server report this SKU as non-consumable, so the purchase is acknowledged and
        // stays owned instead of being consumed.
        billing.skuTypes[SKY_ARMOR] = "IN_APP_NON_CONSUMABLE"
        startBilling()

        FasterBillingPlugin.buyIapProduct("Shop", "OnBought", "OnBuyError", "OnBuyStatus", SKY_ARMOR)
        reply("Shop", "OnBought")
        assertTrue("kept and acknowledged", BillingClient.owned.single().isAcknowledged)
    }

    @Test
    fun purchaseTheServerCannotRegisterStaysPendingUntilUnprocessedPurchasesRun() {
        BillingClient.paid = true
        startBilling()
        // Down only after startBilling, so the initialization succeeded and only the registration
        // fails.
        server.down = true

        FasterBillingPlugin.buyIapProduct("Shop", "OnBought", "OnBuyError", "OnBuyStatus", PEGASUS)
        // A failed registration is reported on the status method, not on the bought or error
        // methods.
        assertEquals("INTERNAL_ERROR", reply("Shop", "OnBuyStatus"))
        // The purchase stays owned and unacknowledged, so it can be processed later.
        assertFalse("not consumed", BillingClient.owned.single().isAcknowledged)

        server.down = false
        // With the server up again, the pending purchase is registered once and consumed.
        FasterBillingPlugin.getUnprocessedPurchases("Shop", "OnUnprocessed", "OnUnprocessedError")
        assertTrue(reply("Shop", "OnUnprocessed").contains(PEGASUS))
        assertEquals(1, billing.acquisitions.size)
        assertTrue(BillingClient.owned.isEmpty())
    }

    @Test
    fun subscriptionIsBoughtForTheUserOfTheStartThenOfTheUpdatedSession() {
        // One offer with one pricing phase: 1.99 USD, that is 1 990 000 micros.
        val offer = ProductDetails.SubscriptionOfferDetails(
            "offer-1", ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("US$ 1.99", 1_990_000, "USD")))
        )
        // Added to the client's product list as a subscription, so the store can find VIP.
        BillingClient.products += ProductDetails(VIP, BillingClient.ProductType.SUBS, "VIP", "VIP", subscriptionOfferDetails = listOf(offer))
        // Started before a session token is known: the start's user is the customer all the same
        startBilling(token = "", userId = OTHER_USER_ID)

        FasterBillingPlugin.buySubscription("Shop", "OnBought", "OnBuyError", "OnBuyStatus", VIP)
        // paid is still false, so each flow ends with USER_CANCELED; the test only inspects the
        // account each flow was launched for.
        assertEquals("USER_CANCELED", reply("Shop", "OnBuyError"))
        assertTrue(BillingClient.calls.toString(), BillingClient.calls.contains("launchBillingFlow [$VIP] account=$OTHER_USER_ID"))

        // Switches the user that later flows are launched for.
        FasterBillingPlugin.updateSessionToken("token-2", USER_ID)
        FasterBillingPlugin.buySubscription("Vip", "OnBought", "OnBuyError", "OnBuyStatus", VIP)
        assertEquals("USER_CANCELED", reply("Vip", "OnBuyError"))
        assertTrue(BillingClient.calls.toString(), BillingClient.calls.contains("launchBillingFlow [$VIP] account=$USER_ID"))
    }

    private companion object {
        /**
         * Fixed ids and SKUs: USER_ID is both the configured customer and the default start user,
         * while OTHER_USER_ID is only the start user of the subscription test.
         */
        const val OTHER_USER_ID = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d"
        const val VIP = "vip.monthly"
        const val USER_ID = "0b6f3c1e-8a2d-4e5f-9b7c-6d5e4f3a2b1c"
        const val PEGASUS = "pet.pegasus"
        const val SKY_ARMOR = "armor.sky"
    }
}
