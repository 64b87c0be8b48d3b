// Stand-in for Expo's Promise: how an async module function answers JavaScript.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
