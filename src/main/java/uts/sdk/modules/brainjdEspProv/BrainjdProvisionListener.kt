/*
 * Turns the ESP provisioning library's ProvisionListener events into progress updates and a final
 * result. Each callback first reports a stage, "transfer" or "connect", with its status through
 * provOnProgress when it is set. Failure callbacks then end the run with finishProvisionError and
 * an espError code, while device success ends it with finishProvisionSuccess.
 */
package uts.sdk.modules.brainjdEspProv

import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.listeners.ProvisionListener

open class BrainjdProvisionListener : ProvisionListener {
	override fun createSessionFailed(e: Exception) {
		provOnProgress?.invoke(ProvisionProgress("connect", "failed"));
		finishProvisionError(espError("DEVICE_NO_RESPONSE", "session failed"));
	}

	override fun wifiConfigSent() {
		provOnProgress?.invoke(ProvisionProgress("transfer", "done"));
	}

	override fun wifiConfigFailed(e: Exception) {
		provOnProgress?.invoke(ProvisionProgress("transfer", "failed"));
		finishProvisionError(espError("DEVICE_NO_RESPONSE", "wifi config send failed"));
	}

	override fun wifiConfigApplied() {
		provOnProgress?.invoke(ProvisionProgress("connect", "active"));
	}

	override fun wifiConfigApplyFailed(e: Exception) {
		provOnProgress?.invoke(ProvisionProgress("connect", "failed"));
		finishProvisionError(espError("DEVICE_NO_RESPONSE", "wifi apply failed"));
	}

	override fun provisioningFailedFromDevice(failureReason: ESPConstants.ProvisionFailureReason) {
		provOnProgress?.invoke(ProvisionProgress("connect", "failed"));
		// AUTH_FAILED maps to "WIFI_AUTH_ERROR", NETWORK_NOT_FOUND to "NETWORK_NOT_FOUND", and any
		// other reason to "DEVICE_NO_RESPONSE".
		finishProvisionError(
			espError(
				if (failureReason == ESPConstants.ProvisionFailureReason.AUTH_FAILED) "WIFI_AUTH_ERROR" else if (failureReason == ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND) "NETWORK_NOT_FOUND" else "DEVICE_NO_RESPONSE",
				"device reported failure"
			)
		);
	}

	override fun deviceProvisioningSuccess() {
		provOnProgress?.invoke(ProvisionProgress("connect", "done"));
		finishProvisionSuccess();
	}

	override fun onProvisioningFailed(e: Exception) {
		provOnProgress?.invoke(ProvisionProgress("connect", "failed"));
		// The exception message is passed on, with "provisioning failed" used when the message is
		// null.
		finishProvisionError(espError("DEVICE_NO_RESPONSE", e.message ?: "provisioning failed"));
	}
}
