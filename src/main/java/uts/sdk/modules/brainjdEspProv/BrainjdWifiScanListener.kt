/*
 * Turns the device's Wi-Fi scan reply into a UTSArray of EspWifiAp and hands it to the pending
 * wifiScanOnSuccess callback, or reports a DEVICE_NO_RESPONSE error through wifiScanOnError. Both
 * paths clear the scan timer and null both shared callback fields before invoking the saved one,
 * so a later reply finds no callback to run.
 */
package uts.sdk.modules.brainjdEspProv

import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.WiFiScanListener

import io.dcloud.uts.UTSArray
import io.dcloud.uts.resolveUTSValueIterator

class BrainjdWifiScanListener : WiFiScanListener {
  override fun onWifiListReceived(wifiList: ArrayList<WiFiAccessPoint>) {
    clearWifiScanTimer()
    val out = UTSArray<EspWifiAp>()
    for (item in resolveUTSValueIterator(wifiList)) {
      // Access points with a missing or empty name are skipped, as on the manual scan path.
      if (item.wifiName.isNullOrEmpty()) {
        continue
      }
      // The empty-string fallback only satisfies the nullable type, since null names were skipped
      // above; security becomes the auth field.
      out.push(EspWifiAp(item.wifiName ?: "", item.rssi, item.security))
    }
    val callback = wifiScanOnSuccess
    wifiScanOnSuccess = null
    wifiScanOnError = null
    callback?.invoke(out)
  }

  override fun onWiFiScanFailed(e: Exception) {
    clearWifiScanTimer()
    val callback = wifiScanOnError
    wifiScanOnSuccess = null
    wifiScanOnError = null
    callback?.invoke(espError("DEVICE_NO_RESPONSE", "wifi scan failed: " + (e.message ?: "")))
  }
}
