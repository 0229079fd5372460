/*
 * Checks the conversion module by what it prints: each event goes out on standard output as a
 * "[convert] event <name> <json>" line, which sent captures and parses. The module's started flag
 * is cleared before and after each test, and an Activity is set only for the test's span, so each
 * test controls start order and whether an Activity is present. Tests call startByJs before
 * logging, since events logged before a start print nothing.
 */
package uts.sdk.modules

import android.app.Activity
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import org.json.JSONObject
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
import uts.sdk.modules.brainjdJuliangConvert.getDeviceIdByJs
import uts.sdk.modules.brainjdJuliangConvert.getPackageNameByJs
import uts.sdk.modules.brainjdJuliangConvert.logEventByJs
import uts.sdk.modules.brainjdJuliangConvert.logPurchaseByJs
import uts.sdk.modules.brainjdJuliangConvert.logRegisterByJs
import uts.sdk.modules.brainjdJuliangConvert.started
import uts.sdk.modules.brainjdJuliangConvert.startByJs
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class JuliangConvertTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        // started is module state that outlives a single test, so it is cleared here.
        started = false
        UTSAndroid.context = app
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun reset() {
        started = false
        UTSAndroid.activity = null
    }

    /** The JSON of each `[convert] event <name>` line printed while [block] runs. */
    private fun sent(name: String, block: () -> Unit): List<JSONObject> {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush makes each line reach the buffer as printed; the finally restores the real
        // stdout even if block throws.
        System.setOut(PrintStream(out, true))
        try { block() } finally { System.setOut(stdout) }
        val prefix = "[convert] event $name "
        // Only lines for this event name count, and the rest of each such line must parse as a
        // JSON object.
        return out.toString().lines().filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix)) }
    }

    @Test
    fun purchaseIsReportedInRoundedWholeYuan() {
        startByJs("user-1", false)
        val events = sent("purchase") {
            for (cents in listOf(250, 49, 0)) logPurchaseByJs("vip", "Month", "m1", 1, "wechat", "CNY", true, cents)
        }
        // Any part of a yuan counts up: 250 cents gives 3, 49 gives 1, and 0 stays 0.
        assertEquals(listOf(3, 1, 0), events.map { it.getInt("currency_amount") })
    }

    @Test
    fun eventParametersPassThroughAsJson() {
        startByJs("user-1", false)
        val params = UTSJSONObject()
        params["page"] = "home"
        params["count"] = 2
        val events = sent("open_page") { logEventByJs("open_page", params) }
        assertEquals(1, events.size)
        assertEquals("home", events[0].getString("page"))
        assertEquals(2, events[0].getInt("count"))
    }

    @Test
    fun deviceIdIsAndroidIdAndPackageIsTheApps() {
        // The device id is read from Settings.Secure ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals("9774d56d682e549c", getDeviceIdByJs())
        assertEquals(app.packageName, getPackageNameByJs())
    }

    @Test
    fun startsOnceNeedsActivityAndDropsEarlyEvents() {
        assertEquals("", getDeviceIdByJs())
        // Before any start, a register event prints nothing.
        assertEquals(listOf<JSONObject>(), sent("register") { logRegisterByJs("phone", true) })
        UTSAndroid.activity = null
        // A start without an Activity returns false and does not count, so the next start
        // succeeds; a third returns false.
        assertFalse(startByJs("user-1", false))
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(startByJs("user-1", false))
        assertFalse(startByJs("user-1", false))
        assertEquals(1, sent("register") { logRegisterByJs("phone", true) }.size)
    }
}
