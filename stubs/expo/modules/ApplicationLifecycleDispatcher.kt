// Stand-in for Expo's ApplicationLifecycleDispatcher, which passes the application's creation and
// configuration changes to the application listeners of the linked Expo packages. None of this
// project's packages registers such a listener, so there is nobody to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) {}

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
