package com.renrorel.coterie.ui.home.coterie.search

import android.content.Intent
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.utils.Param
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search in a space (CoterieSearchActivity, as the space home opens it): labels and topics. */
@RunWith(RobolectricTestRunner::class)
class CoterieSearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun search(keyword: String): CoterieSearchActivity {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, CoterieSearchActivity::class.java)
            .putExtra("type", CoterieSearchActivity.labelType).putExtra(Param.IDENTIFIER, "garden")
        val screen = open(CoterieSearchActivity::class.java, intent)
        screen.findViewById<EditText>(R.id.searchEdit).setText(keyword)
        return screen
    }

    @Test
    fun aFoundLabelOpensItsTopics() {
        val screen = search("Question")
        waitFor("the label found") { row(screen, "Questions") != null }
        row(screen, "Questions")!!.performClick()
        assertEquals(NormalLabelTopicActivity::class.java.name, started(screen)!!.component!!.className)
    }
}
