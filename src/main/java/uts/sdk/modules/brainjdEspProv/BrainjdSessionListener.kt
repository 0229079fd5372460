/*
 * Ends the secure-session handshake: failure is handed to failSecureSession, while success clears
 * the timer and shared session state before running the saved callback.
 */
package uts.sdk.modules.brainjdEspProv

import com.espressif.provisioning.listeners.ResponseListener

import io.dcloud.uts.console

class BrainjdSessionListener : ResponseListener {
  override fun onSuccess(returnData: ByteArray) {
    clearSessionTimer()
    console.log("[ble-provisioning][android] secure session success")
    // The callback is read before the fields are cleared, so it still runs even though it is
    // removed from shared state first.
    val callback = sessionOnSuccess
    sessionOnSuccess = null
    sessionOnError = null
    sessionPop = ""
    callback?.invoke()
  }

  override fun onFailure(e: Exception) {
    console.log("[ble-provisioning][android] secure session failed: " + (e.message ?: ""))
    failSecureSession("handshake failed: " + (e.message ?: ""))
  }
}
