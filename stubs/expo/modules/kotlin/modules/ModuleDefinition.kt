// Stand-in for Expo's module definition DSL: Name, Events, Function, AsyncFunction (with
// runOnQueue) and the lifecycle hooks. Each function keeps its parameter types so the host can
// convert JavaScript values to them.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

enum class Hook {
  CREATE, DESTROY, ACTIVITY_FOREGROUND, ACTIVITY_BACKGROUND, ACTIVITY_DESTROYS, USER_LEAVES,
}

class FunctionData(
  val name: String,
  val async: Boolean,
  val params: List<KType>,
  val body: (List<Any?>) -> Any?,
) {
  var queue: Queues = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): FunctionData = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionData>,
  val hooks: Map<Hook, List<() -> Unit>>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = LinkedHashMap<String, FunctionData>()
  private val hooks = HashMap<Hook, MutableList<() -> Unit>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) = hook(Hook.CREATE, body)
  fun OnDestroy(body: () -> Unit) = hook(Hook.DESTROY, body)
  fun OnActivityEntersForeground(body: () -> Unit) = hook(Hook.ACTIVITY_FOREGROUND, body)
  fun OnActivityEntersBackground(body: () -> Unit) = hook(Hook.ACTIVITY_BACKGROUND, body)
  fun OnActivityDestroys(body: () -> Unit) = hook(Hook.ACTIVITY_DESTROYS, body)
  fun OnUserLeavesActivity(body: () -> Unit) = hook(Hook.USER_LEAVES, body)

  private fun hook(hook: Hook, body: () -> Unit) {
    hooks.getOrPut(hook) { mutableListOf() }.add(body)
  }

  fun add(name: String, async: Boolean, params: List<KType>, body: (List<Any?>) -> Any?): FunctionData =
    FunctionData(name, async, params, body).also { functions[name] = it }

  // Functions with parameters are Module's member extensions, so that a lambda without an arrow
  // picks this member first, as `Function("clear") { ... }` expects.
  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, false, emptyList()) { body() }

  /**
   * AsyncFunction here accepts bodies of zero, one, two or four parameters only, so a
   * three-parameter body matches no overload, unlike Expo, which has an overload for each count up
   * to eight.
   */
  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun build() = ModuleDefinitionData(name, events.toList(), functions.toMap(), hooks.toMap())
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
