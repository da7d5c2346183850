/*
 * Reads Firebase Dynamic Link data from an activity's launch intent and exposes the link's query
 * parameters as a JSON string. Constructing an instance stores the activity in shared companion
 * state and starts an asynchronous lookup. The success listener parses the link's query into the
 * shared params map, which getDynamicLinkParamsSerializedDict later serializes. Because the state
 * lives in the companion, all instances share it, a newer activity replaces the old one, and
 * params are unset until the lookup succeeds.
 */
package com.drabeza.playkids.pkcore.dynamicLink

import android.app.Activity
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.gson.Gson

class DynamicLinkPlugin(activity: Activity): Any()  {

    companion object {
        public const val TAG = "[DynamicLinkPlugin]"
        private var activityRef: Activity? = null
        private var params: Map<String, List<String>?>? = null

        /**
         * Gson serializes the wrapper's private field, so the JSON holds a mutablePairs array of
         * first/second objects. Before any link has been parsed, params is null and the result is
         * {"mutablePairs":[]}.
         */
        public fun getDynamicLinkParamsSerializedDict(): String? {
            val params: DynamicLinkParams? = DynamicLinkParams(queryParams = params)
            val gson = Gson()
            return gson.toJson(params)
        }

        internal fun pendingDynamicLinkDataCallback(pendingDynamicLinkData: PendingDynamicLinkData?) {
            Log.d(TAG, "onSuccess")
            // A missing result, or a result without a link, leaves the previous params untouched.
            if (pendingDynamicLinkData != null) {
                val deepLink = pendingDynamicLinkData?.link
                if (deepLink != null) {
                    params = getQueryParams(deepLink)
                    for ((key, value) in params!!) {
                        Log.d(TAG, "$key -> $value")
                    }
                }
            }
        }

        private fun getQueryParams(uri: Uri): Map<String, List<String>> {
            val queryParams = mutableMapOf<String, List<String>>()
            for (key in uri.queryParameterNames) {
                // All values for a key are kept: for example, ?a=1&a=2 gives a -> [1, 2], and
                // DynamicLinkParams later keeps only 1.
                queryParams[key] = uri.getQueryParameters(key)
            }
            return queryParams
        }

        public fun refreshDynamicLinkParameters() {
            val activity = activityRef
            if (activity != null) {
                FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity!!.getIntent())
                .addOnSuccessListener(activity!!, OnSuccessListener<PendingDynamicLinkData?> { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    pendingDynamicLinkDataCallback(pendingDynamicLinkData)
                })
                .addOnFailureListener(activity!!, object: OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        Log.w(TAG, "onFailure", exception)
                    }
                });
            } else {
                Log.d(TAG, "activityRef is NULL")
            }
        }
    }

    init {
        activityRef = activity
        Log.d(TAG, "Initialized")
        refreshDynamicLinkParameters()
    }
}
