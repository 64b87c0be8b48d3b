// Stand-in for expo-notifications' ExpoFirebaseMessagingService, on the real
// FirebaseMessagingService. The real one hands each push on to the JavaScript notification
// listeners, which are not part of this project.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService

open class ExpoFirebaseMessagingService : FirebaseMessagingService()
