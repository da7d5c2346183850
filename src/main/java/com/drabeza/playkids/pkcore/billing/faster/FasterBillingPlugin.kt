/*
 * Bridges Unity game code to the FasterPlayStore billing SDK. Unity calls the public methods with
 * the name of a receiving game object and its callback methods, and most calls start SDK work on
 * GlobalScope so they return at once. The SDK answers through PurchaseResponseDelegate subclasses
 * or listeners, which wrap the result in a Message for a Handler bound to the main looper; that
 * Handler turns it into JSON or an enum name sent by UnitySendMessage. start must run before
 * startPlayStoreSdk, and startPlayStoreSdk before the calls that use the SDK, because context and
 * fasterPlayStore are lateinit and reading them earlier throws. The session token and userId are
 * shared fields that the token and customer providers read on demand, and the receivers given at
 * start and at the latest purchase or restore are kept so that SDK-wide events can reach them.
 */
package com.drabeza.playkids.pkcore.billing.faster

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.lifecycle.Observer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.drabeza.faster.sdk.billing.client.BillingAuthenticationTokenProvider
import com.drabeza.faster.sdk.billing.client.BillingCustomerProvider
import com.drabeza.faster.sdk.billing.integration.google.playstore.FasterPlayStore
import com.drabeza.faster.sdk.billing.integration.google.playstore.QueryProductDetailsResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseFailResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasePendingResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchaseResponseDelegate
import com.drabeza.faster.sdk.billing.integration.google.playstore.delegate.PurchasesUpdatedFailResponse
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.ResponseCode
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchase
import com.drabeza.faster.sdk.billing.integration.google.playstore.model.purchase.PlayStorePurchaseState
import com.drabeza.faster.sdk.billing.integration.google.playstore.service.BuyParams
import com.drabeza.playkids.pkcore.billing.faster.data.FasterPluginPurchase
import com.drabeza.playkids.pkcore.billing.faster.data.FasterPluginQueryPurchases
import com.unity3d.player.UnityPlayer
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Being an object, it holds one set of state for the whole process; every Unity call and SDK
 * callback reads and writes the same fields.
 */
@Suppress("unused")
object FasterBillingPlugin {
    private const val TAG = "FasterBillingPlugin"
    /**
     * Assigned in startPlayStoreSdk just before FasterPlayStore.configure receives it; it keeps no
     * copy of the userId and reads the field on each call.
     */
    private lateinit var customerProvider: BillingCustomerProvider

    val playPointsSkuList = listOf(
        "com.afterverse.pkxd.v7.pet_pegasus_sky",
        "com.afterverse.pkxd.v7.sky_armor_play_points"
    )

    @Volatile
    private var initCallbackInfo: UnityCallbackInfo? = null

    /**
     * Names of the Unity object and methods that receive the callbacks.
     */
    class UnityCallbackInfo(
        val objectName: String? = null,
        val successMethodName: String = "",
        val errorMethodName: String = "",
        val statusUpdateMethodName: String = ""
    ) {
        /**
         * Every instance, whichever method builds it, overwrites lastCallbackInfo when it is
         * constructed.
         */
        init {
            lastCallbackInfo = this
        }
    }

    private var lastCallbackInfo: UnityCallbackInfo? = null
    /**
     * Receiver of the latest buyIapProduct, buySubscription or restore call. A purchases-update
     * failure sends it one FAILURE and then clears it, and a later call replaces it, so with two
     * overlapping purchases only the newer one hears that failure.
     */
    private var activePurchaseCallbackInfo: UnityCallbackInfo? = null

    /**
     * Selects which of the three method names in UnityCallbackInfo a message goes to.
     */
    enum class UnityMessageType {
        SUCCESS,
        FAILURE,
        STATUS_UPDATE
    }

    /**
     * The signal strings are what Unity's status-update method receives; BILLING_INITIALIZED and
     * BILLING_UNAVAILABLE go as plain text, while PURCHASE_UPDATE_FAILED is sent inside the JSON
     * built by PurchaseUpdateFailedMessage.
     */
    enum class InitObserverSignal(val signal: String) {
        BILLING_INITIALIZED("BillingInitialized"),
        BILLING_UNAVAILABLE("BillingUnavailable"),
        PURCHASE_UPDATE_FAILED("PurchaseInitializationFailed")
    }

