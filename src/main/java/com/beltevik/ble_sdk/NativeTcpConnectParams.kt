/*
 * Bundles a TCP connect request as timeout, host and port, written to and read from a list in that
 * order.
 */
package com.beltevik.ble_sdk

data class NativeTcpConnectParams (
  val timeoutSeconds: Long,
  val host: String,
  val port: Long
)
{
  fun toList(): List<Any> {
    return listOf(
      timeoutSeconds,
      host,
      port,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): NativeTcpConnectParams {
      // Each cast throws if the element at that index is null or of another type.
      val timeoutSeconds = pigeonVar_list[0] as Long
      val host = pigeonVar_list[1] as String
      val port = pigeonVar_list[2] as Long
      return NativeTcpConnectParams(timeoutSeconds, host, port)
    }
  }
}
