/*
 * Hosts the React Native component "main" inside an Expo-wrapped delegate and reports the
 * activity's lifecycle to ProximaRinging. Intents reach the ringing logic twice: once at creation,
 * and again whenever a new intent arrives at the running instance. Resume, pause, focus and stop
 * events update its state in the order Android delivers them. On Android 11 and below, back sends
 * the task to the background instead of closing the activity.
 */
package com.dorvidor.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.dorvidor.app.ringing.ProximaRinging
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate],
   * wrapped for Expo, with Fabric following [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /** An intent delivered to the running activity is passed on to the ringing logic. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    ProximaRinging.opened(this, intent)
  }

  override fun onResume() {
    super.onResume()
    // Set after the superclass call here and cleared before it in onPause, so the flag is true
    // only while the activity is fully resumed.
    ProximaRinging.resumed = true
  }

  override fun onPause() {
    ProximaRinging.resumed = false
    super.onPause()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    ProximaRinging.focused = hasFocus
  }

  override fun onStop() {
    super.onStop()
    // Unlike the resumed and focused flags, this passes the activity itself once it is no longer
    // visible.
    ProximaRinging.stopped(this)
  }

  /**
   * Registers the splash screen and starts without restoring saved state.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState discards any saved state, so the activity is
    // rebuilt fresh, even after the process was killed.
    super.onCreate(null)

    // The launching intent may already carry something for the ringing logic.
    ProximaRinging.opened(this, intent)
  }

  /**
   * On Android 11 and below, back moves the task to the background instead of finishing the
   * activity; the default handling is used only if the task can't be moved.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) moves the task only when this activity is its root and returns false
      // otherwise; in that case the activity finishes as usual.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
