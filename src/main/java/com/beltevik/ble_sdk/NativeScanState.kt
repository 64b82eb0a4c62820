/*
 * Wraps one scan state code as a Long and round-trips it through a one-element list by position.
 */
package com.beltevik.ble_sdk

data class NativeScanState (
  val state: Long
)
{
  fun toList(): List<Any> {
    return listOf(
      state,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeScanState {
      val state = pigeonVar_list[0] as Long
      return NativeScanState(state)
    }
  }
}
