package com.renrorel.coterie.ui.editor

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.service.UploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopicEditorTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun aTopicWrittenInTheEditorIsPublishedToTheSpace() {
        AppScreens.loginAsMia()
        val books = Coterie().apply { identifier = "books"; name = "Reading Circle" }
        NewEditorActivity.launchEditor(app, "TOPIC_EDITOR", books)
        // the editor's link reaches it through the manifest
        val intent = shadowOf(app).nextStartedActivity
        intent.setClassName(app, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val editor = AppScreens.open(NewEditorActivity::class.java, intent)

        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.titleView.setText("Autumn list")
        rich.allViews.filterIsInstance<KoalaEditTextView>().first().setText("Three short novels.")
        AppScreens.idle()
        editor.findViewById<View>(R.id.publish).performClick()
        AppScreens.waitFor("the editor to close") { editor.isFinishing }

        // the editor leaves the topic to the upload service, which posts it
        Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        AppScreens.waitFor("the topic on the server") { synchronized(store) { store.topics.any { it.string("space") == "books" && it.string("author") == "u1" } } }
        val topic = synchronized(store) { store.topics.last { it.string("space") == "books" } }
        assertEquals("Autumn list", topic.string("title"))
        assertTrue(topic.get("content").toString().contains("Three short novels."))
    }
}
