// The start: plays the uni-app host's part under Robolectric (the Android host). It builds the
// Activity, hands the app context and the Activity to UTSAndroid, grants the permissions as the
// user would, powers up the device stand-ins, then calls each module's *ByJs functions as the app's
// JavaScript does, pumping the main looper as the app's event loop and printing each result.
// Run: mvn -B test -Dtest=Example
package example

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.github.gzuliyujiang.oaid.DeviceID
import espressif.NetworkScan.WifiAuthMode
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import uts.device.EspBoard
import uts.device.PhoneOaidProvider
import uts.sdk.modules.brainjdEspProv.EspDevice
import uts.sdk.modules.brainjdEspProv.EspDeviceInfo
import uts.sdk.modules.brainjdEspProv.EspError
import uts.sdk.modules.brainjdEspProv.EspWifiAp
import uts.sdk.modules.brainjdEspProv.ProvisionProgress
import uts.sdk.modules.brainjdEspProv.connectByJs
import uts.sdk.modules.brainjdEspProv.disconnectByJs
import uts.sdk.modules.brainjdEspProv.establishSecureSessionByJs
import uts.sdk.modules.brainjdEspProv.readDeviceInfoByJs
import uts.sdk.modules.brainjdEspProv.scanWifiListByJs
import uts.sdk.modules.brainjdEspProv.sendWifiConfigByJs
import uts.sdk.modules.brainjdEspProv.startScanByJs
import uts.sdk.modules.brainjdEspProv.stopScanByJs
import uts.sdk.modules.brainjdJuliangConvert.logPurchaseByJs
import uts.sdk.modules.brainjdOaid.getOaidByJs
import uts.sdk.modules.brainjdSystemUi.setSystemNavigationBarThemeByJs
import uts.sdk.modules.brainjdVoiceCall.CallAudioConfigJSONObject
import uts.sdk.modules.brainjdVoiceCall.feedPlaybackByJs
import uts.sdk.modules.brainjdVoiceCall.initializeByJs
import uts.sdk.modules.brainjdVoiceCall.onStateByJs
import uts.sdk.modules.brainjdVoiceCall.onVolumeByJs
import uts.sdk.modules.brainjdVoiceCall.stopByJs
import uts.sdk.modules.brainjdXhsAttribution.getBootTimeSecondsByJs
import uts.sdk.modules.brainjdXhsAttribution.getIdentifiersByJs
import uts.sdk.modules.brainjdXhsAttribution.XhsNativeIdentifiers
import java.time.Duration
import kotlin.math.sin
import uts.sdk.modules.brainjdAlarmKit.scheduleByJs as scheduleAlarmByJs
import uts.sdk.modules.brainjdJuliangConvert.startByJs as startConvertByJs
import uts.sdk.modules.brainjdTencentAction.getIdsJsonByJs as tencentIdsByJs
import uts.sdk.modules.brainjdTencentAction.isAvailableByJs as tencentAvailableByJs
import uts.sdk.modules.brainjdVoiceCall.startByJs as startCallByJs

