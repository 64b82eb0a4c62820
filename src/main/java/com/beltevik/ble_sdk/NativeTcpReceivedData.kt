/*
 * Wraps bytes received over TCP as the only list element; as a data class, equality compares the
 * array by reference.
 */
package com.beltevik.ble_sdk

data class NativeTcpReceivedData (
  val data: ByteArray
)
{
  fun toList(): List<Any> {
    return listOf(
      data,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeTcpReceivedData {
      val data = pigeonVar_list[0] as ByteArray
      return NativeTcpReceivedData(data)
    }
  }
}
