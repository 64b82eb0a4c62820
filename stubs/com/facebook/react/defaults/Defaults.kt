// Stand-in for React Native's defaults: DefaultNewArchitectureEntryPoint and
// DefaultReactActivityDelegate.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

    /** The New Architecture is always on from React Native 0.82 on. */
    @JvmStatic val fabricEnabled: Boolean get() = true
}

open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String?,
    fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
