// Stand-in for the Flutter embedding's FlutterEngine. The real engine loads Flutter's native
// library and runs the app's compiled Dart code; this one holds a DartExecutor that runs the Dart
// side of the app (see DartExecutor) and attaches added plugins to it as Flutter does.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    /** Adding a plugin attaches it to this engine's application context and messenger. */
    val plugins: PluginRegistry = object : PluginRegistry {
        override fun add(plugin: FlutterPlugin) =
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
    }
}
