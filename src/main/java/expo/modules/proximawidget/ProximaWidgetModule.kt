/*
 * Stores a JSON snapshot sent from JavaScript, or removes it, in a private preferences file under
 * one fixed key. Each call then broadcasts an update to this app's widget providers. The
 * preferences file and key in the companion object are the state shared with whatever renders the
 * widget.
 */
package expo.modules.proximawidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Lets the React side write the widget's snapshot into shared preferences
 * and clear it again. After each change it asks every widget provider of
 * this package that has placed widgets to update, so the widget re-renders
 * with the new snapshot.
 */
class ProximaWidgetModule : Module() {

  /**
   * Resolved on every access and throws when no React context exists, so write and clear then fail
   * before touching preferences.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("no context")

  override fun definition() = ModuleDefinition {
    Name("ProximaWidget")

    Function("write") { snapshotJson: String ->
      prefs().edit().putString(KEY, snapshotJson).apply()
      refresh()
    }

    Function("clear") {
      prefs().edit().remove(KEY).apply()
      refresh()
    }
  }

  private fun prefs() =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun refresh() {
    val manager = AppWidgetManager.getInstance(context)
    // Keeps only providers declared by this app's own package.
    val proximaProviders = manager.installedProviders.filter {
      it.provider.packageName == context.packageName
    }
    for (providerInfo in proximaProviders) {
      val ids = manager.getAppWidgetIds(providerInfo.provider)
      // Providers with no placed widgets get no broadcast.
      if (ids.isEmpty()) continue
      context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
        // An explicit component sends the intent only to this provider.
        component = providerInfo.provider
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
      })
    }
  }

  companion object {
    const val PREFS = "proxima_widget"
    const val KEY = "snapshot"
  }
}
