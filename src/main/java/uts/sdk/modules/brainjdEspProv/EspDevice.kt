/*
 * Serialisable device record; @JsonNotNull marks all four fields as non-null.
 */
package uts.sdk.modules.brainjdEspProv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class EspDevice (
  @JsonNotNull
  var deviceId: String,
  @JsonNotNull
  var name: String,
  @JsonNotNull
  var macAddress: String,
  @JsonNotNull
  var rssi: Number,
) : UTSObject()
