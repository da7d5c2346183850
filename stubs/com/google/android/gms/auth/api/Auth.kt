// Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth; an older one is served,
// but sign-in is a service of Google Play services, which cannot run here): only the sign-in API
// the Games identity provider reads.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}
