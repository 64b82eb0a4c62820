package com.beltevik.ble_sdk

import io.flutter.plugin.common.BinaryMessenger

/**
 * Dart → Native: the TCP events the SDK's Dart side reports to the plugin.
 */
interface BleTcpEventSink {
  fun onTcpConnectionStateChanged(state: NativeTcpConnectionState)
  fun onTcpDataReceived(data: NativeTcpReceivedData)
  fun onTcpError(error: BleResult)

  companion object {
    /**
     * Sets up [api] to handle messages through [binaryMessenger]; null removes the handlers.
     */
    fun setUp(binaryMessenger: BinaryMessenger, api: BleTcpEventSink?) {
      val prefix = PIGEON_CHANNEL_PREFIX + "BleTcpEventSink."
      setUpHostMethod(binaryMessenger, prefix + "onTcpConnectionStateChanged", api?.let { { args -> it.onTcpConnectionStateChanged(args[0] as NativeTcpConnectionState) } })
      setUpHostMethod(binaryMessenger, prefix + "onTcpDataReceived", api?.let { { args -> it.onTcpDataReceived(args[0] as NativeTcpReceivedData) } })
      setUpHostMethod(binaryMessenger, prefix + "onTcpError", api?.let { { args -> it.onTcpError(args[0] as BleResult) } })
    }
  }
}
