/*
 * Robolectric tests of two functions from brainjdXhsAttribution. getBootTimeSecondsByJs must give
 * the wall clock minus elapsed realtime, in seconds, within one second, and must not be zero.
 * getIdentifiersByJs, with nothing set up by the test, must invoke only its success callback. Each
 * callback collects its arguments into a list, so single() also checks that exactly one
 * XhsNativeIdentifiers arrived, and its caid1Md5 must be empty.
 */
package uts.sdk.modules

import android.os.SystemClock
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.brainjdXhsAttribution.XhsNativeIdentifiers
import uts.sdk.modules.brainjdXhsAttribution.getBootTimeSecondsByJs
import uts.sdk.modules.brainjdXhsAttribution.getIdentifiersByJs

@RunWith(RobolectricTestRunner::class)
class XhsAttributionTest {
    @Test
    fun bootTimeIsNowLessTimeSinceBoot() {
        val boot = getBootTimeSecondsByJs().toDouble()
        assertEquals((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000.0, boot, 1.0)
        assertNotEquals(0.0, boot, 0.0)
    }

    @Test
    fun identifiersSucceedWithEmptyCaid() {
        val got = ArrayList<Any?>()
        val errors = ArrayList<Any?>()
        getIdentifiersByJs(UTSCallback { got.addAll(it) }, UTSCallback { errors.addAll(it) })
        assertEquals("", (got.single() as XhsNativeIdentifiers).caid1Md5)
        assertEquals(listOf<Any?>(), errors)
    }
}
