/*
 * Reports a TCP connection state code with an optional error code and message; toList keeps nulls
 * in place so fromList can read positions 1 and 2 as nullable.
 */
package com.beltevik.ble_sdk

data class NativeTcpConnectionState (
  val state: Long,
  val errorCode: Long? = null,
  val errorMessage: String? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      state,
      errorCode,
      errorMessage,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeTcpConnectionState {
      val state = pigeonVar_list[0] as Long
      val errorCode = pigeonVar_list[1] as Long?
      val errorMessage = pigeonVar_list[2] as String?
      return NativeTcpConnectionState(state, errorCode, errorMessage)
    }
  }
}
