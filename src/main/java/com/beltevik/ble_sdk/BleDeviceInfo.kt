package com.beltevik.ble_sdk

data class BleDeviceInfo (
  val deviceId: String,
  val name: String,
  val sn: String,
  val rssi: Long
)
{
  fun toList(): List<Any> {
    return listOf(
      deviceId,
      name,
      sn,
      rssi,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BleDeviceInfo {
      val deviceId = pigeonVar_list[0] as String
      val name = pigeonVar_list[1] as String
      val sn = pigeonVar_list[2] as String
      val rssi = pigeonVar_list[3] as Long
      return BleDeviceInfo(deviceId, name, sn, rssi)
    }
  }
}
