/*
 * Wraps bytes to send over TCP, carried as the only element of the list that toList and fromList
 * exchange.
 */
package com.beltevik.ble_sdk

data class NativeTcpSendData (
  val data: ByteArray
)
{
  fun toList(): List<Any> {
    return listOf(
      data,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeTcpSendData {
      val data = pigeonVar_list[0] as ByteArray
      return NativeTcpSendData(data)
    }
  }
}
