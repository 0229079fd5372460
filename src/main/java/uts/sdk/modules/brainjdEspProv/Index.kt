/*
 * Drives ESP Bluetooth LE Wi-Fi provisioning for a JS caller through module-level state. A BLE
 * scan fills an address-keyed device cache, connect or establishSecureSession look devices up
 * there, and readDeviceInfo, scanWifiList and sendWifiConfig then act on the connected device.
 * There are two transports: the library's ESPDevice kept in currentDevice, and a hand-driven GATT
 * client whose handshake, endpoints and encrypted exchanges live in the manual* variables.
 * scanWifiList and sendWifiConfig prefer the manual one whenever its GATT and Security1 objects
 * are set. Each operation keeps its callbacks in single slots plus a timer id (-1 means none), and
 * the finish helpers clear a slot before invoking it.
 */
package uts.sdk.modules.brainjdEspProv

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.security.Security1
import com.espressif.provisioning.utils.MessengeHelper

import espressif.NetworkScan

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.toString
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.setTimeout
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.console

import java.nio.charset.StandardCharsets
import java.util.UUID

// Android implementation of the brainjdEspProv UTS module.

class EspError(val code: String, val message: String)

/**
 * Service UUID handed to ESPDevice.connectBLEDevice by connect.
 */
val SERVICE_UUID = "1775244d-6b43-439b-877c-060f2d9bed07"

/**
 * The !! turns a missing application context into an immediate exception, so every Bluetooth and
 * provisioning entry point depends on UTS having an app context.
 */
fun appContext(): Context {
    return UTSAndroid.getAppContext()!!
}

/**
 * Every call asks the library for its instance with the app context rather than caching it in this
 * module.
 */
fun manager(): ESPProvisionManager {
    return ESPProvisionManager.getInstance(appContext())
}

fun espError(code: String, message: String): EspError {
    return EspError(code, message)
}

/**
 * Each entry is expected to be a "key=value" string, and the text after the first entry whose
 * prefix is key + "=" is returned. For example, with ["client_id=abc", "mac_address=xyz"] and key
 * "client_id" the result is "abc". Because "=" is part of the prefix, key "client" does not match
 * "client_id=abc". A null array or no match yields "", which readDeviceInfo treats as missing. A
 * non-string entry makes the cast on the next lines throw.
 */
fun capValue(caps: UTSArray<Any>?, key: String): String {
    if (caps == null) {
        return ""
    }
    val prefix = key + "="
    var i: Number = 0
    while (i < caps.length) {
        val c = caps[i] as String
        if (c.startsWith(prefix)) {
            return c.substring(prefix.length)
        }
        i++
    }
    return ""
}

// foundDevices caches the BluetoothDevice objects keyed by the BLE address so
// the JS side can refer to a device by that address later. Populated by the
// BLE scan callback.
val foundDevices: Map<String, BluetoothDevice> = Map<String, BluetoothDevice>()

// currentDevice is the provisioning handle of the last connected device.
// Kept as a single slot since this SDK manages single-device provisioning.
var currentDevice: ESPDevice? = null

// ---------------- BLE scan ----------------

var leScanner: BluetoothLeScanner? = null
/**
 * Scan callbacks are replaced wholesale by each startScan, so only the most recent caller receives
 * scan events.
 */
var scanOnFound: ((EspDevice) -> Unit)? = null
var scanOnFinished: (() -> Unit)? = null
var scanOnError: ((EspError) -> Unit)? = null
var scanning = false
/**
 * Id of the timer that ends the scan window; -1 when no timer is pending.
 */
var scanTimer: Number = -1
/**
 * Only advertisers whose name starts with this prefix are reported; startScan overwrites it on
 * every call.
 */
var scanPrefix = "BrainJD_"

/**
 * Length of one scan in milliseconds (12 s); beginScan arms a timer with it that calls finishScan.
 */
val SCAN_WINDOW_MS: Number = 12000

/**
 * The scanning flag makes this idempotent: the timer, stopScan and disconnect can all call it, but
 * scanOnFinished fires once per started scan.
 */
fun finishScan() {
    if (!scanning) {
        return
    }
    scanning = false
    if (scanTimer != -1) {
        clearTimeout(scanTimer)
        scanTimer = -1
    }
    // stopScan must receive the same callback object that was passed to startScan, which is why
    // the shared scanCallback value is used for both calls.
    try {
        leScanner?.stopScan(scanCallback)
    } catch (e: Throwable) {
        // ignore: scanner may already be stopped
    }
    scanOnFinished?.invoke()
}

/**
 * Applies the name filter and de-duplication to one scan hit, then reports it. A device is
 * reported once per startScan, because startScan clears foundDevices.
 */
fun handleScanResult(result: ScanResult) {
    val device = result.getDevice() ?: return
    // The name in the advertisement's scan record wins, and the device's own name is only used
    // when the record has none; a hit with neither name is dropped.
    val deviceName = result.getScanRecord()?.getDeviceName() ?: device.getName()
    if (deviceName == null || !deviceName.startsWith(scanPrefix)) {
        return
    }
    // skip duplicates
    val id = device.getAddress() ?: return
    if (foundDevices.has(id)) {
        return
    }
    foundDevices.set(id, device)
    // The address is passed as both the first and third argument, and it is the key connect and
    // establishSecureSession later use to look the device up.
    scanOnFound?.invoke(EspDevice(id, deviceName, id, result.getRssi()))
}

val scanCallback = BrainjdScanCallback()

