package com.beltevik.ble_sdk

/**
 * equals and hashCode compare data by array reference, not by byte contents.
 */
data class BleRawSendData (
  val data: ByteArray,
  val responseRequired: Boolean
)
{
  fun toList(): List<Any> {
    return listOf(
      data,
      responseRequired,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BleRawSendData {
      val data = pigeonVar_list[0] as ByteArray
      val responseRequired = pigeonVar_list[1] as Boolean
      return BleRawSendData(data, responseRequired)
    }
  }
}
