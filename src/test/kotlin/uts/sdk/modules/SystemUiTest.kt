/*
 * Checks that the navigation bar theme module sets the bar colour and the light navigation bar
 * flag on the window of the Activity held by UTSAndroid, and returns false when there is no
 * Activity.
 */
package uts.sdk.modules

import android.app.Activity
import android.graphics.Color
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.brainjdSystemUi.setSystemNavigationBarThemeByJs

@RunWith(RobolectricTestRunner::class)
class SystemUiTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val window = activity.window

    @Before
    fun host() {
        UTSAndroid.activity = activity
    }

    @After
    fun reset() {
        UTSAndroid.activity = null
    }

    /**
     * Keeps only the light navigation bar bit: 0 means light icons on a dark bar.
     */
    private fun lightNavigation() = window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_NAVIGATION_BARS

    @Test
    fun nightGivesDarkBarWithLightIcons() {
        // The flag is set first so the test shows that night clears it.
        window.insetsController!!.setSystemBarsAppearance(APPEARANCE_LIGHT_NAVIGATION_BARS, APPEARANCE_LIGHT_NAVIGATION_BARS)
        assertTrue(setSystemNavigationBarThemeByJs("night"))
        assertEquals(Color.parseColor("#131721"), window.navigationBarColor)
        assertEquals(0, lightNavigation())
    }

    @Test
    fun otherWordsGiveDayBarWithDarkIcons() {
        // Any word other than "night" gives the day colour and sets the flag.
        assertTrue(setSystemNavigationBarThemeByJs("day"))
        assertEquals(Color.parseColor("#F3EADF"), window.navigationBarColor)
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, lightNavigation())
    }

    @Test
    fun withoutActivityReturnsFalse() {
        UTSAndroid.activity = null
        assertFalse(setSystemNavigationBarThemeByJs("night"))
    }
}
