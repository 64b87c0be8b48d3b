/*
 * Keeps at most one all-frames document-start script per RNCWebView, matching its
 * before-content-loaded script. apply() compares the wanted script with the one stored in SCRIPTS
 * and, on a change, removes the old ScriptHandler from HANDLES before registering a new one; the
 * two static maps are always updated together.
 */
package com.reactnativecommunity.webview;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Инъект `injectedJSBeforeContentLoaded` во все фреймы WebView.
 *
 * Если `injectedJavaScriptBeforeContentLoadedForMainFrameOnly` выключен и скрипт
 * не пуст, он регистрируется через {@link WebViewCompat#addDocumentStartJavaScript}
 * для любых origin-ов ("*"), так что исполняется и в main frame, и в iframe.
 */
final class ProximaFrames {
  /**
   * Weak-key map: когда WebView прибьётся garbage collector'ом, запись с его
   * ScriptHandler исчезнет вместе с ним.
   */
  private static final WeakHashMap<RNCWebView, ScriptHandler> HANDLES =
      new WeakHashMap<>();

  /** Текущий активный фрейм-инъект по WebView — для дедупа. */
  private static final WeakHashMap<RNCWebView, String> SCRIPTS =
      new WeakHashMap<>();

  /**
   * Применяет или пересоздаёт инъект под текущие свойства WebView.
   */
  static void apply(final RNCWebView webView) {
    final String combined = webView.injectedJSBeforeContentLoaded;
    // Инъект во все фреймы только если скрипт не пуст и не ограничен main frame-ом.
    final String inject =
        (webView.injectedJavaScriptBeforeContentLoadedForMainFrameOnly
                || combined == null || combined.isEmpty())
            ? null
            : combined;

    // Both null means nothing was or should be registered; an equal string counts as unchanged
    // even if it is a different object.
    if (Objects.equals(inject, SCRIPTS.get(webView))) {
      // Уже применено с тем же payload-ом — ничего не меняем.
      return;
    }

    // The old registration is removed before the new one is added, otherwise both scripts would
    // run in every frame.
    final ScriptHandler existing = HANDLES.remove(webView);
    if (existing != null) existing.remove();
    SCRIPTS.remove(webView);

    if (inject == null) return;
    // Without this feature SCRIPTS stays empty for the view, so every later call comes back to
    // this check.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Старый WebView без поддержки document-start скриптов — инъект не регистрируем.
      return;
    }
    final ScriptHandler fresh = WebViewCompat.addDocumentStartJavaScript(
        webView,
        // Оборачиваем в IIFE, чтобы переменные скрипта не попали в глобальную область.
        "(function(){\n" + inject + ";\n})();",
        Collections.singleton("*"));
    HANDLES.put(webView, fresh);
    SCRIPTS.put(webView, inject);
  }
}
