// Stand-in for React Native's ReactContext: the context the JavaScript runtime and its native
// modules share. It knows whether the host's activity is resumed, which headless tasks check.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile var isResumed: Boolean = false
}
