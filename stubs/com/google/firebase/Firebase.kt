// Stand-in for Firebase's Kotlin entry object (com.google.firebase.Firebase, firebase-common), which
// Maven Central does not serve. Its extensions (e.g. Firebase.analytics) hang off it.
package com.google.firebase

object Firebase
