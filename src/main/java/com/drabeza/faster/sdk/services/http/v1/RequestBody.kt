/*
 * Request bodies give their content as a String-keyed map with nullable values.
 */
package com.drabeza.faster.sdk.services.http.v1

interface RequestBody {
    fun toMap(): Map<String, Any?>
}
