/*
 * Sets up the process-wide React Native host from the autolinked package list and configures the
 * runtime before any JavaScript loads. onCreate first sets the WebRTC and new-architecture
 * options, then loads React Native, then notifies Expo's lifecycle listeners. Configuration
 * changes go to the same dispatcher.
 */
package com.dorvidor.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Created lazily on first access, so the host is built only when React Native first asks for it,
   * by which time applicationContext is set.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  override fun onCreate() {
    super.onCreate()
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = true
    // "stable" uppercased is "STABLE", which valueOf maps to ReleaseLevel.STABLE; a name outside
    // the enum would also end at STABLE through the catch.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    // Runs after both options above are set, so React Native starts with them in place.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
