/*
 * Serialisable progress record holding a step name and its status.
 */
package uts.sdk.modules.brainjdEspProv

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ProvisionProgress (
  @JsonNotNull
  var step: String,
  @JsonNotNull
  var status: String,
) : UTSObject()
