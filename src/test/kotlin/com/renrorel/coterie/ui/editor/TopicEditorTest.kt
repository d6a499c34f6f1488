/*
 * Robolectric tests that drive the topic editor through its own views while LocalServer stands in
 * for the backend, then read the server's store to see what arrived. Each test reaches an editor
 * by one of two routes: editor() opens it from the Reading Circle feed, and fromCardMenu opens it
 * from a pond card's more menu. The helpers opens, pickPhoto and leave then tap buttons and feed
 * results back into the editor. Publishing needs a fixed order: the editor finishes, then the test
 * starts the queued UploadService by hand, then it waits on LocalServer.store. Reads and writes of
 * that store sit in synchronized blocks.
 */
package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.ServerCase
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.shows
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.texts
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.coterie.ui.service.UploadService
import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.widget.card.CardScreens
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The topic editor a user opens from a space's publish button: its tool bar, typing and publishing, drafts, editing. */
@RunWith(RobolectricTestRunner::class)
class TopicEditorTest : ServerCase() {
    /**
     * Runs LocalServer.settle after every test, so server answers still pending from one test are
     * dealt with before the next test begins.
     */
    @After
    fun settle() = LocalServer.settle()

    /**
     * Gives a new editor each time it is called, opened as the books space's feed opens it; the
     * drafts test relies on this to reopen the editor three times.
     */
    private fun editor() = EditorScreens.openEditorFromFeed("books", "Reading Circle")

    /** The screen [button] of [editor] starts, once tapped. */
    private fun opens(editor: Activity, button: Int): Intent {
        // Robolectric records an activity start instead of running it, so started(editor) is
        // polled until the intent shows up.
        editor.findViewById<View>(button).tap()
        var intent: Intent? = null
        // The button's resource entry name goes into the wait text, so a timeout reports, for
        // example, "what image_container opens".
        waitFor("what ${editor.resources.getResourceEntryName(button)} opens") { started(editor)?.also { intent = it } != null }
        return intent!!
    }

