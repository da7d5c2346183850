/*
 * Calls the game-facing plugins as the game does, one area per test: app update, AppsFlyer
 * purchase events, dynamic link parameters, Firebase event parameters, remote config, Crashlytics,
 * URL schemes, the storage path and permission, notifications and permission callbacks. Tests that
 * need a running activity call launch; replies to the game are read from UnityPlayer.sentMessages
 * through sent(), and work posted to the main looper is run with idle(). setUp points the services
 * at a local server with collector, account and billing parts and clears the sent messages, and
 * tearDown undoes both.
 */
package com.drabeza.playkids.pkxd.plugins

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import backend.AccountPart
import backend.BackendServer
import backend.BillingPart
import backend.CollectorPart
import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.Crashlytics
import com.drabeza.playkids.pkcore.dynamicLink.DynamicLinkPlugin
import com.drabeza.playkids.pkcore.dynamicLink.unityInterfaces.DynamicLinkUnityInterface
import com.drabeza.playkids.pkxd.base.UnityPlayerActivity
import com.drabeza.playkids.pkxd.interfaces.IPermissionCallback
import com.drabeza.playkids.pkxd.plugins.faster.StoragePlugin
import com.drabeza.playkids.pkxd.plugins.notification.NotificationPlugin
import com.drabeza.playkids.pkxd.plugins.permission.PermissionsPlugin
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.drabeza.playkids.unityInterfaces.AppUpdateUnityInterface
import com.drabeza.playkids.unityInterfaces.AppsFlyerEventsUnityInterface
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The plugins called as the game calls them, with the activity hosting the Unity player running. */
@RunWith(RobolectricTestRunner::class)
class UnityPluginsTest {

    /**
     * A getter, so each read returns the current Robolectric application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * setup() creates, starts and resumes the launcher activity; the default intent is a plain
     * ACTION_MAIN.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): UnityPlayerActivity =
        Robolectric.buildActivity(UnityPlayerActivity::class.java, intent).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Message bodies sent to any game object under this method name, in the order they were sent.
     */
    private fun sent(method: String) = synchronized(UnityPlayer.sentMessages) {
        UnityPlayer.sentMessages.filter { it.method == method }.map { it.message }
    }

    /**
     * Started per test instance and stopped in tearDown.
     */
    private val server = BackendServer().install(CollectorPart(), AccountPart(), BillingPart()).start()

