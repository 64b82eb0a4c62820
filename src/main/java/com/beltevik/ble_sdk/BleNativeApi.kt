package com.beltevik.ble_sdk

import io.flutter.plugin.common.BinaryMessenger

/**
 * Dart → Native: the calls the SDK's Dart side makes into the plugin.
 */
interface BleNativeApi {
  fun checkBluetoothStatus(): BleStatusResult
  fun requestPermission(): BleResult
  fun openBluetoothSettings(): BleResult
  fun getPermissionStatus(): String

  companion object {
    /**
     * Sets up [api] to handle messages through [binaryMessenger]; null removes the handlers.
     */
    fun setUp(binaryMessenger: BinaryMessenger, api: BleNativeApi?) {
      val prefix = PIGEON_CHANNEL_PREFIX + "BleNativeApi."
      setUpHostMethod(binaryMessenger, prefix + "checkBluetoothStatus", api?.let { { _ -> it.checkBluetoothStatus() } })
      setUpHostMethod(binaryMessenger, prefix + "requestPermission", api?.let { { _ -> it.requestPermission() } })
      setUpHostMethod(binaryMessenger, prefix + "openBluetoothSettings", api?.let { { _ -> it.openBluetoothSettings() } })
      setUpHostMethod(binaryMessenger, prefix + "getPermissionStatus", api?.let { { _ -> it.getPermissionStatus() } })
    }
  }
}
