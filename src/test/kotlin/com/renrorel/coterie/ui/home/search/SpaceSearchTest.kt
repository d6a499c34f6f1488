/*
 * Tests the search over all spaces. openFound logs Mia in, opens the search screen, types a key,
 * sends the search action, taps the found space card and returns the intent the app started. The
 * two tests differ only in the space they search for: for Garden Club that intent must open home,
 * while for River Walkers it must open a preview that shows the space's description. The local
 * server is started once for the class.
 */
package com.renrorel.coterie.ui.home.search

import com.renrorel.coterie.ui.tap
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search of all spaces (SearchActivity): a found space Mia is in opens in home. */
@RunWith(RobolectricTestRunner::class)
class SpaceSearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Searches [key] and taps the space card named [name]; returns the screen the app starts. */
    private fun openFound(key: String, name: String): Intent {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        val screen = open(SearchActivity::class.java, Intent(app, SearchActivity::class.java))
        // The keyboard's search action is sent right after the text, the way a user's search key
        // would send it.
        screen.findViewById<EditText>(R.id.searchEdit).apply { setText(key); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // Results come from the server, so the card is polled for by its name.
        waitFor("the space found") { row(screen, name) != null }
        row(screen, name)!!.tap()
        var intent: Intent? = null
        // The also block keeps the first non-null started intent; the space may open only after
        // the tap has returned.
        waitFor("the space to open") { started(screen)?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun aJoinedSpaceOpensInHome() {
        val intent = openFound("Garden", "Garden Club")
        // Only the class of the started screen is checked, not its extras.
        assertEquals(NewHomeActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun aSpaceNotJoinedOpensItsPreview() {
        val intent = openFound("River", "River Walkers")
        assertEquals(NewCoteriePreviewActivity::class.java.name, intent.component!!.className)
        // The preview is opened with the same intent, so it loads River Walkers and must show its
        // description.
        val preview = open(NewCoteriePreviewActivity::class.java, intent)
        waitFor("the space's description") { shows(preview, "Walks by the river") }
    }
}
