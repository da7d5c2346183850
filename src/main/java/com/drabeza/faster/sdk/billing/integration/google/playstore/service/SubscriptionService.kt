package com.drabeza.faster.sdk.billing.integration.google.playstore.service

import android.app.Activity
import android.content.Intent
import android.net.Uri

internal class SubscriptionService {

    /**
     * Opens the Play Store page where the user manages this app's subscriptions.
     */
    fun manageSubscriptionInPlayStore(activity: Activity) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=${activity.packageName}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
