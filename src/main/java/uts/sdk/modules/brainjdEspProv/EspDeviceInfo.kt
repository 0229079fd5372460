/*
 * Serialisable record pairing a clientId with a MAC address.
 */
package uts.sdk.modules.brainjdEspProv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class EspDeviceInfo (
  @JsonNotNull
  var clientId: String,
  @JsonNotNull
  var macAddress: String,
) : UTSObject()
