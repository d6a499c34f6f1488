/*
 * Drives the dialogs that several screens share through the real screens, under Robolectric,
 * against a local server that is started once for the class. Each test opens a screen with `open`,
 * taps its way into a dialog, and lets the main looper settle with `idle` or polls with `waitFor`.
 * It then checks what the dialog's button caused: the clipboard's text, the next activity started
 * from the app or screen, or a record in `LocalServer.store`. The store outlives each test, so the
 * update test resets the entry it adds in `finally`. `sheet` and `lists` are small lookups that
 * the tests use to reach a dialog's view or a screen's lists.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.MeItem
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.row
import com.renrorel.coterie.ui.AppScreens.texts
import com.renrorel.coterie.ui.me.MyAvatarActivity
import com.renrorel.coterie.ui.me.MeActivity
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.me.AboutUsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dialogs many screens share: a question (AskDialog), a menu sheet (ListDialog), an update's notice
 * (UpdateInfoDialog), each opened from a screen that uses it. */
@RunWith(RobolectricTestRunner::class)
class SharedDialogsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Returns the content view of the dialog fragment tagged `tag`; the cast fails the test if no
     * fragment has that tag, and `requireView` throws if the dialog has not built its view yet.
     */
    private fun sheet(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    @Test
    fun theFollowQuestionCopiesTheTeamAndOpensWeChat() {
        // The package gets a MAIN/LAUNCHER activity below, so any launcher lookup for this package
        // resolves to it and the final check can read the package off the started intent.
        val weChat = ComponentName("com.tencent.mm", "com.tencent.mm.Launcher")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = weChat.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(weChat)
        shadowOf(app.packageManager).addIntentFilterForActivity(weChat,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Every later assertion reads `app`'s shadow and system services, so `about` only supplies
        // the strings and the views to tap.
        val about = open(AboutUsActivity::class.java, Intent(app, AboutUsActivity::class.java))
        val rows = about.findViewById<RecyclerView>(R.id.recyclerView)
        val follow = about.getString(R.string.me_attention)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it.tag as? MeItem)?.name == follow }.tap()
        idle()
        // The team's name is already on the clipboard after the row's tap, before the question's
        // button is pressed.
        assertEquals(about.getString(R.string.coterie_team), app.getSystemService(ClipboardManager::class.java).text.toString())

        // The question is found under its class's simple name as the tag; `ask.dialog` is the
        // AlertDialog it shows.
        val ask = about.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog
        val question = ask.dialog as AlertDialog
        assertEquals(about.getString(R.string.open_wx), question.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        question.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        idle()
        // `nextStartedActivity` removes the intent it returns, so this check can only be made once
        // per start.
        assertEquals(weChat.packageName, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun theAvatarMenuSheetOpensTheAlbum() {
        // With the permission already granted, the album choice goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val avatar = open(MyAvatarActivity::class.java, Intent(app, MyAvatarActivity::class.java))
        // Runs the toolbar's "more" item as a tap would, which shows the sheet tagged
        // "avatarDialog".
        avatar.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_more, 0)
        idle()
        val shown = texts(sheet(avatar, "avatarDialog"))
        // All four entries, cancel included, must be among the sheet's texts.
        listOf(R.string.take_photo, R.string.album, R.string.save_image, R.string.cancel).forEach {
            assertTrue(avatar.getString(it) in shown)
        }
        // The sheet is looked up again instead of reusing the view from above; `row` finds the
        // album entry by its text.
        row(sheet(avatar, "avatarDialog"), avatar.getString(R.string.album))!!.tap()
        idle()
        // The pick intent is started from the avatar screen, so it is read from that activity's
        // shadow and not from the app's.
        assertEquals(Intent.ACTION_PICK, shadowOf(avatar).nextStartedActivity.action)
        // `!= true` passes both when the fragment is gone (null) and when it exists but is no
        // longer added.
        assertTrue(avatar.supportFragmentManager.findFragmentByTag("avatarDialog")?.isAdded != true)
    }

    @Test
    fun aNewerVersionShowsItsNoticeUntilClosed() {
        // The texts "Faster lists", "Coterie 9" and "Get it" in this payload are the ones the
        // notice is checked for below.
        val latest = com.google.gson.JsonParser.parseString("""{"id": "v9", "version_code": 99999, "type": 1, "title": "Coterie 9",
            "texts": ["Faster lists"], "button": "Get it", "url": "https://example.org/coterie.apk"}""").asJsonObject
        // The payload is stored under "update"; `finally` puts JsonNull there again, so the other
        // tests of the class do not get the notice.
        LocalServer.store.appVersion.add("update", latest)
        try {
            Launcher.online()
            loginAsMia()
            val me = open(MeActivity::class.java, Intent(app, MeActivity::class.java))
            // Each poll scrolls every list on the screen to its last item, so a row that is below
            // the fold gets bound and `row` can find it, even if the list grew since the last
            // poll.
            waitFor("the update row") {
                lists(me.window.decorView).forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
                row(me.window.decorView, me.getString(R.string.me_new_check2)) != null
            }
            row(me.window.decorView, me.getString(R.string.me_new_check2))!!.tap()
            // The fragment is added before its view exists, so the wait is for both.
            waitFor("the notice") { me.supportFragmentManager.fragments.any { it is UpdateInfoDialog && it.view != null } }
            val notice = me.supportFragmentManager.fragments.first { it is UpdateInfoDialog }.requireView()
            // The texts come in after the view, so the notice is polled again until the payload's
            // text shows.
            waitFor("its text") { "Faster lists" in texts(notice) }
            assertTrue("Coterie 9" in texts(notice))
            assertTrue("Get it" in texts(notice))
            notice.findViewById<android.view.View>(R.id.close).tap()
            idle()
            // After the close button, no `UpdateInfoDialog` is left among the screen's fragments.
            assertTrue(me.supportFragmentManager.fragments.none { it is UpdateInfoDialog })
        } finally {
            LocalServer.store.appVersion.add("update", com.google.gson.JsonNull.INSTANCE)
        }
    }

    @Test
    fun theRanksRuleLinkShowsTheScoreRules() {
        loginAsMia()
        // A bare AppCompatActivity is enough as the caller: `launch` only starts an intent, which
        // is then read back from the host's shadow and opened.
        val host = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity.launch(host, "garden",
            com.renrorel.coterie.model.SpaceActivity().apply { id = "a1"; coterieId = "garden"; title = "Daily weeding" })
        val rank = open(com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity::class.java, shadowOf(host).nextStartedActivity)
        var link: android.view.View? = null
        // The link is present before it works; the poll waits until it has a click listener.
        waitFor("the rule link") { link = rank.findViewById(R.id.look_rank_rule); link?.hasOnClickListeners() == true }
        link!!.scrolledTo().tap()
        // The rules dialog is a child of one of the screen's fragments, so each fragment's child
        // manager is searched; a match counts only once its view exists.
        fun rules() = rank.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it is PunchScoreDescDialog && it.view != null }
        waitFor("the rules") { rules() != null }
        assertTrue("Check in" in texts(rules()!!.requireView()))
    }

    @Test
    fun theSettingsTipSendsTheAdminToTheComputerManager() {
        Launcher.online()
        loginAsMia()
        val host = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        // `start` is passed the host activity and the space "garden"; the settings screen is then
        // opened from the intent it queued.
        com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity.start(host, "garden")
        val settings = open(com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity::class.java, shadowOf(host).nextStartedActivity)
        val tip = settings.getString(R.string.tip_info)
        // The tip row shows up only after the settings load, so `row` is polled before the tap.
        waitFor("the tip") { row(settings.window.decorView, tip) != null }
        row(settings.window.decorView, tip)!!.tap()
        idle()
        // The manager dialog sits under the plain tag "dialog"; the cast fails the test if another
        // fragment holds it.
        val manager = (settings.supportFragmentManager.findFragmentByTag("dialog") as GoPCManagerDialog).dialog as AlertDialog
        manager.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        idle()
        // The positive button copies `computerEditUrl()` as the clipboard's first item.
        assertEquals(com.renrorel.coterie.utils.AppEnvironment.computerEditUrl(),
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aSpaceIsReportedFromTheAreaSettingsMenu() {
        Launcher.online()
        loginAsMia()
        // the area's settings, from its list and feed
        val list = open(com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity::class.java,
            Intent(app, com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity::class.java).putExtra(com.renrorel.coterie.utils.IntentKeys.identifierKey, "garden"))
        waitFor("the area") { row(list.window.decorView, "Vegetables") != null }
        row(list.window.decorView, "Vegetables")!!.tap()
        var next: Intent? = null
        // The started intent is kept in `next`, since reading it removes it from the queue.
        waitFor("the area's feed") { next = shadowOf(list).nextStartedActivity; next != null }
        val feed = open(com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity::class.java, next!!)
        // The toolbar is tapped only once area "p1" is in `AreaCache`; the settings intent is then
        // read straight from the feed with no further wait.
        waitFor("the area's detail") { com.renrorel.coterie.AreaCache.getArea("p1") != null }
        feed.findViewById<Toolbar>(R.id.toolbar).tap()
        val area = open(com.renrorel.coterie.ui.home.coterie.area.AreaSettingActivity::class.java, shadowOf(feed).nextStartedActivity)
        val toolbar = area.findViewById<Toolbar>(R.id.toolbar)
        // The "more" item is added to the toolbar's menu after the screen opens, so it is polled
        // for.
        waitFor("the area's menu") { toolbar.menu.findItem(R.id.action_more) != null }
        toolbar.menu.performIdentifierAction(R.id.action_more, 0)
        idle()
        // Picks the newest `ListDialog` still added: the report entry opens a second sheet, and
        // `last` makes the second call reach it instead of the first.
        fun menu() = area.supportFragmentManager.fragments.filterIsInstance<ListDialog>().last { it.isAdded }.requireView()
        row(menu(), area.getString(R.string.report))!!.tap()
        idle()
        row(menu(), area.getString(R.string.report_1))!!.tap()
        // The store is read under its own lock, since the server writes reports from its own
        // thread; only reports whose kind is "space" count.
        waitFor("the report") { synchronized(LocalServer.store) { LocalServer.store.reports.any { it.get("kind")?.asString == "space" } } }
        // Once such a report exists it is read without the lock; the newest one is checked.
        val report = LocalServer.store.reports.last { it.get("kind")?.asString == "space" }
        assertEquals("garden", report.get("identifier")?.asString)
        assertEquals(10, report.get("flag")?.asInt)
    }

    @Test
    fun aChatSharedIntoAChatIsAppliedToFromItsCard() {
        val store = LocalServer.store
        // The chat "chat-b" is owned by u2 and has u2 as its only member; `syncTeams` runs under
        // the same lock, so the server never sees the chat without its team.
        synchronized(store) {
            store.chats += com.google.gson.JsonObject().apply {
                addProperty("id", "chat-b"); addProperty("tid", "team-chat-b"); addProperty("identifier", "garden")
                addProperty("chatName", "Bulb club"); addProperty("masterId", "u2"); addProperty("chatType", 0); addProperty("audit", 1)
                add("members", com.google.gson.JsonArray().apply { add("u2") })
            }
            com.renrorel.coterie.server.syncTeams(store)
        }
        Launcher.online()
        // the chat's card sent to the garden's "Seed swap", as a chat's info shares it
        val home = com.renrorel.coterie.ui.im.ImChatTest.homeTab { it.imTab }
        com.renrorel.coterie.widget.share.ShareToXActivity.start(home, true,
            sharedChat = com.renrorel.coterie.im.presentation.model.IMSharedChat("", "chat-b", "garden", "Bulbs in autumn", "Bulb club", "team-chat-b"))
        val toChat = open(com.renrorel.coterie.widget.share.ShareToXActivity::class.java, shadowOf(home).nextStartedActivity)
        waitFor("the chat to send to") { row(toChat.window.decorView, "Seed swap") != null }
        row(toChat.window.decorView, "Seed swap")!!.tap()
        idle()
        ((toChat.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Polls the history of "team-chat1" until its last message holds a shared-chat attachment.
        com.renrorel.coterie.ui.AppScreens.history("team-chat1") { it.lastOrNull()?.attachment is com.renrorel.coterie.im.presentation.model.ImSharedChatMessage }
        // the card in the chat: its tap asks to join the chat it shows
        row(home.window.decorView, "Seed swap")!!.scrolledTo().tap()
        var intent: Intent? = null
        // `started(home)` is polled and its intent kept, so the chat is opened from that intent.
        waitFor("the chat screen") { com.renrorel.coterie.ui.AppScreens.started(home)?.also { intent = it } != null }
        val chat = open(com.renrorel.coterie.ui.im.ImChatActivity::class.java, intent!!)
        var card: android.view.View? = null
        // The card is the `shareContainer` inside the message row showing "Bulb club".
        waitFor("the card") { card = row(chat.window.decorView, "Bulb club")?.findViewById(R.id.shareContainer); card != null }
        card!!.scrolledTo().tap()
        // The apply dialog is found under its class's simple name and counts once its view exists.
        waitFor("the apply dialog") { (chat.supportFragmentManager.findFragmentByTag(ApplyJoinToChatDialog::class.java.simpleName) as? DialogFragment)?.view != null }
        val apply = chat.supportFragmentManager.findFragmentByTag(ApplyJoinToChatDialog::class.java.simpleName) as DialogFragment
        apply.requireView().findViewById<android.view.View>(R.id.apply).tap()
        idle()
        // The question is added to the apply dialog's own child manager, so it is looked up there.
        val question = apply.childFragmentManager.findFragmentByTag(Question::class.java.simpleName) as DialogFragment
        question.requireView().findViewById<android.widget.EditText>(R.id.labelEdit).setText("I grow tulips")
        question.requireView().findViewById<android.view.View>(R.id.sure).tap()
        // The test passes once the store holds an application for chat-b from user u1.
        waitFor("the application") { synchronized(store) { store.chatAssistants.any { it.get("chat")?.asString == "chat-b" && it.get("user")?.asString == "u1" } } }
    }

    /**
     * Depth-first collects every RecyclerView under `view`; a RecyclerView is matched before the
     * ViewGroup case, so lists nested inside another list's items are not collected.
     */
    private fun lists(view: android.view.View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
