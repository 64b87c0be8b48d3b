// Stand-in for React Native's R: the view-tag key under which a view's nativeID is stored. An
// app-range id, pinned in the app's res/values/public.xml.
package com.facebook.react;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int view_tag_native_id = 0x7f0a0300;
  }
}
