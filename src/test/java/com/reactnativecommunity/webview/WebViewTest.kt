/*
 * Checks two behaviours of react-native-webview's classes in this app. RNCWebViewClient answers
 * requests for listed hosts with an empty 204, but only when the WebView sits under a parent
 * tagged proxima-adguard. RNCWebView registers its before-content script in ProximaFrames only
 * when the script applies to all frames.
 */
package com.reactnativecommunity.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebViewFeature
import com.dorvidor.app.app
import com.facebook.react.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The webview helpers where react-native-webview's view and client call them. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
  /**
   * A GET sub-frame request for the given URL, with no gesture, no redirect and no headers.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun theAdGuardEmptiesListedHostsUnderATaggedParent() {
    val client = RNCWebViewClient()
    val tagged = FrameLayout(app()).apply { setTag(R.id.view_tag_native_id, "proxima-adguard") }
    val view = WebView(app()).also(tagged::addView)

    // Host matching ignores case and covers subdomains, while a longer host that only ends in a
    // listed name is not blocked.
    val blocked = client.shouldInterceptRequest(view, request("https://Ads.X.DoubleClick.net/pixel"))!!
    assertEquals(204, blocked.statusCode)
    // A read() of -1 shows the 204 response has an empty body.
    assertEquals(-1, blocked.data.read())
    assertEquals(204, client.shouldInterceptRequest(view, request("https://taboola.com/w.js"))!!.statusCode)
    assertNull(client.shouldInterceptRequest(view, request("https://cdn.example.org/app.js")))
    assertNull(client.shouldInterceptRequest(view, request("https://notdoubleclick.net/")))

    // The same kind of host under an untagged parent is not intercepted, so blocking depends on
    // the parent's tag.
    val untagged = WebView(app()).also(FrameLayout(app())::addView)
    assertNull(client.shouldInterceptRequest(untagged, request("https://doubleclick.net/")))
  }

  @Test
  fun theBeforeContentScriptIsRegisteredForAllFramesWhereSupported() {
    // Robolectric's WebView decides whether document-start scripts exist; where they don't, none
    // is registered and nothing throws.
    val supported = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    // SCRIPTS is private, so it is read by reflection; its entries are keyed by view.
    val scripts = ProximaFrames::class.java.getDeclaredField("SCRIPTS").apply { isAccessible = true }
      .get(null) as Map<*, *>
    val view = RNCWebView(app())
    view.setInjectedJavaScriptBeforeContentLoaded("window.a = 1")
    // Setting the script alone registers nothing; only turning main-frame-only off does.
    assertNull(scripts[view])
    view.setInjectedJavaScriptBeforeContentLoadedForMainFrameOnly(false)
    assertEquals(if (supported) "window.a = 1" else null, scripts[view])
    view.setInjectedJavaScriptBeforeContentLoaded("window.b = 2")
    assertEquals(if (supported) "window.b = 2" else null, scripts[view])
    // An empty script removes the view's entry.
    view.setInjectedJavaScriptBeforeContentLoaded("")
    assertNull(scripts[view])
  }
}