fun bleAdapter(): BluetoothAdapter? {
    return (appContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getAdapter()
}

/**
 * Runs only after permissions are granted. When Bluetooth is off or no LE scanner exists, it
 * reports the error and then onFinished, so a caller waiting for onFinished is always released.
 */
fun beginScan() {
    val adapter = bleAdapter()
    if (adapter == null || !adapter.isEnabled()) {
        scanOnError?.invoke(espError("DEVICE_NO_RESPONSE", "bluetooth disabled"))
        scanOnFinished?.invoke()
        return
    }
    val scanner = adapter.getBluetoothLeScanner()
    leScanner = scanner
    if (scanner == null) {
        scanOnError?.invoke(espError("DEVICE_NO_RESPONSE", "no BLE scanner"))
        scanOnFinished?.invoke()
        return
    }
    val settings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    // The flag is set before startScan so that a result or the window timer can call finishScan
    // immediately.
    scanning = true
    // startScan with null filters; match names in the scan callback.
    scanner.startScan(null, settings, scanCallback)
    // Ends the scan after SCAN_WINDOW_MS even if the caller never calls stopScan.
    scanTimer = setTimeout({
        finishScan()
    }, SCAN_WINDOW_MS)
}

// Request BLE runtime permissions then begin scanning.
fun startScan(
    prefix: String,
    onFound: (EspDevice) -> Unit,
    onFinished: () -> Unit,
    onError: (EspError) -> Unit
) {
    // Clearing the cache here forgets devices from any earlier scan, so connect or
    // establishSecureSession for such an address fails until it is seen again.
    foundDevices.clear()
    scanOnFound = onFound
    scanOnFinished = onFinished
    scanOnError = onError
    scanPrefix = prefix

    val perms = _uA(
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_CONNECT",
        "android.permission.ACCESS_FINE_LOCATION"
    )
    // Asks for the BLE scan, connect and fine-location permissions together. The first lambda
    // starts the scan; the second reports the denial and then finishes the scan, matching the
    // error path of beginScan.
    UTSAndroid.requestSystemPermission(
        UTSAndroid.getUniActivity()!!,
        perms,
        { _, _ ->
            beginScan()
        },
        { _, _ ->
            scanOnError?.invoke(espError("DEVICE_NO_RESPONSE", "BLE permission denied"))
            scanOnFinished?.invoke()
        }
    )
}

/**
 * Safe to call when no scan is running, because finishScan returns early in that case.
 */
fun stopScan() {
    finishScan()
}

// ---------------- connect ----------------

var connectOnSuccess: (() -> Unit)? = null
/**
 * Callbacks for the pending connect; the finish helpers null them so a connect resolves only once.
 */
var connectOnError: ((EspError) -> Unit)? = null
/**
 * Milliseconds of polling spent so far on the current connect; reset to 0 by connect.
 */
var connectWaited: Number = 0

/**
 * The callback is captured and both slots cleared before it is invoked, so a callback that starts
 * a new connect keeps its freshly stored callbacks.
 */
fun finishConnectSuccess() {
    val onSuccess = connectOnSuccess
    connectOnSuccess = null
    connectOnError = null
    onSuccess?.invoke()
}

fun finishConnectError(err: EspError) {
    val onError = connectOnError
    connectOnSuccess = null
    connectOnError = null
    onError?.invoke(err)
}

/**
 * Connection is judged by the device reporting a non-empty capabilities list. Each empty poll adds
 * 300 ms and polls again 300 ms later. Polls happen at roughly 300, 600, … ms, and the 20th empty
 * poll brings connectWaited to 6000 and fails with "connect timeout", so a connect gives up after
 * about 6 s. If disconnect nulls currentDevice in between, the next poll reports "connect
 * aborted".
 */
fun pollConnect() {
    val device = currentDevice
    if (device == null) {
        finishConnectError(espError("DEVICE_NO_RESPONSE", "connect aborted"))
        return
    }
    val caps = device.getDeviceCapabilities()
    if (caps != null && caps.size > 0) {
        finishConnectSuccess()
        return
    }
    connectWaited = connectWaited + 300
    if (connectWaited >= 6000) {
        finishConnectError(espError("DEVICE_NO_RESPONSE", "connect timeout"))
        return
    }
    setTimeout({
        pollConnect()
    }, 300)
}

/**
 * A new ESPDevice using BLE transport and Security1 replaces currentDevice before connecting. The
 * result arrives only through pollConnect, whose first poll runs 300 ms later.
 */
fun connect(deviceId: String, onSuccess: () -> Unit, onError: (EspError) -> Unit) {
    val bt = foundDevices.get(deviceId)
    if (bt == null) {
        onError(espError("DEVICE_NO_RESPONSE", "device not in scan cache: " + deviceId))
        return
    }
    val device = manager().createESPDevice(
        ESPConstants.TransportType.TRANSPORT_BLE,
        ESPConstants.SecurityType.SECURITY_1
    )
    currentDevice = device
    device.connectBLEDevice(bt, SERVICE_UUID)
    // Callbacks and the wait counter are stored after connectBLEDevice is called; a connect still
    // being polled has its slots overwritten by this new one.
    connectOnSuccess = onSuccess
    connectOnError = onError
    connectWaited = 0
    setTimeout({
        pollConnect()
    }, 300)
}

// ---------------- device info from proto-ver ----------------

fun readDeviceInfo(deviceId: String, onSuccess: (EspDeviceInfo) -> Unit, onError: (EspError) -> Unit) {
    val device = currentDevice
    if (device == null) {
        onError(espError("DEVICE_NO_RESPONSE", "not connected"))
        return
    }
    var clientId = ""
    var macAddress = ""
    val versionInfo = device.getVersionInfo()
    if (versionInfo != null) {
        val root = JSON.parseObject(versionInfo)
        // The safe-call chain makes a missing "brainjd" object or "cap" array reach capValue as
        // null, which yields empty strings and then the client_id error.
        val secondary = root?.getJSON("brainjd")
        val caps = secondary?.getArray("cap")
        clientId = capValue(caps, "client_id")
        macAddress = capValue(caps, "mac_address")
    }
    if (clientId == "") {
        onError(espError("DEVICE_NO_RESPONSE", "client_id missing in proto-ver"))
        return
    }
    if (macAddress == "") {
        macAddress = deviceId
    }
    onSuccess(EspDeviceInfo(clientId, macAddress))
}

// ---------------- secure session (manual GATT) ----------------
//
// Security1 is driven manually as a GATT client: connect, discover services,
// map the endpoints by their descriptor names, subscribe to prov-session
// notifications, then: write(M1) -> response(R1) ->
// Security1.getNextRequestInSession(R1) -> write(M2) -> response(R2) -> success.

var sessionOnSuccess: (() -> Unit)? = null
/**
 * Session state for the manual handshake: the callbacks, the proof-of-possession string given to
 * Security1, and the 18 s overall timer id.
 */
var sessionOnError: ((EspError) -> Unit)? = null
var sessionPop = ""
var sessionTimer: Number = -1

/**
 * Everything below is state of the single manual GATT connection; closeManualGatt resets all of it
 * together.
 */
var manualGatt: BluetoothGatt? = null
/**
 * Characteristics found by descriptor name in manualMapEndpoint: prov-session carries the
 * handshake, prov-config the Wi-Fi credentials, prov-scan the Wi-Fi scan requests.
 */
var manualSessionChar: BluetoothGattCharacteristic? = null
var manualConfigChar: BluetoothGattCharacteristic? = null
var manualScanChar: BluetoothGattCharacteristic? = null
var manualSecurity: Security1? = null
var manualStep: Number = 0 // 1 = awaiting session response 1, 2 = awaiting response 2
/**
 * Timer for the fallback read of prov-session when no notification arrives; -1 when idle.
 */
var manualReadTimer: Number = -1
/**
 * Descriptors still to be read one at a time by readNextManualDescriptor; manualDescriptorIndex
 * points at the next one.
 */
var manualDescriptorQueue: UTSArray<BluetoothGattDescriptor> = UTSArray<BluetoothGattDescriptor>()
var manualDescriptorIndex: Number = 0
/**
 * Standard Client Characteristic Configuration descriptor, written by enableManualNotify to turn
 * on notifications.
 */
val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"
val USER_DESC_UUID = "00002901-0000-1000-8000-00805f9b34fb"
var manualMtuRequested = false
var manualServicesDiscovered = false
var manualReadingDescriptors = false
/**
 * One pending encrypted request at a time: the characteristic written, its callbacks, the
 * read-poll timer and the number of fallback reads tried. A second manualSecureTransceive before
 * the first resolves overwrites these slots.
 */
var manualTxChar: BluetoothGattCharacteristic? = null
var manualTxOnSuccess: ((ByteArray) -> Unit)? = null
var manualTxOnError: ((String) -> Unit)? = null
var manualTxTimer: Number = -1
var manualTxReadAttempts = 0

// Lowercases a UUID and strips the dashes.
fun normalizeUuid(uuid: String): String {
    // For example "0000ABCD-0000-1000-8000-00805F9B34FB" becomes
    // "0000abcd00001000800000805f9b34fb".
    return uuid.toLowerCase().split("-").join("")
}

/**
 * True when uuid is the short id itself, or begins with it after four or eight leading zeros. For
 * example, "0000abcd-…" matches short id "abcd". Only uuid is normalized, so shortUuid must
 * already be lowercase and without dashes.
 */
fun matchesShortUuid(uuid: String, shortUuid: String): Boolean {
    val normalized = normalizeUuid(uuid)
    return normalized == shortUuid || normalized.startsWith("0000" + shortUuid) || normalized.startsWith("00000000" + shortUuid)
}

/**
 * Resets every manual GATT, transaction and manual Wi-Fi scan slot, dropping pending callbacks
 * without invoking them. The session timer and session callbacks are not touched here;
 * failSecureSession and disconnect clear those themselves.
 */
fun closeManualGatt() {
    clearManualReadTimer()
    // disconnect and close are guarded separately, so a throw from one still lets the other run
    // and the fields below still reset.
    try {
        manualGatt?.disconnect()
    } catch (e: Throwable) {}
    try {
        manualGatt?.close()
    } catch (e: Throwable) {}
    manualGatt = null
    manualSessionChar = null
    manualConfigChar = null
    manualScanChar = null
    manualSecurity = null
    manualStep = 0
    manualDescriptorQueue = UTSArray<BluetoothGattDescriptor>()
    manualDescriptorIndex = 0
    manualMtuRequested = false
    manualServicesDiscovered = false
    manualReadingDescriptors = false
    manualTxChar = null
    manualTxOnSuccess = null
    manualTxOnError = null
    manualTxReadAttempts = 0
    if (manualTxTimer != -1) {
        clearTimeout(manualTxTimer)
        manualTxTimer = -1
    }
    manualWifiScanOnSuccess = null
    manualWifiScanOnError = null
    manualWifiScanList = UTSArray<EspWifiAp>()
    manualWifiScanTotal = 0
    manualWifiScanIndex = 0
}

fun clearSessionTimer() {
    if (sessionTimer != -1) {
        clearTimeout(sessionTimer)
        sessionTimer = -1
    }
}

/**
 * Ends the handshake: the connection is torn down first, then the error callback is captured and
 * cleared, and the failure is reported. A second call finds onError already null and reports
 * nothing.
 */
fun failSecureSession(message: String) {
    clearSessionTimer()
    closeManualGatt()
    val onError = sessionOnError
    sessionOnSuccess = null
    sessionOnError = null
    sessionPop = ""
    onError?.invoke(espError("DEVICE_NO_RESPONSE", message))
}

val sessionListener = BrainjdSessionListener()

fun clearManualReadTimer() {
    if (manualReadTimer != -1) {
        clearTimeout(manualReadTimer)
        manualReadTimer = -1
    }
}

val manualGattCallback = BrainjdManualGattCallback()

/**
 * Fallback for a missing prov-session notification: after delayMs it reads the characteristic
 * directly. A rejected read retries every 800 ms with no count limit here; the 18 s session timer
 * ends the loop via failSecureSession, which clears this timer.
 */
fun scheduleManualSessionRead(delayMs: Int) {
    val gatt = manualGatt
    val ch = manualSessionChar
    if (gatt == null || ch == null) {
        return
    }
    // Dropping the old timer first keeps at most one fallback read pending.
    clearManualReadTimer()
    manualReadTimer = setTimeout({
        manualReadTimer = -1
        try {
            console.log("[ble-provisioning][android][manual] notify timeout, read prov-session")
            if (!gatt.readCharacteristic(ch)) {
                scheduleManualSessionRead(800)
            }
        } catch (e: Throwable) {
            failSecureSession("manual session read failed")
        }
    }, delayMs)
}

fun clearManualTxTimer() {
    if (manualTxTimer != -1) {
        clearTimeout(manualTxTimer)
        manualTxTimer = -1
    }
}

/**
 * Clears the pending transaction before invoking its error callback, so that callback may start
 * another transceive.
 */
fun failManualTx(message: String) {
    clearManualTxTimer()
    val onError = manualTxOnError
    manualTxChar = null
    manualTxOnSuccess = null
    manualTxOnError = null
    manualTxReadAttempts = 0
    onError?.invoke(message)
}

/**
 * Polls the pending request's characteristic after delayMs when no response value has come yet.
 * Each firing counts an attempt, and a rejected read retries in 800 ms. The 11th firing fails with
 * "manual secure response timeout". A firing after the transaction already ended (manualTxChar
 * null) does nothing.
 */
fun scheduleManualTxRead(delayMs: Int) {
    val gatt = manualGatt
    val ch = manualTxChar
    if (gatt == null || ch == null) {
        return
    }
    clearManualTxTimer()
    manualTxTimer = setTimeout({
        manualTxTimer = -1
        if (manualTxChar == null) {
            return@setTimeout
        }
        manualTxReadAttempts = manualTxReadAttempts + 1
        if (manualTxReadAttempts > 10) {
            failManualTx("manual secure response timeout")
            return@setTimeout
        }
        try {
            console.log("[ble-provisioning][android][manual] read secure endpoint attempt=" + manualTxReadAttempts)
            if (!gatt.readCharacteristic(ch)) {
                scheduleManualTxRead(800)
            }
        } catch (e: Throwable) {
            failManualTx("manual secure read failed")
        }
    }, delayMs)
}

/**
 * Encrypts plain with the session's Security1, remembers the characteristic and callbacks as the
 * single pending transaction, and writes the ciphertext. Nothing is returned: the decrypted reply
 * reaches onSuccess through manualHandleSecureResponse. The session must be established first, or
 * onError is called immediately.
 */
fun manualSecureTransceive(
    ch: BluetoothGattCharacteristic?,
    plain: ByteArray,
    onSuccess: (ByteArray) -> Unit,
    onError: (String) -> Unit
) {
    val gatt = manualGatt
    val security = manualSecurity
    if (gatt == null || ch == null || security == null) {
        onError("manual secure session not ready")
        return
    }
    try {
        val enc = security.encrypt(plain)
        manualTxChar = ch
        manualTxOnSuccess = onSuccess
        manualTxOnError = onError
        // Any earlier read timer is dropped before the write, so the response read that
        // onCharacteristicWrite schedules is kept.
        clearManualTxTimer()
        // Default write type means a write with response from the peripheral.
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        ch.setValue(enc)
        val ok = gatt.writeCharacteristic(ch)
        console.log("[ble-provisioning][android][manual] write secure endpoint=" + ch.getUuid() + ", ok=" + ok + ", len=" + enc.size)
        if (!ok) {
            failManualTx("manual secure write rejected")
            return
        }
    } catch (e: Throwable) {
        onError("manual secure write failed: " + e)
    }
}

/**
 * Returns true when the characteristic belongs to the pending transaction and the value was
 * consumed here, and false otherwise, so other handling can take it. Matching compares UUID
 * strings with the pending characteristic.
 */
fun manualHandleSecureResponse(characteristic: BluetoothGattCharacteristic): Boolean {
    val txChar = manualTxChar
    val security = manualSecurity
    if (txChar == null || security == null) {
        return false
    }
    if (characteristic.getUuid().toString() != txChar.getUuid().toString()) {
        return false
    }
    val data = characteristic.getValue()
    // An empty value means the reply is not ready, so another read is scheduled in 800 ms and the
    // attempt cap of scheduleManualTxRead applies.
    if (data == null || data.size == 0) {
        scheduleManualTxRead(800)
        return true
    }
    try {
        clearManualTxTimer()
        // The slots are cleared before onSuccess runs, because callers such as
        // fetchManualWifiScanResult start the next transceive from inside it.
        val onSuccess = manualTxOnSuccess
        manualTxChar = null
        manualTxOnSuccess = null
        manualTxOnError = null
        manualTxReadAttempts = 0
        val plain = security.decrypt(data)
        console.log("[ble-provisioning][android][manual] secure response len=" + plain.size)
        onSuccess?.invoke(plain)
    } catch (e: Throwable) {
        failManualTx("manual secure decrypt failed: " + e)
    }
    return true
}

/**
 * Surrounding whitespace is trimmed from the descriptor text; names other than the three endpoints
 * are ignored.
 */
fun manualMapEndpoint(name: String, ch: BluetoothGattCharacteristic) {
    val endpoint = name.trim()
    console.log("[ble-provisioning][android][manual] endpoint " + endpoint + "=" + ch.getUuid())
    when (endpoint) {
        "prov-session" -> manualSessionChar = ch
        "prov-config" -> manualConfigChar = ch
        "prov-scan" -> manualScanChar = ch
        else -> {}
    }
}

/**
 * Reads the queued descriptors strictly one after another. The index is advanced before the read,
 * so a rejected or throwing read moves straight on to the next entry. Once the index reaches the
 * queue length, endpoint discovery is finished. If every read is rejected, the recursion goes as
 * deep as the queue is long.
 */
fun readNextManualDescriptor(gatt: BluetoothGatt) {
    if (manualDescriptorIndex >= manualDescriptorQueue.length) {
        finishManualEndpointDiscovery(gatt)
        return
    }
    manualReadingDescriptors = true
    val descriptor = manualDescriptorQueue[manualDescriptorIndex]
    manualDescriptorIndex = manualDescriptorIndex + 1
    try {
        val ok = gatt.readDescriptor(descriptor)
        console.log("[ble-provisioning][android][manual] read desc " + descriptor.getCharacteristic()!!.getUuid() + ", ok=" + ok)
        if (!ok) {
            readNextManualDescriptor(gatt)
        }
    } catch (e: Throwable) {
        readNextManualDescriptor(gatt)
    }
}

/**
 * Only prov-session is required here; prov-config and prov-scan may be absent, and then they fail
 * later when used.
 */
fun finishManualEndpointDiscovery(gatt: BluetoothGatt) {
    manualReadingDescriptors = false
    val ch = manualSessionChar
    if (ch == null) {
        failSecureSession("manual prov-session characteristic missing")
        return
    }
    console.log("[ble-provisioning][android][manual] endpoints session=" + ch.getUuid() + ", config=" + (manualConfigChar?.getUuid()?.toString() ?: "") + ", scan=" + (manualScanChar?.getUuid()?.toString() ?: ""))
    enableManualNotify(gatt, ch)
}

/**
 * Turns on notifications locally and, when the characteristic has a CCCD, writes the enable value
 * and returns without starting the session; the handshake starts at a later step. With no CCCD, or
 * on any exception, the handshake starts right away and depends on the fallback reads.
 */
fun enableManualNotify(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
    try {
        gatt.setCharacteristicNotification(ch, true)
        val cccd = ch.getDescriptor(UUID.fromString(CCCD_UUID))
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            gatt.writeDescriptor(cccd)
            return
        }
    } catch (e: Throwable) {
        // fall through and start the session without notifications.
    }
    startManualSession()
}

