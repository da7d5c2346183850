/*
 * Location and maximum size of the HTTP disk cache that CoreOkHttpClient hands to OkHttp's Cache;
 * the size is in bytes.
 */
package com.drabeza.faster.sdk.services.http.cache

import java.io.File

data class CacheConfiguration(val file: File, val size: Long)
