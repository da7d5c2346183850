// Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth, served by no registry here):
// only the sign-in API the Games identity provider reads.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    @JvmField
    val GoogleSignInApi = GoogleSignInApi()
}
