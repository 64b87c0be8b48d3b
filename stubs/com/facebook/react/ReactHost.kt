// Stand-in for React Native's ReactHost: holds the React context and hears the activity's
// lifecycle. The JavaScript engine is not part of this host.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?
  fun onHostResume(activity: Activity)
  fun onHostPause(activity: Activity)
  fun onHostLeaveHint(activity: Activity)
  fun onHostDestroy(activity: Activity)
}
