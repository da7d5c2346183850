/*
 * Which screen edge a full-edge adaptive banner spans: the short one or the long one.
 */
package adsmanager.core.api

import kotlinx.serialization.Serializable

@Serializable
enum class BannerSpanFamily { SHORT_EDGE, LONG_EDGE }
