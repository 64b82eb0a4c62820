/*
 * Holds a BLE availability flag with a message and converts it to and from the positional list the
 * channel uses, with available first and message second.
 */
package com.beltevik.ble_sdk

data class BleStatusResult (
  val available: Boolean,
  val message: String
)
{
  fun toList(): List<Any> {
    return listOf(
      available,
      message,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BleStatusResult {
      val available = pigeonVar_list[0] as Boolean
      val message = pigeonVar_list[1] as String
      return BleStatusResult(available, message)
    }
  }
}