    /** The image button's picker answers with a photo. */
    private fun pickPhoto(editor: NewEditorActivity) {
        // The picker answers with paths, so a real 4×4 PNG is written to the cache directory for
        // the editor to load.
        val photo = File(app.cacheDir, "page.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result goes back under the request the image button itself started, so the editor
        // sends it to its photo handling as it would after a real pick.
        shadowOf(editor).receiveResult(opens(editor, R.id.image_container), Activity.RESULT_OK,
            Intent().putExtra(PhotoPicker.photosKey, arrayListOf(photo.path)))
    }

    @Test
    fun theToolBarsButtonsOpenTheirScreens() {
        val editor = editor()
        // the title bar's one Cancel and Done, no word of another editor's
        val words = listOf(editor.getString(R.string.cancel), editor.getString(R.string.finish))
        // Only Cancel, Done and "Voice" survive the filter, so equality proves Cancel comes before
        // Done, each appears once, and no "Voice" label is shown.
        assertEquals(words, texts(editor.window.decorView).filter { it in words + "Voice" })
        assertEquals("PickPhotoActivity", CardScreens.screen(opens(editor, R.id.image_container)))
        assertEquals(AddVideoUrlActivity::class.java.name, opens(editor, R.id.video_contain).component?.className)
        // The file button hands off to the system's content chooser, so only the intent's action
        // is checked, not a class.
        assertEquals(Intent.ACTION_GET_CONTENT, opens(editor, R.id.file_container).action)
        assertEquals(AddLinkUrlActivity::class.java.name, opens(editor, R.id.link_container).component?.className)
        // The more button opens a grid inside the editor and starts no screen, so the test checks
        // that the grid is shown instead of an intent.
        editor.findViewById<View>(R.id.more_container).tap()
        waitFor("the more grid") { editor.findViewById<View>(R.id.recycleMore).isShown }
    }

    @Test
    fun aTitleBodyAndPictureArePublishedAndAnEmptyTopicIsNot() {
        val editor = editor()
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        val publish = editor.findViewById<View>(R.id.publish)
        // Checks that an editor with no title and no body cannot be published before anything is
        // typed.
        waitFor("publish disabled while empty") { !publish.isEnabled }
        rich.titleView.tap()
        rich.titleView.setText("Chapter one")
        // recentFocusEdit is the body field; it must be enabled before it can take the tap that
        // lets insertText land in it.
        assertTrue(rich.recentFocusEdit!!.isEnabled)
        rich.recentFocusEdit!!.tap()
        rich.insertText("A slow start.")
        pickPhoto(editor)
        // Both conditions are needed: the image has to be in the body before the publish state is
        // worth judging.
        waitFor("publish enabled") { rich.getImageCount() == 1 && publish.isEnabled }
        publish.tap()
        waitFor("the editor to close") { editor.isFinishing }
        // The finished editor leaves UploadService queued, and Robolectric does not run services.
        // The test builds the next started service and calls its start command itself, and that
        // call sends the topic.
        Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // The server writes to the store on its own thread, so each poll takes the store's lock.
        waitFor("the topic on the server") { synchronized(LocalServer.store) { LocalServer.store.topics.any { it.string("title") == "Chapter one" } } }
        val content = LocalServer.store.topics.first { it.string("title") == "Chapter one" }.string("content")!!
        // The content is the assertion's message, so a failure prints the whole body that was
        // sent.
        assertTrue(content, content.contains("A slow start.") && content.contains("<attachment type=\"image\""))
    }

    /**
     * Reads the books space's draft on the io scheduler and blocks for it. A draft with no content
     * gives "". Any error gives "none", and that is the value the dropped-draft step waits for.
     */
    private fun draft() = TopicEditorRepository().findDraftTopicByGroup("books").subscribeOn(Schedulers.io())
        .map { it.content ?: "" }.onErrorReturnItem("none").blockingGet()

    /** Back (the close button) on a topic with text asks whether to keep it as a draft. */
    private fun leave(editor: NewEditorActivity, answer: Int) {
        // The cancel button counts as going back; with text in the editor it brings up the
        // keep-or-drop menu instead of closing at once.
        editor.findViewById<View>(R.id.cancel).tap()
        waitFor("the draft menu") { CardScreens.dialog(editor) != null }
        CardScreens.choose(editor, editor.getString(answer))
        waitFor("the editor to close") { editor.isFinishing }
    }

    @Test
    fun anUnfinishedTopicIsOfferedAgainAndCanBeDropped() {
        // the app goes to the background with a topic half written: its saved state keeps it as the space's draft
        val first = editor()
        first.findViewById<KoalaRichEditorView>(R.id.editor).apply { titleView.setText("Bird list"); insertText("Notes for later.") }
        // Saving instance state is what stores the draft here, as it would when the app goes to
        // the background. No button is tapped.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(first, Bundle())
        // The draft is written asynchronously, so draft() is polled until it holds the body.
        waitFor("the draft kept") { "Notes for later." in draft() }
        // opened again, the draft is offered; what is added is kept through back's menu
        val again = editor()
        waitFor("the draft offered") { shows(again, "Notes for later.") }
        // The title has to come back with the body: the reopened editor restores both parts of the
        // draft.
        assertEquals("Bird list", again.findViewById<KoalaRichEditorView>(R.id.editor).titleView.text.toString())
        again.findViewById<KoalaRichEditorView>(R.id.editor).insertText(" And more.")
        // Keeping the draft through back's menu has to overwrite the stored draft with the added
        // text.
        leave(again, R.string.draft_save)
        waitFor("the draft saved") { "And more." in draft() }
        // the third time, back's menu drops it
        val third = editor()
        waitFor("the draft offered again") { shows(third, "And more.") }
        leave(third, R.string.draft_delete)
        // After the drop, the lookup fails, so draft() gives "none".
        waitFor("the draft dropped") { draft() == "none" }
    }

    @Test
    fun aDraftKeptThroughTheEditorsViewModelIsStored() {
        val kept = DraftTopic().apply { groupId = "tides"; title = "Tide tables"; content = "Low water at six." }
        // The view model's save is called on an io thread and blocked on, so the check below sees
        // the finished write.
        Completable.fromAction { TopicEditorViewModel().saveDraftTopic(kept) }.subscribeOn(Schedulers.io()).blockingAwait()
        // Reads the draft with findDraftTopic keyed by the "tides" group id set on the DraftTopic,
        // not with the group lookup that draft() uses.
        assertEquals("Low water at six.", TopicEditorRepository().findDraftTopic("tides").subscribeOn(Schedulers.io())
            .map { it.content }.onErrorReturnItem("none").blockingGet())
    }

    @Test
    fun editingATopicShowsItsBody() {
        // The pond card's edit item opens the editor with the existing topic, so the stored body
        // "No fishing." should show.
        val editor = fromCardMenu("Pond rules", R.string.edit_post, NewEditorActivity::class.java)
        waitFor("the topic's body") { shows(editor, "No fishing.") }
    }

    /** A body whose items sit in a list's tags comes into the editor as its items' words, no tag's pieces. */
    @Test
    fun editingATopicsListShowsItsItemsWithoutTheirTags() {
        // Keeps the seeded topic and its original body, so the finally block can put the body back
        // for later tests.
        val rules = synchronized(LocalServer.store) { LocalServer.store.topics.first { it.string("title") == "Pond rules" } }
        val body = rules.string("content")
        // Replaces the body with a two-item ordered list for this test only.
        synchronized(LocalServer.store) { rules.addProperty("content", "<ol><li>No fishing.</li><li>No boats.</li></ol>") }
        try {
            val editor = fromCardMenu("Pond rules", R.string.edit_post, NewEditorActivity::class.java)
            val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
            waitFor("the topic's items") { shows(editor, "No fishing.") && shows(editor, "No boats.") }
            // The list markup is gone: each item's text sits on its own line, joined by a newline.
            assertEquals("No fishing.\nNo boats.", rich.getDesc())
        } finally {
            synchronized(LocalServer.store) { rules.addProperty("content", body) }
        }
    }

    /** Photos picked together go into the topic in the order they were picked. */
    @Test
    fun photosPickedTogetherKeepTheirOrder() {
        val editor = editor()
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.recentFocusEdit!!.tap()
        // Writes two real PNG files; their paths keep the order first, second.
        val photos = listOf("first.png", "second.png").map { name ->
            File(app.cacheDir, name).apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
        }
        // ArrayList keeps that order in the picker's answer.
        shadowOf(editor).receiveResult(opens(editor, R.id.image_container), Activity.RESULT_OK,
            Intent().putExtra(PhotoPicker.photosKey, ArrayList(photos)))
        waitFor("both photos in") { rich.getImageCount() == 2 }
        // Walks the editor's views in layout order and compares each image view's file path with
        // the picked order.
        assertEquals(photos, rich.allViews.filterIsInstance<com.renrorel.coterie.ui.editor.main.KoalaImageView>().map { it.fileData.filePath })
    }

    /** A manager's score with a photo (EditorPNScoreActivity): the upload shows its progress, then the score goes up. */
    @Test
    fun aScoresPhotoUploadShowsItsProgress() {
        // The pond card's punch_comment_comment entry opens the score editor for the topic "Three
        // frogs today".
        val score = fromCardMenu("Three frogs today", R.string.punch_comment_comment, EditorPNScoreActivity::class.java)
        val rich = score.findViewById<KoalaRichEditorView>(R.id.editor)
        // Gives a rating of 5 through the editor's extra view before publishing.
        rich.extView!!.ratingBar.rating = 5f
        rich.insertText("Nice photo.")
        val photo = File(app.cacheDir, "frogs.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker is launched with photoRequestCode, so the result below reaches the editor's
        // photo handling even though the image button is not used.
        com.renrorel.coterie.ui.common.photopicker.PickPhotoActivity.launch(score, "pond", PhotoPicker.photoRequestCode)
        shadowOf(score).receiveResult(started(score)!!, Activity.RESULT_OK, Intent().putExtra(PhotoPicker.photosKey, arrayListOf(photo.path)))
        waitFor("publish enabled") { rich.getImageCount() == 1 && score.findViewById<View>(R.id.publish).isEnabled }
        score.findViewById<View>(R.id.publish).tap()

        // Checked right after the publish tap, while the upload is still running, by searching
        // every shown dialog's texts for "Uploading".
        assertTrue(ShadowDialog.getShownDialogs().any { d -> texts(d.window!!.decorView).any { "Uploading" in it } })
        waitFor("the score editor to close") { score.isFinishing }
        // Topic t20 in the store must end with at least one remark once the score editor has
        // closed.
        assertTrue(LocalServer.store.topics.first { it.string("id") == "t20" }.getAsJsonArray("remarks").size() > 0)
    }

    /** Mia's garden sells goods: the more grid's goods cell shows them in the goods panel; one picked goes into the topic through its form and up with it. */
    @Test
    fun goodsPickedInTheGoodsPanelArePublishedWithTheTopic() {
        val home = CardScreens.feed("garden", "Tomatoes in May")
        // as the garden's publish button opens it
        NewEditorActivity.launchEditor(home, "TOPIC_EDITOR", com.renrorel.coterie.CoterieStore.getCoterie("garden")?.space)
        val editor = EditorScreens.startedEditor()
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        rich.titleView.setText("Pots for sale")
        rich.insertText("Good for seedlings.")
        editor.findViewById<View>(R.id.more_container).tap()
        val grid = editor.findViewById<View>(R.id.recycleMore)
        val cell = editor.getString(R.string.editor_font_menu_more_8)
        // The goods cell must be laid out in the grid before it can be tapped.
        waitFor("the goods cell") { grid.isShown && com.renrorel.coterie.ui.AppScreens.row(grid, cell) != null }
        // the space's goods are in the panel once the server has answered
        val panel = NewEditorActivity::class.java.getDeclaredField("goodsDialogLazy").apply { isAccessible = true }
        // Reading .value builds the lazy ListDialog. A count above 0 means the server's goods list
        // has reached it.
        waitFor("the space's goods in the panel") { ((panel.get(editor) as Lazy<*>).value as com.renrorel.coterie.widget.dialog.ListDialog).itemCount > 0 }
        // Tapping the goods cell opens the panel, and the goods item is then chosen from it.
        CardScreens.tap(grid, cell)
        CardScreens.choose(editor, "Clay pot, 12 cm")
        val ask = started(editor)!!
        // Choosing goods starts CreateGoodsActivity; that form is opened from the recorded intent
        // and confirmed.
        val form = open(CreateGoodsActivity::class.java, ask)
        CardScreens.tap(form.findViewById(android.R.id.content), form.getString(R.string.confirm))
        // The form's result code and intent are passed back by hand, since Robolectric does not
        // link the two activities.
        shadowOf(editor).receiveResult(ask, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        assertEquals(1, rich.getGoodsCount())
        // the area (garden's areas are open), then publish
        editor.findViewById<View>(R.id.editorTitlePartition).tap()
        val areas = open(com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity::class.java, started(editor)!!)
        waitFor("the areas") { com.renrorel.coterie.ui.AppScreens.row(areas.window.decorView, "Vegetables") != null }
        com.renrorel.coterie.ui.AppScreens.row(areas.window.decorView, "Vegetables")!!.tap()
        waitFor("the area on the editor") { areas.isFinishing && shows(editor, "Vegetables") }
        editor.findViewById<View>(R.id.publish).tap()
        waitFor("the editor to close") { editor.isFinishing }
        // As in the publish test, the queued UploadService is run by hand so the topic is actually
        // sent.
        Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        waitFor("the topic on the server") { synchronized(LocalServer.store) { LocalServer.store.topics.any { it.string("title") == "Pots for sale" } } }
        val content = LocalServer.store.topics.first { it.string("title") == "Pots for sale" }.string("content")!!
        // The body must carry a goods tag that holds the goods id g1.
        assertTrue(content, content.contains("<goods") && content.contains("\"goodsInfoId\":\"g1\""))
    }

    /** The screen that [item] of the pond card [topic]'s more menu opens. */
    private fun <T : android.app.Activity> fromCardMenu(topic: String, item: Int, type: Class<T>): T {
        // Opens the pond feed with the topic's card shown, taps the chosen entry of that card's
        // more menu, and opens the screen it starts as type.
        val home = CardScreens.feed("pond", topic)
        CardScreens.tap(CardScreens.moreOf(home, topic), home.getString(item))
        var intent: Intent? = null
        waitFor("the screen of the menu") { started(home)?.also { intent = it } != null }
        return open(type, intent!!)
    }
}
