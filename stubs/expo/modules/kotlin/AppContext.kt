// Stand-in for Expo's AppContext: holds the app's modules, runs their definitions, calls their
// functions by name with JavaScript values (converted to the declared parameter types, maps to
// Records through @Field) and hands their events to a listener, as the JavaScript side would hear
// them. Async functions run on the main looper for Queues.MAIN, else on a background thread.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.FunctionData
import expo.modules.kotlin.modules.Hook
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlin.reflect.KType

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null

  /** Hears every event a module sends: module name, event name, body. */
  @Volatile var eventListener: ((module: String, event: String, body: Map<String, Any?>?) -> Unit)? = null

  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val background = Executors.newSingleThreadExecutor()

  val moduleNames: Set<String> get() = modules.keys

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = module to definition
  }

  fun fire(hook: Hook) {
    for ((_, definition) in modules.values) definition.hooks[hook]?.forEach { it() }
  }

  fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    val definition = modules.values.firstOrNull { it.first === module }?.second ?: return
    require(name in definition.events) { "${definition.name} has no event $name" }
    eventListener?.invoke(definition.name, name, body)
  }

  private fun function(module: String, name: String): FunctionData =
    modules[module]?.second?.functions?.get(name)
      ?: throw IllegalArgumentException("no function $module.$name")

  /** Calls a function and returns its answer, waiting for an async one. */
  fun call(module: String, name: String, vararg args: Any?): Any? {
    val fn = function(module, name)
    if (!fn.async) return fn.body(arguments(fn, args.toList(), null))
    return try {
      callAsync(module, name, *args).get(30, TimeUnit.SECONDS)
    } catch (e: java.util.concurrent.ExecutionException) {
      throw e.cause ?: e
    }
  }

  /** Starts an async function; the future settles as its promise does. */
  fun callAsync(module: String, name: String, vararg args: Any?): CompletableFuture<Any?> {
    val fn = function(module, name)
    val future = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        future.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        future.completeExceptionally(IllegalStateException("$code: $message", cause))
      }
    }
    val run = Runnable {
      try {
        val answer = fn.body(arguments(fn, args.toList(), promise))
        if (fn.params.none { it.classifier == Promise::class }) promise.resolve(answer)
      } catch (e: Throwable) {
        future.completeExceptionally(e)
      }
    }
    when {
      fn.queue != Queues.MAIN -> background.execute(run)
      Looper.myLooper() == Looper.getMainLooper() -> run.run()
      else -> Handler(Looper.getMainLooper()).post(run)
    }
    return future
  }

  private fun arguments(fn: FunctionData, args: List<Any?>, promise: Promise?): List<Any?> {
    val given = args.iterator()
    val out = fn.params.map { type ->
      if (type.classifier == Promise::class) promise
      else {
        require(given.hasNext()) { "${fn.name} takes ${fn.params.size} arguments" }
        convert(given.next(), type)
      }
    }
    require(!given.hasNext()) { "${fn.name} takes ${fn.params.size} arguments" }
    return out
  }

  companion object {
    /** Converts a JavaScript value (null, Boolean, Number, String, Map, List) to a parameter type. */
    fun convert(value: Any?, type: KType): Any? {
      if (value == null) {
        require(type.isMarkedNullable) { "null given for $type" }
        return null
      }
      val target = (type.classifier as? KClass<*>)?.javaObjectType ?: return value
      return when (target) {
        Integer::class.java -> (value as Number).toInt()
        java.lang.Long::class.java -> (value as Number).toLong()
        java.lang.Double::class.java -> (value as Number).toDouble()
        java.lang.Float::class.java -> (value as Number).toFloat()
        else -> when {
          Record::class.java.isAssignableFrom(target) -> record(target, value as Map<*, *>)
          target.isInstance(value) -> value
          else -> throw IllegalArgumentException("${value.javaClass.simpleName} given for $type")
        }
      }
    }

    /** Fills a record's @Field properties from a JavaScript object; absent keys keep defaults. */
    fun <T> record(type: Class<T>, value: Map<*, *>): T {
      val record = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !value.containsKey(field.name)) continue
        field.isAccessible = true
        val raw = value[field.name]
        field.set(record, when (field.type) {
          Int::class.java -> (raw as Number).toInt()
          Long::class.java -> (raw as Number).toLong()
          Double::class.java -> (raw as Number).toDouble()
          Float::class.java -> (raw as Number).toFloat()
          else -> raw
        })
      }
      return record
    }
  }
}
