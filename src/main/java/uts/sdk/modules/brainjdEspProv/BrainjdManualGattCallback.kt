/*
 * Runs a manual BLE provisioning handshake by reacting to GATT events in sequence: connect, MTU
 * request, service discovery, reading user-description descriptors to map endpoints, then session
 * and secure exchanges in which each successful write is followed by a scheduled read. Flags it
 * reads and sets, such as manualMtuRequested, manualServicesDiscovered, manualReadingDescriptors
 * and manualStep, stop late or repeated callbacks from restarting earlier stages. Which of the
 * error handlers (sessionOnError, manualWifiScanOnError, provOnError) is set decides where a
 * disconnect is reported.
 */
package uts.sdk.modules.brainjdEspProv

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toLowerCase

import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * The class declares no fields; every callback reads and writes the shared manual* state.
 */
open class BrainjdManualGattCallback : BluetoothGattCallback() {
	override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			console.log("[ble-provisioning][android][manual] gatt connected, status=" + status);
			// A connected event with a non-success status fails the secure session instead of
			// going on to the MTU request.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				failSecureSession("manual gatt connect status=" + status);
				return;
			}
			// The MTU is requested once per callback instance. Service discovery then continues
			// from onMtuChanged, or at once if the request is refused, and a repeated connected
			// event does nothing.
			if (!manualMtuRequested) {
				manualMtuRequested = true;
				try {
					// When requestMtu returns false, no onMtuChanged callback follows, so
					// discovery starts here; when it returns true, onMtuChanged starts discovery.
					if (!gatt.requestMtu(512)) {
						gatt.discoverServices();
					}
					return;
				} catch (_: Throwable) {
					// MTU request failed; discover services with the default MTU.
					gatt.discoverServices();
					return;
				}
			}
			return;
		}

		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			console.log("[ble-provisioning][android][manual] gatt disconnected, status=" + status);
			// Only the first pending operation, checked in the order session, wifi scan,
			// provisioning, receives the disconnect error; the others are left untouched.
			if (sessionOnError != null) {
				failSecureSession("manual gatt disconnected during handshake, status=" + status);
				return;
			}
			if (manualWifiScanOnError != null) {
				failManualWifiScan("manual gatt disconnected during wifi scan, status=" + status);
				return;
			}
			if (provOnError != null) {
				finishProvisionError(espError("DEVICE_NO_RESPONSE", "manual gatt disconnected during provisioning, status=" + status));
			}
		}
	}

	override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
		console.log("[ble-provisioning][android][manual] mtu=" + mtu + ", status=" + status);
		// Prevents an MTU callback that arrives after discovery, or while descriptors are being
		// read, from starting discovery again.
		if (!manualServicesDiscovered && !manualReadingDescriptors) {
			gatt.discoverServices();
		}
	}

	override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
		console.log("[ble-provisioning][android][manual] services discovered, status=" + status);
		if (manualServicesDiscovered || manualReadingDescriptors) {
			return;
		}
		// The flag is set before the status check, so a failed discovery is not retried by a later
		// onMtuChanged.
		manualServicesDiscovered = true;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			failSecureSession("manual service discovery failed");
			return;
		}

		val service = gatt.getService(UUID.fromString(SERVICE_UUID));
		if (service == null) {
			failSecureSession("manual provisioning service missing");
			return;
		}

		// The descriptor queue and its index are rebuilt on each discovery, so earlier entries are
		// dropped.
		manualDescriptorQueue = UTSArray();
		manualDescriptorIndex = 0;
		for (characteristic in service.getCharacteristics()) {
			val uuid = characteristic.uuid.toString();
			console.log("[ble-provisioning][android][manual] char=" + uuid);
			// Endpoints are matched by short UUID: "0001" session, "0002" config, "0004" scan; if
			// two characteristics match the same code, the later one wins.
			if (matchesShortUuid(uuid, "0001")) {
				manualSessionChar = characteristic;
			} else if (matchesShortUuid(uuid, "0002")) {
				manualConfigChar = characteristic;
			} else if (matchesShortUuid(uuid, "0004")) {
				manualScanChar = characteristic;
			}
			// Only descriptors whose lowercased UUID equals USER_DESC_UUID are queued, from every
			// characteristic of the service.
			for (descriptor in characteristic.descriptors) {
				val descriptorUuid = descriptor.uuid.toString().toLowerCase();
				if (descriptorUuid == USER_DESC_UUID) {
					manualDescriptorQueue.push(descriptor);
				}
			}
		}

		// With queued descriptors, reads proceed one at a time through onDescriptorRead; with
		// none, endpoint discovery finishes at once.
		if (manualDescriptorQueue.length > 0) {
			readNextManualDescriptor(gatt);
			return;
		}
		finishManualEndpointDiscovery(gatt);
	}

	/**
	 * The write status is only logged; the session starts even if enabling notifications failed.
	 * It starts only while manualStep is 0, so a later descriptor write cannot restart a session
	 * under way.
	 */
	override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
		console.log("[ble-provisioning][android][manual] descriptor write status=" + status);
		if (manualStep == 0) {
			startManualSession();
		}
	}

	override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
		// Only successful reads of user-description descriptors are decoded as UTF-8 and mapped to
		// their owning characteristic; decode or mapping errors are swallowed.
		if (descriptor.uuid.toString().toLowerCase() == USER_DESC_UUID && status == BluetoothGatt.GATT_SUCCESS) {
			try {
				manualMapEndpoint(String(descriptor.value, StandardCharsets.UTF_8), descriptor.characteristic);
			} catch (_: Throwable) {
			}
		}
		// The next read is issued even after a failed read or an error, so one bad descriptor
		// cannot stall the queue.
		readNextManualDescriptor(gatt);
	}

	override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
		// The secure-response handler sees every notification first; only notifications it does
		// not consume are compared with the session characteristic.
		if (manualHandleSecureResponse(characteristic)) {
			return;
		}
		if (manualSessionChar != null && characteristic.uuid.toString() == manualSessionChar!!.uuid.toString()) {
			manualHandleSessionResponse(characteristic.value);
		}
	}

	override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
		// A failed read of the secure tx characteristic is retried through
		// scheduleManualTxRead(800) rather than failing the session.
		if (manualTxChar != null && characteristic.uuid.toString() == manualTxChar!!.uuid.toString() && status != BluetoothGatt.GATT_SUCCESS) {
			console.log("[ble-provisioning][android][manual] secure read status=" + status);
			scheduleManualTxRead(800);
			return;
		}
		// A successful read goes to manualHandleSecureResponse first; a true result means it was
		// consumed.
		if (status == BluetoothGatt.GATT_SUCCESS && manualHandleSecureResponse(characteristic)) {
			return;
		}
		// A failed session read is retried through scheduleManualSessionRead(800), the same way as
		// the tx read.
		if (manualSessionChar != null && characteristic.uuid.toString() == manualSessionChar!!.uuid.toString() && status != BluetoothGatt.GATT_SUCCESS) {
			console.log("[ble-provisioning][android][manual] session read status=" + status);
			scheduleManualSessionRead(800);
			return;
		}
		if (status == BluetoothGatt.GATT_SUCCESS && manualSessionChar != null && characteristic.uuid.toString() == manualSessionChar!!.uuid.toString()) {
			manualHandleSessionResponse(characteristic.value);
		}
	}

	override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
		val uuid = characteristic.uuid.toString();
		console.log("[ble-provisioning][android][manual] characteristic write status=" + status + ", uuid=" + uuid);
		// A successful tx write is followed by scheduleManualTxRead(1200) to fetch the response; a
		// failed one ends through failManualTx.
		if (manualTxChar != null && uuid == manualTxChar!!.uuid.toString()) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				scheduleManualTxRead(1200);
			} else {
				failManualTx("manual secure write status=" + status);
			}
			return;
		}
		// A successful session write schedules a read with 900; writes to any other characteristic
		// are only logged.
		if (manualSessionChar != null && uuid == manualSessionChar!!.uuid.toString()) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				scheduleManualSessionRead(900);
			} else {
				failSecureSession("manual session write status=" + status);
			}
		}
	}
}
