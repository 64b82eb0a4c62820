package com.beltevik.ble_sdk

/**
 * equals and hashCode compare data by array reference, not by byte contents.
 */
data class BleSendCommand (
  val deviceId: String,
  val commandId: Long,
  val data: ByteArray
)
{
  fun toList(): List<Any> {
    return listOf(
      deviceId,
      commandId,
      data,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BleSendCommand {
      val deviceId = pigeonVar_list[0] as String
      val commandId = pigeonVar_list[1] as Long
      val data = pigeonVar_list[2] as ByteArray
      return BleSendCommand(deviceId, commandId, data)
    }
  }
}
