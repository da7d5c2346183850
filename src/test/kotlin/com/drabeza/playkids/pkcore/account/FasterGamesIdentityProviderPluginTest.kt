/*
 * Drives FasterGamesIdentityProviderPlugin the way the game does. Each call names a game object
 * plus a success and an error method, and the plugin answers by sending a UnityPlayer message,
 * which reply reads back in order. Sign-in launches an activity for result on the Robolectric
 * activity, and the test passes the launched intent back through handleSignInResult. A
 * BackendServer with an AccountPart records requests and keeps users, auth sessions and user
 * sessions, so each flow's endpoints and stored records can be checked. setUp clears the plugin's
 * provider and the SDK singletons by reflection, empties the message list and points the SDK at
 * the server.
 */
package com.drabeza.playkids.pkcore.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import backend.AccountPart
import backend.BackendServer
import com.drabeza.faster.sdk.account.FasterAccount
import com.drabeza.faster.sdk.account.identityprovider.google.games.GoogleGamesIdentityProvider
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.drabeza.playkids.pkcore.account.identityprovider.games.faster.FasterGamesIdentityProviderPlugin as Plugin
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

@RunWith(RobolectricTestRunner::class)
class FasterGamesIdentityProviderPluginTest {

    /**
     * The tests count the users, auth sessions and user sessions this part keeps.
     */
    private val account = AccountPart()
    private val server = BackendServer().install(account).start()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The plugin and the SDK are process singletons: each test starts them afresh
        Plugin::class.java.getDeclaredField("gamesIdentityProvider").apply { isAccessible = true }.set(null, null)
        GoogleGamesIdentityProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FasterAccount::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The list is locked here just as in reply, because replies are appended to it off the
        // test thread.
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
        // This is set before any SDK instance is created, so the freshly cleared singletons reach
        // this server.
        System.setProperty(ServerUrl.PROPERTY, server.url)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each test starts with a single Google-type device account.
        useDeviceAccount("ana@example.com")
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerUrl.PROPERTY)
        server.stop()
    }

    @Test
    fun signInCreatesAuthAndUserSessionsForANewPlayer() {
        start()
        // Replies carry the result's toString, so a success with no value reads kotlin.Unit.
        assertEquals("Games.OnOk(kotlin.Unit)", signIn())

        // A new player needs an auth-session request followed by a user-session request.
        assertEquals(listOf("v1/auth-sessions", "v1/user-sessions"), server.received.map { it.path })
        assertTrue(server.received[0].body.contains("\"type\":\"GOOGLE_GAMES\",\"authCode\""))
        Plugin.getAuthSession("Games", "OnOk", "OnError")
        // The reply carries the id of the one auth session the server holds.
        assertEquals("Games.OnOk(${account.authSessions.keys.single()})", reply())
    }

    @Test
    fun returningPlayerOnlyOpensAUserSession() {
        start()
        signIn()
        // Clearing the log lets the next assertion see only the second sign-in's requests.
        server.received.clear()

        // A scene reload starts the plugin again, and the game waits for the same reply
        Plugin.startGamesIdentityProviderSdk("Games", "OnOk", "OnError")
        assertEquals("Games.OnOk(SuccessInitialize)", reply())
        assertEquals("Games.OnOk(kotlin.Unit)", signIn())
        assertEquals(listOf("v1/user-sessions"), server.received.map { it.path })
    }

    @Test
    fun anotherPlayerIsRefusedWhileSignedIn() {
        start()
        signIn()
        // The device account is switched while the first player is still signed in.
        useDeviceAccount("bruno@example.com")

        assertEquals("Games.OnError(User already logged in, you should use log out or link credentials flow)", signIn())
        // The refused sign-in created no second user.
        assertEquals(1, account.users.size)
    }

    @Test
    fun silentSignInOpensAUserSessionForTheSignedInPlayer() {
        start()
        signIn()

        Plugin.silentSignIn("Games", "OnOk", "OnError")
        assertEquals("Games.OnOk(kotlin.Unit)", reply())
        // The silent sign-in adds a second user session next to the one sign-in opened.
        assertEquals(2, account.userSessions.size)
    }

    @Test
    fun requestsMadeTogetherAreEachAnsweredOnTheirOwnCallback() {
        start()
        signIn()

        Plugin.silentSignIn("Silent", "OnOk", "OnError")
        Plugin.getAuthSession("Session", "OnOk", "OnError")
        val session = account.authSessions.keys.single()
        // The two replies can arrive in either order, so they are compared as a set.
        assertEquals(setOf("Silent.OnOk(kotlin.Unit)", "Session.OnOk($session)"), setOf(reply(), reply()))

        // A check made while the sign-in screen is open leaves the sign-in's callback in place
        Plugin.signIn("Games", "OnOk", "OnError")
        Plugin.hasGooglePlayGames("Check", "OnOk", "OnError")
        assertEquals("Check.OnError(false)", reply())
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sign-in that was pending still completes on its own callback after the check
        // replied.
        Plugin.handleSignInResult(started.requestCode, started.intent)
        assertEquals("Games.OnOk(kotlin.Unit)", reply())
    }

    @Test
    fun linkCredentialsLinksThePlayerToTheUser() {
        start()
        signIn()

        Plugin.linkCredentials("Games", "OnOk", "OnError")
        assertEquals("Games.OnOk(kotlin.Unit)", reply())
        assertTrue(server.received.last().path.matches(Regex("v1/user-sessions/.+/credentials")))
        // Linking creates no additional user.
        assertEquals(1, account.users.size)
    }

    @Test
    fun signOutForgetsTheSession() {
        start()
        signIn()

        Plugin.signOut("Games", "OnOk", "OnError")
        assertEquals("Games.OnOk(true)", reply())
        Plugin.getAuthSession("Games", "OnOk", "OnError")
        // After sign-out the auth session reads null.
        assertEquals("Games.OnOk(null)", reply())
    }

    @Test
    fun failedSignInResultAndCallsBeforeStartGetErrorReplies() {
        Plugin.silentSignIn("Games", "OnOk", "OnError")
        // A call before start is answered on the error method with the message of the
        // uninitialized lateinit property.
        assertEquals("Games.OnError(lateinit property gamesIdentityProvider has not been initialized)", reply())

        start()
        Plugin.signIn("Games", "OnOk", "OnError")
        // The user backs out of the sign-in screen: no result data
        Plugin.handleSignInResult(9001, null)
        assertEquals("Games.OnError(Unknown Sign In Error)", reply())
        // A failed sign-in result sends nothing to the server.
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun hasGooglePlayGamesAnswersOnTheErrorMethodWhenMissing() {
        start()
        Plugin.hasGooglePlayGames("Games", "OnOk", "OnError")
        assertEquals("Games.OnError(false)", reply())
    }

    private fun useDeviceAccount(email: String) {
        // Replaces every device account with one Google-type account for the given email.
        val accounts = shadowOf(AccountManager.get(activity))
        accounts.removeAllAccounts()
        accounts.addAccount(Account(email, "com.google"))
    }

    private fun start() {
        // The activity must be given before the SDK starts; the helper then consumes the
        // initialize reply so later replies line up.
        Plugin.start(activity)
        Plugin.startGamesIdentityProviderSdk("Games", "OnOk", "OnError")
        assertEquals("Games.OnOk(SuccessInitialize)", reply())
    }

    /** Signs in as the game does; the activity hands the sign-in screen's result to the plugin. */
    private fun signIn(): String {
        Plugin.signIn("Games", "OnOk", "OnError")
        // This consumes the activity the plugin just launched, and its requestCode and intent are
        // passed back unchanged.
        val started = shadowOf(activity).nextStartedActivityForResult
        Plugin.handleSignInResult(started.requestCode, started.intent)
        return reply()
    }

    /**
     * Index of the next unread message; each reply advances it, so messages are read in the order
     * they were sent.
     */
    private var replies = 0

    /**
     * Polls every 10 ms under the list lock for up to ten seconds, and throws AssertionError if no
     * new message arrives.
     */
    private fun reply(): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            synchronized(UnityPlayer.sentMessages) {
                if (UnityPlayer.sentMessages.size > replies) return UnityPlayer.sentMessages[replies++].toString()
            }
            Thread.sleep(10)
        }
        throw AssertionError("No reply to the game")
    }
}
