// Stand-in for the Flutter embedding's activity plugin API (ActivityAware, ActivityPluginBinding):
// the members the app's plugin implements and reads.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity
}
