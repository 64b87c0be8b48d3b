/*
 * Receives the Telecom framework's connection callbacks and forwards each one to CallTelecom,
 * passing this service and the request when creating a connection, and only the request on
 * failure.
 */
package expo.modules.callwindow

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

/**
 * Hands incoming and outgoing Telecom connection requests to [CallTelecom].
 */
class ProximaConnectionService : ConnectionService() {

  /**
   * The incoming and outgoing creators differ only in the incoming flag; the connection-manager
   * account is ignored, and the request may be null.
   */
  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ): Connection = CallTelecom.created(this, request, incoming = true)

  override fun onCreateOutgoingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ): Connection = CallTelecom.created(this, request, incoming = false)

  /**
   * Both failure callbacks share one call, so CallTelecom.failed cannot tell an incoming failure
   * from an outgoing one.
   */
  override fun onCreateIncomingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ) {
    CallTelecom.failed(request)
  }

  override fun onCreateOutgoingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ) {
    CallTelecom.failed(request)
  }
}
