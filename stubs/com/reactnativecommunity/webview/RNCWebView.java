// Stand-in for react-native-webview's RNCWebView: the WebView with the before-content-loaded
// script props, which it hands to ProximaFrames whenever they are set.
package com.reactnativecommunity.webview;

import android.content.Context;
import android.webkit.WebView;

public class RNCWebView extends WebView {
  public String injectedJSBeforeContentLoaded;
  public boolean injectedJavaScriptBeforeContentLoadedForMainFrameOnly = true;

  public RNCWebView(Context context) {
    super(context);
  }

  public void setInjectedJavaScriptBeforeContentLoaded(String js) {
    injectedJSBeforeContentLoaded = js;
    ProximaFrames.apply(this);
  }

  public void setInjectedJavaScriptBeforeContentLoadedForMainFrameOnly(boolean enabled) {
    injectedJavaScriptBeforeContentLoadedForMainFrameOnly = enabled;
    ProximaFrames.apply(this);
  }
}
