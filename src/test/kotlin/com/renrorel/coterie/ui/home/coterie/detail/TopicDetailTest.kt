/*
 * Robolectric tests of the topic detail and the comment detail, run against LocalServer, which
 * starts once per class. openTopic starts the detail through its static starter on the
 * application, opens the recorded intent, and waits for the topic plus comments. openComment,
 * longPicture and filePreview build on it. comment, send and card find rows and drive the comment
 * box, a DialogFragment tagged "dialog". Tests that add seed data to the store do it under the
 * store's lock; several take it out again in finally blocks so the garden's seeded feed stays the
 * same for later tests.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import com.google.gson.JsonParser
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.ui.home.coterie.feed.LongPicturePreviewActivity
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.texts
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.scrollDown
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.widget.card.CommentCard
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.widget.dialog.AskDialog
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The topic detail (CoterieDetailActivity): the topic with its comments, and what Mia does on them. */
@RunWith(RobolectricTestRunner::class)
class TopicDetailTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * A getter, so every use reads LocalServer.store fresh.
     */
    private val store get() = LocalServer.store

    private fun openTopic(topicId: String, identifier: String = "garden"): CoterieDetailActivity {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        CoterieDetailActivity.start(app, identifier, topicId)
        // start records the intent on the application; nextStartedActivity takes it from there,
        // and the activity is opened from it.
        val detail = open(CoterieDetailActivity::class.java, shadowOf(app).nextStartedActivity)
        // More than one item means the topic card plus at least one comment.
        waitFor("the topic and its comments") { detail.adapter.itemCount > 1 }
        return detail
    }

    /** The row of the comment that holds [text], below the topic card. */
    private fun comment(detail: CoterieDetailActivity, text: String): View {
        // Scrolls each list to its end first: a long topic card can leave later comment rows
        // unlaid, and then row would not find them.
        scrollDown(detail)
        waitFor("the comment") { row(detail, text) != null }
        return row(detail, text)!!
    }

    /** Types [text] into the open comment box and sends it. */
    private fun send(detail: androidx.appcompat.app.AppCompatActivity, text: String) {
        waitFor("the comment box") { detail.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        // The box's view is read only after the wait above has seen it exist.
        val box = (detail.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireView()
        box.findViewById<EditText>(R.id.etComInput).setText(text)
        box.findViewById<View>(R.id.goSend).tap()
    }

    @Test
    fun showsTheTopicWithItsComments() {
        val detail = openTopic("t2")
        // The comment's row must be bound by a CommentCard holder, not by another card type.
        assertEquals(CommentCard::class.java, comment(detail, "Mid May here.").let {
            detail.findViewById<RecyclerView>(R.id.recycler_view).getChildViewHolder(it).javaClass
        })
    }

    @Test
    fun theLikersRowOpensTheMembersWhoLikeTheTopic() {
        val detail = openTopic("t2")
        row(detail, "Tomatoes in May")!!.findViewById<View>(R.id.likeLayout).scrolledTo().tap()
        val intent = started(detail)!!
        assertEquals(LikePeopleActivity::class.java.name, intent.component!!.className)
        val likers = open(LikePeopleActivity::class.java, intent)
        // The likers list is drawn on every poll so that rows which set text while drawn show
        // their names.
        waitFor("Mia among the likers") { draw(likers); row(likers, "Mia") != null }
    }

    @Test
    fun likeOnACommentTogglesItOnTheServer() {
        val detail = openTopic("t2")
        // Whether u1 likes comment c1; comparing with the state before the tap works whatever
        // state the seed left.
        val liked = { store.likes["comment:c1"].orEmpty().contains("u1") }
        val before = liked()
        comment(detail, "Mid May here.").findViewById<View>(R.id.likeImageLayout).tap()
        waitFor("the like to reach the server") { liked() != before }
    }

    @Test
    fun theDetailsCardLikesOpensItsMenuAndItsAuthor() {
        val detail = openTopic("t2")
        val card = { row(detail, "Tomatoes in May")!! }
        val liked = { synchronized(store) { "u1" in store.likers("topic:t2") } }
        val before = liked()
        try {
            card().findViewById<View>(R.id.likeImageLayout).scrolledTo().tap()
            waitFor("the like to change on the server") { liked() != before }
        } finally {
            // Puts the topic's like back as it was, so other tests find the same seeded likers.
            synchronized(store) { store.likers("topic:t2").run { if (before) add("u1") else remove("u1") } }
        }
        // The latest popup is kept before the tap, so the wait can tell the topic's new menu apart
        // from any earlier one.
        val menus = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        card().findViewById<View>(R.id.moreTopic).scrolledTo().tap()
        waitFor("the topic's menu") { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.let { it != null && it != menus && it.isShowing } }
        // The menu is dismissed before the avatar tap, so the tap is not blocked.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        card().findViewById<View>(R.id.avatar).scrolledTo().tap()
        // The avatar opens the author's profile; only the class of the started screen is checked.
        waitFor("Leo's profile") { started(detail)?.component?.className == ProfileActivity::class.java.name }
    }

    /** A plain member (Mia in the Reading Circle) is offered no manager's entries in a topic's menu. */
    @Test
    fun aMembersMenuHoldsNoManagersEntries() {
        val detail = openTopic("t3", "books")
        val menu = com.renrorel.coterie.widget.card.CardScreens.moreOf(detail, "This month's book")
        // Waiting for "Report" makes sure the menu is built before the missing entries are
        // checked.
        waitFor("the menu's entries") { com.renrorel.coterie.widget.card.CardScreens.find(menu, "Report") != null }
        // None of the four manager entries may appear for a plain member.
        for (entry in listOf(R.string.set_to_top, R.string.coterie_set_to_top, R.string.mark_to_essence, R.string.update_label)) {
            assertEquals(null, com.renrorel.coterie.widget.card.CardScreens.find(menu, detail.getString(entry)))
        }
    }

    /** The detail of the comment Mid May here., as its replies row opens it. */
    private fun openComment(): CommentDetailActivity {
        val detail = openTopic("t2")
        // The comment's replies row opens its detail; the intent's class is checked before the
        // detail is opened.
        comment(detail, "Mid May here.").findViewById<View>(R.id.replyLayout).tap()
        val intent = started(detail)!!
        assertEquals(CommentDetailActivity::class.java.name, intent.component!!.className)
        return open(CommentDetailActivity::class.java, intent)
    }

    @Test
    fun aPictureLeftInTheReplyBoxShowsOnTheCommentDetailsBar() {
        val screen = openComment()
        val app = RuntimeEnvironment.getApplication()
        // Storage permissions are granted up front so that picking a picture is not stopped by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the reply bar, set up once the comment's detail is back
        waitFor("the reply bar") { screen.findViewById<View>(R.id.commentClick).hasOnClickListeners() }
        screen.findViewById<View>(R.id.commentClick).tap()
        waitFor("the reply box") { (screen.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.view != null }
        val box = screen.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        // a picture picked in the box, as the photo picker answers
        val photo = java.io.File(app.cacheDir, "seedlings.png")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        box.requireView().findViewById<View>(R.id.goPic).tap()
        var pick: Intent? = null
        waitFor("the photo picker") { started(screen)?.also { pick = it } != null }
        // The picture goes back as the picker's answer to the request the box's picture button
        // started.
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK,
            Intent().putExtra(com.renrorel.coterie.ui.common.photopicker.PhotoPicker.photosKey, arrayListOf(photo.path)))
        waitFor("the picture in the box") { box.requireView().findViewById<View>(R.id.ivComLocalPic).visibility == View.VISIBLE }
        // the box closed unsent: the comment's own bar keeps the picture
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivComLocalPic).visibility)
        box.dismiss()
        // Closing the box without sending passes the picture to the comment detail's bar.
        waitFor("the picture on the comment's bar") { screen.findViewById<View>(R.id.ivComLocalPic).visibility == View.VISIBLE }
    }

    @Test
    fun aCommentsRepliesOpenTheCommentDetailWithThem() {
        val screen = openComment()
        // The comment detail's title and the comment author's name both have to show.
        waitFor("the comment, by its author") { shows(screen, "Comment details") && shows(screen, "Mia") }
        waitFor("Leo's reply below it") { row(screen, "After the last frost.") != null }
    }

    @Test
    fun likeOnAReplyTogglesItOnTheServer() {
        val screen = openComment()
        // Same before-and-after comparison as for comments, here on reply r1.
        val liked = { store.likes["comment:r1"].orEmpty().contains("u1") }
        val before = liked()
        waitFor("Leo's reply") { row(screen, "After the last frost.") != null }
        row(screen, "After the last frost.")!!.findViewById<View>(R.id.likeImageLayout).scrolledTo().tap()
        waitFor("the like to reach the server") { liked() != before }
    }

    @Test
    fun deletingOwnReplyRemovesIt() {
        // Adds a reply by u1 under comment c1, so the user may delete it.
        store.comments += JsonObject().apply {
            addProperty("id", "r-gone"); addProperty("topic", "t2"); addProperty("user", "u1"); addProperty("comment", "c1")
            addProperty("content", "Wrong reply"); addProperty("created_at", 1700100400)
        }
        val screen = openComment()
        // Scrolls on every poll, because the added reply can sit below the rows laid out so far.
        waitFor("the reply") { scrollDown(screen); row(screen, "Wrong reply") != null }
        row(screen, "Wrong reply")!!.findViewById<View>(R.id.delete).tap()
        waitFor("the question") { screen.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) != null }
        ((screen.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitFor("the reply gone from the server") { synchronized(store) { store.comments.none { it.get("id").asString == "r-gone" } } }
        waitFor("the reply gone from the list") { row(screen, "Wrong reply") == null }
        // Deleting the reply must leave its parent comment c1 in the store.
        assertEquals(true, store.comments.any { it.get("id").asString == "c1" })
    }

    @Test
    fun theTipsOfACommentOpenTheListOfTippers() {
        val tip = JsonObject().apply {
            // A tip on comment c1 from user u2, taken out again in the finally block.
            addProperty("id", "tip-c1"); addProperty("target", "comment:c1"); addProperty("tipper", "u2"); addProperty("outcome", 5)
        }
        synchronized(store) { store.tips += tip }
        try {
            val screen = openComment()
            // The tips bar has to be visible and clickable, which happens only after the tips have
            // loaded.
            waitFor("the tips") { screen.findViewById<View>(R.id.tipsBG).let { it.visibility == View.VISIBLE && it.hasOnClickListeners() } }
            screen.findViewById<View>(R.id.tipsBG).tap()
            var intent: Intent? = null
            waitFor("the tippers to open") { started(screen)?.also { intent = it } != null }
            assertEquals(TipsListActivity::class.java.name, intent!!.component!!.className)
            val tips = open(TipsListActivity::class.java, intent!!)
            waitFor("Leo among the tippers") { row(tips, "Leo") != null }
            // A row in the tippers list opens that person's profile.
            row(tips, "Leo")!!.tap()
            waitFor("Leo's profile to open") { started(tips)?.also { intent = it } != null }
            assertEquals(ProfileActivity::class.java.name, intent!!.component!!.className)
        } finally {
            synchronized(store) { store.tips -= tip }
        }
    }

    @Test
    fun tappingACommentRepliesToItsAuthor() {
        val detail = openTopic("t2")
        // its text, above Leo's reply, opens the box to answer Mia
        com.renrorel.coterie.widget.card.CardScreens.tap(comment(detail, "Mid May here."), "Mid May here.")
        waitFor("the comment box") { detail.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        // The box's hint names the author of the tapped comment.
        assertEquals("Reply to Mia:", (detail.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment)
            .requireView().findViewById<EditText>(R.id.etComInput).hint.toString())
        send(detail, "Same here")
        waitFor("the reply on the server") {
            // A reply counts once the store holds content with the sent text under comment c1.
            synchronized(store) { store.comments.any { it.get("comment")?.asString == "c1" && it.get("content")?.asString.orEmpty().contains("Same here") } }
        }
        // the app's own answer to it is handled here, not in the next test's start
        LocalServer.settle()
    }

    @Test
    fun aCommentIsWrittenFromTheFeedCardAndFromTheTopicsDetail() {
        // The market space's topic t21 starts with no comments, which is why the first Comment tap
        // opens a box instead of the detail.
        val home = com.renrorel.coterie.ui.home.coterie.SpaceScreens.openSpace("market", "Seed Market", "Blue tomato seeds")
        // no comments yet: the card's Comment opens the box on the feed (of the page home shows last, on top)
        fun card() = com.renrorel.coterie.ui.AppScreens.row(home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single().childFragmentManager.fragments.last().requireView(), "Blue tomato seeds")
        waitFor("the card on top") { card() != null }
        card()!!.findViewById<View>(R.id.commentActionLayout).scrolledTo().tap()
        send(home, "Sowing mine next week")
        // Any stored comment on t21 shows that the send from the feed went through.
        waitFor("the comment on the server") { synchronized(store) { store.comments.any { it.get("topic")?.asString == "t21" } } }
        // now the card's Comment opens the topic at its comments, whose card's Comment opens the box
        waitFor("the box closed") { home.supportFragmentManager.findFragmentByTag("dialog") == null }
        waitFor("the card on top") { card() != null }
        // With a comment stored, the same Comment tap now starts the topic detail instead of the
        // box.
        card()!!.findViewById<View>(R.id.commentActionLayout).scrolledTo().tap()
        var intent: Intent? = null
        // Only an intent for CoterieDetailActivity is taken, so other started screens are skipped.
        waitFor("the topic to open") { started(home)?.takeIf { it.component?.className == CoterieDetailActivity::class.java.name }?.also { intent = it } != null }
        val detail = open(CoterieDetailActivity::class.java, intent!!)
        // Two items are the topic card and the one comment; three, below, means the second comment
        // was added.
        waitFor("the comment under the topic") { detail.adapter.itemCount == 2 && row(detail, "Sowing mine next week") != null }
        card(detail, "Blue tomato seeds").findViewById<View>(R.id.commentActionLayout).scrolledTo().tap()
        Thread.sleep(600) // a send within half a second of the last is dropped
        send(detail, "Sowing mine next week, in pots")
        waitFor("the second comment under the topic") { detail.adapter.itemCount == 3 && row(detail, "in pots") != null }
    }

    /** The topic's card at the top of its detail, scrolled back into view. */
    private fun card(detail: CoterieDetailActivity, title: String): View = com.renrorel.coterie.ui.AppScreens.row(detail.window.decorView, title)!!

    @Test
    fun aCheckInNotesDateOpensItsCalendar() {
        // Opens the pond feed with the check-in note's card and taps that card's content.
        val home = com.renrorel.coterie.widget.card.CardScreens.feed("pond", "Three frogs today")
        com.renrorel.coterie.widget.card.CardScreens.inRow(home, "Three frogs today", R.id.contentLayout).tap()
        var intent: Intent? = null
        waitFor("the note to open") { started(home)?.takeIf { it.component?.className == CoterieDetailActivity::class.java.name }?.also { intent = it } != null }
        val detail = open(CoterieDetailActivity::class.java, intent!!)
        val date = { row(detail, "Three frogs today")?.findViewById<View>(R.id.time) }
        // The date has to carry a click listener before the tap can open anything.
        waitFor("the note's date") { date()?.hasOnClickListeners() == true }
        date()!!.tap()
        // at the note's day, a seed note's as much as one made in the app
        waitFor("its calendar to open") { started(detail)?.getStringExtra("time") == "2026-12-14" }
    }

    @Test
    fun aBlankCommentIsRefusedWithItsMessageAndTheBoxSendsAgain() {
        val detail = openTopic("t3", "books")
        card(detail, "This month's book").findViewById<View>(R.id.commentActionLayout).scrolledTo().tap()
        // Two spaces count as an empty comment: the app shows its refusal message and sends
        // nothing.
        send(detail, "  ")
        waitFor("the refusal") { shows(detail, "The comment is empty") }
        Thread.sleep(600) // a tap within half a second of the last is dropped
        send(detail, "A good read")
        // After the refusal the same box still sends, and the real comment reaches the store.
        waitFor("the comment on the server") { synchronized(store) { store.comments.any { it.get("content")?.asString.orEmpty().contains("A good read") } } }
    }

    @Test
    fun deletingOwnCommentRemovesIt() {
        // Adds a comment by u1 on t2, so the user may delete it.
        store.comments += JsonObject().apply {
            addProperty("id", "c-gone"); addProperty("topic", "t2"); addProperty("user", "u1")
            addProperty("content", "Wrong thread"); addProperty("created_at", 1700100300)
        }
        val detail = openTopic("t2")
        comment(detail, "Wrong thread").findViewById<View>(R.id.delete).tap()
        waitFor("the question") { detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) != null }
        ((detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).tap()
        waitFor("the comment gone from the server") { synchronized(store) { store.comments.none { it.get("id").asString == "c-gone" } } }
        // The comment has to leave both the store and the shown list.
        waitFor("the comment gone from the list") { row(detail, "Wrong thread") == null }
    }

    @Test
    fun theShareSheetsLongImageOpensTheTopicAsOnePicture() {
        // All of this test's checks are the waits and the assertion inside longPicture.
        longPicture()
    }

    @Test
    fun theLongPictureIsSavedAndItsShareRecorded() {
        val picture = longPicture()
        picture.findViewById<View>(R.id.mSavePhoto).tap()
        // Saving shows the app's photo_save_succeed message.
        waitFor("the picture saved") { shows(picture, picture.getString(R.string.photo_save_succeed)) }
        // the save is recorded as a share of the topic (type 7)
        waitFor("the share recorded") { synchronized(store) { store.reports.any {
            it.get("kind")?.asString == "behavior" && it.get("topic_id")?.asString == "t2" && it.get("type")?.asString == "7" } } }
    }

    @Test
    fun aTopicWithAPictureOfUnknownHeightOpensAsOnePicture() {
        // A topic whose image has height 0. Its image URL is built from the coterie.server system
        // property, so the file is served by the local server.
        val topic = JsonParser.parseString("""{"id": "t-pic", "space": "garden", "author": "u1", "title": "Bed in June",
            "content": "<p>Planted.</p><attachment type=\"image\" id=\"0\"/>", "created_ts": 1700000060, "attachments": {"images":
            {"0": {"id": "0", "url": "${System.getProperty("coterie.server")}files/bed.png", "width": 600, "height": 0}}}}""").asJsonObject
        synchronized(store) { store.topics += topic }
        try {
            // The picture still has to open and show the title even though the image's height is
            // unknown.
            longPicture("t-pic", "Bed in June")
        } finally {
            synchronized(store) { store.topics.remove(topic) } // the garden's feed of later tests stays as seeded
        }
    }

    /** The topic [id] (t2) as one picture, opened from its share sheet's long image. */
    private fun longPicture(id: String = "t2", title: String = "Tomatoes in May"): LongPicturePreviewActivity {
        val detail = openTopic(id)
        // the card shown last is tapped (a second load of the topic replaces the first card), again each second until the sheet shows
        var tries = 0
        // The share button is tapped on the first poll and again every tenth poll, so taps on a
        // card that has been replaced are retried.
        waitFor("the share sheet") {
            if (tries++ % 10 == 0) row(detail, title)?.findViewById<View>(R.id.shareActionLayout)?.scrolledTo()?.tap()
            (ShadowDialog.getLatestDialog() as? ShareTopicDialog)?.isShowing == true
        }
        val sheet = ShadowDialog.getLatestDialog() as ShareTopicDialog
        // The sheet holds two lists; the child whose texts include "Long image" is tapped,
        // whichever list holds it.
        listOf(ViewIds.recyclerView, ViewIds.recyclerView2).map { sheet.findViewById<RecyclerView>(it) }
            .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.first { "Long image" in texts(it) }.tap()
        var intent: Intent? = null
        waitFor("the long picture to open") { started(detail)?.also { intent = it } != null }
        // The intent's class is checked before the preview is opened.
        assertEquals(LongPicturePreviewActivity::class.java.name, intent!!.component!!.className)
        // the person lets the app keep the picture
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val picture = open(LongPicturePreviewActivity::class.java, intent!!)
        waitFor("the topic in the picture") { shows(picture, title) }
        return picture
    }

    /** Garden's topic [id] with the file [name] of the server's files/: its detail opened, the file tapped; gives the file's preview. */
    private fun filePreview(id: String, name: String): FilePreviewActivity {
        synchronized(store) {
            // Adds a garden topic whose only attachment is a file named name, served from the
            // local server's files/ path.
            store.topics += JsonParser.parseString("""{"id": "$id", "space": "garden", "author": "u1", "title": "Bed plan",
                "content": "<p>The plan.</p>", "created_ts": 1700000050, "attachments": {"files": {"0": {"id": 0,
                "url": "${System.getProperty("coterie.server")}files/$name", "filename": "$name", "size": 7, "topicKey": "$id"}}}}""").asJsonObject
        }
        val detail = openTopic(id)
        // Searches the view tree depth-first and returns the first view whose tag is an
        // AttachmentFile, which is the file's tappable row.
        fun file(view: View): View? = if (view.tag is AttachmentFile) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { file(group.getChildAt(it)) } }
        waitFor("the topic's file") { file(detail.window.decorView) != null }
        file(detail.window.decorView)!!.tap()
        var intent: Intent? = null
        waitFor("the file's preview to open") { started(detail)?.also { intent = it } != null }
        assertEquals(FilePreviewActivity::class.java.name, intent!!.component!!.className)
        // Permissions are granted before the preview opens, so its download can write the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return open(FilePreviewActivity::class.java, intent!!)
    }

    @Test
    fun aTopicsFileOpensItsPreviewWhichDownloadsIt() {
        // Puts the file's bytes at files/plan.txt in the store, so the server can serve the
        // download.
        synchronized(store) { store.files["files/plan.txt"] = "Beds: 4".toByteArray() }
        val preview = filePreview("t-file", "plan.txt")
        assertEquals(true, shows(preview, "plan.txt"))
        // The preview view becomes visible only once the download has finished.
        waitFor("the file downloaded, to be opened") { preview.findViewById<View>(R.id.preview).visibility == View.VISIBLE }
    }

    @Test
    fun aFileTheServerDoesNotHaveIsNotOfferedForPreview() {
        // lost.txt is never put into store.files, so the server has nothing to send for it.
        val preview = filePreview("t-lost", "lost.txt")
        // the server answers not found: the download fails, and no file is offered to open
        waitFor("the download failed") { shows(preview, preview.getString(R.string.download_error)) }
        // After the failed download, the preview has no click listener, so no file is offered to
        // open.
        assertEquals(false, preview.findViewById<View>(R.id.preview).hasOnClickListeners())
    }
}
