// Stand-in for React Native's ReactActivityDelegate: gives the activity a root view for the main
// component and tells the ReactHost of the activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(mActivity);
    root.setContentDescription(mMainComponentName);
    mActivity.setContentView(root);
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }

  public void onUserLeaveHint() {
    getReactHost().onHostLeaveHint(mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  /** No JavaScript handler takes back here, so the activity's default runs. */
  public boolean onBackPressed() {
    return false;
  }
}