/**
 * A fresh Security1 built from sessionPop produces the first handshake message from a null input.
 * manualStep = 1 tells manualHandleSessionResponse that the next reply is the first response.
 */
fun startManualSession() {
    val ch = manualSessionChar
    if (ch == null) {
        failSecureSession("manual prov-session endpoint missing")
        return
    }
    try {
        val security = Security1(sessionPop)
        manualSecurity = security
        manualStep = 1
        val m1 = security.getNextRequestInSession(null)
        console.log("[ble-provisioning][android][manual] secure session start")
        manualSendSession(m1)
    } catch (e: Throwable) {
        failSecureSession("manual security init failed: " + e)
    }
}

/**
 * A null sessionOnError means the session already failed or was cancelled during the 450 ms delay
 * before this call, so no GATT connection is opened. The rest of the setup is driven by
 * manualGattCallback.
 */
fun startManualGattConnect(bt: BluetoothDevice) {
    if (sessionOnError == null) {
        return
    }
    console.log("[ble-provisioning][android][manual] connect gatt for secure session, popLength=" + sessionPop.length)
    manualGatt = bt.connectGatt(appContext(), false, manualGattCallback)
    if (manualGatt == null) {
        failSecureSession("manual connectGatt returned null")
    }
}

/**
 * Writes one handshake message to prov-session. A null message, such as Security1 returning
 * nothing, fails the whole session, and so does a rejected or throwing write.
 */
