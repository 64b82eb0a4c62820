/*
 * Sends TCP requests from native code to the Dart side. Each public method names its channel
 * method and passes its argument list, or null when it has none, to callFlutterMethod. The reply
 * reaches the caller's callback as a Result.
 */
package com.beltevik.ble_sdk

import io.flutter.plugin.common.BinaryMessenger

/**
 * Native → Dart: the TCP commands the plugin sends to the SDK's Dart side.
 */
class BleTcpCommandApi(private val binaryMessenger: BinaryMessenger) {
  fun tcpConnect(paramsArg: NativeTcpConnectParams, callback: (Result<BleResult>) -> Unit) = call("tcpConnect", listOf(paramsArg), callback)
  fun tcpDisconnect(callback: (Result<BleResult>) -> Unit) = call("tcpDisconnect", null, callback)
  fun tcpSend(dataArg: NativeTcpSendData, callback: (Result<BleResult>) -> Unit) = call("tcpSend", listOf(dataArg), callback)
  fun getTcpConnectionState(callback: (Result<NativeTcpConnectionState>) -> Unit) = call("getTcpConnectionState", null, callback)

  private fun <T> call(method: String, args: List<Any?>?, callback: (Result<T>) -> Unit) =
    callFlutterMethod(binaryMessenger, PIGEON_CHANNEL_PREFIX + "BleTcpCommandApi." + method, args, false, callback)
}
