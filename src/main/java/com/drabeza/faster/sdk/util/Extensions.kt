/*
 * Helpers for gzipping bytes, parsing a UUID to null on bad text, and dropping null map values.
 */
package com.drabeza.faster.sdk.util

import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.GZIPOutputStream

/**
 * use closes the GZIP stream, which writes its trailer, before toByteArray reads the collected
 * bytes.
 */
fun ByteArray.gzipped(): ByteArray = ByteArrayOutputStream().also { bytes ->
    GZIPOutputStream(bytes).use { it.write(this) }
}.toByteArray()

/**
 * Trimmed text, or null when nothing is left.
 */
fun String.sanitize(): String? = trim().takeIf { it.isNotEmpty() }

fun String.toUuidOrNull(): UUID? = runCatching { UUID.fromString(this) }.getOrNull()

@Suppress("UNCHECKED_CAST")
fun <K, V> Map<K, V?>.filterNotNullValues(): Map<K, V> = filterValues { it != null } as Map<K, V>
