/*
 * Launches the launcher activity once, with an intent that carries a push, and checks the launch's
 * effects. The Unity player is the content view and receives start then resume, and the
 * application records the activity. An FCM token is logged and Firebase gets the session user
 * property. Pushes from the launch intent and from a later new intent are both enqueued for
 * forwarding. setUp nulls three static fields by reflection so analytics is built anew; the server
 * URL is set in the test and cleared in tearDown.
 */
package com.drabeza.playkids.pkxd.base

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import backend.BackendServer
import androidx.startup.InitializationProvider
import backend.CollectorPart
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.drabeza.faster.sdk.services.storage.StorageService
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.MessageForwardingService
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityPlayerActivityTest {
    private val collector = CollectorPart()
    /**
     * Started per test instance and stopped in tearDown.
     */
    private val server = BackendServer().install(collector).start()

    @Before
    fun setUp() {
        // Faster analytics and its stores are process singletons an earlier test may have started
        // for another app: this launch starts them anew
        listOf(FasterAnalytics::class.java to "service", StorageService::class.java to "instance",
            PersistentRequestQueue::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerUrl.PROPERTY)
        server.stop()
    }

    @Test
    fun launcherShowsThePlayerStartsTheServicesAndForwardsPushes() {
        // Set before the launch so that the analytics started during the launch posts to this
        // server.
        System.setProperty(ServerUrl.PROPERTY, server.url)
        // The from and google.message_id extras are what make this intent a push for the
        // forwarding checks below.
        val push = Intent(Intent.ACTION_MAIN).putExtra("from", "sender-1").putExtra("google.message_id", "m-1")

        // As Android does at process start (Robolectric makes providers only when first used)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java, push).setup()
        // Runs the tasks the launch posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        val activity = controller.get()
        // The cast fails the test if the first content child is not the player.
        val player = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as UnityPlayer
        // Other player events are filtered out; only the order of start and resume is checked.
        assertEquals(listOf("start", "resume"), player.events.filter { it == "start" || it == "resume" })
        assertEquals(activity, PlaykidsXDApplication.unityActivity)
        assertTrue(ShadowLog.getLogsForTag("[FCM]").any { it.msg.startsWith("FCM token: ") })

        assertTrue(FirebaseAnalytics.getInstance(activity).userProperties.containsKey("fstr_session_id"))

        // The push the launch intent carried, then one arriving while running
        assertEquals("m-1", MessageForwardingService.enqueued.last().getStringExtra("google.message_id"))
        // newIntent delivers onNewIntent to the running activity, which enqueues the second push.
        controller.newIntent(Intent().putExtra("from", "sender-1").putExtra("google.message_id", "m-2"))
        assertEquals("m-2", MessageForwardingService.enqueued.last().getStringExtra("google.message_id"))
    }
}