@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Prefixes every printed line with "[example]" so this run's lines stand apart in the test
     * log.
     */
    private fun show(vararg parts: Any?) = println("[example] " + parts.joinToString(" "))

    /**
     * Builds a UTSCallback that prints the label and then each argument the module passes, run
     * through format first; the default uses toString, and a custom format pulls fields out of
     * result objects.
     */
    private fun callback(label: String, format: (Any?) -> String = { it.toString() }) =
        UTSCallback { show(label, *it.map(format).toTypedArray()) }

    /**
     * Robolectric's idleFor moves the main looper's fake clock forward by ms and runs every task
     * due by then, so a 20000 ms pump takes no real time; the modules' delayed steps and timeouts
     * run only inside these pumps.
     */
    private fun pump(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Used only for the provisioning module's error callbacks, whose first argument is an
     * EspError; prints its code and message, e.g. "DEVICE_NO_RESPONSE not connected".
     */
    private val error: (Any?) -> String = { (it as EspError).code + " " + it.message }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // setup() takes the Activity through create, start and resume before it is handed over.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The modules reach the app and the Activity only through these two UTSAndroid fields, so
        // both are set before any *ByJs call.
        UTSAndroid.context = app
        UTSAndroid.activity = activity
        // Without BLUETOOTH_SCAN the scan fails with "BLE permission denied"; RECORD_AUDIO covers
        // the call's microphone.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, RECORD_AUDIO)
        // With the adapter off, the scan fails with "bluetooth disabled" instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The simulated board: its advertised name and id, the pop the secure session needs, the
        // client id and MAC it reports as device info, and the networks it sees, each with signal,
        // security and the password it accepts.
        val board = EspBoard("BrainJD_7F21", "24:0A:C4:7F:21:00", "abcd1234", "c-7f21", "24:0a:c4:7f:21:00", listOf(
            EspBoard.AccessPoint("HomeNet", -41, WifiAuthMode.WPA2_PSK, "secret-1"),
            EspBoard.AccessPoint("Cafe", -67, WifiAuthMode.Open, "")))
        // Makes the board visible to the BLE scan, so this must come before startScanByJs.
        board.advertise(app)
        // Registers the phone's OAID provider under the authority the OAID library queries, and
        // sets the value getOaidByJs reports further down.
        Robolectric.setupContentProvider(PhoneOaidProvider::class.java, DeviceID.OAID_URI.authority).oaid = "6f1d3a20-oaid"

        // Provisioning: scan, connect, device info, secure session, Wi-Fi list, config, disconnect.
        val found = ArrayList<EspDevice>()
        // Devices are reported during the call itself, so found[0] is usable right after
        // stopScanByJs without pumping; the "BrainJD_" prefix keeps boards with other names out.
        startScanByJs("BrainJD_", UTSCallback { found.add(it[0] as EspDevice); show("found", found.last().name, found.last().deviceId) },
            callback("scan finished"), callback("scan error", error))
        stopScanByJs()
        val id = found[0].deviceId
        connectByJs(id, callback("connected"), callback("connect error", error))
        // Connecting completes on the looper, so two simulated seconds run before the connection
        // is used.
        pump(2000)
        // Device info is answered without pumping; this prints "c-7f21 24:0a:c4:7f:21:00".
        readDeviceInfoByJs(id, callback("device info") { (it as EspDeviceInfo).clientId + " " + it.macAddress }, callback("info error", error))
        // The session needs the board's own pop; any other fails with "manual session failed".
        establishSecureSessionByJs(id, board.pop, callback("secure session established"), callback("session error", error))
        pump(5000)
        val networks = ArrayList<EspWifiAp>()
        // The whole list arrives at once as the first argument, typed UTSArray<EspWifiAp>, hence
        // the unchecked cast.
        scanWifiListByJs(id, UTSCallback { @Suppress("UNCHECKED_CAST") networks.addAll(it[0] as UTSArray<EspWifiAp>) }, callback("wifi list error", error))
        pump(20000)
        networks.forEach { show("network", it.ssid, "rssi", it.rssi, "auth", it.auth) }
        // networks[0] is "HomeNet" because the list keeps the board's order, and "secret-1" is the
        // password the board accepts for it.
        sendWifiConfigByJs(id, networks[0].ssid, "secret-1", callback("progress") { (it as ProvisionProgress).step + " " + it.status },
            callback("provisioned"), callback("provision error", error))
        pump(15000)
        // The board keeps what it was sent, so this shows the SSID and password that reached it.
        show("board now holds", board.ssid, board.password)
        // Closes every connection to the board; later calls on this id answer "not connected".
        disconnectByJs(id)

        // A few seconds of a voice call: the microphone hears a tone, and each frame is played back.
        ShadowAudioRecord.setSourceProvider {
            // Feeds the microphone a 440 Hz sine of amplitude 8000; t counts samples across reads,
            // so the tone runs on without a break between buffers.
            object : ShadowAudioRecord.AudioRecordSource {
                var t = 0
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    // At 16 kHz mono 16-bit, 32 bytes last one millisecond, so a 1920-byte read of
                    // a 60 ms frame sleeps 60 ms, pacing reads in real time.
                    Thread.sleep(size / 32L)
                    for (i in off until off + size step 2) {
                        val s = (8000 * sin(2 * Math.PI * 440 * t++ / 16000)).toInt()
                        // Little-endian 16-bit sample: low byte first, then the high byte.
                        b[i] = s.toByte(); b[i + 1] = (s shr 8).toByte()
                    }
                    return size
                }
            }
        }
        var played = 0
        // Counts every buffer written to any AudioTrack, i.e. each frame the module plays back.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> played++ }
        val levels = ArrayList<Number>()
        var frames = 0
        onStateByJs(callback("call state"))
        onVolumeByJs(UTSCallback { levels.add(it[0] as Number) })
        // 16000 Hz mono with 60 ms frames gives 960 samples, 1920 bytes, per frame.
        show("call initialised", initializeByJs(CallAudioConfigJSONObject().apply {
            sampleRate = 16000; channels = 1; frameMs = 60; jitterMs = 120; format = "pcm" }))
        // Each captured frame, a base64 string, goes straight back to playback, so the call plays
        // the tone it hears.
        startCallByJs(UTSCallback { frames++; feedPlaybackByJs(it[0] as String) }, callback("call error"))
        val end = System.currentTimeMillis() + 3000
        // Capture and playback run on their own threads in real time, so this waits three real
        // seconds and keeps idling the main looper, where the frame, volume and state callbacks
        // are delivered.
        while (System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        stopByJs()
        show("call frames", frames, "played", played, "levels", levels.size, "last level", levels.lastOrNull())

        // Night sets the bar to #131721; toHexString includes the alpha, printing "ff131721".
        show("night navigation bar", setSystemNavigationBarThemeByJs("night"), "colour #" + Integer.toHexString(activity.window.navigationBarColor))
        getOaidByJs(callback("oaid"))
        // The OAID answer reaches the callback only once the main looper runs.
        pump(100)
        // Returns true only for the first start with an Activity present.
        show("conversion SDK started", startConvertByJs("user-1", false))
        // The price is in cents: 990 goes out as 10 in a "[convert] event purchase" line.
        logPurchaseByJs("vip", "Month", "m1", 1, "wechat", "CNY", true, 990)
        // On Android the callback gets "UNSUPPORTED" and a message, whatever the time.
        scheduleAlarmByJs(0, "Wake up", "Stop", callback("alarm"))
        show("tencent available", tencentAvailableByJs(), "ids", tencentIdsByJs())
        show("boot time", getBootTimeSecondsByJs())
        getIdentifiersByJs(callback("identifiers") { "caid1Md5='" + (it as XhsNativeIdentifiers).caid1Md5 + "'" }, callback("identifiers error"))
    }
}
