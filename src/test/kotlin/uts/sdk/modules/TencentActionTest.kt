/*
 * Checks that the Tencent action module does nothing on Android: setup, start and logging calls
 * return without throwing, availability is false, and both JSON getters give "{}".
 */
package uts.sdk.modules

import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.brainjdTencentAction.activationStateJsonByJs
import uts.sdk.modules.brainjdTencentAction.getIdsJsonByJs
import uts.sdk.modules.brainjdTencentAction.initSdkByJs
import uts.sdk.modules.brainjdTencentAction.isAvailableByJs
import uts.sdk.modules.brainjdTencentAction.logActionByJs
import uts.sdk.modules.brainjdTencentAction.startByJs

@RunWith(RobolectricTestRunner::class)
class TencentActionTest {
    @Test
    fun unavailableOnAndroidByDesign() {
        // These calls run first so the checks below show the module stays unavailable even after
        // setup.
        initSdkByJs("1100", "secret")
        startByJs()
        logActionByJs("PURCHASE", UTSJSONObject())
        assertFalse(isAvailableByJs())
        assertEquals("{}", getIdsJsonByJs())
        assertEquals("{}", activationStateJsonByJs())
    }
}