fun manualSendSession(data: ByteArray?) {
    val gatt = manualGatt
    val ch = manualSessionChar
    if (gatt == null || ch == null || data == null) {
        failSecureSession("manual session request missing")
        return
    }
    try {
        // Any pending fallback read is cancelled so it cannot race the write.
        clearManualReadTimer()
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        ch.setValue(data)
        val ok = gatt.writeCharacteristic(ch)
        console.log("[ble-provisioning][android][manual] write prov-session step=" + manualStep.toString(10) + ", ok=" + ok + ", len=" + data.size)
        if (!ok) {
            failSecureSession("manual session write rejected")
        }
    } catch (e: Throwable) {
        failSecureSession("manual session write failed")
    }
}

/**
 * Advances the two-step handshake. Step 1 feeds the first response to Security1 and writes the
 * second request. Step 2 feeds the second response, clears the session callbacks and timer, and
 * reports success. The GATT connection and manualSecurity stay open for later encrypted exchanges.
 * Empty data is ignored; any throw fails the session.
 */
fun manualHandleSessionResponse(data: ByteArray?) {
    clearManualReadTimer()
    if (data == null || data.size == 0) {
        return
    }
    val security = manualSecurity
    if (security == null) {
        failSecureSession("manual security missing")
        return
    }
    try {
        console.log("[ble-provisioning][android][manual] prov-session response step=" + manualStep.toString(10) + ", len=" + data.size)
        val next = security.getNextRequestInSession(data)
        if (manualStep == 1) {
            manualStep = 2
            manualSendSession(next)
            return
        }
        if (manualStep == 2) {
            console.log("[ble-provisioning][android][manual] secure session success")
            val onSuccess = sessionOnSuccess
            sessionOnSuccess = null
            sessionOnError = null
            sessionPop = ""
            clearSessionTimer()
            onSuccess?.invoke()
        }
    } catch (e: Throwable) {
        failSecureSession("manual session failed: " + e)
    }
}

