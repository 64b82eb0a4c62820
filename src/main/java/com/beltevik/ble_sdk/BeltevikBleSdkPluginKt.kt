@file:JvmName("BeltevikBleSdkPluginKt")

package com.beltevik.ble_sdk

/**
 * Private to this file, so other files cannot reference this tag.
 */
private const val TAG = "BeltevikBleSdkPlugin"
