// Replacement for the ESP provisioning library: its constants, the access point it reports and the
// manager that creates devices, with the values and members the modules use.
package com.espressif.provisioning

import android.content.Context

class ESPConstants {
    enum class TransportType { TRANSPORT_BLE }

    enum class SecurityType { SECURITY_1 }

    enum class ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND }
}

class WiFiAccessPoint(var wifiName: String?, var rssi: Int, var security: Int)

class ESPProvisionManager private constructor(private val context: Context) {
    fun createESPDevice(transportType: ESPConstants.TransportType, securityType: ESPConstants.SecurityType): ESPDevice =
        ESPDevice(context, transportType, securityType)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ESPProvisionManager = ESPProvisionManager(context)
    }
}