/**
 * Replaces any library connection to the device with a hand-driven GATT client and runs the
 * Security1 handshake with pop. The device must be in the current scan cache. The 18 s timer
 * covers connect, discovery, descriptor reads and both handshake steps.
 */
fun establishSecureSession(
    deviceId: String,
    pop: String,
    onSuccess: () -> Unit,
    onError: (EspError) -> Unit
) {
    val bt = foundDevices.get(deviceId)
    if (bt == null) {
        onError(espError("DEVICE_NO_RESPONSE", "device not in scan cache: " + deviceId))
        return
    }
    sessionOnSuccess = onSuccess
    sessionOnError = onError
    sessionPop = pop
    try {
        // The library's connection to the device is closed and any earlier manual GATT torn down
        // before reconnecting.
        currentDevice?.disconnectDevice()
    } catch (e: Throwable) {
        // ignore; the old GATT may already be disconnected.
    }
    closeManualGatt()
    clearSessionTimer()
    sessionTimer = setTimeout({
        console.log("[ble-provisioning][android][manual] secure session timeout")
        failSecureSession("manual handshake timeout")
    }, 18000)
    // The GATT connect is delayed 450 ms after those disconnects.
    setTimeout({
        startManualGattConnect(bt)
    }, 450)
}

// ---------------- wifi scan-list ----------------
//
// With a manual secure session the scan runs over the prov-scan endpoint:
// start the scan, poll its status, then fetch the results in batches.

var manualWifiScanOnSuccess: ((UTSArray<EspWifiAp>) -> Unit)? = null
/**
 * Callbacks and progress of the manual Wi-Fi scan: collected networks, total reported by the
 * device, and the next index to fetch.
 */
var manualWifiScanOnError: ((EspError) -> Unit)? = null
var manualWifiScanList: UTSArray<EspWifiAp> = UTSArray<EspWifiAp>()
var manualWifiScanTotal = 0
var manualWifiScanIndex = 0
/**
 * Overall Wi-Fi scan timer, shared by the manual path (22 s) and the library path (18 s).
 */
var wifiScanTimer: Number = -1
/**
 * Maximum number of results requested per prov-scan fetch.
 */
val MANUAL_WIFI_SCAN_BATCH_SIZE = 8

fun clearWifiScanTimer() {
    if (wifiScanTimer != -1) {
        clearTimeout(wifiScanTimer)
        wifiScanTimer = -1
    }
}

/**
 * Clears timers and transaction slots before reporting, so a late response from the device no
 * longer matches a pending transaction.
 */
fun finishManualWifiScan(list: UTSArray<EspWifiAp>) {
    clearWifiScanTimer()
    clearManualTxTimer()
    manualTxChar = null
    manualTxOnSuccess = null
    manualTxOnError = null
    manualTxReadAttempts = 0
    val onSuccess = manualWifiScanOnSuccess
    manualWifiScanOnSuccess = null
    manualWifiScanOnError = null
    manualWifiScanList = UTSArray<EspWifiAp>()
    manualWifiScanTotal = 0
    manualWifiScanIndex = 0
    onSuccess?.invoke(list)
}

/**
 * Every manual scan failure is logged as a fallback, and when a success callback is registered it
 * receives an empty list instead of an error. So callers see "no networks" rather than a failure.
 * The error callback is only used when no success callback is set.
 */
