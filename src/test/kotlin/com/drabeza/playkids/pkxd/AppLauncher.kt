package com.drabeza.playkids.pkxd

import android.os.Looper
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import backend.AccountPart
import backend.BackendServer
import backend.BillingPart
import backend.CollectorPart
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.drabeza.playkids.pkxd.base.UnityPlayerActivity
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app (not a test; surefire runs it only when named: see the README): the backend
 * stand-in server, then the Application and the launcher activity under Robolectric, created,
 * started and resumed. Prints the log, each UnitySendMessage and what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = BackendServer().install(CollectorPart(), AccountPart(), BillingPart()).start()
        System.setProperty(ServerUrl.PROPERTY, server.url)
        try {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).create().start().resume().get()
            val seconds = Integer.getInteger("run.seconds", 5)
            repeat(seconds * 10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }

            val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            println("== ${activity.javaClass.simpleName} ${activity.lifecycle.currentState}, content view: ${content.javaClass.name}")
            println("== UnitySendMessage:")
            synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.forEach { println("   $it") } }
            println("== Backend stand-in received:")
            server.received.forEach { println("   $it") }
        } finally {
            System.clearProperty(ServerUrl.PROPERTY)
            server.stop()
        }
    }
}
