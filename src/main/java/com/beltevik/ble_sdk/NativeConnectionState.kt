/*
 * Holds one connection state code as a Long and converts it to and from a one-element list by
 * position.
 */
package com.beltevik.ble_sdk

data class NativeConnectionState (
  val state: Long
)
{
  fun toList(): List<Any> {
    return listOf(
      state,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeConnectionState {
      val state = pigeonVar_list[0] as Long
      return NativeConnectionState(state)
    }
  }
}
