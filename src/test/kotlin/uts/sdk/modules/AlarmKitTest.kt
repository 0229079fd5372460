/*
 * Checks that the alarm module refuses on Android: scheduling answers once with the code
 * "UNSUPPORTED" and a message, and isSupportedByJs returns false.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.brainjdAlarmKit.isSupportedByJs
import uts.sdk.modules.brainjdAlarmKit.scheduleByJs

@RunWith(RobolectricTestRunner::class)
class AlarmKitTest {
    @Test
    fun scheduleReportsUnsupportedAndIsNotSupported() {
        val answers = ArrayList<Any?>()
        // All of the callback's arguments are kept, so the assertion also checks that nothing else
        // is passed.
        scheduleByJs(1_900_000_000_000, "Wake up", "Stop", UTSCallback { answers.addAll(it) })
        assertEquals(listOf("UNSUPPORTED", "AlarmKit is only available on iOS 26 or later"), answers)
        assertFalse(isSupportedByJs())
    }
}