fun failManualWifiScan(message: String) {
    clearWifiScanTimer()
    clearManualTxTimer()
    manualTxChar = null
    manualTxOnSuccess = null
    manualTxOnError = null
    manualTxReadAttempts = 0
    console.log("[ble-provisioning][android][manual] wifi scan fallback: " + message)
    val onSuccess = manualWifiScanOnSuccess
    val onError = manualWifiScanOnError
    manualWifiScanOnSuccess = null
    manualWifiScanOnError = null
    manualWifiScanList = UTSArray<EspWifiAp>()
    manualWifiScanTotal = 0
    manualWifiScanIndex = 0
    if (onSuccess != null) {
        onSuccess(UTSArray<EspWifiAp>())
        return
    }
    onError?.invoke(espError("DEVICE_NO_RESPONSE", message))
}

/**
 * Returns the status number of the scan-start reply; 0 means accepted, and -1 is returned when the
 * payload cannot be parsed.
 */
fun parseManualScanStartStatus(data: ByteArray): Int {
    try {
        val payload = NetworkScan.NetworkScanPayload.parseFrom(data)
        return payload.getStatus().getNumber()
    } catch (e: Throwable) {
        console.log("[ble-provisioning][android][manual] parse scan start failed: " + e)
        return -1
    }
}

/**
 * Returns 0 when the scan has finished, -2 while it is still running, and -1 on a non-zero status
 * or a parse error. On 0 it also stores the device's result count in manualWifiScanTotal, which
 * fetchManualWifiScanResult relies on.
 */
fun parseManualScanStatus(data: ByteArray): Int {
    try {
        val payload = NetworkScan.NetworkScanPayload.parseFrom(data)
        if (payload.getStatus().getNumber() != 0) {
            return -1
        }
        val status = payload.getRespScanWifiStatus()
        if (!status.getScanFinished()) {
            return -2
        }
        manualWifiScanTotal = status.getResultCount()
        return 0
    } catch (e: Throwable) {
        console.log("[ble-provisioning][android][manual] parse scan status failed: " + e)
        return -1
    }
}

/**
 * Appends the entries of one result batch, skipping entries whose SSID decodes from UTF-8 to an
 * empty string. The final list can therefore be shorter than manualWifiScanTotal.
 */
fun appendManualScanResult(data: ByteArray): Boolean {
    try {
        val payload = NetworkScan.NetworkScanPayload.parseFrom(data)
        if (payload.getStatus().getNumber() != 0) {
            return false
        }
        for (item in payload.getRespScanWifiResult().getEntriesList()) {
            val ssidValue = item.getSsid().toByteArray()
            val ssid = String(ssidValue, StandardCharsets.UTF_8)
            if (ssid.length == 0) {
                continue
            }
            manualWifiScanList.push(EspWifiAp(ssid, item.getRssi(), item.getAuth().getNumber()))
        }
        return true
    } catch (e: Throwable) {
        console.log("[ble-provisioning][android][manual] parse scan result failed: " + e)
        return false
    }
}

/**
 * Fetches results in batches until the index reaches the total. For example, with 19 results it
 * requests (0, 8), (8, 8) and (16, 3), and then reports the list. The index advances by the
 * requested batch size, not by the number of entries appended.
 */
fun fetchManualWifiScanResult() {
    if (manualWifiScanIndex >= manualWifiScanTotal) {
        console.log("[ble-provisioning][android][manual] wifi scan done, count=" + manualWifiScanList.length.toString(10))
        finishManualWifiScan(manualWifiScanList)
        return
    }
    var batch = MANUAL_WIFI_SCAN_BATCH_SIZE
    val remaining = manualWifiScanTotal - manualWifiScanIndex
    if (remaining < batch) {
        batch = remaining
    }
    manualSecureTransceive(
        manualScanChar,
        MessengeHelper.prepareGetWiFiScanListMsg(manualWifiScanIndex, batch),
        { plain ->
            if (!appendManualScanResult(plain)) {
                failManualWifiScan("manual wifi scan result parse failed")
                return@manualSecureTransceive
            }
            manualWifiScanIndex = manualWifiScanIndex + batch
            fetchManualWifiScanResult()
        },
        { message ->
            failManualWifiScan("manual wifi scan result failed: " + message)
        }
    )
}

/**
 * Polls scan status once a second, counting remain down from the 15 given by startManualWifiScan.
 * A still-running status and a failed transceive both use up one poll. A finished scan with zero
 * results is reported as "empty", which reaches the caller as an empty list. The 22 s overall
 * timer can end the scan before the polls run out.
 */
fun pollManualWifiScanStatus(remain: Int) {
    if (remain <= 0) {
        failManualWifiScan("manual wifi scan timeout")
        return
    }
    setTimeout({
        manualSecureTransceive(
            manualScanChar,
            MessengeHelper.prepareGetWiFiScanStatusMsg(),
            { plain ->
                val status = parseManualScanStatus(plain)
                console.log("[ble-provisioning][android][manual] wifi scan status=" + status + ", total=" + manualWifiScanTotal + ", remain=" + remain)
                if (status == -2) {
                    pollManualWifiScanStatus(remain - 1)
                    return@manualSecureTransceive
                }
                if (status != 0) {
                    failManualWifiScan("manual wifi scan status failed")
                    return@manualSecureTransceive
                }
                if (manualWifiScanTotal <= 0) {
                    failManualWifiScan("manual wifi scan empty")
                    return@manualSecureTransceive
                }
                manualWifiScanIndex = 0
                fetchManualWifiScanResult()
            },
            { message ->
                console.log("[ble-provisioning][android][manual] wifi scan status tx failed: " + message)
                pollManualWifiScanStatus(remain - 1)
            }
        )
    }, 1000)
}

/**
 * The callbacks are stored before the readiness check so that even that failure reaches the
 * caller, as an empty list.
 */
