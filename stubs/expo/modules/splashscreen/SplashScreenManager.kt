// Stand-in for expo-splash-screen's SplashScreenManager. The real one keeps the splash up until
// JavaScript hides it; no JavaScript runs in this host, so the activity shows its theme at once.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic fun registerOnActivity(activity: Activity) {}
}
