package com.beltevik.ble_sdk

data class BleResult (
  val success: Boolean,
  val message: String
)
{
  fun toList(): List<Any> {
    return listOf(
      success,
      message,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BleResult {
      val success = pigeonVar_list[0] as Boolean
      val message = pigeonVar_list[1] as String
      return BleResult(success, message)
    }
  }
}