fun startManualWifiScan(onSuccess: (UTSArray<EspWifiAp>) -> Unit, onError: (EspError) -> Unit) {
    manualWifiScanOnSuccess = onSuccess
    manualWifiScanOnError = onError
    if (manualSecurity == null || manualGatt == null || manualScanChar == null) {
        failManualWifiScan("manual prov-scan endpoint not ready")
        return
    }
    manualWifiScanList = UTSArray<EspWifiAp>()
    manualWifiScanTotal = 0
    manualWifiScanIndex = 0
    clearWifiScanTimer()
    wifiScanTimer = setTimeout({
        wifiScanTimer = -1
        failManualWifiScan("manual wifi scan timeout")
    }, 22000)
    console.log("[ble-provisioning][android][manual] wifi scan start")
    manualSecureTransceive(
        manualScanChar,
        MessengeHelper.prepareWiFiScanMsg(),
        { plain ->
            val status = parseManualScanStartStatus(plain)
            console.log("[ble-provisioning][android][manual] wifi scan start status=" + status)
            if (status != 0) {
                failManualWifiScan("manual wifi scan start failed")
                return@manualSecureTransceive
            }
            pollManualWifiScanStatus(15)
        },
        { message ->
            failManualWifiScan("manual wifi scan start failed: " + message)
        }
    )
}

/**
 * Uses the manual prov-scan path whenever the manual session is up; otherwise it needs
 * currentDevice and relies on the library's scanNetworks, reporting through wifiScanListener and
 * timing out after 18 s.
 */
fun scanWifiList(
    deviceId: String,
    onSuccess: (UTSArray<EspWifiAp>) -> Unit,
    onError: (EspError) -> Unit
) {
    if (manualSecurity != null && manualGatt != null) {
        console.log("[ble-provisioning][android][manual] wifi scan uses manual prov-scan")
        startManualWifiScan(onSuccess, onError)
        return
    }
    val device = currentDevice
    if (device == null) {
        onError(espError("DEVICE_NO_RESPONSE", "not connected"))
        return
    }
    wifiScanOnSuccess = onSuccess
    wifiScanOnError = onError
    clearWifiScanTimer()
    // The timeout clears both callback slots before reporting, so later listener results have no
    // callback to call.
    wifiScanTimer = setTimeout({
        wifiScanTimer = -1
        val err = wifiScanOnError
        wifiScanOnSuccess = null
        wifiScanOnError = null
        err?.invoke(espError("DEVICE_NO_RESPONSE", "wifi scan timeout"))
    }, 18000)
    try {
        device.scanNetworks(wifiScanListener)
    } catch (e: Throwable) {
        clearWifiScanTimer()
        val onError = wifiScanOnError
        wifiScanOnSuccess = null
        wifiScanOnError = null
        onError?.invoke(espError("DEVICE_NO_RESPONSE", "wifi scan start failed"))
    }
}

/**
 * Callback slots read by wifiScanListener for the library scan path.
 */
var wifiScanOnSuccess: ((UTSArray<EspWifiAp>) -> Unit)? = null
var wifiScanOnError: ((EspError) -> Unit)? = null
val wifiScanListener = BrainjdWifiScanListener()

// ---------------- wifi credentials provisioning ----------------

var provOnProgress: ((ProvisionProgress) -> Unit)? = null
/**
 * Callback slots and 60 s timer id of the single provisioning run in progress.
 */
var provOnSuccess: (() -> Unit)? = null
var provOnError: ((EspError) -> Unit)? = null
var provTimer: Number = -1

fun clearProvTimer() {
    if (provTimer != -1) {
        clearTimeout(provTimer)
        provTimer = -1
    }
}

/**
 * Clears all three slots before invoking, so nothing more is reported for this run.
 */
fun finishProvisionSuccess() {
    clearProvTimer()
    val onSuccess = provOnSuccess
    provOnProgress = null
    provOnSuccess = null
    provOnError = null
    onSuccess?.invoke()
}

fun finishProvisionError(err: EspError) {
    clearProvTimer()
    val onError = provOnError
    provOnProgress = null
    provOnSuccess = null
    provOnError = null
    onError?.invoke(err)
}

val provisionListener = BrainjdProvisionListener()

/**
 * Sends SSID and password and reports progress as (stage, state) pairs: transfer active, then
 * transfer done and connect active, then connect done, or a failed state on error. In the manual
 * path success is reported 8 s after the apply message is accepted; the decrypted replies are not
 * inspected. In the library path the results come through provisionListener. Both paths fail after
 * 60 s.
 */
fun sendWifiConfig(
    deviceId: String,
    ssid: String,
    password: String,
    onProgress: (ProvisionProgress) -> Unit,
    onSuccess: () -> Unit,
    onError: (EspError) -> Unit
) {
    if (manualSecurity != null && manualGatt != null) {
        provOnProgress = onProgress
        provOnSuccess = onSuccess
        provOnError = onError
        clearProvTimer()
        provTimer = setTimeout({
            provOnProgress?.invoke(ProvisionProgress("connect", "failed"))
            finishProvisionError(espError("DEVICE_NO_RESPONSE", "manual provisioning timeout"))
        }, 60000)
        onProgress(ProvisionProgress("transfer", "active"))
        console.log("[ble-provisioning][android][manual] send wifi config ssid=" + ssid)
        manualSecureTransceive(
            manualConfigChar,
            MessengeHelper.prepareWiFiConfigMsg(ssid, password),
            {
                console.log("[ble-provisioning][android][manual] wifi config sent")
                manualSecureTransceive(
                    manualConfigChar,
                    MessengeHelper.prepareApplyWiFiConfigMsg(),
                    {
                        console.log("[ble-provisioning][android][manual] wifi config applied")
                        onProgress(ProvisionProgress("transfer", "done"))
                        onProgress(ProvisionProgress("connect", "active"))
                        // A fixed 8 s wait after apply; no status is read from the device before
                        // connect is marked done.
                        setTimeout({
                            onProgress(ProvisionProgress("connect", "done"))
                            finishProvisionSuccess()
                        }, 8000)
                    },
                    { message ->
                        onProgress(ProvisionProgress("transfer", "failed"))
                        finishProvisionError(espError("DEVICE_NO_RESPONSE", message))
                    }
                )
            },
            { message ->
                onProgress(ProvisionProgress("transfer", "failed"))
                finishProvisionError(espError("DEVICE_NO_RESPONSE", message))
            }
        )
        return
    }
    val device = currentDevice
    if (device == null) {
        onError(espError("DEVICE_NO_RESPONSE", "not connected"))
        return
    }
    provOnProgress = onProgress
    provOnSuccess = onSuccess
    provOnError = onError
    clearProvTimer()
    provTimer = setTimeout({
        provOnProgress?.invoke(ProvisionProgress("connect", "failed"))
        finishProvisionError(espError("DEVICE_NO_RESPONSE", "provisioning timeout"))
    }, 60000)
    onProgress(ProvisionProgress("transfer", "active"))
    try {
        device.provision(ssid, password, provisionListener)
    } catch (e: Throwable) {
        provOnProgress?.invoke(ProvisionProgress("transfer", "failed"))
        finishProvisionError(espError("DEVICE_NO_RESPONSE", "provisioning start failed"))
    }
}

