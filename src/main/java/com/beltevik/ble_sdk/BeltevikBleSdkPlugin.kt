/*
 * Bridges a Flutter engine and native Android code for BLE and TCP work whose logic runs on the
 * Dart side. On engine attach, the plugin does three things: it registers itself to answer Dart's
 * calls about Bluetooth status, permissions and settings; it builds two proxies that send BLE and
 * TCP commands to Dart; and it installs sinks that relay Dart-side events to the listeners set
 * through setEventListener and setTcpEventListener. Native callers reach the plugin through
 * getInstance(), which is non-null only between attach and detach. Every command method reports a
 * failure through its callback while the proxies are null. The current Activity is tracked
 * separately because requestPermission needs one.
 */
package com.beltevik.ble_sdk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * BeltevikBleSdk Flutter 插件（Android）
 * 
 * 使用 Pigeon 实现类型安全的 Platform Channel 通信：
 * - 实现 BleNativeApi 接口，处理 Dart 发来的方法调用
 * - 通过 BleSdkEventSink 接收 Dart 发来的事件，并转发给 BleEventListener
 * - 通过 BleSdkCommandApi 向 Dart 发送命令
 */
class BeltevikBleSdkPlugin : FlutterPlugin, ActivityAware, BleNativeApi {

    /**
     * Assigned in onAttachedToEngine and not cleared on detach; checkBluetoothStatus,
     * openBluetoothSettings and hasPermission read it, so calling them before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Null whenever no Activity is bound, including between the two config-change callbacks;
     * requestPermission returns a failure result while it is null.
     */
    private var activity: Activity? = null
    /**
     * Set on engine attach and cleared on detach; no other member of this class reads it.
     */
    private var messenger: BinaryMessenger? = null
    
    // Pigeon 命令调用 API（Native → Dart）用于向 Dart 发送命令
    var commandApi: BleSdkCommandApi? = null
        /**
         * Only this class assigns it; it is null before attach and after detach, and the
         * forwarding methods check for exactly that.
         */
        private set
    // TCP 命令调用 API（Native → Dart）用于向 Dart 发送 TCP 命令
    var tcpCommandApi: BleTcpCommandApi? = null
        private set
    
    // 插件实例引用（用于外部访问）
    companion object {
        /**
         * Passed to ActivityCompat.requestPermissions so the permission result reaching the
         * Activity can be matched to this request.
         */
        private const val REQUEST_CODE_BLE_PERMISSIONS = 1001

        /**
         * Volatile so a reference written during attach is seen by callers of getInstance on other
         * threads.
         */
        @Volatile
        private var pluginInstance: BeltevikBleSdkPlugin? = null

        /**
         * Returns null outside the attach/detach window. With several engines the last one
         * attached wins, and detaching any engine clears the reference.
         */
        fun getInstance(): BeltevikBleSdkPlugin? = pluginInstance
    }

    // BLE 事件监听器（由外部设置）
    interface BleEventListener {
        /**
         * Every method has an empty default, so an implementer overrides only the events it cares
         * about.
         */
        fun onDeviceFound(device: BleDeviceInfo) {}
        fun onScanStateChanged(state: NativeScanState) {}
        fun onConnectionStateChanged(state: NativeConnectionState) {}
        /**
         * Declares IOException for Java implementers; the sink's onDataReceived does not catch it,
         * so the exception leaves that method.
         */
        @Throws(IOException::class)
        fun onDataReceived(data: BleReceivedData) {}
        fun onError(error: BleResult) {}
    }
    
    /**
     * While this is null, events are still logged and throttled but reach no one.
     */
    private var eventListener: BleEventListener? = null
    
    // <deviceId, timestamp> 用于按设备 ID 进行节流
    private val lastDeviceFoundTime = ConcurrentHashMap<String, Long>()
    /**
     * Per-device minimum gap between forwarded onDeviceFound events. Sightings at 1000, 1300 and
     * 1500 ms forward the first, drop the second and forward the third, because 1500 - 1000 >=
     * 500.
     */
    private val DEVICE_FOUND_THROTTLE_MS = 500L

    // 已接收的数据事件计数
    private var pigeonNotifyCount = 0
    
    /**
     * Takes effect for the next event; passing null stops delivery.
     */
    fun setEventListener(listener: BleEventListener?) {
        eventListener = listener
    }

