// Replacement for the ESP provisioning library's ESPDevice, written from the modules' calls: a GATT
// client of the device's provisioning service, whose endpoints are named by their 0x2901
// descriptors. Each request is written to its endpoint and the reply read back from it. Connecting
// reads the proto-ver JSON; scanNetworks and provision run a Security1 session (no PoP on this
// path) and the same prov-scan and prov-config messages as the modules' own path.
package com.espressif.provisioning

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.WiFiScanListener
import com.espressif.provisioning.security.Security1
import com.espressif.provisioning.utils.MessengeHelper
import espressif.NetworkScan
import espressif.WifiConfig
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class ESPDevice(
    private val context: Context,
    val transportType: ESPConstants.TransportType,
    val securityType: ESPConstants.SecurityType
) {
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var serviceUuid: UUID? = null
    private val endpoints = HashMap<String, BluetoothGattCharacteristic>()
    private val pendingDescriptors = ArrayDeque<BluetoothGattDescriptor>()
    private var pendingReply: ((ByteArray?) -> Unit)? = null
    private var security: Security1? = null
    private var versionInfo: String? = null
    private var capabilities: ArrayList<String>? = null

    /**
     * Nothing reports that connecting has finished. The library's ESPDevice posts connection
     * events on EventBus, whereas this stub only fills in the endpoints, version info and
     * capabilities once the proto-ver reply has been read.
     */
    fun connectBLEDevice(device: BluetoothDevice, primaryServiceUuid: String) {
        serviceUuid = UUID.fromString(primaryServiceUuid)
        gatt = device.connectGatt(context, false, gattCallback)
    }

    fun getVersionInfo(): String? = versionInfo

    fun getDeviceCapabilities(): ArrayList<String>? = capabilities

    fun disconnectDevice() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        security = null
        pendingReply = null
    }

    fun scanNetworks(listener: WiFiScanListener) {
        val fail = { e: Exception -> listener.onWiFiScanFailed(e) }
        withSession(fail) {
            scan(MessengeHelper.prepareWiFiScanMsg(), fail) { pollScanStatus(listener, fail) }
        }
    }

    fun provision(ssid: String, passphrase: String, listener: ProvisionListener) {
        withSession({ e -> listener.createSessionFailed(e) }) {
            configure(MessengeHelper.prepareWiFiConfigMsg(ssid, passphrase), { e -> listener.wifiConfigFailed(e) }) {
                listener.wifiConfigSent()
                configure(MessengeHelper.prepareApplyWiFiConfigMsg(), { e -> listener.wifiConfigApplyFailed(e) }) {
                    listener.wifiConfigApplied()
                    pollConfigStatus(listener)
                }
            }
        }
    }

    private fun pollScanStatus(listener: WiFiScanListener, fail: (Exception) -> Unit) {
        scan(MessengeHelper.prepareGetWiFiScanStatusMsg(), fail) { reply ->
            val status = reply.respScanWifiStatus
            if (status.scanFinished) {
                fetchScanResults(ArrayList(), 0, status.resultCount, listener, fail)
            } else {
                handler.postDelayed({ pollScanStatus(listener, fail) }, POLL_MS)
            }
        }
    }

    private fun fetchScanResults(list: ArrayList<WiFiAccessPoint>, start: Int, total: Int, listener: WiFiScanListener, fail: (Exception) -> Unit) {
        if (start >= total) {
            listener.onWifiListReceived(list)
            return
        }
        val count = minOf(SCAN_BATCH_SIZE, total - start)
        scan(MessengeHelper.prepareGetWiFiScanListMsg(start, count), fail) { reply ->
            for (entry in reply.respScanWifiResult.entriesList) {
                list.add(WiFiAccessPoint(entry.ssid.toStringUtf8(), entry.rssi, entry.authValue))
            }
            fetchScanResults(list, start + count, total, listener, fail)
        }
    }

    private fun pollConfigStatus(listener: ProvisionListener) {
        configure(MessengeHelper.prepareGetWiFiConfigStatusMsg(), { e -> listener.onProvisioningFailed(e) }) { reply ->
            val status = reply.respGetStatus
            when (status.staState) {
                WifiConfig.StationState.Connected -> listener.deviceProvisioningSuccess()
                WifiConfig.StationState.ConnectionFailed -> listener.provisioningFailedFromDevice(
                    if (status.failReason == WifiConfig.FailReason.AuthError) ESPConstants.ProvisionFailureReason.AUTH_FAILED
                    else ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND
                )
                else -> handler.postDelayed({ pollConfigStatus(listener) }, POLL_MS)
            }
        }
    }

    private fun scan(request: ByteArray, fail: (Exception) -> Unit, onReply: (NetworkScan.NetworkScanPayload) -> Unit) {
        secure("prov-scan", request, fail) { plain ->
            val reply = NetworkScan.NetworkScanPayload.parseFrom(plain)
            if (reply.status != NetworkScan.Status.Success) throw IOException("prov-scan status " + reply.status)
            onReply(reply)
        }
    }

    private fun configure(request: ByteArray, fail: (Exception) -> Unit, onReply: (WifiConfig.WiFiConfigPayload) -> Unit) {
        secure("prov-config", request, fail) { plain ->
            val reply = WifiConfig.WiFiConfigPayload.parseFrom(plain)
            if (reply.status != NetworkScan.Status.Success) throw IOException("prov-config status " + reply.status)
            onReply(reply)
        }
    }

    /** Encrypts the request, and hands the decrypted reply on; whatever fails or throws goes to fail. */
    private fun secure(endpoint: String, request: ByteArray, fail: (Exception) -> Unit, onReply: (ByteArray) -> Unit) {
        val session = security ?: return fail(IOException("no secure session"))
        transact(endpoint, session.encrypt(request)) { reply ->
            try {
                if (reply == null || reply.isEmpty()) throw IOException("no reply from " + endpoint)
                onReply(session.decrypt(reply))
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    /** Runs the Security1 handshake over prov-session once per connection. */
    private fun withSession(fail: (Exception) -> Unit, onReady: () -> Unit) {
        if (security != null) return onReady()
        // Security1 always gets a null PoP here, whereas the library's ESPDevice passes the one
        // set through setProofOfPossession.
        val session = Security1(null)
        fun step(response: ByteArray?) {
            val request = try {
                session.getNextRequestInSession(response)
            } catch (e: Exception) {
                return fail(e)
            }
            if (request == null) {
                security = session
                onReady()
                return
            }
            transact("prov-session", request) { reply -> if (reply == null) fail(IOException("prov-session failed")) else step(reply) }
        }
        step(null)
    }

    private fun transact(endpoint: String, data: ByteArray, onReply: (ByteArray?) -> Unit) {
        val g = gatt
        val characteristic = endpoints[endpoint]
        if (g == null || characteristic == null) return onReply(null)
        pendingReply = onReply
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = data
        if (!g.writeCharacteristic(characteristic)) reply(null)
    }

    private fun reply(value: ByteArray?) {
        val onReply = pendingReply
        pendingReply = null
        onReply?.invoke(value)
    }

    private fun readNextDescriptor(g: BluetoothGatt) {
        val descriptor = pendingDescriptors.removeFirstOrNull()
        if (descriptor != null) {
            if (!g.readDescriptor(descriptor)) readNextDescriptor(g)
            return
        }
        transact("proto-ver", "ESP".toByteArray()) { reply ->
            if (reply != null) {
                val json = String(reply)
                versionInfo = json
                val caps = JSONObject(json).optJSONObject("prov")?.optJSONArray("cap")
                capabilities = ArrayList<String>().also { for (i in 0 until (caps?.length() ?: 0)) it.add(caps!!.getString(i)) }
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices() else reply(null)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(serviceUuid) ?: return
            for (characteristic in service.characteristics) {
                characteristic.descriptors.filterTo(pendingDescriptors) { it.uuid == USER_DESCRIPTION }
            }
            readNextDescriptor(g)
        }

        override fun onDescriptorRead(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            if (status == BluetoothGatt.GATT_SUCCESS) endpoints[String(value).trim()] = descriptor.characteristic
            readNextDescriptor(g)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS || !g.readCharacteristic(characteristic)) reply(null)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            reply(if (status == BluetoothGatt.GATT_SUCCESS) value else null)
        }
    }

    private companion object {
        val USER_DESCRIPTION: UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb")
        const val POLL_MS = 1000L
        const val SCAN_BATCH_SIZE = 4
    }
}
