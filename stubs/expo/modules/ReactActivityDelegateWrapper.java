// Stand-in for Expo's ReactActivityDelegateWrapper: passes each lifecycle call to the wrapped
// React Native delegate.
package expo.modules;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

/**
 * Only forwards each call; Expo's wrapper also runs the linked packages' activity lifecycle
 * listeners around each call.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(
      Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    mDelegate = delegate;
  }

  @Override public void onCreate(Bundle savedInstanceState) { mDelegate.onCreate(savedInstanceState); }
  @Override public void onResume() { mDelegate.onResume(); }
  @Override public void onPause() { mDelegate.onPause(); }
  @Override public void onUserLeaveHint() { mDelegate.onUserLeaveHint(); }
  @Override public void onDestroy() { mDelegate.onDestroy(); }
  @Override public boolean onBackPressed() { return mDelegate.onBackPressed(); }
}
