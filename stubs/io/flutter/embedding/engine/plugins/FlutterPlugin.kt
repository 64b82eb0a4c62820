// Stand-in for the Flutter embedding's plugin API (FlutterPlugin, its binding, PluginRegistry):
// the members the app's plugin uses. FlutterEngine attaches added plugins through it.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)
}