    // TCP 事件监听器（由外部设置）
    interface BleTcpEventListener {
        /**
         * Empty defaults, as in BleEventListener.
         */
        fun onTcpConnectionStateChanged(state: NativeTcpConnectionState) {}
        fun onTcpDataReceived(data: NativeTcpReceivedData) {}
        fun onTcpError(error: BleResult) {}
    }
    /**
     * Null drops TCP events after they are logged.
     */
    private var tcpEventListener: BleTcpEventListener? = null

    fun setTcpEventListener(listener: BleTcpEventListener?) {
        tcpEventListener = listener
    }

    // ========== FlutterPlugin 生命周期 ==========

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives Activity changes; it serves system-service lookups,
        // permission checks and starting the settings screen.
        context = binding.applicationContext
        messenger = binding.binaryMessenger
        
        // 1. 设置 Dart→Native 方法通道（处理 Dart 发来的方法调用）
        BleNativeApi.setUp(binding.binaryMessenger, this)
        
        // 2. 创建 Native→Dart 方法通道（用于向 Dart 发送命令）
        commandApi = BleSdkCommandApi(binding.binaryMessenger)
        // The BLE and TCP proxies share one messenger but are separate channels, and each is
        // null-checked by its own forwarding methods.
        tcpCommandApi = BleTcpCommandApi(binding.binaryMessenger)
        
        // 3. 设置 Dart→Native 事件通道，将事件转发给外部监听器
        BleSdkEventSink.setUp(binding.binaryMessenger, object : BleSdkEventSink {
            // Events from Dart are throttled per deviceId before they reach the listener, so one
            // device's frequent advertisements do not flood it.
            override fun onDeviceFound(device: BleDeviceInfo) {
                val now = System.currentTimeMillis()
                val lastTime = lastDeviceFoundTime[device.deviceId]
                // A null lastTime means the first sighting of this deviceId, which is always
                // forwarded. Map entries are never removed, so each distinct ID stays stored.
                if (lastTime == null || now - lastTime >= DEVICE_FOUND_THROTTLE_MS) {
                    // The timestamp is updated only when an event is forwarded, so dropped
                    // sightings do not stretch the window. With sightings every 300 ms, those at 0
                    // and 600 pass and the one at 300 is dropped.
                    lastDeviceFoundTime[device.deviceId] = now
                    Log.d(TAG, "发现设备: ${device.name} (${device.deviceId}) RSSI=${device.rssi}")
                    eventListener?.onDeviceFound(device)
                }
            }

            override fun onScanStateChanged(state: NativeScanState) {
                Log.d(TAG, "扫描状态变更: ${state.state}")
                eventListener?.onScanStateChanged(state)
            }

            override fun onConnectionStateChanged(state: NativeConnectionState) {
                Log.d(TAG, "连接状态变更: ${state.state}")
                eventListener?.onConnectionStateChanged(state)
            }

            @Throws(IOException::class)
            override fun onDataReceived(data: BleReceivedData) {
                // Counts every received packet, even with no listener set; the count appears only
                // in the log line.
                pigeonNotifyCount++
                Log.d(TAG, "收到数据: #$pigeonNotifyCount ${data.data.size} bytes from ${data.deviceId}")
                eventListener?.onDataReceived(data)
            }

            override fun onError(error: BleResult) {
                Log.e(TAG, "BLE错误: ${error.message}")
                eventListener?.onError(error)
            }
        })

        // TCP 事件通道
        BleTcpEventSink.setUp(binding.binaryMessenger, object : BleTcpEventSink {
            override fun onTcpConnectionStateChanged(state: NativeTcpConnectionState) {
                Log.d(TAG, "TCP连接状态变更: ${state.state}")
                tcpEventListener?.onTcpConnectionStateChanged(state)
            }

            override fun onTcpDataReceived(data: NativeTcpReceivedData) {
                Log.d(TAG, "TCP收到数据: ${data.data.size} bytes")
                tcpEventListener?.onTcpDataReceived(data)
            }

            override fun onTcpError(error: BleResult) {
                Log.e(TAG, "TCP错误: ${error.message}")
                tcpEventListener?.onTcpError(error)
            }
        })

