/*
 * Holds scan settings and flattens them into a three-element list in the fixed order timeout,
 * service UUIDs, target serial, which fromList reads back by index.
 */
package com.beltevik.ble_sdk

data class NativeScanConfig (
  val timeoutSeconds: Long,
  val serviceUuids: List<String>? = null,
  val targetDeviceSN: String? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      timeoutSeconds,
      serviceUuids,
      targetDeviceSN,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeScanConfig {
      val timeoutSeconds = pigeonVar_list[0] as Long
      // This cast is unchecked, so the list's elements are not verified to be Strings here.
      val serviceUuids = pigeonVar_list[1] as List<String>?
      val targetDeviceSN = pigeonVar_list[2] as String?
      return NativeScanConfig(timeoutSeconds, serviceUuids, targetDeviceSN)
    }
  }
}
