// Device stand-in: the ESP32 board that brainjdEspProv provisions. It advertises its name through
// Robolectric's LE scanner and serves the provisioning GATT service through ShadowBoardGatt. It
// holds its PoP, client_id, MAC and the access points it sees, and answers from that state: the
// version info, the Security1 device side, the Wi-Fi scan and the Wi-Fi config messages.
package uts.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import com.google.protobuf.ByteString
import espressif.NetworkScan
import espressif.WifiConfig
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class EspBoard(
    val name: String,
    val address: String,
    val pop: String,
    val clientId: String,
    val mac: String,
    val accessPoints: List<AccessPoint>
) {
    class AccessPoint(val ssid: String, val rssi: Int, val auth: NetworkScan.WifiAuthMode, val password: String)

    /** The Wi-Fi config last received. */
    var ssid = ""
    var password = ""
    val connections = ArrayList<BluetoothGatt>()
    private var scanStartedAt = -1L
    private var appliedAt = -1L

    /** Advertises once through the phone's LE scanner and takes the GATT connections made to it. */
    fun advertise(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            connections.add(gatt)
            Shadow.extract<ShadowBoardGatt>(gatt).attach(this, gatt)
        }
        val nameBytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (nameBytes.size + 1).toByte(), 9) + nameBytes)
        // The board is heard once, with a fixed RSSI of -48 and the timestamp taken at this call,
        // while a real LE scan reports a fresh measurement each time it hears the advertiser.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -48, SystemClock.elapsedRealtimeNanos()))
    }

    /** A fresh copy of the provisioning service for one connection. */
    fun service(): BluetoothGattService {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        ENDPOINTS.forEachIndexed { i, endpoint ->
            val uuid = UUID.fromString("1775ff5" + i + "-6b43-439b-877c-060f2d9bed07")
            val characteristic = BluetoothGattCharacteristic(uuid, 0x1a, 0x11)
            val label = BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ)
            label.value = endpoint.toByteArray()
            characteristic.addDescriptor(label)
            if (endpoint == "prov-session") characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, 0x11))
            service.addCharacteristic(characteristic)
        }
        return service
    }

    fun versionInfo(): ByteArray = JSONObject()
        .put("prov", JSONObject().put("ver", "v1.1").put("cap", JSONArray().put("wifi_scan")))
        .put("brainjd", JSONObject().put("cap", JSONArray().put("client_id=" + clientId).put("mac_address=" + mac)))
        .toString().toByteArray()

    fun answerScan(request: NetworkScan.NetworkScanPayload): NetworkScan.NetworkScanPayload {
        val reply = NetworkScan.NetworkScanPayload.newBuilder().setMsg(NetworkScan.ScanMsgType.forNumber(request.msgValue + 1))
        when (request.msg) {
            NetworkScan.ScanMsgType.TypeCmdScanStart -> scanStartedAt = SystemClock.uptimeMillis()
            NetworkScan.ScanMsgType.TypeCmdScanStatus -> reply.respScanWifiStatusBuilder
                .setScanFinished(scanStartedAt >= 0 && SystemClock.uptimeMillis() - scanStartedAt >= SCAN_MS)
                .setResultCount(accessPoints.size)
            NetworkScan.ScanMsgType.TypeCmdScanResult -> {
                val start = request.cmdScanWifiResult.startIndex
                val end = start + request.cmdScanWifiResult.count
                if (start < 0 || end > accessPoints.size) return reply.setStatus(NetworkScan.Status.InvalidArgument).build()
                for (ap in accessPoints.subList(start, end)) {
                    reply.respScanWifiResultBuilder.addEntries(NetworkScan.WiFiScanResult.newBuilder()
                        .setSsid(ByteString.copyFromUtf8(ap.ssid)).setRssi(ap.rssi).setAuth(ap.auth))
                }
            }
            else -> return reply.setStatus(NetworkScan.Status.InvalidArgument).build()
        }
        return reply.build()
    }

    fun answerConfig(request: WifiConfig.WiFiConfigPayload): WifiConfig.WiFiConfigPayload {
        val reply = WifiConfig.WiFiConfigPayload.newBuilder().setMsg(WifiConfig.ConfigMsgType.forNumber(request.msgValue + 1))
        when (request.msg) {
            WifiConfig.ConfigMsgType.TypeCmdSetConfig -> {
                ssid = request.cmdSetConfig.ssid.toStringUtf8()
                password = request.cmdSetConfig.passphrase.toStringUtf8()
                appliedAt = -1
            }
            WifiConfig.ConfigMsgType.TypeCmdApplyConfig -> appliedAt = SystemClock.uptimeMillis()
            WifiConfig.ConfigMsgType.TypeCmdGetStatus -> {
                val status = reply.respGetStatusBuilder
                val ap = accessPoints.find { it.ssid == ssid }
                when {
                    appliedAt < 0 -> status.setStaState(WifiConfig.StationState.Disconnected)
                    SystemClock.uptimeMillis() - appliedAt < JOIN_MS -> status.setStaState(WifiConfig.StationState.Connecting)
                    ap == null -> status.setStaState(WifiConfig.StationState.ConnectionFailed).setFailReason(WifiConfig.FailReason.NetworkNotFound)
                    ap.password != password -> status.setStaState(WifiConfig.StationState.ConnectionFailed).setFailReason(WifiConfig.FailReason.AuthError)
                    else -> status.setStaState(WifiConfig.StationState.Connected)
                }
            }
            else -> return reply.setStatus(NetworkScan.Status.InvalidArgument).build()
        }
        return reply.build()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("1775244d-6b43-439b-877c-060f2d9bed07")
        val USER_DESCRIPTION: UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val ENDPOINTS = listOf("prov-scan", "prov-session", "prov-config", "proto-ver")
        /**
         * Both the scan and joining a network finish after a fixed 1500 ms of uptime here,
         * whatever the access points. Whether the join succeeds depends only on the SSID being
         * listed and the password matching.
         */
        const val SCAN_MS = 1500L
        const val JOIN_MS = 1500L
    }
}
