/*
 * Checks how the OAID module answers through the OAID library and a PhoneOaidProvider registered
 * under the library's authority. The module keeps cachedOaid, settled and pendingCallback as
 * globals, so each test resets them first, and its answers arrive through the main looper, only
 * after idle.
 */
package uts.sdk.modules

import android.os.Looper
import com.github.gzuliyujiang.oaid.DeviceID
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import uts.device.PhoneOaidProvider
import uts.sdk.modules.brainjdOaid.cachedOaid
import uts.sdk.modules.brainjdOaid.getOaidByJs
import uts.sdk.modules.brainjdOaid.isOaidSupportedByJs
import uts.sdk.modules.brainjdOaid.pendingCallback
import uts.sdk.modules.brainjdOaid.settled

@RunWith(RobolectricTestRunner::class)
class OaidTest {
    private val got = ArrayList<Any?>()
    private val callback = UTSCallback { got.addAll(it) }

    @Before
    fun resetModule() {
        cachedOaid = ""
        settled = true
        pendingCallback = null
        UTSAndroid.context = RuntimeEnvironment.getApplication()
    }

    private fun phone() = Robolectric.setupContentProvider(PhoneOaidProvider::class.java, DeviceID.OAID_URI.authority)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun oaidArrivesAndIsCached() {
        val phone = phone().apply { oaid = "A1B2-OAID" }
        assertTrue(isOaidSupportedByJs())
        getOaidByJs(callback)
        idle()
        assertEquals(listOf("A1B2-OAID"), got)
        phone.oaid = "OTHER"
        // Once an OAID was obtained, later calls answer from the cache at once, without idle, even
        // though the provider now holds another value.
        getOaidByJs(callback)
        assertEquals(listOf("A1B2-OAID", "A1B2-OAID"), got)
    }

    @Test
    fun failuresAnswerEmptyAndLaterCallsTryAgain() {
        assertFalse(isOaidSupportedByJs())
        // Without a provider the module reports unsupported and answers with an empty value; that
        // failure is not cached, so later calls ask again.
        getOaidByJs(callback)
        idle()
        assertEquals(listOf(""), got)
        val phone = phone()
        getOaidByJs(callback)
        idle()
        assertEquals(listOf("", ""), got)
        phone.oaid = "A1B2-OAID"
        getOaidByJs(callback)
        getOaidByJs(callback)
        // Of these two calls only one has answered before idle, and the OAID arrives with the
        // idle.
        assertEquals(listOf("", "", ""), got)
        idle()
        assertEquals(listOf("", "", "", "A1B2-OAID"), got)
    }

    @Test
    fun anEarlierCallsTimerDoesNotSettleALaterCall() {
        getOaidByJs(callback)
        idle()
        phone().oaid = "A1B2-OAID"
        // The second call's answer comes after the first call's 8 s timer is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(8))
        getOaidByJs(callback)
        idle()
        assertEquals(listOf("", "A1B2-OAID"), got)
    }
}
