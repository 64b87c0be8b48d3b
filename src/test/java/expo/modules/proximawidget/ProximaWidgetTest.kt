/*
 * Checks the widget module's two calls. write stores a JSON snapshot in shared preferences and
 * sends no broadcast while no widget is placed. clear removes the snapshot and sends one update
 * broadcast, aimed only at this app's placed widget provider and carrying its widget ids.
 */
package expo.modules.proximawidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import com.dorvidor.app.app
import com.dorvidor.app.expoHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The widget snapshot: stored, cleared, and each time the app's placed widgets are told. */
@RunWith(RobolectricTestRunner::class)
class ProximaWidgetTest {
  /**
   * Provider info with only its component set, which is all the widget manager shadow needs here.
   */
  private fun provider(pkg: String, name: String) =
    AppWidgetProviderInfo().apply { provider = ComponentName(pkg, name) }

  @Test
  fun writeAndClearStoreTheSnapshotAndUpdateThePlacedWidgets() {
    val host = expoHost().appContext
    val prefs = app().getSharedPreferences(ProximaWidgetModule.PREFS, Context.MODE_PRIVATE)
    host.call("ProximaWidget", "write", """{"n":1}""")
    assertEquals("""{"n":1}""", prefs.getString(ProximaWidgetModule.KEY, null))
    assertEquals(emptyList<Any>(), shadowOf(app()).broadcastIntents)

    val widgets = shadowOf(AppWidgetManager.getInstance(app()))
    val placed = provider(app().packageName, "com.dorvidor.app.Widget")
    // Installed but with no bound id, so it must get no update.
    widgets.addInstalledProvider(provider(app().packageName, "com.dorvidor.app.Unplaced"))
    // A placed widget's provider is installed with it.
    widgets.addBoundWidget(7, placed)
    // Bound, but to another app's provider, so it is left out.
    widgets.addBoundWidget(8, provider("other.app", "other.app.Widget"))

    host.call("ProximaWidget", "clear")
    assertNull(prefs.getString(ProximaWidgetModule.KEY, null))
    // single() proves one broadcast covers all placed ids, here just 7.
    val update = shadowOf(app()).broadcastIntents.single()
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
    assertEquals(placed.provider, update.component)
    assertArrayEquals(intArrayOf(7), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
  }
}
