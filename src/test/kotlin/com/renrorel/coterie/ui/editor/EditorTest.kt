package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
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
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.widget.card.CardScreens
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

    /** A late answer of one test's screens would land in the next one's (its space then failed to show). */
    @org.junit.After
    fun settle() = LocalServer.settle()

    /** Runs the upload service the editor started, as Android would. */
    private fun runUpload(from: NewEditorActivity) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, intent.component?.className)
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
    }

    /** The area row opens the area list, whose row picks [area] for the post. */
    private fun chooseArea(editor: NewEditorActivity, area: String) {
        editor.findViewById<View>(R.id.editorTitlePartition).tap()
        val areas = open(AreaListActivity::class.java, shadowOf(app).nextStartedActivity)
        waitFor("the areas") { row(areas.window.decorView, area) != null }
        row(areas.window.decorView, area)!!.tap()
        waitFor("the area on the editor") { areas.isFinishing && shows(editor, area) }
    }

    private fun publish(editor: NewEditorActivity) {
        waitFor("publish enabled") { editor.findViewById<View>(R.id.publish).isEnabled }
        editor.findViewById<View>(R.id.publish).tap()
        waitFor("the editor to close") { editor.isFinishing }
        runUpload(editor)
    }

    private fun topicTitled(title: String): JsonObject {
        waitFor("the topic on the server") { synchronized(LocalServer.store) { LocalServer.store.topics.any { it.string("title") == title } } }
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
        // (opened from the feed's All tab, the editor preselects no label)
        waitFor("the area's detail") { com.renrorel.coterie.AreaCache.getArea("p9") != null }
        LocalServer.settle()
        waitFor("the label chosen") {
            fun label() = row(editor.window.decorView, "Portraits")?.findViewById<View>(R.id.labelContain)
            label()?.takeIf { !it.isSelected }?.tap()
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
        // publish takes a topic with words (resetTopicTitleStatus)
        editor.findViewById<KoalaRichEditorView>(R.id.editor).apply { titleView.setText("Pencil or charcoal?"); insertText("Vote below.") }
        // as the more menu's vote cell starts it
        AddVoteActivity.start(editor, "studio")
        val write = shadowOf(app).nextStartedActivity
        val vote = open(AddVoteActivity::class.java, write)
        vote.findViewById<EditText>(R.id.voteTitle).setText("Which one?")
        val options = vote.findViewById<ViewGroup>(R.id.voteOptions)
        (options.getChildAt(0) as EditText).setText("Pencil")
        (options.getChildAt(1) as EditText).setText("Charcoal")
        vote.findViewById<View>(R.id.voteConfirm).tap()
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
        // the punch button reads the check-in's rules, which come from the server first
        val options = NewEditorActivity::class.java.getDeclaredField("mEditorOptionImpl").apply { isAccessible = true }
        waitFor("the check-in") { (options.get(editor) as EditorOptions).spaceActivityLive?.value != null }
        editor.findViewById<View>(R.id.publish).tap()
        waitFor("the editor to close") { editor.isFinishing }

        val note = LocalServer.store.topics.single { it.string("activity_id") == "a9" }
        assertTrue(note.string("content")!!.contains("Three hands today."))
    }

    /** The check-in editor's audio button records (AudioController): the recording goes in as an audio block, whose menu deletes it. */
    @Test
    fun aRecordingGoesInAndItsMenuDeletesIt() {
        val editor = recordInTheCheckInEditor { it.getButton(android.content.DialogInterface.BUTTON_POSITIVE).tap() }
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        blockMenu(editor, rich.allAudioViews.single(), R.string.delete)
        assertEquals(0, rich.getAudioCount())
    }

    /** Closing the recording dialog with back, not its finish button, also ends the recording and puts it in. */
    @Test
    fun aRecordingClosedWithBackGoesIn() {
        recordInTheCheckInEditor { it.onBackPressed() }
    }

    /** Records in the check-in editor and closes the recording dialog by [close]; the editor, once the recording is in. */
    private fun recordInTheCheckInEditor(close: (android.app.AlertDialog) -> Unit): NewEditorActivity {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        NewEditorActivity.launchEditor(home, "PUNCH_EDITOR", CoterieStore.getCoterie("studio")?.space,
            activity = SpaceActivity().apply { id = "a9" }, model = TypeEditorExtModel(activityId = "a9"))
        val editor = EditorScreens.startedEditor()
        editor.findViewById<View>(R.id.audio_contain).tap()
        waitFor("the recording dialog") { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val record = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        // what the microphone gives the recorder's file (Robolectric's recorder writes none)
        val recorder = com.github.piasy.rxandroidaudio.AudioRecorder.getInstance().let { r ->
            r.javaClass.getDeclaredField("recorder").apply { isAccessible = true }.get(r) as android.media.MediaRecorder
        }
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(64))
        close(record)
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        waitFor("the recording in the editor") { rich.getAudioCount() == 1 }
        return editor
    }

    /** A photo picked for [editor], as the editor's image button starts the picker and the picker answers. */
    private fun pickPhoto(editor: NewEditorActivity, name: String): File {
        val photo = File(app.cacheDir, name)
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        PickPhotoActivity.launch(editor, "studio", PhotoPicker.photoRequestCode)
        shadowOf(editor).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra(PhotoPicker.photosKey, arrayListOf(photo.path)))
        assertEquals(1, editor.findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
        return photo
    }

    @Test
    fun aPickedPhotoGoesUpToTheFileStoreWithTheTopic() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        editor.findViewById<KoalaRichEditorView>(R.id.editor).apply { titleView.setText("A still life"); insertText("Pears.") }
        val photo = pickPhoto(editor, "pear.png")
        chooseArea(editor, "Charcoal")
        publish(editor)

        // the topic holds the image at the url the file store serves its bytes at
        val topic = topicTitled("A still life")
        assertTrue(topic.string("content")!!.contains("<attachment type=\"image\" id=\"0\"/>"))
        val url = topic.getAsJsonObject("attachments").getAsJsonObject("images").getAsJsonObject("0").string("url")!!
        assertEquals(photo.length().toInt(), LocalServer.store.file(java.net.URI(url).path.trim('/'))?.size)
    }

    /** A photo file for the upload presenters, as the editor's blocks hold it. */
    private fun photoFile(name: String): com.renrorel.coterie.ui.editor.main.FileData {
        val photo = File(app.cacheDir, name)
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return com.renrorel.coterie.ui.editor.main.FileData().apply { filePath = photo.path; fileName = photo.name }
    }

    private fun storedSize(file: com.renrorel.coterie.ui.editor.main.FileData) =
        LocalServer.store.file(java.net.URI(file.fileUrl).path.trim('/'))?.size

    /** The live editor (as a live's page opens it) uploads its files (FileUploadPresenter): done once each is up. */
    @Test
    fun theLiveEditorsFilesAreUpWhenItIsDone() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        NewEditorActivity.launchLiveEditor(home, "studio", 1)
        val editor = EditorScreens.startedEditor()
        val options = NewEditorActivity::class.java.getDeclaredField("mEditorOptionImpl").apply { isAccessible = true }
        val uploader = options.get(editor) as com.renrorel.coterie.ui.editor.info.FileUploadPresenter
        val file = photoFile("stage.png")
        var done = false
        // the loading shown stays up for the one done to end, as its caller does
        uploader.onUploadDone = { done = true; editor.showLoadingDefault(false) }
        uploader.uploadFiles(listOf(file), io.reactivex.Observable.empty(), io.reactivex.Observable.empty())
        waitFor("the upload to be done") { done }
        assertEquals(File(file.filePath).length().toInt(), storedSize(file))
    }

    /** The subject editor's presenter (EditorPresenter) uploads each of its files, one after another. */
    @Test
    fun theSubjectEditorUploadsEachFile() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        NewEditorActivity.launchLiveEditor(home, "studio", 1)
        val uploader = com.renrorel.coterie.ui.editor.info.EditorPresenter(EditorScreens.startedEditor())
        val files = listOf(photoFile("left.png"), photoFile("right.png"))
        uploader.uploadFiles(files, io.reactivex.Observable.empty(), io.reactivex.Observable.empty())
        waitFor("both files up") { files.all { it.fileUrl != null && storedSize(it) != null } }
    }

    /** The live editor's uploader (FileUploadPresenter), as a live's page opens the editor. */
    private fun liveUploader(): com.renrorel.coterie.ui.editor.info.FileUploadPresenter {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        NewEditorActivity.launchLiveEditor(home, "studio", 1)
        val options = NewEditorActivity::class.java.getDeclaredField("mEditorOptionImpl").apply { isAccessible = true }
        return options.get(EditorScreens.startedEditor()) as com.renrorel.coterie.ui.editor.info.FileUploadPresenter
    }

    /** A video of the live editor that fails to go up (its file gone from the phone) gets no address nor video id. */
    @Test
    fun theLiveEditorsVideoThatFailsToGoUpGetsNoAddress() {
        val uploader = liveUploader()
        val gone = com.renrorel.coterie.ui.editor.main.FileData().apply { type = 2; filePath = File(app.cacheDir, "gone.mp4").path; fileName = "gone"; fileExtension = ".mp4" }
        val next = photoFile("after-video.png")
        uploader.uploadFiles(listOf(gone, next), io.reactivex.Observable.empty(), io.reactivex.Observable.empty())
        // the files go up one after another: once the next one is up, the video has been tried
        waitFor("the next file up") { next.fileUrl != null && storedSize(next) != null }
        assertEquals(null, gone.fileUrl)
        assertEquals(null, gone.videoId)
    }

    /** A file of the live editor that fails to go up (gone from the phone) gets no address in the file store. */
    @Test
    fun theLiveEditorsFileThatFailsToGoUpGetsNoAddress() {
        val uploader = liveUploader()
        val gone = photoFile("gone.png").apply { File(filePath).delete() }
        val next = photoFile("after-file.png")
        uploader.uploadFiles(listOf(gone, next), io.reactivex.Observable.empty(), io.reactivex.Observable.empty())
        waitFor("the next file up") { next.fileUrl != null && storedSize(next) != null }
        assertEquals(null, gone.fileUrl)
    }

    /** The check-in editor opens with its font menu put away: the font button's first tap brings it out. */
    @Test
    fun theCheckInEditorsFontButtonFirstBringsTheFontMenuOut() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        NewEditorActivity.launchEditor(home, "PUNCH_EDITOR", CoterieStore.getCoterie("studio")?.space,
            activity = SpaceActivity().apply { id = "a9" }, model = TypeEditorExtModel(activityId = "a9"))
        val editor = EditorScreens.startedEditor()
        editor.findViewById<View>(R.id.font_icon_container).tap()
        assertTrue(editor.findViewById<View>(R.id.font_text).isShown)
    }

    /** The theme editor opens with its font menu put away too: the font button's first tap brings it out. */
    @Test
    fun theThemeEditorsFontButtonFirstBringsTheFontMenuOut() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        EditorPThemeActivity.start(home, typeEditorExtModel = TypeEditorExtModel(activityId = "a9", targetDate = "2030-01-09"),
            coterie = CoterieStore.getCoterie("studio")?.space)
        val theme = open(EditorPThemeActivity::class.java, shadowOf(app).nextStartedActivity)
        theme.findViewById<View>(R.id.font_icon_container).tap()
        assertTrue(theme.findViewById<View>(R.id.font_text).isShown)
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
        theme.findViewById<View>(R.id.publish).tap()
        waitFor("the theme to close") { theme.isFinishing }

        val subject = LocalServer.store.spaces["studio"]!!.getAsJsonArray("activities")[0].asJsonObject.getAsJsonArray("subjects")
            .map { it.asJsonObject }.single { it.string("subjectTitle") == "Hands" }
        assertEquals(today, subject.string("subjectDate"))
        assertTrue(subject.string("subjectText")!!.contains("Draw your own left hand."))
    }

    /** A day's theme edited (as the day's subject menu's edit opens the theme editor on it): its text comes in, the change replaces it. */
    @Test
    fun anEditedThemeReplacesItsSubject() {
        val feet = JsonObject().apply {
            addProperty("id", "s9"); addProperty("activityId", "a9"); addProperty("subjectTitle", "Feet")
            addProperty("subjectText", "<p>Draw a foot.</p>"); addProperty("subjectDate", "2030-02-01"); addProperty("subjectStatus", 1)
        }
        val sketching = LocalServer.store.spaces["studio"]!!.getAsJsonArray("activities")[0].asJsonObject
        if (!sketching.has("subjects")) sketching.add("subjects", com.google.gson.JsonArray())
        sketching.getAsJsonArray("subjects").add(feet)
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        EditorPThemeActivity.start(home, typeEditorExtModel = TypeEditorExtModel("a9", subjectID = "s9", title = "Feet", targetDate = "2030-02-01"),
            coterie = CoterieStore.getCoterie("studio")?.space)
        val theme = open(EditorPThemeActivity::class.java, shadowOf(app).nextStartedActivity)
        val rich = theme.findViewById<KoalaRichEditorView>(R.id.editor)
        // the theme's title above its text, as the subject has them
        waitFor("the subject's text") { rich.getDesc().contains("Draw a foot.") && rich.getEditThemeTitle() == "Feet" }
        rich.insertText(" Then the other one.")
        theme.findViewById<View>(R.id.publish).tap()
        waitFor("the theme to close") { theme.isFinishing }

        assertTrue(feet.string("subjectText")!!.contains("Then the other one."))
        assertEquals("Feet", feet.string("subjectTitle"))
    }

    /** The punch theme editor's video button (AddVideoUrlActivity): the page given is loaded, the server finds its video, the theme holds it. */
    @Test
    fun aVideoPagesVideoGoesIntoTheTheme() {
        LocalServer.store.files["pages/hands.html"] =
            """<html><head><meta property="og:video" content="https://v.example/hands.mp4"><title>Hands</title></head></html>""".toByteArray()
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        EditorPThemeActivity.start(home, typeEditorExtModel = TypeEditorExtModel(activityId = "a9", targetDate = "2030-01-07"),
            coterie = CoterieStore.getCoterie("studio")?.space)
        val theme = open(EditorPThemeActivity::class.java, shadowOf(app).nextStartedActivity)
        theme.findViewById<View>(R.id.video_contain).tap()
        val ask = shadowOf(app).nextStartedActivity
        val add = open(AddVideoUrlActivity::class.java, ask)
        add.findViewById<EditText>(R.id.urlInput).setText(System.getProperty("coterie.server") + "pages/hands.html")
        add.findViewById<View>(R.id.urlConfirm).tap()
        waitFor("the page's video") { add.isFinishing }
        shadowOf(theme).receiveResult(ask, shadowOf(add).resultCode, shadowOf(add).resultIntent)

        assertTrue(theme.findViewById<KoalaRichEditorView>(R.id.editor).content.contains("https://v.example/hands.mp4"))
    }

    /** The punch theme editor's link button (AddLinkUrlActivity): the address and words given go into the theme. */
    @Test
    fun aLinkGivenInItsScreenGoesIntoTheTheme() {
        val home = EditorScreens.openSpace("studio", "Sketch Studio")
        EditorPThemeActivity.start(home, typeEditorExtModel = TypeEditorExtModel(activityId = "a9", targetDate = "2030-01-08"),
            coterie = CoterieStore.getCoterie("studio")?.space)
        val theme = open(EditorPThemeActivity::class.java, shadowOf(app).nextStartedActivity)
        theme.findViewById<View>(R.id.link_container).tap()
        val ask = shadowOf(app).nextStartedActivity
        val add = open(AddLinkUrlActivity::class.java, ask)
        add.findViewById<EditText>(R.id.urlInput).setText("https://example.org/hands")
        add.findViewById<EditText>(R.id.urlText).setText("Hand studies")
        add.findViewById<View>(R.id.urlConfirm).tap()
        shadowOf(theme).receiveResult(ask, shadowOf(add).resultCode, shadowOf(add).resultIntent)

        val html = theme.findViewById<KoalaRichEditorView>(R.id.editor).content
        assertTrue(html, html.contains("https://example.org/hands") && html.contains("Hand studies"))
    }

    /** The link's screen the editor started, answered with [url] (kept when null) and [words]; the editor gets its answer. */
    private fun giveLink(editor: NewEditorActivity, url: String?, words: String): AddLinkUrlActivity {
        val ask = shadowOf(editor).nextStartedActivity
        val add = open(AddLinkUrlActivity::class.java, ask)
        url?.let { add.findViewById<EditText>(R.id.urlInput).setText(it) }
        add.findViewById<EditText>(R.id.urlText).setText(words)
        add.findViewById<View>(R.id.urlConfirm).tap()
        shadowOf(editor).receiveResult(ask, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        return add
    }

    /** Taps [block] in the editor and the entry [entry] of the menu it opens; waits for the menu to close. */
    private fun blockMenu(editor: NewEditorActivity, block: View, entry: Int) {
        // the more grid, when open, is closed first (its button again), as a user does to see the editor's blocks
        if (editor.findViewById<View>(R.id.recycleMore).isShown) editor.findViewById<View>(R.id.more_container).tap()
        // a vote's or goods' tap within a second of another tap is dropped (LogUtils.isFastClick): tapped until its menu shows
        waitFor("the block's menu") {
            // a block just put in is tapped once it is laid out
            if (CardScreens.dialog(editor) == null && block.isLaidOut) { block.scrolledTo().tap(); idle() }
            CardScreens.dialog(editor) != null
        }
        CardScreens.choose(editor, editor.getString(entry))
        waitFor("the menu closed") { CardScreens.dialog(editor) == null }
    }

    /** A link block's menu (a tap on the block): edit opens the link's screen on its address and rewords it, delete takes it out. */
    @Test
    fun aLinkBlocksMenuEditsAndDeletesIt() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        editor.findViewById<View>(R.id.link_container).tap()
        giveLink(editor, "https://example.org/beans", "Beans")
        val block = rich.allViews.filterIsInstance<com.renrorel.coterie.ui.editor.main.KoalaLinkView>().single()

        blockMenu(editor, block, R.string.edit)
        val edit = giveLink(editor, null, "Bean rows")
        assertEquals("https://example.org/beans", edit.findViewById<EditText>(R.id.urlInput).text.toString())
        assertEquals("Bean rows", block.linkData.title)

        blockMenu(editor, block, R.string.delete)
        assertEquals(0, rich.getLinkCardCount())
    }

    /** A file picked through the more menu's file cell: its block in the editor. */
    private fun pickFile(editor: NewEditorActivity): View {
        val notes = File(app.cacheDir, "rows.txt").apply { writeText("Rows of beans.") }
        editor.findViewById<View>(R.id.more_container).tap()
        val grid = editor.findViewById<View>(R.id.recycleMore)
        waitFor("the more menu") { grid.isShown && row(grid, editor.getString(R.string.editor_file)) != null }
        CardScreens.tap(grid, editor.getString(R.string.editor_file))
        val pick = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(notes)))
        return editor.findViewById<KoalaRichEditorView>(R.id.editor).allViews.filterIsInstance<com.renrorel.coterie.ui.editor.main.KoalaFileView>().single()
    }

    /** A file block's menu (a tap on the block): the file picked through the more menu's file cell is deleted. */
    @Test
    fun aFileBlocksMenuDeletesIt() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        blockMenu(editor, pickFile(editor), R.string.delete_file)
        assertEquals(0, editor.findViewById<KoalaRichEditorView>(R.id.editor).getFileCount())
    }

    /** A block menu's "change order": the editor sorts, and a block dragged over the one above takes its place; OK ends it. */
    @Test
    fun aBlockDraggedInSortModeMovesUp() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        // Done (publish) ends the sorting once the topic holds a title and words (refreshPublishState, as a block goes in)
        rich.apply { titleView.setText("Bean plan"); insertText("Bean rows.") }
        editor.findViewById<View>(R.id.link_container).tap()
        giveLink(editor, "https://example.org/beans", "Beans")
        val file = pickFile(editor)
        val link = rich.allViews.single { it is com.renrorel.coterie.ui.editor.main.KoalaLinkView }
        // the block put in second (where the cursor was) goes over the other
        val (upper, lower) = listOf(link, file).sortedBy { rich.allViews.indexOf(it) }

        blockMenu(editor, lower, R.string.modify_order)
        assertTrue(shows(editor, editor.getString(R.string.modify_order)))
        waitFor("the blocks laid out") { upper.height > 0 && lower.top > upper.top }
        val over = (upper.top - lower.top + upper.height / 2).toFloat()
        fun touch(action: Int, y: Float) = lower.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 5f, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 5f)
        touch(android.view.MotionEvent.ACTION_MOVE, over)
        touch(android.view.MotionEvent.ACTION_UP, over)
        assertTrue(rich.allViews.indexOf(lower) < rich.allViews.indexOf(upper))

        waitFor("publish enabled") { editor.findViewById<View>(R.id.publish).isEnabled }
        editor.findViewById<View>(R.id.publish).tap()
        waitFor("the sorting over") { !shows(editor, editor.getString(R.string.modify_order)) }
    }

    /** The more menu's goods cell opens the goods form (CreateGoodsActivity); the goods given go in as a goods block, which its menu deletes. */
    @Test
    fun goodsGivenInTheirFormGoIn() {
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        editor.findViewById<View>(R.id.more_container).tap()
        val grid = editor.findViewById<View>(R.id.recycleMore)
        // the cell shows once the server says the admin may sell in a post
        waitFor("the goods cell") { grid.isShown && row(grid, editor.getString(R.string.editor_font_menu_more_8)) != null }
        CardScreens.tap(grid, editor.getString(R.string.editor_font_menu_more_8))
        val ask = shadowOf(editor).nextStartedActivity
        val form = open(CreateGoodsActivity::class.java, ask)
        val fields = (form.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        (fields.getChildAt(0) as EditText).setText("Charcoal set")
        (fields.getChildAt(1) as EditText).setText("12")
        CardScreens.tap(fields, form.getString(R.string.confirm))
        shadowOf(editor).receiveResult(ask, shadowOf(form).resultCode, shadowOf(form).resultIntent)

        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        val goods = rich.allViews.filterIsInstance<com.renrorel.coterie.ui.editor.main.KoalaGoodsView>().single()
        assertTrue(com.renrorel.coterie.ui.AppScreens.texts(goods).any { "Charcoal set" in it })

        // the goods block's menu deletes it
        blockMenu(editor, goods, R.string.delete)
        assertEquals(0, rich.getGoodsCount())
    }

    /** The score editor the entry [entry] of the menu of the check-in note [note] (pond's feed) opens. */
    private fun scoreEditor(note: String, entry: Int): EditorPNScoreActivity {
        val home = CardScreens.feed("pond", note)
        CardScreens.tap(CardScreens.moreOf(home, note), home.getString(entry))
        var intent: Intent? = null
        waitFor("the score editor") { started(home)?.also { intent = it } != null }
        return open(EditorPNScoreActivity::class.java, intent!!)
    }

    /** On a phone whose trial recording comes out empty (a maker that blocks the microphone silently), the score's audio button asks to open the app's settings. */
    @Test
    fun aSilentMicrophoneAsksForTheSettings() {
        // a note of its own: another test scores pond's note
        val store = LocalServer.store
        store.topics.add(store.topics.first { it.string("id") == "t20" }.deepCopy().apply { addProperty("id", "t91"); addProperty("title", "One toad today"); remove("remarks") })
        val score = scoreEditor("One toad today", R.string.punch_comment_comment)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val maker = android.os.Build.MANUFACTURER
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build::class.java, "MANUFACTURER", "xiaomi")
        try {
            score.findViewById<View>(R.id.score_audio_contain).tap()
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build::class.java, "MANUFACTURER", maker)
        }
        waitFor("the question") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).tap()
        var settings: Intent? = null
        waitFor("the settings") { started(score)?.also { settings = it } != null }
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings!!.action)
    }

    /** A manager's score on a member's check-in note: the note's menu opens the score editor (EditorPNScoreActivity). */
    @Test
    fun aScoreGivenOnACheckInNoteGoesUp() {
        val score = scoreEditor("Three frogs today", R.string.punch_comment_comment)
        val rich = score.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.extView!!.ratingBar.rating = 4f
        rich.insertText("Well counted.")
        waitFor("publish enabled") { score.findViewById<View>(R.id.publish).isEnabled }
        score.findViewById<View>(R.id.publish).tap()
        waitFor("the score editor to close") { score.isFinishing }

        val remark = LocalServer.store.topics.first { it.string("id") == "t20" }.getAsJsonArray("remarks")[0].asJsonObject
        assertEquals(4, remark.get("score").asInt)
        assertEquals("Well counted.", remark.string("content"))
    }

    /** "Edit comment" on a note the manager has scored opens the score editor on that remark: the change replaces it. */
    @Test
    fun aGivenScoreIsChangedNotAddedTo() {
        val store = LocalServer.store
        store.topics.add(store.topics.first { it.string("id") == "t20" }.deepCopy().apply {
            addProperty("id", "t90"); addProperty("title", "Two newts today")
            add("remarks", com.google.gson.JsonArray().apply { add(JsonObject().apply {
                addProperty("id", "rm9"); addProperty("content", "Good."); addProperty("score", 3)
                add("user", store.memberJson("pond", "u1"))
            }) })
        })
        val score = scoreEditor("Two newts today", R.string.punch_comment_comment_edit)
        val rich = score.findViewById<KoalaRichEditorView>(R.id.editor)
        waitFor("the remark's text") { rich.recentFocusEdit?.text?.toString() == "Good." }
        rich.recentFocusEdit!!.setText("Very good.")
        waitFor("publish enabled") { score.findViewById<View>(R.id.publish).isEnabled }
        score.findViewById<View>(R.id.publish).tap()
        waitFor("the score editor to close") { score.isFinishing }

        val remarks = store.topics.first { it.string("id") == "t90" }.getAsJsonArray("remarks")
        assertEquals(listOf("Very good."), remarks.map { it.asJsonObject.string("content") })
    }

    /** The name row of a check-in's settings opens PunchNameActivity; the name written there goes up. */
    @Test
    fun aCheckInsNameIsRewritten() {
        com.renrorel.coterie.space.SpaceKit.logIn()
        val weeding = SpaceActivity().apply { id = "a1"; coterieId = "garden"; title = "Daily weeding" }
        val settings = com.renrorel.coterie.space.SpaceKit.launch {
            com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity.startActivity(it, "garden", weeding)
        }
        com.renrorel.coterie.space.SpaceKit.expect(settings, "Daily weeding")
        com.renrorel.coterie.space.SpaceKit.click(settings, "Daily weeding")
        val name = com.renrorel.coterie.space.SpaceKit.follow(settings)
        assertEquals(PunchNameActivity::class.java, name.javaClass)
        name.findViewById<EditText>(R.id.nameEdit).setText("Morning weeding")
        name.findViewById<View>(R.id.midDesc).tap()

        waitFor("the name on the server") {
            LocalServer.store.spaces["garden"]!!.getAsJsonArray("activities").map { it.asJsonObject }
                .first { it.string("id") == "a1" }.string("title") == "Morning weeding"
        }
        com.renrorel.coterie.space.SpaceKit.expect(settings, "Morning weeding")
    }
}