    data class PurchaseUpdateFailedMessage(
        val signal: String,
        val errorCode: String
    ) {
        /**
         * Builds the JSON by hand with String.format, inserting the values as they are; for
         * errorCode E it yields {"signal":"PurchaseInitializationFailed","errorCode":"E"}.
         */
        fun serialize(): String {
            return String.format(
                "{\"signal\":\"%s\",\"errorCode\":\"%s\"}",
                signal,
                errorCode
            )
        }
    }

    /**
     * Last signal the SDK reported. It is kept even when no receiver is set, so a later
     * startPlayStoreSdk can replay it, and it stays null until one of the SDK listeners has fired.
     */
    @Volatile
    private var lastInitSignal: InitObserverSignal? = null

    /**
     * Read by customerProvider as a UUID string on every retrieveCustomer call; it is empty until
     * startPlayStoreSdk or updateSessionToken sets it.
     */
    private var userId: String = ""
    /**
     * Returned by provider.getToken. Both setters ignore an empty token, so once set it can only
     * be replaced by another non-empty one.
     */
    private var userSessionToken: String = ""


    /**
     * Set by start and read by getInstance when startPlayStoreSdk configures the SDK.
     */
    private lateinit var context: Context

    /**
     * Assigned by the first startPlayStoreSdk call; the isInitialized check there makes later
     * calls reuse this instance instead of configuring the SDK again.
     */
    private lateinit var fasterPlayStore: FasterPlayStore

    /**
     * Provide a secret token proof that the user is logged in
     */
    val provider = object : BillingAuthenticationTokenProvider {
        override fun getAuthenticator(): String {
            return "faster-account-authenticator"
        }

        // runBlocking blocks the SDK's calling thread until getTokenCoroutine returns. That
        // coroutine only reads userSessionToken and never suspends, so it hands back the last
        // stored token, or an empty string before any was set.
        override fun getToken(): String {
            return runBlocking {
                getTokenCoroutine()
            }
        }
    }

    /**
     * Initializes the billing context
     *
     * @param context The Android context obtained by Unity Java interoperability
     */
    fun start(context: Context) {
        this.context = context
    }

    /**
     * Each helper builds a fresh Handler on the main looper, so whatever thread the SDK calls back
     * on, handleMessage and the UnitySendMessage it makes run on the main thread.
     */
    private fun purchasesUpdatedFailHandler(callbackInfo: UnityCallbackInfo): Handler {
        return PurchasesUpdatedFailHandler(callbackInfo, Looper.getMainLooper())
    }

    fun purchaseFailHandler(callbackInfo: UnityCallbackInfo): Handler {
        return PurchaseFailHandler(callbackInfo, Looper.getMainLooper())
    }

    fun purchaseSuccessHandler(callbackInfo: UnityCallbackInfo): Handler {
        return PurchaseSuccessHandler(callbackInfo, Looper.getMainLooper())
    }

    fun purchasePendingHandler(callbackInfo: UnityCallbackInfo): Handler {
        return PurchasePendingHandler(callbackInfo, Looper.getMainLooper())
    }

    /**
     * The first call stores the credentials, configures the SDK and registers its three listeners.
     * Later calls swap in the new receiver, replay lastInitSignal to it and query unprocessed
     * purchases, then return and leave the token and userId untouched: calling with token T1 and
     * then with T2 keeps T1, and only updateSessionToken changes it.
     */
    fun startPlayStoreSdk(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String,
        callbackStatusUpdateMethodName: String,
        sessionToken: String = "",
        userId: String = ""
    ) {
        // Replaced before the early-return check, so repeated calls still send init signals and
        // failures to the newest receiver.
        initCallbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName,
            statusUpdateMethodName = callbackStatusUpdateMethodName
        )

        if (::fasterPlayStore.isInitialized) {
            // Replays the signal to a receiver registered after the SDK already reported. If the
            // SDK has not reported yet, nothing is sent now and the pending listener reaches the
            // new receiver later.
            lastInitSignal?.let(::sendInitSignalToUnity)
            getUnprocessedPurchases()
            return
        }

