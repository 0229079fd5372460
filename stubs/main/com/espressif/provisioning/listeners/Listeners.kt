// Replacement for the ESP provisioning library's listener interfaces, written from the modules' calls.
package com.espressif.provisioning.listeners

import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.WiFiAccessPoint

/**
 * Callbacks through which send, scan and provisioning steps report their success or each kind of
 * failure.
 */
interface ResponseListener {
    fun onSuccess(returnData: ByteArray)
    fun onFailure(e: Exception)
}

interface WiFiScanListener {
    fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>)
    fun onWiFiScanFailed(e: Exception)
}

interface ProvisionListener {
    fun createSessionFailed(e: Exception)
    fun wifiConfigSent()
    fun wifiConfigFailed(e: Exception)
    fun wifiConfigApplied()
    fun wifiConfigApplyFailed(e: Exception)
    fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason)
    fun deviceProvisioningSuccess()
    fun onProvisioningFailed(e: Exception)
}
