package com.renrorel.coterie.space

import androidx.appcompat.app.AppCompatDelegate
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.coterie.setting.SettingDarkModeActivity
import com.renrorel.coterie.utils.ThemeManager
import com.renrorel.coterie.utils.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dark mode setting (the me tab opens it). It recreates every screen that is open, so it runs
 * in a class of its own, with no screens left from other tests. */
@RunWith(RobolectricTestRunner::class)
class DarkModeTest {

    @Test
    fun darkModeIsChosenInItsSettings() {
        val screen = SpaceKit.launch { SettingDarkModeActivity.start(it, "") }
        SpaceKit.click(screen, SpaceKit.app.getString(R.string.dark_mode_always_on))
        assertEquals(ThemeMode.MODE_ALWAYS_ON, ThemeManager.of(SpaceKit.app).mode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
