// Stand-in for Google Play Games services (com.google.android.gms.games: v1 Games and the v2
// PlayGames/PlayGamesSdk, served by no registry here). One Games player per Google account: the
// player id is the signed-in account's id. Popups are only kept and logged. v2 is signed in
// automatically with the device's first Google account, and gives server auth codes for it.
package com.google.android.gms.games

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.accountIdOf
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

private const val TAG = "Games"

object Games {
    @JvmStatic
    fun getPlayersClient(context: Context, account: GoogleSignInAccount) = PlayersClient(account.id)

    @JvmStatic
    fun getGamesClient(context: Context, account: GoogleSignInAccount) = GamesClient()
}

class PlayersClient internal constructor(private val playerId: String?) {
    val currentPlayerId: Task<String>
        get() = playerId?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("No player signed in"))
}

class GamesClient internal constructor() {
    var viewForPopups: View? = null
        private set

    fun setViewForPopups(view: View?): Task<Void> {
        viewForPopups = view
        Log.i(TAG, "Popups shown in $view")
        return Tasks.forResult(null)
    }
}

object PlayGamesSdk {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i(TAG, "Play Games SDK initialized")
    }
}

class AuthenticationResult internal constructor(val isAuthenticated: Boolean)

class GamesSignInClient internal constructor(private val accountId: String?) {
    val isAuthenticated: Task<AuthenticationResult>
        get() = Tasks.forResult(AuthenticationResult(accountId != null))

    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> =
        accountId?.let { Tasks.forResult("$it:${UUID.randomUUID()}") }
            ?: Tasks.forException(IllegalStateException("Not signed in"))
}

object PlayGames {
    private fun accountId(activity: Activity) = AccountManager.get(activity).getAccountsByType("com.google")
        .firstOrNull()?.let { accountIdOf(it.name) }

    @JvmStatic
    fun getPlayersClient(activity: Activity) = PlayersClient(accountId(activity))

    @JvmStatic
    fun getGamesSignInClient(activity: Activity) = GamesSignInClient(accountId(activity))
}
