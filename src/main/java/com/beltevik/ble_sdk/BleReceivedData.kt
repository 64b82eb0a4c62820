package com.beltevik.ble_sdk

/**
 * equals and hashCode compare data by array reference, not by byte contents.
 */
data class BleReceivedData (
  val deviceId: String,
  val data: ByteArray
)
{
  fun toList(): List<Any> {
    return listOf(
      deviceId,
      data,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BleReceivedData {
      val deviceId = pigeonVar_list[0] as String
      val data = pigeonVar_list[1] as ByteArray
      return BleReceivedData(deviceId, data)
    }
  }
}