        // An empty token keeps the previously stored one; the userId is set whatever the token.
        if (sessionToken.isNotEmpty()) {
            this.userSessionToken = sessionToken
        }
        this.userId = userId

        // The provider reads the userId field, so updateSessionToken changes the customer it
        // returns. UUID.fromString throws IllegalArgumentException for any string that isn't a
        // UUID, including the empty default.
        customerProvider = object: BillingCustomerProvider {
            override fun retrieveCustomer(): UUID {
                return UUID.fromString(this@FasterBillingPlugin.userId)
            }
        }

        // context must have been set by start, or reading the lateinit property here throws before
        // any listener is registered.
        FasterPlayStore.configure(provider, customerProvider)
            .getInstance(context)
            .apply {
                onBillingUnavailable {
                    Log.e(TAG, "onBillingUnavailable")
                    sendInitSignalToUnity(InitObserverSignal.BILLING_UNAVAILABLE)
                }

                // One failure goes to two receivers: the init receiver gets a STATUS_UPDATE with
                // JSON, and the current purchase or restore receiver, if there is one, gets a
                // FAILURE with the code name.
                onPurchasesUpdatedFail { response ->
                    Log.e(TAG, "onPurchasesUpdatedFail")
                    initCallbackInfo?.let {
                        purchasesUpdatedFailHandler(it).obtainMessage(0, response).sendToTarget()
                    }
                    activePurchaseCallbackInfo?.let {
                        purchaseFailHandler(it).obtainMessage(0, response).sendToTarget()
                        // Cleared so this path fails the same purchase attempt at most once.
                        activePurchaseCallbackInfo = null
                    }
                }

                onSuccessfulBillingSetup {
                    Log.i(TAG, "onInitializationFinished")
                    sendInitSignalToUnity(InitObserverSignal.BILLING_INITIALIZED)
                }
            }.also { fasterPlayStoreInstance ->
                fasterPlayStore = fasterPlayStoreInstance
            }

