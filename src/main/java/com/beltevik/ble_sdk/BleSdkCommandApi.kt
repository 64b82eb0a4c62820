package com.beltevik.ble_sdk

import io.flutter.plugin.common.BinaryMessenger

/**
 * Native → Dart: the commands the plugin sends to the SDK's Dart side. Each callback runs once,
 * with Dart's answer or the error it replied with.
 */
class BleSdkCommandApi(private val binaryMessenger: BinaryMessenger) {
  fun initialize(callback: (Result<BleResult>) -> Unit) = call("initialize", null, callback)
  fun startScan(configArg: NativeScanConfig?, callback: (Result<BleResult>) -> Unit) = call("startScan", listOf(configArg), callback)
  fun stopScan(callback: (Result<BleResult>) -> Unit) = call("stopScan", null, callback)
  fun connect(paramsArg: NativeConnectParams, callback: (Result<BleResult>) -> Unit) = call("connect", listOf(paramsArg), callback)
  fun disconnect(callback: (Result<BleResult>) -> Unit) = call("disconnect", null, callback)
  fun sendCommand(commandArg: BleSendCommand, callback: (Result<BleResult>) -> Unit) = call("sendCommand", listOf(commandArg), callback)
  fun sendRawData(dataArg: BleRawSendData, callback: (Result<BleResult>) -> Unit) = call("sendRawData", listOf(dataArg), callback)
  fun getConnectedDevice(callback: (Result<BleDeviceInfo?>) -> Unit) = call("getConnectedDevice", null, callback, nullable = true)
  fun getScanState(callback: (Result<NativeScanState>) -> Unit) = call("getScanState", null, callback)
  fun getConnectionState(callback: (Result<NativeConnectionState>) -> Unit) = call("getConnectionState", null, callback)
  fun isBluetoothAvailable(callback: (Result<BleResult>) -> Unit) = call("isBluetoothAvailable", null, callback)

  private fun <T> call(method: String, args: List<Any?>?, callback: (Result<T>) -> Unit, nullable: Boolean = false) =
    callFlutterMethod(binaryMessenger, PIGEON_CHANNEL_PREFIX + "BleSdkCommandApi." + method, args, nullable, callback)
}
