/*
 * Abstracts the lookup of the store provider name and store URL, each resolved from a Context.
 */
package com.beltatia.platform.services.purchases.flexion

import android.content.Context

interface IFlexionChannelRetriever {
    fun getStoreProvider(context: Context): String
    fun getStoreUrl(context: Context): String
}
