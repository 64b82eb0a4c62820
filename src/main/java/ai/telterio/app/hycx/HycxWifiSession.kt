/*
 * Drives a recorder from a Bluetooth command link to a Wi-Fi connection: it optionally pauses the
 * recorder's Bluetooth transfer, starts and polls its hotspot, requests credentials, joins that
 * network and opens a TCP socket that audio downloads read from. The stage field orders these
 * steps, and close runs them in reverse by stopping an unfinished transfer and then turning the
 * hotspot off. Replies arrive through onCommand, while timers, network callbacks and worker
 * results are all posted to the handler. Each delayed action compares the session counter it
 * captured before acting.
 */
package ai.telterio.app.hycx

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import java.io.BufferedInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * send returns false when a command could not be handed off, which starts the retries below;
 * interruptBluetooth is called once the recorder confirms it paused its Bluetooth transfer.
 */
internal class HycxWifiSession(
  context: Context,
  private val handler: Handler,
  private val send: (String) -> Boolean,
  private val interruptBluetooth: () -> Unit,
) {
  companion object {
    /**
     * Where the recorder serves audio on its hotspot. Runs and tests point these at a recorder
     * stand-in on this machine.
     */
    @Volatile var audioHost = "192.168.200.1"
    @Volatile var audioPort = 8475
  }

  /**
   * Any stage other than IDLE makes active true, which makes open refuse a second session.
   */
  private enum class Stage { IDLE, STOPPING_BLUETOOTH, STARTING_HOTSPOT, CREDENTIALS, JOINING, READY, CLOSING }
  private val connectivity = context.getSystemService(ConnectivityManager::class.java)
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private var stage = Stage.IDLE
  // Bumped on every open and close so delayed callbacks can detect they are stale.
  private var session = 0
  private var socket: Socket? = null
  private var input: BufferedInputStream? = null
  /**
   * Holds the open caller's completion until it is called at most once, with null on success or a
   * message; a null value tells later steps that the open is over.
   */
  private var opening: ((String?) -> Unit)? = null
  private var audioRead: AudioRead? = null
  private var closing: (() -> Unit)? = null
  private var callback: ConnectivityManager.NetworkCallback? = null
  /**
   * True from the start of a download until it finishes without error, so close must first ask the
   * recorder to stop sending.
   */
  private var needsStop = false
  /**
   * Set as soon as the hotspot start command is sent; while it is false, close skips the
   * hotspot-off command.
   */
  private var hotspotMayBeOpen = false

  /**
   * While writing is true the worker owns the read, so a failure is stored in failure and the
   * socket is closed to end the copy.
   */
  private data class AudioRead(
    val expected: Long,
    val completion: (String?) -> Unit,
    var writing: Boolean = false,
    var failure: String? = null,
  )

  val active: Boolean get() = stage != Stage.IDLE
  /**
   * input is checked as well because a lost network clears input while the stage stays READY.
   */
  val ready: Boolean get() = stage == Stage.READY && input != null
  val downloading: Boolean get() = audioRead != null

  /**
   * A failed open leaves the stage unchanged, so the caller still has to call close to get back to
   * IDLE; the 40 s timer does nothing after success because opening is already null.
   */
  fun open(interrupt: Boolean, completion: (String?) -> Unit) {
    // WifiNetworkSpecifier requires Android 10 (API 29).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || active) {
      completion("Recorder Wi-Fi is unavailable.")
      return
    }
    opening = completion
    val currentSession = ++session
    if (interrupt) {
      stage = Stage.STOPPING_BLUETOOTH
      sendDuringOpen("HYCX_BLE&SHUT")
      handler.postDelayed({
        if (session == currentSession && stage == Stage.STOPPING_BLUETOOTH) {
          failOpen("The recorder did not pause Bluetooth transfer.")
        }
      }, 4_000)
    } else {
      startHotspot()
    }
    handler.postDelayed({
      if (session == currentSession) failOpen("Connecting to the recorder Wi-Fi timed out.")
    }, 40_000)
  }

  private fun startHotspot() {
    stage = Stage.STARTING_HOTSPOT
    hotspotMayBeOpen = true
    sendDuringOpen("HYCX_BLE&WIFIO")
    // Each tick sends a status query and schedules the next one, until a reply moves the stage on
    // or the open ends.
    pollHotspot(session)
  }

  private fun pollHotspot(currentSession: Int) {
    handler.postDelayed({
      if (session != currentSession || stage != Stage.STARTING_HOTSPOT || opening == null) return@postDelayed
      sendDuringOpen("HYCX_BLE&WIFIS")
      pollHotspot(currentSession)
    }, 1_000)
  }

  /**
   * Tries up to three times, 150 ms apart, dropping retries if the session or stage changed; after
   * the third failed attempt the whole open fails.
   */
  private fun sendDuringOpen(command: String, attempts: Int = 3) {
    if (opening == null || send(command)) return
    if (attempts <= 1) {
      failOpen("Could not configure recorder Wi-Fi.")
      return
    }
    val currentSession = session
    val currentStage = stage
    handler.postDelayed({
      if (session == currentSession && stage == currentStage) sendDuringOpen(command, attempts - 1)
    }, 150)
  }

  /**
   * Returns true for messages of this protocol even when they are ignored, and false so the caller
   * can handle anything else.
   */
  fun onCommand(value: String): Boolean {
    when {
      value.startsWith("HYCX_DEV&WIFI&") -> {
        if (stage != Stage.CREDENTIALS || opening == null) return true
        // A limit of 4 keeps any '&' in the password, e.g. HYCX_DEV&WIFI&Name&pa&ss gives the
        // password pa&ss.
        val fields = value.split('&', limit = 4)
        if (fields.size == 4 && fields[2].isNotEmpty()) join(fields[2], fields[3])
        else failOpen("The recorder returned invalid Wi-Fi credentials.")
      }
      value == "HYCX_DEV&SHUT" -> {
        if (stage == Stage.STOPPING_BLUETOOTH && opening != null) {
          interruptBluetooth()
          startHotspot()
        } else if (stage == Stage.CLOSING && needsStop) {
          needsStop = false
          closeHotspot()
        }
      }
      value == "HYCX_DEV&WIFIC" -> if (stage == Stage.CLOSING) finishClose()
      value == "HYCX_DEV&WIFIO" -> Unit
      // Only status values ending in &1 or &2 move on to requesting credentials; any other value
      // leaves the poll running.
      value.startsWith("HYCX_DEV&WIFIS&") -> if (
        stage == Stage.STARTING_HOTSPOT && (value.endsWith("&2") || value.endsWith("&1"))
      ) {
        stage = Stage.CREDENTIALS
        sendDuringOpen("HYCX_BLE&WIFI")
      }
      // The last field must equal the expected size, e.g. HYCX_DEV&W&1024 passes for 1024;
      // HYCX_DEV&U&ERR never parses as a number, so it always fails a pending read.
      value.startsWith("HYCX_DEV&W&") || (stage == Stage.READY && value == "HYCX_DEV&U&ERR") -> {
        val read = audioRead ?: return true
        if (value.substringAfterLast('&').toLongOrNull() != read.expected) {
          finishRead(read, "The recorder did not confirm the requested audio size.")
        }
      }
      else -> return false
    }
    return true
  }

  private fun join(ssid: String, password: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      failOpen("Recorder Wi-Fi is unavailable.")
      return
    }
    stage = Stage.JOINING
    val currentSession = session
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // A socket that already exists keeps a repeated onAvailable from starting a second
        // connection.
        if (session != currentSession || stage != Stage.JOINING || opening == null || socket != null) return
        connectSocket(network, currentSession)
      }

      override fun onLost(network: Network) {
        if (session == currentSession && stage != Stage.CLOSING) {
          failOpen("The phone lost the connection to the recorder Wi-Fi.")
          audioRead?.let { finishRead(it, "Recorder Wi-Fi disconnected.") }
          closeSocket()
        }
      }

      override fun onUnavailable() {
        if (session == currentSession) failOpen("Could not join the recorder Wi-Fi.")
      }
    }
    try {
      val specifier = WifiNetworkSpecifier.Builder()
        .setSsid(ssid)
        .apply { if (password.isNotEmpty()) setWpa2Passphrase(password) }
        .build()
      val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .setNetworkSpecifier(specifier)
        .build()
      callback = networkCallback
      // If no network appears within 30 s, onUnavailable fails the open.
      connectivity.requestNetwork(request, networkCallback, handler, 30_000)
    } catch (_: Exception) {
      failOpen("Could not request the recorder Wi-Fi.")
    }
  }

  private fun connectSocket(network: Network, currentSession: Int) {
    val nextSocket = try {
      // Sockets from this factory are bound to the recorder network rather than the phone's
      // default route.
      network.socketFactory.createSocket()
    } catch (_: Exception) {
      failOpen("Could not reach the recorder over Wi-Fi.")
      return
    }
    socket = nextSocket
    // Connecting blocks, so it runs on the worker; the result is discarded if the session moved on
    // or another socket replaced this one.
    worker.execute {
      val connectedInput = try {
        nextSocket.connect(InetSocketAddress(audioHost, audioPort), 8_000)
        // A 30 s read timeout makes a stalled transfer throw instead of hanging the worker.
        nextSocket.soTimeout = 30_000
        BufferedInputStream(nextSocket.getInputStream())
      } catch (_: Exception) {
        null
      }
      handler.post {
        if (session != currentSession || stage != Stage.JOINING || opening == null || socket !== nextSocket) return@post
        if (connectedInput == null) {
          failOpen("Could not reach the recorder over Wi-Fi.")
        } else {
          input = connectedInput
          stage = Stage.READY
          val completion = opening
          opening = null
          completion?.invoke(null)
        }
      }
    }
  }

  private fun failOpen(message: String) {
    val completion = opening
    opening = null
    completion?.invoke(message)
  }

  fun download(
    command: String,
    file: File,
    expected: Long,
    progress: (Long) -> Unit,
    completion: (String?) -> Unit,
  ) {
    val currentInput = input
    // needsStop still set means an earlier download did not finish cleanly, so downloads are
    // refused until close.
    if (!ready || currentInput == null || audioRead != null || needsStop) {
      completion("Recorder Wi-Fi is unavailable.")
      return
    }
    val read = AudioRead(expected, completion)
    audioRead = read
    needsStop = true
    requestAudio(command, read, currentInput, file, progress)
  }

  private fun requestAudio(
    command: String,
    read: AudioRead,
    currentInput: BufferedInputStream,
    file: File,
    progress: (Long) -> Unit,
    attempts: Int = 3,
  ) {
    // Retries stop once this read has finished or been replaced.
    if (audioRead !== read) return
    if (!send(command)) {
      if (attempts <= 1) {
        finishRead(read, "Could not request audio over Wi-Fi.")
      } else {
        handler.postDelayed(
          { requestAudio(command, read, currentInput, file, progress, attempts - 1) },
          150,
        )
      }
      return
    }
    // Set before the worker starts, so that an error from onCommand or close is deferred to the
    // worker and the completion is not called twice.
    read.writing = true
    worker.execute {
      val result = try {
        var reported = -1L
        HycxPartialAudio(file, read.expected).use { destination ->
          copyHycxWifiAudio(currentInput, destination, read.expected) {
            val current = destination.storedBytes
            // Progress is posted only when the whole percent changes, so 0 to 100 gives at most
            // 101 posts.
            val percent = 100 * current / read.expected
            if (percent != reported) {
              reported = percent
              handler.post { if (audioRead === read) progress(current) }
            }
          }
        }
        null
      } catch (error: Exception) {
        error.message ?: "Could not receive audio over Wi-Fi."
      }
      handler.post {
        if (audioRead !== read) return@post
        read.writing = false
        // A failure stored during the copy wins over the worker's own result; needsStop is cleared
        // only on full success.
        val error = read.failure ?: result
        if (error == null) needsStop = false
        finishRead(read, error)
      }
    }
  }

  private fun finishRead(read: AudioRead, error: String?) {
    if (read.writing) {
      read.failure = error
      closeSocket()
    } else {
      audioRead = null
      read.completion(error)
    }
  }

  fun close(completion: () -> Unit) {
    if (!active) {
      completion()
      return
    }
    if (stage == Stage.CLOSING) {
      val previous = closing
      // Completions from repeated close calls are chained, so each one runs when finishClose runs.
      closing = { previous?.invoke(); completion() }
      return
    }
    stage = Stage.CLOSING
    closing = completion
    failOpen("Recorder Wi-Fi was closed.")
    audioRead?.let { finishRead(it, "Recorder Wi-Fi was closed.") }
    // The recorder gets up to 2 s to confirm with HYCX_DEV&SHUT before the hotspot is turned off
    // anyway.
    if (needsStop) {
      val currentSession = session
      sendClosing("HYCX_BLE&SHUT", stillNeeded = { needsStop })
      handler.postDelayed({
        if (session == currentSession && stage == Stage.CLOSING && needsStop) {
          needsStop = false
          closeHotspot()
        }
      }, 2_000)
    } else {
      closeHotspot()
    }
  }

  private fun closeHotspot() {
    if (!hotspotMayBeOpen) {
      finishClose()
      return
    }
    val currentSession = session
    sendClosing("HYCX_BLE&WIFIC", stillNeeded = { !needsStop })
    handler.postDelayed({
      // finishClose runs on HYCX_DEV&WIFIC or after 2 s; whichever comes first bumps the session,
      // so the other does nothing.
      if (session == currentSession && stage == Stage.CLOSING) finishClose()
    }, 2_000)
  }

  private fun sendClosing(command: String, attempts: Int = 3, stillNeeded: () -> Boolean) {
    // If all attempts fail, nothing more is done here, since the timers finish the close anyway.
    if (stage != Stage.CLOSING || !stillNeeded() || send(command) || attempts <= 1) return
    val currentSession = session
    handler.postDelayed({ if (session == currentSession) sendClosing(command, attempts - 1, stillNeeded) }, 150)
  }

  /**
   * Sends no recorder commands and resets at once; a pending close completion is still called.
   */
  fun disconnect() {
    failOpen("The recorder disconnected.")
    audioRead?.let { finishRead(it, "The recorder disconnected.") }
    finishClose()
  }

  private fun closeSocket() {
    runCatching { socket?.close() }
    socket = null
    input = null
  }

  private fun finishClose() {
    // Bumping the session makes every pending timer and callback from this session do nothing.
    session += 1
    stage = Stage.IDLE
    hotspotMayBeOpen = false
    needsStop = false
    closeSocket()
    // Unregistering the callback releases the network request.
    callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
    callback = null
    val completion = closing
    closing = null
    completion?.invoke()
  }
}
