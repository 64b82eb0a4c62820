/*
 * Holds a connect request (device id, timeout in seconds, requested MTU size) and converts it to
 * and from a positional list. fromList casts each slot, so a wrong type or a short list throws.
 */
package com.beltevik.ble_sdk

data class NativeConnectParams (
  val deviceId: String,
  val timeoutSeconds: Long,
  val requestMtuSize: Long
)
{
  fun toList(): List<Any> {
    return listOf(
      deviceId,
      timeoutSeconds,
      requestMtuSize,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeConnectParams {
      val deviceId = pigeonVar_list[0] as String
      val timeoutSeconds = pigeonVar_list[1] as Long
      val requestMtuSize = pigeonVar_list[2] as Long
      return NativeConnectParams(deviceId, timeoutSeconds, requestMtuSize)
    }
  }
}
