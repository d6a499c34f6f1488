/*
 * Robolectric UI tests of the space's check-in feature, centred on check-in "a1" of space
 * "garden". Each test reaches a check-in screen, either launched directly through SpaceKit or
 * opened from home, the editor or the calendar. It drives that screen with taps, typed text and
 * Robolectric shadows, then asserts on the JSON in SpaceKit.store, which stands as the server's
 * state. The helpers chain in order: homeCard and checkInFromTheEditor drain the queue of started
 * activities first, and writeNote, startWith and daysSubject each wait for loading before they
 * act. Setup edits to a1 are made before the screen under test loads the check-in, mostly under
 * synchronized(SpaceKit.store), because the store is read and changed while the app's requests are
 * answered.
 */
package com.renrorel.coterie.space

import com.renrorel.coterie.ui.tap
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchUserCalendarListActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.OriginatePunchActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchDescriptionActivity
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.home.coterie.punch.PunchNoteShareActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.ShareTopicDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.renrorel.coterie.ui.editor.EditorPThemeActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import org.greenrobot.eventbus.EventBus
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.editor.EditorScreens
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.SpaceScreens
import com.renrorel.coterie.widget.card.CardScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The check-in "Daily weeding" of "garden" (seed: Leo's note of its subject of 2023-11-03). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PunchTest : SpaceCase() {
    /**
     * A client-side model of the check-in that matches the stored one by id, space and title. It
     * is only passed to screen launchers; assertions read the store instead.
     */
    private val weeding = SpaceActivity().apply { id = "a1"; coterieId = "garden"; title = "Daily weeding" }

    /**
     * Reads the space's "activities" array fresh on every call and unwraps each element to a
     * JsonObject, so callers see changes the app made since the last call.
     */
    private fun activities() = SpaceKit.store.space("garden").get("activities").asJsonArray.map { it.asJsonObject }

    /**
     * Returns the stored JsonObject itself, so addProperty on the result edits the server's copy
     * of the check-in. first throws NoSuchElementException if no activity has id a1.
     */
    private fun a1() = activities().first { it.get("id").asString == "a1" }

    @Test
    fun anAdminStartsACheckIn() {
        // The partition handed to the start screen. The last assertion expects its id p1 to come
        // back as the new activity's partition_id.
        val area = Partition().apply { id = "p1"; name = "Vegetables" }
        val screen = SpaceKit.launch { OriginatePunchActivity.start(it, "garden", 1, area) }
        // The title field is the first EditText that SpaceKit.first finds inside the form's
        // RecyclerView.
        val title = SpaceKit.first<EditText>(screen.findViewById<RecyclerView>(R.id.recyclerView))
        title.setText("Water the pots")
        // Tapping midDesc sends the form, after which the stored activities gain one titled as
        // typed.
        screen.findViewById<View>(R.id.midDesc).tap()
        // The save is asynchronous, so the store is polled under its lock until the new title
        // appears. A false result from waitFor fails assertTrue.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { activities().any { it.get("title")?.asString == "Water the pots" } } })
        // last() relies on the new activity being appended at the end of the stored array.
        assertEquals("p1", activities().last().get("partition_id")?.asString)
    }

    private fun string(id: Int) = SpaceKit.app.getString(id)

    /**
     * Formats a date as yyyy-MM-dd with Locale.US and the JVM's default time zone, the same form
     * the stored checked_in_date is compared in.
     */
    private fun day(date: java.util.Date) = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(date)

    /** Home with garden's check-in card, Mia logged in; the card's view of the check-in [title]. */
    private fun homeCard(title: String = "Daily weeding"): Pair<Activity, View> {
        val home = SpaceScreens.openGarden()
        // nextStartedActivity pops one queued start per call, so this loop empties every start
        // made while home opened. After it, the queue holds only starts caused by the test's own
        // taps.
        while (shadowOf(SpaceKit.app).nextStartedActivity != null) Unit
        var card: View? = null
        // A row titled like the check-in counts only if it holds punchLayout, which tells the
        // check-in card apart from other rows with the same text. card is assigned inside the
        // lambda so the found view outlives the wait.
        SpaceScreens.waitFor("the check-in card") { card = SpaceScreens.row(home, title)?.takeIf { it.findViewById<View>(R.id.punchLayout) != null }; card != null }
        // If the wait ends without a card, card!! throws NullPointerException.
        return home to card!!
    }

    /** Garden's home: its editor opened by the new-post button, the check-in cell of its more grid tapped; gives home, the editor and the new check-in's screen. */
    private fun checkInFromTheEditor(): Triple<Activity, NewEditorActivity, Activity> {
        val home = SpaceScreens.openGarden()
        while (shadowOf(SpaceKit.app).nextStartedActivity != null) Unit
        // The feed's floating button opens the new-post editor, which EditorScreens.startedEditor
        // then returns.
        SpaceScreens.feed(home).findViewById<View>(R.id.fab).tap()
        val editor = EditorScreens.startedEditor()
        // more_container reveals the editor's grid of extra post types (recycleMore).
        editor.findViewById<View>(R.id.more_container).tap()
        val grid = editor.findViewById<View>(R.id.recycleMore)
        // The grid cell is found by its label text, the string editor_font_menu_more_5, not by its
        // position.
        val cell = string(R.string.editor_font_menu_more_5)
        // The wait needs both conditions: the grid shown and the labelled cell bound. Before that,
        // CardScreens.tap would find no row.
        SpaceScreens.waitFor("the check-in cell") { grid.isShown && AppScreens.row(grid, cell) != null }
        CardScreens.tap(grid, cell)
        // follow(editor) returns the screen the editor started from the cell tap, which is the new
        // check-in's start screen.
        val start = SpaceKit.follow(editor)
        return Triple(home, editor, start)
    }

    /**
     * Reads the editor's private field mEditorOptionImpl by reflection. Renaming that field throws
     * NoSuchFieldException, and changing its type fails the cast to EditorOptions.
     */
    private fun editorOptions(editor: NewEditorActivity) =
        NewEditorActivity::class.java.getDeclaredField("mEditorOptionImpl").apply { isAccessible = true }.get(editor) as EditorOptions

    /** The check-in editor the app started: [text] written and sent once it has the check-in. */
    private fun writeNote(text: String) {
        val editor = EditorScreens.startedEditor()
        editor.findViewById<KoalaRichEditorView>(R.id.editor).insertText(text)
        // Publishing waits until the editor's spaceActivityLive holds a value, that is, until the
        // editor has loaded the check-in the note belongs to.
        SpaceScreens.waitFor("the check-in") { editorOptions(editor).spaceActivityLive?.value != null }
        editor.findViewById<View>(R.id.publish).tap()
        // The editor finishing is the sign the send went through. Callers read the store right
        // after this returns.
        SpaceScreens.waitFor("the editor to close") { editor.isFinishing }
    }

    /** Mia's check-ins of "Daily weeding" on the server. */
    private fun miasNotes() = synchronized(SpaceKit.store) {
        // Keeps topics whose space, activity_id and author fields are "garden", "a1" and "u1" (the
        // logged-in user). A topic missing any of these fields is dropped by the null-safe get.
        SpaceKit.store.topics.filter { it.get("space")?.asString == "garden" && it.get("activity_id")?.asString == "a1" && it.get("author")?.asString == "u1" }
    }

    @Test
    fun aMemberChecksInFromHomesCard() {
        val (home, card) = homeCard()
        card.findViewById<View>(R.id.punchLayout).tap()
        writeNote("Pulled the bindweed by the fence")
        // single fails if the note was stored zero times or more than once.
        val note = miasNotes().single { "Pulled the bindweed by the fence" in it.get("content").asString }
        // The note's checked_in_date must be today's date in the form day() gives.
        assertEquals(day(java.util.Date()), note.get("checked_in_date").asString)
        // the card counts her among today's
        SpaceScreens.waitFor("the card's count") { SpaceScreens.row(home, "Daily weeding")?.let { AppScreens.texts(it) }.orEmpty().contains(String.format(string(R.string.punch_user_count), 1)) }
        // the calendar counts the day
        SpaceScreens.row(home, "Daily weeding")!!.findViewById<View>(R.id.punch_calendar_layout).tap()
        // The expected count is read from the store, so it also covers u1's check-ins of a1 that
        // were seeded before this test.
        SpaceKit.expect(SpaceKit.follow(home), "Checked in ${miasNotes().size} times")
    }

    @Test
    fun aCheckInAskingForAPictureIsNotSentEmpty() {
        // as the settings keep "a note must hold a picture"
        synchronized(SpaceKit.store) { a1().addProperty("requiredNote", "1"); a1().addProperty("noteRuleImage", "1") }
        homeCard().second.findViewById<View>(R.id.punchLayout).tap()
        val editor = EditorScreens.startedEditor()
        val publish = editor.findViewById<View>(R.id.publish)
        // publish is checked for being off only after the check-in has loaded, so its disabled
        // state comes from the check-in's rules and not from loading.
        SpaceScreens.waitFor("publish off while empty") { editorOptions(editor).spaceActivityLive?.value != null && !publish.isEnabled }
        editor.findViewById<KoalaRichEditorView>(R.id.editor).insertText("Hoed the onions")
        SpaceScreens.waitFor("publish on once written") { publish.isEnabled }
        // sent with no picture, the note is refused and the editor stays
        publish.tap()
        // There is no state change to wait for when a send is refused, so a fixed 500 ms idle
        // gives the send time to be answered.
        AppScreens.idle(500)
        assertTrue(!editor.isFinishing && miasNotes().none { "Hoed the onions" in it.get("content").asString })
    }

    @Test
    fun aLateCheckInIsMadeFromTheCalendar() {
        // "Week_3" is the value the settings screen stores when times_week with 3 is chosen (see
        // lateCheckInsChosenInTheSettingsAreSaved).
        synchronized(SpaceKit.store) { a1().addProperty("allowFill", "1"); a1().addProperty("fillType", "Week_3") }
        val (home, card) = homeCard()
        card.findViewById<View>(R.id.punch_calendar_layout).tap()
        // follow(home) returns the calendar screen the card's calendar area opened. It must show
        // punch_check_fill for a check-in with allowFill set.
        val calendar = SpaceKit.follow(home)
        SpaceKit.expect(calendar, string(R.string.punch_check_fill))
        // the first day of the month before
        calendar.findViewById<View>(R.id.title_pre).tap()
        // the month's days and notes load one after the other: the button shows once both are in
        fun late() = calendar.findViewById<View>(R.id.punch_calendar_remaining_opportunity_btn)
        // The button can show before both loads are in. So after it first appears, the server
        // answers everything pending, the app idles for a second, and the button must still be
        // shown before it is tapped.
        assertTrue(SpaceKit.waitFor { late().isShown })
        com.renrorel.coterie.start.LocalServer.settle() // the last of them answered
        AppScreens.idle(1000)
        assertTrue(SpaceKit.waitFor { late().isShown })
        late().tap()
        writeNote("Weeded the path")
        // The expected date is today moved back one month, then set to day 1. For example, the
        // 31st of a month moves to the last day of the previous month, and DAY_OF_MONTH 1 then
        // makes it the first day of that month.
        val first = java.util.Calendar.getInstance().apply { add(java.util.Calendar.MONTH, -1); set(java.util.Calendar.DAY_OF_MONTH, 1) }
        val note = miasNotes().single { "Weeded the path" in it.get("content").asString }
        assertEquals(day(first.time), note.get("checked_in_date").asString)
        // fill true marks the stored note as a late check-in.
        assertTrue(note.get("fill").asBoolean)
        // the calendar shows it on its day at once
        SpaceKit.expect(calendar, "Weeded the path")
    }

    @Test
    fun lateCheckInsChosenInTheSettingsAreSaved() {
        val (home, card) = homeCard()
        card.findViewById<View>(R.id.punch_setting_layout).tap()
        val settings = SpaceKit.follow(home)
        SpaceKit.expect(settings, string(R.string.allow_replenish_punch))
        // Tapping the row opens a choice screen. follow(settings) returns that screen, and the
        // times_week option formatted with 3 is picked there.
        SpaceKit.click(settings, string(R.string.allow_replenish_punch))
        SpaceKit.click(SpaceKit.follow(settings), String.format(string(R.string.times_week), "3"))
        // The choice is stored as strings on a1: allowFill "1" and fillType "Week_3".
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { a1().get("allowFill")?.asString == "1" && a1().get("fillType")?.asString == "Week_3" } })
    }

    @Test
    fun anAdminStartsACheckInFromTheEditorsMoreGrid() {
        val (home, editor, start) = checkInFromTheEditor()
        // garden's check-ins belong to an area: publish waits for one, then for the title
        SpaceKit.click(start, string(R.string.choice_area))
        // choice_area opens a screen listing the space's partitions. The pick shows up back on the
        // start screen as "Vegetables".
        val areas = SpaceKit.follow(start)
        SpaceKit.expect(areas, "Vegetables")
        SpaceKit.click(areas, "Vegetables")
        SpaceKit.expect(start, "Vegetables")
        SpaceKit.first<EditText>(start.findViewById<RecyclerView>(R.id.recyclerView)).setText("Read ten pages")
        start.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor { start.isFinishing })
        assertTrue(activities().any { it.get("title")?.asString == "Read ten pages" })
        // the editor takes the new check-in as the post's; home's card shows it
        shadowOf(editor).receiveResult(start.intent, shadowOf(start).resultCode, shadowOf(start).resultIntent)
        // The editor is expected to adopt the new check-in as the post's own, seen through its
        // spaceActivityLive title.
        SpaceScreens.waitFor("the editor's check-in") { editorOptions(editor).spaceActivityLive?.value?.title == "Read ten pages" }
        SpaceScreens.waitFor("the new check-in on home") { SpaceScreens.row(home, "Read ten pages") != null }
    }

    @Test
    fun aCheckInIsStartedWithItsAreaPickedAfterItsTitle() {
        // Same flow as the previous test, but the title is typed before the area is picked. This
        // checks that either input order enables publishing.
        val start = checkInFromTheEditor().third
        // the title first, then the area: publish opens once both are there
        SpaceKit.first<EditText>(start.findViewById<RecyclerView>(R.id.recyclerView)).setText("Sow the beans")
        SpaceKit.click(start, string(R.string.choice_area))
        val areas = SpaceKit.follow(start)
        SpaceKit.expect(areas, "Vegetables")
        SpaceKit.click(areas, "Vegetables")
        SpaceKit.expect(start, "Vegetables")
        start.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor { start.isFinishing })
        assertTrue(activities().any { it.get("title")?.asString == "Sow the beans" })
    }

    @Test
    fun theDaysThemeIsWrittenInItsEditorAndGoesWithTheCheckIn() {
        val area = Partition().apply { id = "p1"; name = "Vegetables" }
        val screen = SpaceKit.launch { OriginatePunchActivity.start(it, "garden", 1, area) }
        SpaceKit.first<EditText>(screen.findViewById<RecyclerView>(R.id.recyclerView)).setText("Water the pots")
        // The select_user_add row starts the theme editor. SpaceKit.started returns the class name
        // of the started activity.
        SpaceKit.click(screen, string(R.string.select_user_add))
        assertEquals(EditorPThemeActivity::class.java.name, SpaceKit.started(screen))
        // as the theme editor hands the day's theme back
        EventBus.getDefault().post(CreatePunchThemeEvent("", "<p>Pull every weed</p>", "Weed day", "2026-12-15", "1", null))
        // The body's text is expected on the form without its HTML tags.
        SpaceKit.expect(screen, "Pull every weed")
        screen.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { activities().any { it.get("title")?.asString == "Water the pots" } } })
        // The stored activity is searched as a whole JSON string for the theme's title, without
        // assuming which field holds it.
        assertTrue(activities().first { it.get("title")?.asString == "Water the pots" }.toString().contains("Weed day"))
    }

    /** Starts "Water the pots" with [options] picked on the screen its settings row [row] opens;
     * gives the check-in the server keeps. */
    private fun startWith(row: Int, vararg options: String): JsonObject {
        val area = Partition().apply { id = "p1"; name = "Vegetables" }
        val screen = SpaceKit.launch { OriginatePunchActivity.start(it, "garden", 1, area) }
        SpaceKit.first<EditText>(screen.findViewById<RecyclerView>(R.id.recyclerView)).setText("Water the pots")
        // row is a string resource id. Clicking the row with that text opens the option screen.
        SpaceKit.click(screen, string(row))
        val choice = SpaceKit.follow(screen)
        // Each option is clicked by its visible text, in the order given.
        options.forEach { SpaceKit.click(choice, it) }
        // The confirm button is tapped only when it is visible. The option screen must finish
        // either way.
        choice.findViewById<View>(R.id.confirm).takeIf { it.visibility == View.VISIBLE }?.tap()
        assertTrue(SpaceKit.waitFor { choice.isFinishing })
        // The last option's text is expected back on the start screen, except for punch_note_must,
        // where this check is skipped. An empty options list skips it too.
        options.lastOrNull()?.takeIf { row != R.string.punch_note_must }?.let { SpaceKit.expect(screen, it) }
        screen.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor { activities().any { it.get("title")?.asString == "Water the pots" } })
        // Returns the stored JSON of the new activity, found by its fixed title "Water the pots".
        return activities().first { it.get("title")?.asString == "Water the pots" }
    }

    @Test
    fun lateCheckInsAreAllowedOnTheirScreen() {
        // times_week formatted with "3" gives the option label shown on the choice screen.
        val started = startWith(R.string.allow_replenish_punch, String.format(string(R.string.times_week), "3"))
        assertEquals("1", started.get("allowFill").asString)
        assertEquals("Week_3", started.get("fillType").asString)
    }

    @Test
    fun theAdminsAreLeftOutOfTheRankOnTheChoiceScreen() {
        // Choosing admin_rank_not stores ownerJoin as the string "0".
        assertEquals("0", startWith(R.string.admin_rank, string(R.string.admin_rank_not)).get("ownerJoin").asString)
    }

    @Test
    fun aNoteMustHoldAPictureOnceChosen() {
        // must_pic is trimmed before it is matched against the shown option text.
        val started = startWith(R.string.punch_note_must, string(R.string.must_pic).trim())
        assertEquals("1", started.get("requiredNote").asString)
        assertEquals("1", started.get("noteRuleImage").asString)
    }

    @Test
    fun everyNoteGoesToTheTopicsOnceChosen() {
        // Choosing all_send_to_topic stores autoTopic "1".
        assertEquals("1", startWith(R.string.punch_note_send_to_topic, string(R.string.all_send_to_topic)).get("autoTopic").asString)
    }

    @Test
    fun theCalendarShowsMyCheckIns() {
        val calendar = SpaceKit.launch { PunchCalendarActivity.launch(it, "garden", weeding) }
        SpaceKit.expect(calendar, "Daily weeding")
        // The calendar shows the logged-in user's name along with the check-in's title.
        SpaceKit.expect(calendar, "Mia")
        // the week's days over the month, between its buttons
        SpaceKit.expect(calendar, "Wed")
        // Both month arrows must carry a drawable. An icon that fails to load leaves drawable
        // null.
        assertTrue(listOf(R.id.title_pre, R.id.title_next).all { calendar.findViewById<android.widget.ImageView>(it).drawable != null })
    }

    @Test
    fun theRankListsWhoCheckedInAndOpensTheirProfiles() {
        val rank = SpaceKit.launch { PunchRankActivity.launch(it, "garden", weeding) }
        // Leo checked in long ago: he ranks among all time's (the tabs settle as they are drawn)
        AppScreens.frames(rank)
        SpaceKit.click(rank, string(R.string.punch_total_rank))
        AppScreens.frames(rank)
        SpaceKit.expect(rank, "Leo")
        SpaceKit.click(rank, "Leo")
        // awaitStarted returns the started activity's class name, compared here as a string.
        assertEquals("com.renrorel.coterie.ui.common.ProfileActivity", SpaceKit.awaitStarted(rank))
    }

    /** Leo has left the garden: his check-in ranks with no member, and its row opens no profile. */
    @Test
    fun aRankRowOfAMemberWhoLeftOpensNoProfile() {
        // Removes u2 from garden's members while u2's check-in stays in the store.
        synchronized(SpaceKit.store) { SpaceKit.store.members.getValue("garden").remove("u2") }
        val rank = SpaceKit.launch { PunchRankActivity.launch(it, "garden", weeding) }
        AppScreens.frames(rank)
        SpaceKit.click(rank, string(R.string.punch_total_rank))
        AppScreens.frames(rank)
        // The row is found by its count text, total_count2 formatted with 1, instead of by a name.
        val row = String.format(string(R.string.total_count2), 1)
        SpaceKit.expect(rank, row)
        SpaceKit.click(rank, row)
        AppScreens.idle(500)
        // After a 500 ms idle, the rank must have started no activity.
        assertEquals(null, SpaceKit.started(rank))
    }

    /** The day's subject of 2023-11-03, opened from the history, once its notes are in. */
    private fun daysSubject(): Activity {
        val history = SpaceKit.launch { PunchHistoryThemeActivity.launch(it, "garden", weeding) }
        // The history lists the subject by its title. Clicking it opens the day's subject page.
        SpaceKit.expect(history, "Pull weeds by the root")
        SpaceKit.click(history, "Pull weeds by the root")
        val subject = SpaceKit.follow(history)
        // The followed screen must be exactly DailySubjectActivity.
        assertEquals(DailySubjectActivity::class.java, subject.javaClass)
        // scrollTo returns null until a view with the text "Leo" can be scrolled into place, so
        // this waits for the day's notes to load.
        assertTrue(SpaceKit.waitFor { SpaceKit.scrollTo(subject, "Leo") != null })
        return subject
    }

    @Test
    fun theHistoryOpensADaysSubject() {
        val subject = daysSubject()
        // the day's notes, Leo's among them, under how many checked in
        assertTrue(SpaceKit.waitFor { SpaceKit.scrollTo(subject, "1 checked in today") != null })
    }

    @Test
    fun aNoteOfTheDayIsLiked() {
        val subject = daysSubject()
        // clickIn taps the likeImageLayout inside the row that shows "Leo".
        SpaceKit.clickIn(subject, "Leo", R.id.likeImageLayout)
        // Likes are stored per key "topic:t30". The set for that key must come to contain u1.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.likes["topic:t30"]?.contains("u1") == true })
    }

    @Test
    fun anAdminDeletesTheDaysSubjectAfterAsking() {
        val subject = daysSubject()
        // the menu of the subject's header, under its date, once the screen knows she may start check-ins
        assertTrue(SpaceKit.waitFor { DailySubjectActivity::class.java.getDeclaredField("permission").apply { isAccessible = true }.get(subject) != null })
        // checkNotNull throws IllegalStateException if the header with the date cannot be scrolled
        // to.
        checkNotNull(SpaceKit.scrollTo(subject, "2023-11-03"))
        SpaceKit.clickIn(subject, "2023-11-03", R.id.moreTopic)
        SpaceKit.click(subject, string(R.string.delete))
        // The delete asks first, and "OK" confirms it.
        SpaceKit.click(subject, "OK")
        // Subject s1 must be gone from a1's stored subjects array, and the page must then finish.
        assertTrue(SpaceKit.waitFor { a1().getAsJsonArray("subjects").none { it.asJsonObject.get("id").asString == "s1" } })
        assertTrue(SpaceKit.waitFor { subject.isFinishing })
    }

    @Test
    fun theDaysSubjectIsSharedFromItsPage() {
        val subject = daysSubject()
        // The page's rightAction opens the share sheet, checked as the latest Robolectric dialog
        // being a showing ShareTopicDialog.
        subject.findViewById<View>(R.id.rightAction).tap()
        assertTrue(SpaceKit.waitFor { (ShadowDialog.getLatestDialog() as? ShareTopicDialog)?.isShowing == true })
    }

    @Test
    fun anAdminEditsTheDaysSubjectInItsEditor() {
        val subject = daysSubject()
        assertTrue(SpaceKit.waitFor { DailySubjectActivity::class.java.getDeclaredField("permission").apply { isAccessible = true }.get(subject) != null })
        checkNotNull(SpaceKit.scrollTo(subject, "2023-11-03"))
        SpaceKit.clickIn(subject, "2023-11-03", R.id.moreTopic)
        SpaceKit.click(subject, string(R.string.edit))
        // nextStartedActivity pops the intent the edit action started. Its component must be the
        // theme editor.
        val editor = shadowOf(subject).nextStartedActivity
        assertEquals(EditorPThemeActivity::class.java.name, editor.component?.className)
        // the day's subject, to be rewritten there
        assertEquals("s1", (editor.getSerializableExtra(IntentKeys.typeEditorExt) as TypeEditorExtModel).subjectId)
    }

    @Test
    fun aNewNoteIsSharedToWeChatAsAPicture() {
        // Storage permissions are granted and the target package installed before the share, so
        // the share can save its picture and send it to that package.
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(SpaceKit.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val subject = daysSubject()
        // as the editor hands the published note back
        val note = Topic().apply {
            id = "t30"; type = "check_in_note"; title = "Weeded the tomato bed"; body = "<p>An hour of weeding.</p>"
            author = UserInfo().apply { id = "u2"; nickname = "Leo" }
        }
        // callOnActivityResult delivers the editor's result straight to the subject page, under
        // RequestCodes.punchEditor, with the new note as the TOPIC extra.
        shadowOf(subject).callOnActivityResult(RequestCodes.punchEditor, Activity.RESULT_OK, Intent().putExtra(IntentKeys.TOPIC, note))
        // The page answers by opening PunchNoteShareActivity, which shows the note's body text.
        val share = SpaceKit.follow(subject)
        assertEquals(PunchNoteShareActivity::class.java, share.javaClass)
        SpaceKit.expect(share, "An hour of weeding.")
        share.findViewById<View>(R.id.llSharePunch01).tap()
        // Idling the main looper lets the share sheet dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog() as ShareTopicDialog
        val row = sheet.findViewById<RecyclerView>(ViewIds.recyclerView)
        (0 until row.childCount).map { row.getChildAt(it) }.first { v -> Launcher.texts(v).any { "WeChat" in it } }.tap()
        var send: Intent? = null
        // Pops started intents until an ACTION_SEND appears. Other intents popped on the way are
        // dropped.
        assertTrue(SpaceKit.waitFor { send = shadowOf(SpaceKit.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_SEND }; send != null })
        // The send intent must be aimed at the installed package.
        assertEquals("com.tencent.mm", send!!.`package`)
    }

    @Test
    fun anAdminDeletesASubjectFromTheHistory() {
        val history = SpaceKit.launch { PunchHistoryThemeActivity.launch(it, "garden", weeding) }
        SpaceKit.expect(history, "Pull weeds by the root")
        // theme_more opens the row's menu, and delete acts without a confirm step here.
        SpaceKit.clickIn(history, "Pull weeds by the root", R.id.theme_more)
        SpaceKit.click(history, string(R.string.delete))
        assertTrue(SpaceKit.waitFor { a1().getAsJsonArray("subjects").none { it.asJsonObject.get("id").asString == "s1" } })
        // After the delete, the subject's title can no longer be scrolled to in the history.
        assertTrue(SpaceKit.waitFor { SpaceKit.scrollTo(history, "Pull weeds by the root") == null })
    }

    @Test
    fun theMembersCalendarsListWhoCheckedIn() {
        val list = SpaceKit.launch { PunchUserCalendarListActivity.start(it, "garden", weeding) }
        // The members' calendar list must show the member "Leo".
        SpaceKit.expect(list, "Leo")
    }

    /** The members' calendars of the check-in, searched for Leo: Mia is left out. */
    private fun membersSearchedForLeo(): Activity {
        val list = SpaceKit.launch { PunchUserCalendarListActivity.start(it, "garden", weeding) }
        // Waiting for "Mia" ensures the full list has loaded before the search starts.
        SpaceKit.expect(list, "Mia")
        val search = list.findViewById<EditText>(R.id.searchEdit)
        search.setText("Leo")
        // The search runs on the keyboard's search action, and the server then answers it.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        com.renrorel.coterie.start.LocalServer.settle()
        // Each poll draws the list and rereads its texts. "Leo" must be shown and no text may
        // contain "Mia".
        assertTrue(SpaceKit.waitFor { SpaceKit.drawn(list); SpaceKit.texts(list).let { t -> t.contains("Leo") && t.none { "Mia" in it } } })
        return list
    }

    @Test
    fun aSearchOfTheMembersCalendarsWithTheFieldClearedKeepsEveryMember() {
        val list = membersSearchedForLeo()
        val search = list.findViewById<EditText>(R.id.searchEdit)
        // Clearing the field alone brings "Mia" back before any search action is sent.
        search.setText("")
        SpaceKit.expect(list, "Mia")
        // A search sent with the empty field must also keep "Mia" listed.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        com.renrorel.coterie.start.LocalServer.settle()
        SpaceKit.drawn(list)
        assertTrue(SpaceKit.texts(list).any { "Mia" in it })
    }

    @Test
    fun theMembersCalendarsSearchedKeepTheSearchWhenSortedAnew() {
        val list = membersSearchedForLeo()
        // punch_day_rank is the current sort's label. Clicking it opens the sort options.
        SpaceKit.click(list, string(R.string.punch_day_rank))
        // The options show in a popup window, reached through the shadow app's latestPopupWindow.
        val sorts = shadowOf(SpaceKit.app).latestPopupWindow.contentView
        SpaceKit.first<RecyclerView>(sorts).let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) } }
            .first { Launcher.texts(it).contains(string(R.string.join_time_rank)) }.tap()
        com.renrorel.coterie.start.LocalServer.settle()
        SpaceKit.drawn(list)
        // sorted by join time, and still only Leo
        assertTrue(SpaceKit.texts(list).containsAll(listOf(string(R.string.join_time_rank), "Leo")))
        assertTrue(SpaceKit.texts(list).none { "Mia" in it })
    }

    @Test
    fun anAdminEndsTheCheckInFromItsSettings() {
        val settings = SpaceKit.launch { PunchSettingActivity.startActivity(it, "garden", weeding) }
        SpaceKit.expect(settings, "Daily weeding")
        // The toolbar menu is filled asynchronously, so the test waits for at least one item
        // before opening it.
        assertTrue(SpaceKit.waitFor { settings.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.size() > 0 })
        SpaceKit.menu(settings)
        // SpaceKit.menu opens the menu, punch_setting_finish ends the check-in, and "OK" confirms.
        SpaceKit.click(settings, SpaceKit.app.getString(R.string.punch_setting_finish))
        SpaceKit.click(settings, "OK")
        // Ending the check-in stores status 0 on a1.
        assertTrue(SpaceKit.waitFor { activities().first { it.get("id").asString == "a1" }.get("status").asInt == 0 })
    }

    @Test
    fun anAdminRewritesTheCheckInsDescription() {
        // Written to the stored check-in before the settings screen loads it, so the screen shows
        // this description.
        a1().addProperty("description", "Weed a little")
        val settings = SpaceKit.launch { PunchSettingActivity.startActivity(it, "garden", weeding) }
        SpaceKit.expect(settings, "Weed a little")
        SpaceKit.click(settings, "Weed a little")
        val screen = SpaceKit.follow(settings)
        assertEquals(PunchDescriptionActivity::class.java, screen.javaClass)
        // nameEdit is the description screen's text field, and midDesc saves it.
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Weed every morning")
        screen.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor { a1().get("description")?.asString == "Weed every morning" })
        // The settings screen shows the new text once it returns.
        SpaceKit.expect(settings, "Weed every morning")
    }
}
