/*
 * Drives the ESP provisioning module against a simulated EspBoard under Robolectric. Before each
 * test the app and a resumed Activity go to UTSAndroid, the Bluetooth permissions are granted and
 * the adapter enabled; after each, disconnectByJs runs. Callbacks come from record, which stores
 * the first argument in one of the lists, so a test reads results, progress or errors after
 * pumping the main looper's fake clock. The connect and secureSession helpers repeat the app's
 * first steps in order: advertise, scan, connect, then session.
 */
package uts.sdk.modules

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import espressif.NetworkScan.WifiAuthMode
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.device.EspBoard
import uts.device.EspBoard.AccessPoint
import uts.sdk.modules.brainjdEspProv.EspDevice
import uts.sdk.modules.brainjdEspProv.EspDeviceInfo
import uts.sdk.modules.brainjdEspProv.EspError
import uts.sdk.modules.brainjdEspProv.EspWifiAp
import uts.sdk.modules.brainjdEspProv.ProvisionProgress
import uts.sdk.modules.brainjdEspProv.connectByJs
import uts.sdk.modules.brainjdEspProv.disconnectByJs
import uts.sdk.modules.brainjdEspProv.establishSecureSessionByJs
import uts.sdk.modules.brainjdEspProv.isBluetoothEnabledByJs
import uts.sdk.modules.brainjdEspProv.readDeviceInfoByJs
import uts.sdk.modules.brainjdEspProv.scanWifiListByJs
import uts.sdk.modules.brainjdEspProv.sendWifiConfigByJs
import uts.sdk.modules.brainjdEspProv.startScanByJs
import uts.sdk.modules.brainjdEspProv.stopScanByJs
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EspProvTest {
    /**
     * JUnit builds a new instance for each test, so these lists start empty every time.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val found = ArrayList<Any?>()
    private val finished = ArrayList<Any?>()
    private val results = ArrayList<Any?>()
    private val progress = ArrayList<Any?>()
    private val errors = ArrayList<Any?>()

    /**
     * The default board sees three networks, one with an empty SSID, which listings leave out.
     */
    private fun board(pop: String = "abcd1234", accessPoints: List<AccessPoint> = listOf(
        AccessPoint("HomeNet", -41, WifiAuthMode.WPA2_PSK, "secret-1"),
        AccessPoint("", -80, WifiAuthMode.WPA2_PSK, "hidden"),
        AccessPoint("Cafe", -67, WifiAuthMode.Open, "")
    )) = EspBoard("BrainJD_7F21", "24:0A:C4:7F:21:00", pop, "c-7f21", "24:0a:c4:7f:21:00", accessPoints)

    /**
     * A callback with no arguments records null, which is how a plain success shows up, as
     * listOf(null).
     */
    private fun record(into: MutableList<Any?>) = UTSCallback { into.add(it.firstOrNull()) }

    /**
     * idleFor advances the fake clock and runs what falls due, so simulated seconds take no real
     * time.
     */
    private fun pump(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Takes the oldest error first and formats it as "code: message"; throws if none was recorded.
     */
    private fun error() = (errors.removeAt(0) as EspError).let { it.code + ": " + it.message }

    @Before
    fun setUp() {
        UTSAndroid.context = app
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun tearDown() = disconnectByJs("")

    /** Scans and connects through the library, as the app does first. */
    private fun connect(board: EspBoard): String {
        board.advertise(app)
        startScanByJs("BrainJD_", record(found), record(finished), record(errors))
        stopScanByJs()
        // single() fails the test unless exactly one device was found.
        val deviceId = (found.single() as EspDevice).deviceId
        connectByJs(deviceId, record(results), record(errors))
        pump(2)
        assertEquals(listOf(null), results)
        // Cleared so the calling test's own results start empty.
        results.clear()
        return deviceId
    }

    private fun secureSession(deviceId: String, pop: String) {
        establishSecureSessionByJs(deviceId, pop, record(results), record(errors))
        pump(5)
    }

    @Test
    fun scanFindsEachPrefixedBoardOnceThenFinishesAfterItsWindow() {
        val board = board()
        board.advertise(app)
        // Advertised twice and next to a board without the prefix, yet found holds one device:
        // duplicates and other names are dropped.
        board.advertise(app)
        EspBoard("Lamp_01", "24:0A:C4:00:00:01", "", "c-1", "", listOf()).advertise(app)
        startScanByJs("BrainJD_", record(found), record(finished), record(errors))
        // The device is already reported when startScanByJs returns, before any pump.
        val device = found.single() as EspDevice
        assertEquals(listOf("BrainJD_7F21", "24:0A:C4:7F:21:00"), listOf(device.name, device.deviceId))
        // No finish after 11 s but one after 12 s: the scan window ends within that second, and
        // the finish callback fires once.
        pump(11)
        assertEquals(0, finished.size)
        pump(1)
        assertEquals(1, finished.size)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun connectThenReadDeviceInfoGivesClientIdAndMac() {
        val deviceId = connect(board())
        readDeviceInfoByJs(deviceId, record(results), record(errors))
        val info = results.single() as EspDeviceInfo
        assertEquals(listOf("c-7f21", "24:0a:c4:7f:21:00"), listOf(info.clientId, info.macAddress))
    }

    @Test
    fun secureSessionWithThePopThenWifiListOverProvScanInBatches() {
        // Nine named networks Net1 to Net9 with rssi -41 to -49 and auth numbers 1, 2, 3, 0, 1, 2,
        // 3, 0, 1, plus one unnamed network at -90.
        val board = board(accessPoints = (1..9).map { AccessPoint("Net$it", -40 - it, WifiAuthMode.forNumber(it % 4), "pw$it") }
            + AccessPoint("", -90, WifiAuthMode.Open, ""))
        val deviceId = connect(board)
        secureSession(deviceId, "abcd1234")
        assertEquals(listOf(null), results)
        // After the session the board has seen two connections: the first is closed, the second is
        // still open.
        assertEquals(listOf(true, false), board.connections.map { shadowOf(it).isClosed })
        results.clear()
        scanWifiListByJs(deviceId, record(results), record(errors))
        pump(20)
        @Suppress("UNCHECKED_CAST")
        val aps = results.single() as UTSArray<EspWifiAp>
        // Only the nine named networks come back, in the board's order, with auth as the enum's
        // number.
        assertEquals(board.accessPoints.take(9).map { listOf(it.ssid, it.rssi, it.auth.number) }, aps.map { listOf(it.ssid, it.rssi, it.auth) })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun sendWifiConfigOverTheOwnSessionThenDisconnectClosesAndClearsAll() {
        val board = board()
        val deviceId = connect(board)
        secureSession(deviceId, "abcd1234")
        results.clear()
        sendWifiConfigByJs(deviceId, "HomeNet", "secret-1", record(progress), record(results), record(errors))
        pump(15)
        // Each step reports active then done, transfer before connect.
        assertEquals(listOf("transfer active", "transfer done", "connect active", "connect done"),
            progress.map { (it as ProvisionProgress).step + " " + it.status })
        assertEquals(listOf(null), results)
        assertEquals(listOf("HomeNet", "secret-1"), listOf(board.ssid, board.password))
        disconnectByJs(deviceId)
        // disconnectByJs closes every connection, and the id is then unknown, so the next call
        // fails with "not connected".
        assertTrue(board.connections.all { shadowOf(it).isClosed })
        scanWifiListByJs(deviceId, record(results), record(errors))
        assertEquals("DEVICE_NO_RESPONSE: not connected", error())
    }

    @Test
    fun scanReportsDeniedPermissionsAndBluetoothOff() {
        // With BLUETOOTH_SCAN denied the scan fails at once.
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN)
        startScanByJs("BrainJD_", record(found), record(finished), record(errors))
        assertEquals("DEVICE_NO_RESPONSE: BLE permission denied", error())
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(isBluetoothEnabledByJs())
        startScanByJs("BrainJD_", record(found), record(finished), record(errors))
        assertEquals("DEVICE_NO_RESPONSE: bluetooth disabled", error())
        // Both failed scans still called the finish callback, once each.
        assertEquals(2, finished.size)
    }

    @Test
    fun connectRefusesAnUnscannedIdAndTheSessionAWrongPop() {
        // Only ids that a scan has reported can be connected.
        connectByJs("24:0A:C4:00:00:09", record(results), record(errors))
        assertEquals("DEVICE_NO_RESPONSE: device not in scan cache: 24:0A:C4:00:00:09", error())
        val deviceId = connect(board())
        secureSession(deviceId, "wrong-pop")
        // A wrong pop brings no success, only an error.
        assertTrue(results.isEmpty())
        assertTrue(error().startsWith("DEVICE_NO_RESPONSE: manual session failed"))
    }

    @Test
    fun libraryPathListsNetworksAndReportsDeviceFailures() {
        val board = board(pop = "")
        val deviceId = connect(board)
        // No secure session is set up here, yet the list comes back, again without the unnamed
        // network.
        scanWifiListByJs(deviceId, record(results), record(errors))
        pump(10)
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("HomeNet", "Cafe"), (results.single() as UTSArray<EspWifiAp>).map { it.ssid })
        sendWifiConfigByJs(deviceId, "HomeNet", "wrong", record(progress), record(results), record(errors))
        pump(10)
        // A wrong password is reported as WIFI_AUTH_ERROR; an unknown SSID, below, as
        // NETWORK_NOT_FOUND.
        assertEquals("WIFI_AUTH_ERROR: device reported failure", error())
        sendWifiConfigByJs(deviceId, "Elsewhere", "secret-1", record(progress), record(results), record(errors))
        pump(10)
        assertEquals("NETWORK_NOT_FOUND: device reported failure", error())
        // The board still stored the credentials it was sent even though the connect failed.
        assertEquals(listOf("Elsewhere", "secret-1"), listOf(board.ssid, board.password))
    }
}
