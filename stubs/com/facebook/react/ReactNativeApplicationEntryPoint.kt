// Stand-in for React Native's entry point. The native libraries and the JavaScript engine are not
// loaded in this host; the Expo modules run in the JVM.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