        // Published last, so getInstance returns the plugin only after all channels and proxies
        // exist.
        pluginInstance = this
        Log.i(TAG, "BeltevikBleSdkPlugin 已注册")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleared first, so external callers stop obtaining the instance before its handlers are
        // torn down.
        pluginInstance = null
        
        // 清理 Pigeon 处理器
        BleNativeApi.setUp(binding.binaryMessenger, null)
        // Passing null removes the handler registered for this messenger.
        BleSdkEventSink.setUp(binding.binaryMessenger, null)
        BleTcpEventSink.setUp(binding.binaryMessenger, null)
        
        // From here on, every command method immediately fails with IllegalStateException.
        commandApi = null
        tcpCommandApi = null
        messenger = null
        
        Log.i(TAG, "BeltevikBleSdkPlugin 已注销")
    }

    // ========== ActivityAware 生命周期 ==========

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Replaces any previous Activity; the reattach path below does the same after a
        // configuration change.
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Between this call and onReattachedToActivityForConfigChanges, requestPermission cannot
        // show a dialog.
        activity = null
    }

    // ========== BleNativeApi 实现（Dart→Native 方法调用） ==========

    /**
     * 检查蓝牙状态
     * 对应 Dart: checkBluetoothStatus()
     */
    override fun checkBluetoothStatus(): BleStatusResult {
        // The safe cast gives null if the service is missing, which makes the result unavailable
        // rather than throwing.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        // Available only when an adapter exists and is enabled; a device with no Bluetooth adapter
        // reports false.
        val isAvailable = adapter != null && adapter.isEnabled
        Log.d(TAG, "蓝牙状态检查: available=$isAvailable")
        return BleStatusResult(
            available = isAvailable,
            message = if (isAvailable) "蓝牙已开启" else "蓝牙未开启或不可用"
        )
    }

    /**
     * 请求权限
     * 对应 Dart: requestPermission()
     */
    override fun requestPermission(): BleResult {
        // A local copy keeps a concurrent detach from nulling the Activity between the check and
        // the request.
        val currentActivity = activity
        if (currentActivity == null) {
            Log.w(TAG, "请求权限失败: Activity未绑定")
            return BleResult(success = false, message = "Activity未绑定，无法请求权限")
        }

        val permissions = mutableListOf<String>()

        // From Android 12 (S), BLE needs the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
        // permissions. Before that it uses BLUETOOTH, BLUETOOTH_ADMIN and fine location, which
        // scanning required on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            if (!hasPermission(Manifest.permission.BLUETOOTH)) {
                permissions.add(Manifest.permission.BLUETOOTH)
            }
            if (!hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN)
            }
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        // If nothing is missing, success is returned without showing the system dialog.
        if (permissions.isEmpty()) {
            Log.d(TAG, "所有权限已授予")
            return BleResult(success = true, message = "所有权限已授予")
        }

        ActivityCompat.requestPermissions(
            currentActivity,
            permissions.toTypedArray(),
            REQUEST_CODE_BLE_PERMISSIONS
        )
        Log.d(TAG, "请求BLE权限: ${permissions.joinToString()}")
        // Success here only means the dialog was requested; the user's answer is not known yet, so
        // getPermissionStatus must be called later to learn it.
        return BleResult(success = true, message = "权限请求已发送")
    }

    /**
     * 打开蓝牙设置
     * 对应 Dart: openBluetoothSettings()
     */
    override fun openBluetoothSettings(): BleResult {
        return try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            // NEW_TASK is needed because the settings screen is started from the application
            // context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d(TAG, "已打开蓝牙设置页面")
            BleResult(success = true, message = "已打开蓝牙设置")
        } catch (e: Exception) {
            Log.e(TAG, "打开蓝牙设置失败", e)
            BleResult(success = false, message = "打开蓝牙设置失败: ${e.message}")
        }
    }

    /**
     * 获取权限状态
     * 对应 Dart: getPermissionStatus()
     */
    override fun getPermissionStatus(): String {
        // Returns only "granted" or "denied"; a single missing permission gives "denied".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val scanPermission = hasPermission(Manifest.permission.BLUETOOTH_SCAN)
            val connectPermission = hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
            if (scanPermission && connectPermission) "granted" else "denied"
        } else {
            // Before S, only location and BLUETOOTH decide the result; BLUETOOTH_ADMIN, which
            // requestPermission also asks for, does not affect it.
            val locationPermission = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            val bluetoothPermission = hasPermission(Manifest.permission.BLUETOOTH)
            if (locationPermission && bluetoothPermission) "granted" else "denied"
        }
    }

    // ========== 命令转发（Native→Dart） ==========

    /**
     * 初始化 BLE SDK
     * 对应 Dart: initialize()
     */
    fun initialize(callback: (Result<BleResult>) -> Unit) {
        // Each forwarding method uses one pattern: when the proxy exists, Dart's reply is passed
        // to the callback; otherwise the callback fails at once with IllegalStateException.
        commandApi?.let { api ->
            api.initialize(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 开始扫描
     * 对应 Dart: startScan(config?)
     */
    fun startScan(config: NativeScanConfig? = null, callback: (Result<BleResult>) -> Unit) {
        // A null config is passed through unchanged, leaving the scan defaults to the Dart side.
        commandApi?.let { api ->
            api.startScan(config, callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 停止扫描
     * 对应 Dart: stopScan()
     */
    fun stopScan(callback: (Result<BleResult>) -> Unit) {
        commandApi?.let { api ->
            api.stopScan(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 连接设备
     * 对应 Dart: connect(params)
     */
    fun connect(params: NativeConnectParams, callback: (Result<BleResult>) -> Unit) {
        commandApi?.let { api ->
            api.connect(params, callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 断开连接
     * 对应 Dart: disconnect()
     */
    fun disconnect(callback: (Result<BleResult>) -> Unit) {
        commandApi?.let { api ->
            api.disconnect(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 发送命令
     * 对应 Dart: sendCommand(command)
     */
    fun sendCommand(command: BleSendCommand, callback: (Result<BleResult>) -> Unit) {
        commandApi?.let { api ->
            api.sendCommand(command, callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 发送原始数据
     * 对应 Dart: sendRawData(data)
     */
    fun sendRawData(data: BleRawSendData, callback: (Result<BleResult>) -> Unit) {
        commandApi?.let { api ->
            api.sendRawData(data, callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 获取已连接设备
     * 对应 Dart: getConnectedDevice()
     */
    fun getConnectedDevice(callback: (Result<BleDeviceInfo?>) -> Unit) {
        // The success value may be null, meaning Dart reported no connected device.
        commandApi?.let { api ->
            api.getConnectedDevice(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 获取扫描状态
     * 对应 Dart: getScanState()
     */
    fun getScanState(callback: (Result<NativeScanState>) -> Unit) {
        commandApi?.let { api ->
            api.getScanState(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 获取连接状态
     * 对应 Dart: getConnectionState()
     */
    fun getConnectionState(callback: (Result<NativeConnectionState>) -> Unit) {
        commandApi?.let { api ->
            api.getConnectionState(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    /**
     * 检查蓝牙可用性
     * 对应 Dart: isBluetoothAvailable()
     */
    fun isBluetoothAvailable(callback: (Result<BleResult>) -> Unit) {
        commandApi?.let { api ->
            api.isBluetoothAvailable(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    // ========== TCP 方法实现 ==========

    fun tcpConnect(params: NativeTcpConnectParams, callback: (Result<BleResult>) -> Unit) {
        // The TCP methods use the separate tcpCommandApi proxy but fail the same way when it is
        // null.
        tcpCommandApi?.let { api ->
            api.tcpConnect(params, callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    fun tcpDisconnect(callback: (Result<BleResult>) -> Unit) {
        tcpCommandApi?.let { api ->
            api.tcpDisconnect(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    fun tcpSend(data: NativeTcpSendData, callback: (Result<BleResult>) -> Unit) {
        tcpCommandApi?.let { api ->
            api.tcpSend(data, callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    fun getTcpConnectionState(callback: (Result<NativeTcpConnectionState>) -> Unit) {
        tcpCommandApi?.let { api ->
            api.getTcpConnectionState(callback)
        } ?: run {
            callback(Result.failure(IllegalStateException("插件未初始化")))
        }
    }

    // ========== 内部辅助方法 ==========

    private fun hasPermission(permission: String): Boolean {
        // True only for PERMISSION_GRANTED; a denied or undeclared permission yields false.
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
    }
}

/**
 * A file-level tag shared by every log call in the plugin, including those inside the anonymous
 * sinks.
 */
private const val TAG = "BeltevikBleSdkPlugin"
