/*
 * Flattens a map of query parameters into key/value pairs, keeping only the first value for each
 * key.
 */
package com.drabeza.playkids.pkcore.dynamicLink

class DynamicLinkParams(queryParams: Map<String, List<String>?>?) {
    private var mutablePairs = mutableListOf<Pair<String, String>>()

    val pairs: List<Pair<String, String>>
        get() = mutablePairs

    init {
        if (queryParams != null) {
            for (queryParamsKey in queryParams.keys) {
                // A null or empty value list for any key throws here, so the whole construction
                // fails.
                val queryParam = queryParams.get(queryParamsKey)!!
                val queryParamValue = queryParam.get(0)
                mutablePairs?.add(Pair(first=queryParamsKey, second=queryParamValue))
            }
        }
    }
}
