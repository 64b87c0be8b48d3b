// Stand-in for Expo's Module: a native module whose definition() names its functions, events and
// lifecycle hooks. The host (AppContext) runs the definition and calls into it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands an event to JavaScript through the host. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.emit(this, name, body)
  }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
}
