/*
 * Serialisable access-point record; BrainjdWifiScanListener fills auth from the SDK's security
 * value.
 */
package uts.sdk.modules.brainjdEspProv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class EspWifiAp (
  @JsonNotNull
  var ssid: String,
  @JsonNotNull
  var rssi: Number,
  @JsonNotNull
  var auth: Number,
) : UTSObject()
