// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, play-services-auth; an older
// one is served, but sign-in is a service of Google Play services, which cannot run here). There is
// no Google account service: the sign-in screen picks the device's first Google account
// (AccountManager, type "com.google"), its result intent yields that account with a fresh server
// auth code, and the signed-in account is kept in the app's preferences, as Play services keeps it,
// until sign-out. The auth code names the account id, so the account server stand-in can exchange
// it as Google's server would.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.common.api.ApiException
import java.util.UUID

private const val TAG = "GoogleSignIn"
private const val EXTRA_EMAIL = "email"
private const val EXTRA_SCOPES = "scopes"
private const val EXTRA_SERVER_CLIENT_ID = "serverClientId"
private const val SIGN_IN_CANCELLED = 12501

/** The Google account id of [email]: the same for every sign-in of that account. */
internal fun accountIdOf(email: String): String = UUID.nameUUIDFromBytes(email.toByteArray()).toString()

class GoogleSignInAccount internal constructor(
    val email: String,
    val grantedScopes: Set<Scope>,
    val serverAuthCode: String?,
) {
    val id: String = accountIdOf(email)

    override fun toString() = "GoogleSignInAccount($email)"
}

class GoogleSignInOptions private constructor(val scopeArray: Array<Scope>, internal val serverClientId: String?) {

    class Builder(private val options: GoogleSignInOptions) {
        private var serverClientId: String? = null

        fun requestServerAuthCode(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun build() = GoogleSignInOptions(options.scopeArray, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(arrayOf(Scope("https://www.googleapis.com/auth/games_lite")), null)
    }
}

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess: Boolean get() = status.isSuccess
}

object GoogleSignIn {
    @SuppressLint("StaticFieldLeak")
    internal var appContext: Context? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient {
        appContext = context.applicationContext
        return GoogleSignInClient(context.applicationContext, options)
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val preferences = preferences(context)
        val email = preferences.getString(EXTRA_EMAIL, null) ?: return null
        val scopes = preferences.getStringSet(EXTRA_SCOPES, emptySet())!!.map { Scope(it) }.toSet()
        return GoogleSignInAccount(email, scopes, preferences.getString("serverAuthCode", null))
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    internal fun preferences(context: Context) =
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    /** Signs [email] in: a new server auth code (when one was asked for), kept as the last account. */
    internal fun signInAccount(context: Context, email: String, scopes: Set<Scope>, serverClientId: String?): GoogleSignInAccount {
        val code = serverClientId?.let { "${accountIdOf(email)}:${UUID.randomUUID()}" }
        preferences(context).edit().putString(EXTRA_EMAIL, email)
            .putStringSet(EXTRA_SCOPES, scopes.map { it.scopeUri }.toSet())
            .putString("serverAuthCode", code).apply()
        Log.i(TAG, "Signed in $email for $serverClientId")
        return GoogleSignInAccount(email, scopes, code)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    /** The sign-in screen: it shows the device's first Google account; none means the user cancels. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
            .putExtra(EXTRA_EMAIL, AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name)
            .putExtra(EXTRA_SCOPES, options.scopeArray.map { it.scopeUri }.toTypedArray())
            .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)

    fun silentSignIn(): Task<GoogleSignInAccount> {
        val account = GoogleSignIn.getLastSignedInAccount(context)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignIn.signInAccount(context, account.email, account.grantedScopes, options.serverClientId))
    }

    fun signOut(): Task<Void> {
        GoogleSignIn.preferences(context).edit().clear().apply()
        Log.i(TAG, "Signed out")
        return Tasks.forResult(null)
    }
}

class GoogleSignInApi internal constructor() {

    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        val context = GoogleSignIn.appContext
        if (email == null || context == null) {
            return GoogleSignInResult(null, Status(SIGN_IN_CANCELLED))
        }
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().map { Scope(it) }.toSet()
        val account = GoogleSignIn.signInAccount(context, email, scopes, data.getStringExtra(EXTRA_SERVER_CLIENT_ID))
        return GoogleSignInResult(account, Status.RESULT_SUCCESS)
    }
}
