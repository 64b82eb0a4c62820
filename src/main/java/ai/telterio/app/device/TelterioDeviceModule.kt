/*
 * Exposes a React Native method that produces a per-device identifier. It reads the Android ID and
 * discards blank or rejected values. It then resolves the promise with a lowercase hex SHA-256 of
 * that ID joined with the device brand and model, or with null when no usable ID exists.
 */
package ai.telterio.app.device

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.MessageDigest

class TelterioDeviceModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "TelterioDevice"
  }

  @ReactMethod
  fun getDeviceHash(promise: Promise) {
    val ssaid = readAndroidId()

    if (ssaid.isNullOrBlank()) {
      promise.resolve(null)
      return
    }

    val signature = listOf(
      "ssaid:$ssaid",
      "brand:${Build.BRAND}",
      "model:${Build.MODEL}",
    ).joinToString("|")

    promise.resolve(sha256(signature))
  }

  private fun readAndroidId(): String? {
    val value = Settings.Secure.getString(
      reactContext.contentResolver,
      Settings.Secure.ANDROID_ID,
    )

    return value.takeUnless {
      it.isNullOrBlank() || it == KNOWN_BAD_ANDROID_ID
    }
  }

  private fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // The 32 digest bytes become a 64-character string, and Formatter treats a negative Byte as
    // unsigned, so -1 renders as "ff".
    return bytes.joinToString("") { "%02x".format(it) }
  }

  private companion object {
    // Known bad Android ID value; treated as missing.
    const val KNOWN_BAD_ANDROID_ID = "9774d56d682e549c"
  }
}
