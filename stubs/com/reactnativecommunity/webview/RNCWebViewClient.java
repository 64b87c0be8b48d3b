// Stand-in for react-native-webview's RNCWebViewClient: its request hook, where ProximaAdGuard
// answers blocked hosts with an empty reply.
package com.reactnativecommunity.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RNCWebViewClient extends WebViewClient {
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    if (ProximaAdGuard.on(view) && ProximaAdGuard.blocks(request.getUrl())) {
      return ProximaAdGuard.empty();
    }
    return super.shouldInterceptRequest(view, request);
  }
}