        // Also runs on first setup and reports the purchases still held in Play to
        // initCallbackInfo through a RestorePurchaseResponseDelegate.
        getUnprocessedPurchases()
    }

    /**
     * Called from SDK listeners on any thread. The signal is recorded first so it survives while
     * initCallbackInfo is still null, and the send is posted to the main looper.
     */
    private fun sendInitSignalToUnity(signal: InitObserverSignal) {
        lastInitSignal = signal
        // The receiver is read at this point, so a receiver set afterwards gets the signal only
        // through the replay in startPlayStoreSdk.
        val callbackInfo = initCallbackInfo ?: return
        Handler(Looper.getMainLooper()).post {
            sendMessageToUnity(signal.signal, UnityMessageType.STATUS_UPDATE, callbackInfo)
        }
    }

    /**
     * Both values change only for a non-empty token: ("", "u2") keeps the old token and the old
     * userId, while ("T2", "u2") replaces both. The unprocessed-purchase query runs either way,
     * for whatever customer is then stored.
     */
    fun updateSessionToken(sessionToken: String, userId: String) {
        if (sessionToken.isNotEmpty()) {
            this.userSessionToken = sessionToken
            this.userId = userId
        }
        getUnprocessedPurchases()
    }

    fun buyIapProduct(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String,
        callbackStatusUpdateMethodName: String,
        sku: String
    ) {
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName,
            statusUpdateMethodName = callbackStatusUpdateMethodName
        )
        // Save for later use when the purchase fails
        activePurchaseCallbackInfo = callbackInfo

        val responseHandler = BuyIapProductPurchaseResponseDelegate(callbackInfo)
        // Launched so the Unity caller is not blocked; the outcome comes back later through the
        // delegate, not from this call.
        GlobalScope.launch {
            buyIapProductCoroutine(sku, responseHandler)
        }
    }

    fun buySubscription(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String,
        callbackStatusUpdateMethodName: String,
        sku: String
    ) {
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName,
            statusUpdateMethodName = callbackStatusUpdateMethodName
        )
        // Save for later use when the purchase fails
        activePurchaseCallbackInfo = callbackInfo

        // Same flow as buyIapProduct; only the delegate subclass and the SDK method differ.
        val responseHandler = BuySubscriptionPurchaseResponseDelegate(callbackInfo)
        GlobalScope.launch {
            buySubscriptionCoroutine(sku, responseHandler)
        }
    }

    fun getProduct(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String,
        sku: String
    ) {
        // No status-update method is given, so that name stays empty; this path only sends SUCCESS
        // or FAILURE.
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName
        )

        // Uses the same in-app plus subscription query as fetchProducts, but this handler replies
        // with only the first product found, or with SKU_NOT_FOUND.
        val responseHandler = GetProductOnSkusResponseHandler(
            callbackInfo,
            Looper.getMainLooper()
        )

        GlobalScope.launch {
            getProductCoroutine(sku, responseHandler)
        }
    }

    fun fetchProducts(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String,
        skus: Array<out String>
    ) {
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName
        )

        // Replies with the whole combined response as JSON, or with the response code's name when
        // that code is not OK.
        val responseHandler = FetchProductsOnSkusResponseHandler(
            callbackInfo,
            Looper.getMainLooper()
        )

        GlobalScope.launch {
            fetchProductsCoroutine(skus, responseHandler)
        }
    }

    /**
     * Sends Unity the SDK's cached purchases once. Any exception, whether from reading
     * cachedPurchases, registering the observer or sending the result, ends in one UnknownError
     * FAILURE instead of escaping the coroutine or the main-thread callback.
     */
    fun fetchPurchases(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName
        )

        GlobalScope.launch {
            // Reading cachedPurchases needs fasterPlayStore to be set; before startPlayStoreSdk
            // the lateinit access throws, and that is reported like any other failure.
            val cachedPurchases = try {
                fasterPlayStore.cachedPurchases
            } catch (exception: Exception) {
                reportFetchPurchasesFailure(exception, callbackInfo)
                return@launch
            }

            // LiveData observers must be registered on the main thread
            Handler(Looper.getMainLooper()).post {
                try {
                    val observer = object : Observer<List<PlayStorePurchase>> {
                        override fun onChanged(value: List<PlayStorePurchase>) {
                            // The observer removes itself on the first value, so each
                            // fetchPurchases call sends at most one reply; kept under
                            // observeForever, it would answer again on every later change.
                            cachedPurchases.removeObserver(this)
                            try {
                                sendFetchedPurchasesToUnity(value, callbackInfo)
                            } catch (exception: Exception) {
                                reportFetchPurchasesFailure(exception, callbackInfo)
                            }
                        }
                    }
                    // If the LiveData already holds a value, observeForever delivers it at once,
                    // so the reply can go out within this posted block.
                    cachedPurchases.observeForever(observer)
                } catch (exception: Exception) {
                    reportFetchPurchasesFailure(exception, callbackInfo)
                }
            }
        }
    }

    fun sendFetchedPurchasesToUnity(
        purchases: List<PlayStorePurchase>,
        callbackInfo: UnityCallbackInfo
    ) {
        // An empty list is answered with a NoPurchaseFound FAILURE rather than an empty JSON list.
        if (purchases.isEmpty()) {
            sendMessageToUnity("NoPurchaseFound", UnityMessageType.FAILURE, callbackInfo)
            return
        }

        // Each purchase is mapped into the wrapper, and the whole wrapper is serialized with Gson
        // into one SUCCESS message.
        val queryPurchases = FasterPluginQueryPurchases().apply {
            purchases.forEach { purchase -> this.purchases.add(mapToPluginPurchase(purchase)) }
        }
        val messageData = Gson().toJson(queryPurchases)
        sendMessageToUnity(messageData, UnityMessageType.SUCCESS, callbackInfo)
    }

    fun reportFetchPurchasesFailure(
        exception: Exception,
        callbackInfo: UnityCallbackInfo
    ) {
        Log.e(TAG, "fetchPurchases failed", exception)
        // Each step is wrapped on its own: a Crashlytics failure still lets Unity be told, and a
        // failed UnitySendMessage is only logged instead of being thrown back into the observer or
        // coroutine.
        runCatching { FirebaseCrashlytics.getInstance().recordException(exception) }
        runCatching {
            sendMessageToUnity("UnknownError", UnityMessageType.FAILURE, callbackInfo)
        }.onFailure { callbackException ->
            Log.e(TAG, "Could not report the fetchPurchases failure to Unity", callbackException)
        }
    }

    /**
     * Reports to initCallbackInfo; when startPlayStoreSdk has not set a receiver yet, the
     * coroutine returns without touching the SDK.
     */
    fun getUnprocessedPurchases() {
        GlobalScope.launch {
            unprocessedPurchasesCoroutine()
        }
    }

    /**
     * Reports the unprocessed purchases to the given receiver rather than to the one from
     * startPlayStoreSdk, and leaves activePurchaseCallbackInfo as it is.
     */
    fun getUnprocessedPurchases(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName
        )

        GlobalScope.launch {
            unprocessedPurchasesWithCallbackCoroutine(callbackInfo)
        }
    }

    fun restore(
        callbackObjectName: String,
        callbackSuccessMethodName: String,
        callbackErrorMethodName: String
    ) {
        val callbackInfo = UnityCallbackInfo(
            objectName = callbackObjectName,
            successMethodName = callbackSuccessMethodName,
            errorMethodName = callbackErrorMethodName
        )

        // With restore as the active receiver, a purchases-update failure during the restore
        // reaches it as a FAILURE.
        activePurchaseCallbackInfo = callbackInfo
        val responseHandler = RestorePurchaseResponseDelegate(callbackInfo)

        GlobalScope.launch {
            restoreCoroutine(responseHandler)
        }
    }

    /**
     * Only logs; Unity learns of the pending state from the reason name that
     * PurchasePendingHandler sends.
     */
    fun handlePurchasePending(purchase: PlayStorePurchase) {
        Log.e(TAG, "Purchase pending ${purchase.purchaseToken} for sku ${purchase.sku}")
    }

    /**
     * Logs the outcome by state and changes nothing; the caller sends the success reply whatever
     * state the purchase is in.
     */
    fun handlePurchase(purchase: PlayStorePurchase) {
        when (purchase.purchaseState) {
            PlayStorePurchaseState.PURCHASED -> {
                Log.i(TAG, "Purchase ${purchase.purchaseToken} completed!")
            }

            PlayStorePurchaseState.PENDING -> {
                Log.e(TAG, "The purchase ${purchase.purchaseToken} is pending, please complete payment.")
            }

            else -> {
                Log.e(TAG, "Purchase ${purchase.purchaseToken} has an unspecified state ${purchase.purchaseState}")
            }
        }
    }

    // ======
    // SEND MESSAGES TO UNITY
    // ======

    private fun sendMessageToUnity(
        message: String,
        messageType: UnityMessageType,
        callbackInfo: UnityCallbackInfo
    ) {
        val callbackName = callbackInfo.objectName
        val successMethodName = callbackInfo.successMethodName
        val errorMethodName = callbackInfo.errorMethodName
        val statusUpdateMethodName = callbackInfo.statusUpdateMethodName
        Log.i(
            TAG,
            "messageType: $messageType; Callback name: $callbackName, Success: $successMethodName, " +
                "Error: $errorMethodName; StatusUpdate: $statusUpdateMethodName Message: $message;"
        )

        // A receiver without an object name is logged and dropped, because there is no game object
        // to target.
        if (callbackName == null) return

        // For a receiver built without a status-update method, a STATUS_UPDATE goes out with an
        // empty method name.
        when (messageType) {
            UnityMessageType.SUCCESS -> {
                sendMessageToUnity(callbackName, callbackInfo.successMethodName, message)
            }
            UnityMessageType.FAILURE -> {
                sendMessageToUnity(callbackName, callbackInfo.errorMethodName, message)
            }
            UnityMessageType.STATUS_UPDATE -> {
                sendMessageToUnity(callbackName, callbackInfo.statusUpdateMethodName, message)
            }
        }
    }

    private fun sendMessageToUnity(gameObject: String?, methodName: String?, message: String?) {
        @Suppress("DEPRECATION")
        UnityPlayer.UnitySendMessage(gameObject ?: "", methodName ?: "", message ?: "")
    }

    /**
     * purchaseState is stored as the enum's name, such as PURCHASED, so the Unity side receives a
     * string.
     */
    private fun mapToPluginPurchase(purchase: PlayStorePurchase) = FasterPluginPurchase(
        sku = purchase.sku,
        purchaseToken = purchase.purchaseToken,
        orderId = purchase.orderId,
        purchaseState = purchase.purchaseState.name,
        acknowledged = purchase.acknowledged
    )

    // ======
    // COROUTINES
    // ======

    private suspend fun getTokenCoroutine(): String = userSessionToken

    private suspend fun buyIapProductCoroutine(sku: String, delegate: PurchaseResponseDelegate) {
        // UnityPlayer.currentActivity is read when the coroutine runs, not when Unity made the
        // call; the purchase UI is launched from that activity.
        fasterPlayStore.buyInApp(UnityPlayer.currentActivity, BuyParams(sku), delegate)
    }

    private suspend fun buySubscriptionCoroutine(sku: String, delegate: PurchaseResponseDelegate) {
        fasterPlayStore.buySubscription(UnityPlayer.currentActivity, BuyParams(sku), delegate)
    }

    private suspend fun getProductCoroutine(sku: String, handler: Handler) {
        // Wraps the single sku in an array so that one product reuses the batch query; the handler
        // decides the shape of the reply.
        fetchProductsCoroutine(arrayOf(sku), handler)
    }

    /**
     * The skus are looked up as in-app products and as subscriptions; one response carries both.
     */
    private suspend fun fetchProductsCoroutine(skus: Array<out String>, handler: Handler) {
        // Subscriptions are queried only after the in-app answer arrives, and one message is sent
        // once both are in. The combined response keeps the in-app responseCode: if in-app returns
        // [a] with OK and subscriptions return [b], the handler gets skus [a, b] with OK.
        fasterPlayStore.fetchInAppProducts(skus.toList()) { inApps ->
            fasterPlayStore.fetchSubscriptionProducts(skus.toList()) { subscriptions ->
                handler.obtainMessage(0, inApps.copy(skus = inApps.skus + subscriptions.skus)).sendToTarget()
            }
        }
    }

    /**
     * Registers what Play holds but the billing server has not yet got; the outcomes go to the
     * receiver given at start.
     */
    private suspend fun unprocessedPurchasesCoroutine() {
        // Without a receiver from startPlayStoreSdk there is nobody to report to, so the SDK is
        // not asked at all.
        val callbackInfo = initCallbackInfo ?: return
        fasterPlayStore.restore(RestorePurchaseResponseDelegate(callbackInfo))
    }

    private suspend fun unprocessedPurchasesWithCallbackCoroutine(callbackInfo: UnityCallbackInfo) {
        // Unlike the argument-free variant, this always queries the SDK, so fasterPlayStore must
        // already be set.
        fasterPlayStore.restore(RestorePurchaseResponseDelegate(callbackInfo))
    }

    /**
     * Each restored purchase is reported through the delegate.
     */
    private suspend fun restoreCoroutine(delegate: RestorePurchaseResponseDelegate) {
        fasterPlayStore.restore(delegate)
    }

    // ======
    // DELEGATES
    // ======

    private open class PluginPurchaseResponseDelegate(private val callbackInfo: UnityCallbackInfo) : PurchaseResponseDelegate {
        override fun onPurchaseSuccess(purchase: PlayStorePurchase) {
            // A new main-looper Handler for each event carries the purchase to
            // PurchaseSuccessHandler, which logs it and sends its JSON.
            purchaseSuccessHandler(callbackInfo).obtainMessage(0, purchase).sendToTarget()
        }

        override fun onPurchaseFail(response: PurchaseFailResponse) {
            purchaseFailHandler(callbackInfo).obtainMessage(0, response).sendToTarget()
        }

        override fun onPurchasePending(response: PurchasePendingResponse) {
            purchasePendingHandler(callbackInfo).obtainMessage(0, response).sendToTarget()
        }
    }

    /**
     * The three subclasses add nothing to the base class; each names the public call that created
     * the delegate.
     */
    private class BuyIapProductPurchaseResponseDelegate(callbackInfo: UnityCallbackInfo) :
        PluginPurchaseResponseDelegate(callbackInfo)

    private class BuySubscriptionPurchaseResponseDelegate(callbackInfo: UnityCallbackInfo) :
        PluginPurchaseResponseDelegate(callbackInfo)

    private class RestorePurchaseResponseDelegate(callbackInfo: UnityCallbackInfo) :
        PluginPurchaseResponseDelegate(callbackInfo)

    // ======
    // HANDLERS (replies on the looper they are given)
    // ======

    private class PurchasesUpdatedFailHandler(
        private val callbackInfo: UnityCallbackInfo,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // obj must be a PurchasesUpdatedFailResponse; any other type makes the cast throw on
            // the main thread.
            val response = msg.obj as PurchasesUpdatedFailResponse
            // The response is handed to PurchaseUpdateFailHandler before Unity hears of it.
            PurchaseUpdateFailHandler.onBillingPurchaseUpdateFail(response)
            val message = PurchaseUpdateFailedMessage(
                signal = InitObserverSignal.PURCHASE_UPDATE_FAILED.signal,
                errorCode = response.responseCode.toString()
            )
            sendMessageToUnity(message.serialize(), UnityMessageType.STATUS_UPDATE, callbackInfo)
        }
    }

    /**
     * Sends the failure code by name, for a failed purchase or a failed purchases update.
     */
    private class PurchaseFailHandler(
        private val callbackInfo: UnityCallbackInfo,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // The else branch covers a message whose obj is neither response type and falls back
            // to ERROR.
            val code = when (val response = msg.obj) {
                is PurchaseFailResponse -> response.purchaseFailCode
                is PurchasesUpdatedFailResponse -> PurchaseFailCode.from(response.responseCode)
                else -> PurchaseFailCode.ERROR
            }
            sendMessageToUnity(code.name, UnityMessageType.FAILURE, callbackInfo)
        }
    }

    private class PurchaseSuccessHandler(
        private val callbackInfo: UnityCallbackInfo,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val purchase = msg.obj as PlayStorePurchase
            // handlePurchase only logs, so the JSON reply is sent for any purchase state, not just
            // PURCHASED.
            handlePurchase(purchase)
            sendMessageToUnity(Gson().toJson(mapToPluginPurchase(purchase)), UnityMessageType.SUCCESS, callbackInfo)
        }
    }

    private class PurchasePendingHandler(
        private val callbackInfo: UnityCallbackInfo,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val response = msg.obj as PurchasePendingResponse
            handlePurchasePending(response.playStorePurchase)
            // Unity gets the reason enum's name as a STATUS_UPDATE, not as a FAILURE.
            sendMessageToUnity(response.reason.name, UnityMessageType.STATUS_UPDATE, callbackInfo)
        }
    }

    private class GetProductOnSkusResponseHandler(
        private val callbackInfo: UnityCallbackInfo,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val response = msg.obj as QueryProductDetailsResponse
            // Only the first product counts. For getProduct the in-app results come first in the
            // combined list, so a sku found as both kinds returns its in-app entry.
            val product = response.skus.firstOrNull()
            when {
                // A non-OK code takes precedence over an empty list: with code X and no skus,
                // Unity gets X's name; with OK and no skus, it gets SKU_NOT_FOUND.
                response.responseCode != ResponseCode.OK ->
                    sendMessageToUnity(response.responseCode.name, UnityMessageType.FAILURE, callbackInfo)
                product == null ->
                    sendMessageToUnity(PurchaseFailCode.SKU_NOT_FOUND.name, UnityMessageType.FAILURE, callbackInfo)
                else -> sendMessageToUnity(Gson().toJson(product), UnityMessageType.SUCCESS, callbackInfo)
            }
        }
    }

    private class FetchProductsOnSkusResponseHandler(
        private val callbackInfo: UnityCallbackInfo,
        looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val response = msg.obj as QueryProductDetailsResponse
            if (response.responseCode == ResponseCode.OK) {
                sendMessageToUnity(Gson().toJson(response), UnityMessageType.SUCCESS, callbackInfo)
            } else {
                sendMessageToUnity(response.responseCode.name, UnityMessageType.FAILURE, callbackInfo)
            }
        }
    }
}
