package com.drabeza.faster.sdk.account.service

/**
 * The identities linked to the user. Nothing here asks for them yet.
 */
class IdentityService internal constructor()
