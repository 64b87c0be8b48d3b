/*
 * Receives the picture-in-picture window's button broadcasts that CallWindow builds and hands
 * their action to CallWindow.dispatch.
 */
package expo.modules.callwindow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallWindowReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CallWindow.dispatch(context, intent.action ?: return)
    }
}
