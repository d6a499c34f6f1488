package com.renrorel.coterie.ui.editor

import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.row
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.shows
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.service.ActivityLauncher
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.ui.service.UploadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.reactivex.schedulers.Schedulers
import org.junit.BeforeClass
import kotlin.concurrent.thread
import org.junit.Test
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.PickPhotoActivity
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The topic editor (NewEditorActivity), opened from the space feed's publish button. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Runs the upload service the editor started, as Android would. */
    private fun runUpload(from: NewEditorActivity) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, intent.component?.className)
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
    }

    /** The area row opens the area list, whose row picks [area] for the post. */
    private fun chooseArea(editor: NewEditorActivity, area: String) {
        editor.findViewById<View>(R.id.editorTitlePartition).performClick()
        val areas = open(AreaListActivity::class.java, shadowOf(app).nextStartedActivity)
        waitFor("the areas") { row(areas.window.decorView, area) != null }
        row(areas.window.decorView, area)!!.performClick()
        waitFor("the area on the editor") { areas.isFinishing && shows(editor, area) }
    }

    private fun publish(editor: NewEditorActivity) {
        editor.findViewById<View>(R.id.publish).performClick()
        waitFor("the editor to close") { editor.isFinishing }
        runUpload(editor)
    }

    private fun topicTitled(title: String): JsonObject {
        waitFor("the topic on the server") { LocalServer.store.topics.any { it.string("title") == title } }
        return LocalServer.store.topics.first { it.string("title") == title }
    }

    @Test
    fun publishesATopicWithItsTitleLabelAndArea() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.titleView.setText("First beans")
        rich.insertText("Sown on Sunday.")
        // a title and some text: the publish button answers
        waitFor("publish enabled") { editor.findViewById<View>(R.id.publish).isEnabled }
        chooseArea(editor, "Charcoal")
        // the area's detail comes back and its labels load once more: the label is chosen on the list that stays
        waitFor("the area's detail") { com.renrorel.coterie.AreaCache.getArea("p9") != null }
        waitFor("the label chosen") {
            fun label() = row(editor.window.decorView, "Portraits")?.findViewById<View>(R.id.labelContain)
            label()?.takeIf { !it.isSelected }?.performClick()
            Thread.sleep(300)
            idle()
            label()?.isSelected == true
        }
        publish(editor)

        val topic = topicTitled("First beans")
        assertEquals("p9", topic.string("partition_id"))
        assertEquals("l9", topic.getAsJsonArray("labels")[0].asJsonObject.string("id"))
        assertTrue(topic.string("content")!!.contains("Sown on Sunday."))
    }

    @Test
    fun aVoteWrittenInTheEditorGoesUpWithTheTopic() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        editor.findViewById<KoalaRichEditorView>(R.id.editor).titleView.setText("Pencil or charcoal?")
        // as the more menu's vote cell starts it
        AddVoteActivity.start(editor, "studio")
        val write = shadowOf(app).nextStartedActivity
        val vote = open(AddVoteActivity::class.java, write)
        vote.findViewById<EditText>(R.id.voteTitle).setText("Which one?")
        val options = vote.findViewById<ViewGroup>(R.id.voteOptions)
        (options.getChildAt(0) as EditText).setText("Pencil")
        (options.getChildAt(1) as EditText).setText("Charcoal")
        vote.findViewById<View>(R.id.voteConfirm).performClick()
        shadowOf(editor).receiveResult(write, shadowOf(vote).resultCode, shadowOf(vote).resultIntent)
        assertEquals(1, editor.findViewById<KoalaRichEditorView>(R.id.editor).getVoteCount())
        chooseArea(editor, "Charcoal")
        publish(editor)

        val sent = topicTitled("Pencil or charcoal?").getAsJsonObject("vote")
        assertEquals("Which one?", sent.string("title"))
        assertEquals(listOf("Pencil", "Charcoal"), sent.getAsJsonArray("options").map { it.asJsonObject.string("name") })
    }

    @Test
    fun editingATopicChangesItOnTheServer() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        // as a topic card's edit action opens it
        NewEditorActivity.launchEditor(home, "TOPIC_EDITOR", CoterieStore.getCoterie("studio")?.space, holder = "t9")
        val editor = EditorScreens.startedEditor()
        val title = editor.findViewById<KoalaRichEditorView>(R.id.editor).titleView
        waitFor("the topic's title") { title.text.toString() == "Daily warm-up" }
        title.setText("Daily warm-up, day two")
        publish(editor)

        assertEquals("t9", topicTitled("Daily warm-up, day two").string("id"))
    }

    @Test
    fun aSpacesDraftComesBackInTheEditor() {
        // the draft the app keeps for the space (the feed's upload menu turns a failed upload into one)
        thread {
            TopicEditorRepository().saveDraftTopic(DraftTopic().apply { groupId = "studio"; content = "<p>Half a sketch.</p>"; type = "1" })
        }.join()
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        waitFor("the draft's text") { shows(editor, "Half a sketch.") }
        thread { TopicEditorRepository().deleteDraftTopic(DraftTopic().apply { groupId = "studio" }) }.join()
    }

    @Test
    fun aRefusedUploadIsKeptForAnotherTry() {
        val repository = TopicEditorRepository()
        // a topic left for a space the server doesn't know
        thread { repository.saveUploadTopic(UploadTopic().apply { groupId = "gone"; title = "Lost"; content = "<p>x</p>"; isUpload = 2 }) }.join()
        EditorScreens.openSpace("studio", "Sketch Studio")
        ActivityLauncher.start(app, "gone")
        Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("the upload to fail") { repository.getUploadTopic("gone").subscribeOn(Schedulers.io()).blockingGet().isUpload == 0 }
        assertTrue(LocalServer.store.topics.none { it.string("title") == "Lost" })
    }

    @Test
    fun aPunchNoteWrittenInTheEditorChecksIn() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        // as the check-in calendar opens it for today
        NewEditorActivity.launchEditor(home, "PUNCH_EDITOR", CoterieStore.getCoterie("studio")?.space,
            activity = SpaceActivity().apply { id = "a9" }, model = TypeEditorExtModel(activityId = "a9"))
        val editor = EditorScreens.startedEditor()
        editor.findViewById<KoalaRichEditorView>(R.id.editor).insertText("Three hands today.")
        // the check-in's rules come from the server first: the publish button waits for them
        val options = NewEditorActivity::class.java.getDeclaredField("mEditorOptionImpl").apply { isAccessible = true }
            .get(editor) as com.renrorel.coterie.ui.editor.info.EditorOptions
        waitFor("the check-in") { options.getSpaceActivityLiveData()?.value != null }
        editor.findViewById<View>(R.id.publish).performClick()
        waitFor("the editor to close") { editor.isFinishing }

        val note = LocalServer.store.topics.single { it.string("activity_id") == "a9" }
        assertTrue(note.string("content")!!.contains("Three hands today."))
    }

    @Test
    fun aPickedPhotoGoesUpToTheFileStoreWithTheTopic() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        editor.findViewById<KoalaRichEditorView>(R.id.editor).titleView.setText("A still life")
        val photo = File(app.cacheDir, "pear.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // as the editor's image button starts the picker, and the picker answers
        PickPhotoActivity.launch(editor, "studio", PhotoPicker.photoRequestCode)
        shadowOf(editor).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra(PhotoPicker.photosKey, arrayListOf(photo.path)))
        assertEquals(1, editor.findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
        chooseArea(editor, "Charcoal")
        publish(editor)

        // the topic holds the image at the url the file store serves its bytes at
        val topic = topicTitled("A still life")
        assertTrue(topic.string("content")!!.contains("<attachment type=\"image\" id=\"0\"/>"))
        val url = topic.getAsJsonObject("attachments").getAsJsonObject("images").getAsJsonObject("0").string("url")!!
        assertEquals(photo.length().toInt(), LocalServer.store.file(java.net.URI(url).path.trim('/'))?.size)
    }

    @Test
    fun aDaysThemeWrittenInThePunchThemeEditorGoesUp() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        val today = com.renrorel.coterie.extension.DateUtils.formatDate(System.currentTimeMillis())
        // as the day's subject list opens it for today
        EditorPThemeActivity.start(home, typeEditorExtModel = TypeEditorExtModel(activityId = "a9", targetDate = today),
            coterie = CoterieStore.getCoterie("studio")?.space)
        val theme = open(EditorPThemeActivity::class.java, shadowOf(app).nextStartedActivity)
        val rich = theme.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.extView!!.titleView.setText("Hands")
        rich.insertText("Draw your own left hand.")
        theme.findViewById<View>(R.id.publish).performClick()
        waitFor("the theme to close") { theme.isFinishing }

        val subject = LocalServer.store.spaces["studio"]!!.getAsJsonArray("activities")[0].asJsonObject.getAsJsonArray("subjects")[0].asJsonObject
        assertEquals("Hands", subject.string("subjectTitle"))
        assertEquals(today, subject.string("subjectDate"))
        assertTrue(subject.string("subjectText")!!.contains("Draw your own left hand."))
    }
}
