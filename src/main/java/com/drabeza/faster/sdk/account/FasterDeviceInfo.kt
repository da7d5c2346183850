/*
 * Holds a DeviceInfoService privately and exposes no operations of its own.
 */
package com.drabeza.faster.sdk.account

import com.drabeza.faster.sdk.account.service.DeviceInfoService

class FasterDeviceInfo(private val deviceInfoService: DeviceInfoService)
