/*
 * The concrete screen edge or corner a banner is laid out at.
 */
package adsmanager.core.api

enum class BannerPosition { TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT }
