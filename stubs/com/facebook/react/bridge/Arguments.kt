// Stand-in for React Native's Arguments: builds the maps handed to JavaScript.
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  /** Copies a bundle's values, nested bundles as maps. */
  @JvmStatic fun fromBundle(bundle: Bundle): WritableMap {
    val map = WritableMap()
    for (key in bundle.keySet()) {
      @Suppress("DEPRECATION")
      val value = bundle.get(key)
      map[key] = if (value is Bundle) fromBundle(value) else value
    }
    return map
  }
}
