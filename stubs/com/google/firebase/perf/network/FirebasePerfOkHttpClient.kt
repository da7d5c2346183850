// Stand-in for Firebase Performance Monitoring's OkHttp hook (com.google.firebase:firebase-perf):
// the real one times the call and reports it to Firebase. Firebase's SDKs are served, but the app
// holds no Firebase project settings, without which they refuse to start or stay disabled. Here the
// call is executed and its timing logged.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun execute(call: Call): Response {
        val start = System.nanoTime()
        return call.execute().also {
            println("[firebase-perf] ${call.request().method} ${call.request().url} -> ${it.code} in ${(System.nanoTime() - start) / 1_000_000} ms")
        }
    }

    @JvmStatic
    fun enqueue(call: Call, callback: Callback) {
        println("[firebase-perf] ${call.request().method} ${call.request().url} enqueued")
        call.enqueue(callback)
    }
}
