package com.beltevik.ble_sdk

import io.flutter.plugin.common.BinaryMessenger
import java.io.IOException

/**
 * Dart → Native: the events the SDK's Dart side reports to the plugin.
 */
interface BleSdkEventSink {
  fun onDeviceFound(device: BleDeviceInfo)
  fun onScanStateChanged(state: NativeScanState)
  fun onConnectionStateChanged(state: NativeConnectionState)
  @Throws(IOException::class)
  fun onDataReceived(data: BleReceivedData)
  fun onError(error: BleResult)

  companion object {
    /**
     * Sets up [api] to handle messages through [binaryMessenger]; null removes the handlers.
     */
    fun setUp(binaryMessenger: BinaryMessenger, api: BleSdkEventSink?) {
      val prefix = PIGEON_CHANNEL_PREFIX + "BleSdkEventSink."
      setUpHostMethod(binaryMessenger, prefix + "onDeviceFound", api?.let { { args -> it.onDeviceFound(args[0] as BleDeviceInfo) } })
      setUpHostMethod(binaryMessenger, prefix + "onScanStateChanged", api?.let { { args -> it.onScanStateChanged(args[0] as NativeScanState) } })
      setUpHostMethod(binaryMessenger, prefix + "onConnectionStateChanged", api?.let { { args -> it.onConnectionStateChanged(args[0] as NativeConnectionState) } })
      setUpHostMethod(binaryMessenger, prefix + "onDataReceived", api?.let { { args -> it.onDataReceived(args[0] as BleReceivedData) } })
      setUpHostMethod(binaryMessenger, prefix + "onError", api?.let { { args -> it.onError(args[0] as BleResult) } })
    }
  }
}
