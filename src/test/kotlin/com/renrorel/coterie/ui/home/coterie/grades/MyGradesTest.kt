package com.renrorel.coterie.ui.home.coterie.grades

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.utils.IntentKeys
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My grades in a space: the level reached by the experience the server counts. */
@RunWith(RobolectricTestRunner::class)
class MyGradesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun showsMyLevelAndExperience() {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        val grades = open(MyGradesActivity::class.java, Intent(app, MyGradesActivity::class.java)
            .putExtra(IntentKeys.identifier, "garden"))
        waitFor("Mia's level") { shows(grades, "Gardener") && shows(grades, "120") }
    }
}
