// Stand-in for Expo's ExpoModulesPackage with the module list that autolinking would generate:
// this project's Expo modules.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.backgroundupload.BackgroundUploadModule
import expo.modules.callwindow.CallWindowModule
import expo.modules.coupleslock.CouplesLockModule
import expo.modules.kotlin.modules.Module
import expo.modules.proximawidget.ProximaWidgetModule

class ExpoModulesPackage : ReactPackage {
  fun createModules(): List<Module> =
    listOf(CallWindowModule(), BackgroundUploadModule(), CouplesLockModule(), ProximaWidgetModule())
}
