// Stand-in for Expo's SplashScreenManager: keeps the app's splash image (drawable
// splashscreen_logo) as the window background until the first frame is drawn.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    @Volatile var registeredActivity: Activity? = null
        private set

    @JvmStatic
    fun registerOnActivity(activity: Activity) {
        registeredActivity = activity
        val logo = activity.resources.getIdentifier("splashscreen_logo", "drawable", activity.packageName)
        if (logo != 0) {
            activity.window.setBackgroundDrawableResource(logo)
        }
    }
}
