// Stand-in for the ReactHost that Expo's factory builds: it owns the React context and the Expo
// app context, creates the packages' modules (firing OnCreate) and turns the activity's lifecycle
// into the modules' activity hooks. No JavaScript engine runs here.
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Hook

class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
  override val currentReactContext = ReactContext(context)
  val appContext = AppContext(currentReactContext)

  init {
    packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.createModules() }.forEach(appContext::register)
    appContext.fire(Hook.CREATE)
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    currentReactContext.isResumed = true
    appContext.fire(Hook.ACTIVITY_FOREGROUND)
  }

  override fun onHostPause(activity: Activity) {
    currentReactContext.isResumed = false
    appContext.fire(Hook.ACTIVITY_BACKGROUND)
  }

  override fun onHostLeaveHint(activity: Activity) = appContext.fire(Hook.USER_LEAVES)

  override fun onHostDestroy(activity: Activity) {
    appContext.fire(Hook.ACTIVITY_DESTROYS)
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  /** Tears the host down: the modules hear OnDestroy. */
  fun destroy() = appContext.fire(Hook.DESTROY)
}
