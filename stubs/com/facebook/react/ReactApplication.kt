// Stand-in for React Native's ReactApplication: the application hands out its ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("the new architecture has no ReactNativeHost")

  val reactHost: ReactHost?
}