// ---------------- disconnect + Bluetooth availability ----------------

fun disconnect(deviceId: String) {
    // Tears down every operation in dependency order. A running scan still gets its onFinished
    // call, but pending connect, session, Wi-Fi scan and provisioning callbacks are dropped
    // without being invoked.
    finishScan()
    clearSessionTimer()
    closeManualGatt()
    clearWifiScanTimer()
    clearProvTimer()
    connectOnSuccess = null
    connectOnError = null
    sessionOnSuccess = null
    sessionOnError = null
    sessionPop = ""
    wifiScanOnSuccess = null
    wifiScanOnError = null
    provOnProgress = null
    provOnSuccess = null
    provOnError = null
    currentDevice?.disconnectDevice()
    currentDevice = null
}

// Reports the adapter's real state, the one beginScan checks.
fun isBluetoothEnabled(): Boolean {
    // Returns false when the device has no Bluetooth adapter.
    return bleAdapter()?.isEnabled() == true
}

// ---------------- *ByJs wrappers (expose UTSCallback to JS) ----------------
// Each wrapper reuses the function cached on the callback's fnJS, creating and
// caching one that forwards to the callback on first use.

fun isBluetoothEnabledByJs(): Boolean {
    return isBluetoothEnabled()
}

/**
 * The casts check the function arity of the cached fnJS, so one UTSCallback reused where a wrapper
 * expects a different arity, such as a no-argument success here and a one-argument success
 * elsewhere, makes the cast throw.
 */
fun startScanByJs(prefix: String, onFound: UTSCallback, onFinished: UTSCallback, onError: UTSCallback) {
    if (onFound.fnJS == null) {
        val fn: (EspDevice) -> Unit = { device -> onFound.invoke(device) }
        onFound.fnJS = fn
    }
    if (onFinished.fnJS == null) {
        val fn: () -> Unit = { onFinished.invoke() }
        onFinished.fnJS = fn
    }
    if (onError.fnJS == null) {
        val fn: (EspError) -> Unit = { e -> onError.invoke(e) }
        onError.fnJS = fn
    }
    startScan(
        prefix,
        onFound.fnJS as (EspDevice) -> Unit,
        onFinished.fnJS as () -> Unit,
        onError.fnJS as (EspError) -> Unit
    )
}

fun stopScanByJs() {
    stopScan()
}

/**
 * onSuccess is cached as a function with no argument.
 */
fun connectByJs(deviceId: String, onSuccess: UTSCallback, onError: UTSCallback) {
    if (onSuccess.fnJS == null) {
        val fn: () -> Unit = { onSuccess.invoke() }
        onSuccess.fnJS = fn
    }
    if (onError.fnJS == null) {
        val fn: (EspError) -> Unit = { e -> onError.invoke(e) }
        onError.fnJS = fn
    }
    connect(
        deviceId,
        onSuccess.fnJS as () -> Unit,
        onError.fnJS as (EspError) -> Unit
    )
}

/**
 * onSuccess is cached with one EspDeviceInfo argument.
 */
fun readDeviceInfoByJs(deviceId: String, onSuccess: UTSCallback, onError: UTSCallback) {
    if (onSuccess.fnJS == null) {
        val fn: (EspDeviceInfo) -> Unit = { info -> onSuccess.invoke(info) }
        onSuccess.fnJS = fn
    }
    if (onError.fnJS == null) {
        val fn: (EspError) -> Unit = { e -> onError.invoke(e) }
        onError.fnJS = fn
    }
    readDeviceInfo(
        deviceId,
        onSuccess.fnJS as (EspDeviceInfo) -> Unit,
        onError.fnJS as (EspError) -> Unit
    )
}

fun establishSecureSessionByJs(deviceId: String, pop: String, onSuccess: UTSCallback, onError: UTSCallback) {
    if (onSuccess.fnJS == null) {
        val fn: () -> Unit = { onSuccess.invoke() }
        onSuccess.fnJS = fn
    }
    if (onError.fnJS == null) {
        val fn: (EspError) -> Unit = { e -> onError.invoke(e) }
        onError.fnJS = fn
    }
    establishSecureSession(
        deviceId,
        pop,
        onSuccess.fnJS as () -> Unit,
        onError.fnJS as (EspError) -> Unit
    )
}

/**
 * onSuccess receives the whole list in one call, possibly empty after a manual scan failure.
 */
fun scanWifiListByJs(deviceId: String, onSuccess: UTSCallback, onError: UTSCallback) {
    if (onSuccess.fnJS == null) {
        val fn: (UTSArray<EspWifiAp>) -> Unit = { aps -> onSuccess.invoke(aps) }
        onSuccess.fnJS = fn
    }
    if (onError.fnJS == null) {
        val fn: (EspError) -> Unit = { e -> onError.invoke(e) }
        onError.fnJS = fn
    }
    scanWifiList(
        deviceId,
        onSuccess.fnJS as (UTSArray<EspWifiAp>) -> Unit,
        onError.fnJS as (EspError) -> Unit
    )
}

/**
 * onProgress may fire several times per run, once for each stage change.
 */
fun sendWifiConfigByJs(
    deviceId: String,
    ssid: String,
    password: String,
    onProgress: UTSCallback,
    onSuccess: UTSCallback,
    onError: UTSCallback
) {
    if (onProgress.fnJS == null) {
        val fn: (ProvisionProgress) -> Unit = { progress -> onProgress.invoke(progress) }
        onProgress.fnJS = fn
    }
    if (onSuccess.fnJS == null) {
        val fn: () -> Unit = { onSuccess.invoke() }
        onSuccess.fnJS = fn
    }
    if (onError.fnJS == null) {
        val fn: (EspError) -> Unit = { e -> onError.invoke(e) }
        onError.fnJS = fn
    }
    sendWifiConfig(
        deviceId,
        ssid,
        password,
        onProgress.fnJS as (ProvisionProgress) -> Unit,
        onSuccess.fnJS as () -> Unit,
        onError.fnJS as (EspError) -> Unit
    )
}

fun disconnectByJs(deviceId: String) {
    disconnect(deviceId)
}
