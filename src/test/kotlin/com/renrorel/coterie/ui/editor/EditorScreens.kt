package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.ui.tap
import android.Manifest
import android.content.Intent
import android.view.View
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.shows
import com.renrorel.coterie.ui.AppScreens.waitFor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the editor tests share: the editor opened as the app opens it. */
object EditorScreens {

    /** Leo (the seed's studio admin) logs in on the password screen. */
    private fun loginAsLeo() {
        val screen = AppScreens.passwordLogin("13800000002", "secret2")
        waitFor("login") { screen.isFinishing }
    }

    /** Leo logged in, home showing space [identifier] once it shows [name]. */
    fun openSpace(identifier: String, name: String): NewHomeActivity {
        loginAsLeo()
        // what the editor's media buttons ask for, as granted by the user
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        while (shadowOf(app).nextStartedActivity != null) Unit
        NewHomeActivity.openSpace(home.get(), Coterie().apply { this.identifier = identifier })
        home.newIntent(shadowOf(app).nextStartedActivity)
        // the space's detail is in: its name shows and the publish button answers
        waitFor("the space") { shows(home.get(), name) && home.get().findViewById<View>(R.id.fab)?.hasOnClickListeners() == true }
        return home.get()
    }

    /** The editor the app started. */
    fun startedEditor(): NewEditorActivity {
        var editor: Intent? = null
        waitFor("the editor") { shadowOf(app).nextStartedActivity?.also { editor = it } != null }
        return open(NewEditorActivity::class.java, editor!!)
    }

    /** Leo opens [identifier] in home and taps the feed's publish button: the editor it starts. */
    fun openEditorFromFeed(identifier: String, name: String): NewEditorActivity {
        openSpace(identifier, name).findViewById<View>(R.id.fab).tap()
        return startedEditor()
    }
}