    @Before
    fun setUp() {
        // The launch starts the Faster services: they talk to the stand-in server
        System.setProperty(ServerUrl.PROPERTY, server.url)
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerUrl.PROPERTY)
        server.stop()
    }

    @Test
    fun updateIsOfferedOnlyWhenTheStoreHasOneAndIsInstalledWhenDownloaded() {
        // Without the playstore.availableVersionCode property, the store reports no update.
        AppUpdatePlugin.start(context)
        idle()
        assertFalse(AppUpdateUnityInterface.HasUpdateAvailable())

        // The version code the store offers; it is cleared in finally so that later tests again
        // see no update.
        System.setProperty("playstore.availableVersionCode", "14285")
        try {
            AppUpdatePlugin.start(context)
            idle()
        } finally {
            System.clearProperty("playstore.availableVersionCode")
        }
        assertTrue(AppUpdateUnityInterface.HasUpdateAvailable())

        // The update flow is started with the launcher activity running.
        launch()
        AppUpdateUnityInterface.StartBackgroundUpdate()
        // The PlayCoreUpdate log holds each step of the flow; the first match records type 0 and
        // version 14285, and the last step must be completeUpdate.
        val steps = ShadowLog.getLogsForTag("PlayCoreUpdate").map { it.msg }
        assertTrue(steps.any { it.startsWith("startUpdateFlow type=0 version=14285") })
        assertEquals("completeUpdate", steps.last())
    }

    @Test
    fun purchaseEventReachesTheSdkWhichWaitsForACustomerUserId() {
        // Turns on the SDK's log lines, which the wait below looks for.
        AppsFlyerLib.getInstance().setDebugLog(true)
        AppsFlyerEventsUnityInterface.LogPurchaseEvent(1.99f, "pp_199", "gold_plan", "USD")

        // AppsFlyerEventsPlugin.start makes the SDK wait for a customer user id and the app sets none: nothing is
        // reported. The SDK logs from its own thread.
        val held = { ShadowLog.getLogs().any { it.tag.startsWith("AppsFlyer") && it.msg.endsWith("CustomerUserId not set, reporting is disabled") } }
        // The SDK logs from its own thread, so the log is polled every 20 ms for up to 5 s.
        val deadline = System.currentTimeMillis() + 5_000
        while (!held() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(held())
    }

    @Test
    fun launchLinkParametersKeepTheFirstValueOfEachKey() {
        // The inner link is encoded as one link parameter; it repeats code (ABC, then DEF) and
        // adds src.
        val link = Uri.parse("https://game.page.link/?link=" + Uri.encode("https://game.example/invite?code=ABC&code=DEF&src=friend"))
        val activity = launch(Intent(Intent.ACTION_VIEW, link))

        // Built with the activity whose intent carries the link; idle() runs what it posts.
        DynamicLinkPlugin(activity)
        idle()

        assertEquals(
            """{"mutablePairs":[{"first":"code","second":"ABC"},{"first":"src","second":"friend"}]}""",
            DynamicLinkUnityInterface.getDynamicLinkParameters()
        )
    }

    @Test
    fun eventParametersKeepTheirEncodedTypes() {
        // Each value is a JSON object whose type picks the Bundle type for data. The last argument
        // is added as eventRevision, and a type spelled "bool" matches none, so that parameter is
        // dropped.
        FirebaseAnalyticsPlugin.logEvent(
            "level_up",
            hashMapOf(
                "level" to """{"type":"Int","data":"7"}""",
                "hero" to """{"type":"String","data":"ana"}""",
                "vip" to """{"type":"Bool","data":"true"}""",
                "score" to """{"type":"Double","data":"2.5"}""",
                "odd" to """{"type":"bool","data":"true"}"""
            ),
            3
        )

        val (name, params) = FirebaseAnalytics.getInstance(context).loggedEvents.last()
        assertEquals("level_up", name)
        // Fails on a null Bundle, and after it params is used as non-null.
        params!!
        assertEquals(7, params.get("level"))
        assertEquals("ana", params.get("hero"))
        assertEquals(true, params.get("vip"))
        assertEquals(2.5, params.get("score"))
        assertEquals(3, params.get("eventRevision"))
        assertFalse(params.containsKey("odd"))
    }

    @Test
    fun remoteParameterReplacesTheDefaultOnceFetched() {
        // The server value is set before init, so that the fetch started by init returns it.
        FirebaseRemoteConfig.getInstance().serverValues["welcome"] = "remote hello"

        RemoteConfigurationPlugin.init("""{"welcome":"hello","retries":3}""", 1.5f, true)
        // Before the main looper runs, only the defaults given to init are visible.
        assertEquals("hello", RemoteConfigurationPlugin.getParameter("welcome"))

        idle()
        assertEquals("remote hello", RemoteConfigurationPlugin.getParameter("welcome"))
        // The numeric default 3 is read back as the string "3.0".
        assertEquals("3.0", RemoteConfigurationPlugin.getParameter("retries"))
    }

    @Test
    fun crashLogLinesAndExceptionsReachCrashlytics() {
        CrashlyticsPlugin.log("Shop", "opened")
        CrashlyticsPlugin.logException("OnBuy", "ShopController", "NullReferenceException: item")

        assertEquals("Shop: opened", Crashlytics.logs.last())
        val exception = Crashlytics.exceptions.last()
        assertEquals("NullReferenceException: item", exception.message)
        assertEquals(StackTraceElement("ShopController", "OnBuy", "OnBuy", 0), exception.stackTrace[0])
    }

    @Test
    fun urlSchemeDataOfTheLaunchIntent() {
        // The data URI feeds UrlSchemePlugin and the URL_SCHEME_KEY extra feeds
        // UrlSchemeIntentPlugin.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("playkidsxd://home?room=7")).putExtra("URL_SCHEME_KEY", "promo"))

        assertEquals("playkidsxd://home?room=7", UrlSchemePlugin.getUrlSchemeIntent())
        assertEquals("promo", UrlSchemeIntentPlugin.getUrlSchemeIntent())
        // A second read returns an empty string: the extra is given out only once.
        assertEquals("", UrlSchemeIntentPlugin.getUrlSchemeIntent())
    }

    @Test
    fun storagePathAndPermissionRepliesReachTheGame() {
        val activity = launch()

        // The path reply is sent asynchronously, so sent is polled every 10 ms for up to 5 s.
        StoragePlugin.updatePath("Storage", "OnPath")
        val deadline = System.currentTimeMillis() + 5000
        while (sent("OnPath").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf(activity.getExternalFilesDir(null)!!.path), sent("OnPath"))

        StoragePlugin.requestPermission()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Request code 1 with a denial is answered to the game as "false".
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("false"), sent("OnSDPermissionChecked"))
    }

    @Test
    fun notificationIsPostedWhenItsAlarmFiresAndPastTimesAreRefused() {
        launch()
        NotificationPlugin.init()

        // Times are epoch seconds: 1000 lies in the past, so id 7 is refused with
        // notificationOnPast on the error method.
        NotificationPlugin.scheduleNotification("Notifications", "OnScheduled", "OnError", 7, 1000L, "Old", "Too late", null)
        assertEquals(listOf("notificationOnPast"), sent("OnError"))

        val at = System.currentTimeMillis() / 1000 + 3600
        NotificationPlugin.scheduleNotification("Notifications", "OnScheduled", "OnError", 42, at, "Pets", "Your pet is hungry", "playkidsxd://home?pet=1")
        // The scheduled reply carries the notification id as a string.
        assertEquals(listOf("42"), sent("OnScheduled"))

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm is set in milliseconds, so at seconds becomes at × 1000.
        assertEquals(at * 1000, alarm.triggerAtTime)
        // Fires the alarm's PendingIntent; idle() runs the work it posts, which posts the
        // notification under id 42.
        alarm.operation!!.send()
        idle()

        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(42)!!
        assertEquals("Pets", posted.extras.getString("android.title"))
        assertEquals("pkxd_default", posted.channelId)
    }

    @Test
    fun permissionResultIsForwardedToTheCallbackOfItsRequest() {
        val activity = launch()
        val results = mutableListOf<Boolean>()
        // Records each result it receives, so both the count and the order of answers are checked.
        val callback = object : IPermissionCallback {
            override fun onPermission(granted: Boolean) { results += granted }
        }

        PermissionsPlugin.requestPermission(Manifest.permission.READ_PHONE_STATE, 77, callback)
        // A result under another request code (78) must not reach the callback for 77.
        activity.onRequestPermissionsResult(78, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.onRequestPermissionsResult(77, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(true), results)

        // A later request with the same code is answered once, with its own result
        PermissionsPlugin.requestPermission(Manifest.permission.READ_PHONE_STATE, 77, callback)
        activity.onRequestPermissionsResult(77, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The earlier result is not delivered again, so the list holds exactly one entry per
        // request.
        assertEquals(listOf(true, false), results)
    }
}
