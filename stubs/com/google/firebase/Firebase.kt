// Stand-in for Firebase's Kotlin entry object (com.google.firebase.Firebase, firebase-common).
// Firebase's SDKs are served, but the app holds no Firebase project settings, without which they
// refuse to start or stay disabled. Its extensions (e.g. Firebase.analytics) hang off it.
package com.google.firebase

object Firebase
