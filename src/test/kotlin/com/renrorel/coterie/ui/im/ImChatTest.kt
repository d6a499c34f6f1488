/*
 * Robolectric tests drive the home screen's chat tab, the chat helper, the chat info screen and
 * the chat screen against a local server whose in-memory `store` they change and read. Each test
 * first reaches a screen through `homeTab`, `seedSwap`, `oneToOne` with `openChat`, or an intent
 * built by hand. It then taps views and waits on `AppScreens.waitFor` conditions. The result is
 * checked both on screen and in `store` or the IM history. Every read or write of `store` is done
 * inside `synchronized(store)`.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import com.renrorel.coterie.ui.longTap
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.team.TeamService
import com.renrorel.coterie.server.syncTeams
import org.robolectric.shadows.ShadowDialog
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import org.robolectric.Robolectric
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.ui.common.photopicker.PhotoPickerTest
import com.renrorel.coterie.ui.common.photopicker.PickPhotoActivity
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat tab of home (a space's chats and notices, the chat helper) and the chat screen. */
@RunWith(RobolectricTestRunner::class)
class ImChatTest {
    /**
     * Static setup shared by the class and by other tests that need home opened on a tab.
     */
    companion object {
        /**
         * The local server is started once for the whole class, before any test, so every test
         * here works against the one server and its `store`.
         */
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()

        /** Home on the garden, logged in as Mia, with the tab [tab] shown. */
        fun homeTab(tab: (NewHomeActivity) -> Int): NewHomeActivity {
            // The login screen's activity is the starting point from which the next started
            // activities are followed.
            val login = AppScreens.loginAsMia()
            // The garden space is chosen before home opens, so the home shown below belongs to
            // that space.
            NewHomeActivity.openSpace(login, Coterie().apply { identifier = "garden"; name = "Garden Club" })
            // `generateSequence` keeps calling `started(login)` until it returns null, and
            // `last()` keeps the final intent, so home opens from the end of that chain; `last()`
            // throws if the very first call already gives null.
            val home = AppScreens.open(NewHomeActivity::class.java, generateSequence { AppScreens.started(login) }.last())
            // The lambda gives a child index of the bottom tab bar, e.g. `{ it.imTab }` picks the
            // chat tab's button, which is then tapped.
            home.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(tab(home)).tap()
            // The main looper is drained so the tab's content is in place before the caller looks
            // for rows.
            AppScreens.idle()
            return home
        }
    }

    /** The seed's chat "Seed swap", opened from the chat tab. */
    private fun seedSwap(): ImChatActivity {
        // Home opens with the chat tab shown; the chat row may load later, hence the wait below.
        val home = homeTab { it.imTab }
        // The `!!` on the next line would throw if the row were looked up before it appeared, so
        // the test waits for it first.
        AppScreens.waitFor("the chat row") { AppScreens.row(home.window.decorView, "Seed swap") != null }
        AppScreens.row(home.window.decorView, "Seed swap")!!.scrolledTo().tap()
        var intent: Intent? = null
        // `also` stores the started intent while the wait condition is checked, so the intent that
        // opened the chat is kept without a second call to `started`.
        AppScreens.waitFor("the chat screen") { AppScreens.started(home)?.also { intent = it } != null }
        // The chat screen is built from that captured intent, so it receives the same extras the
        // row tap produced.
        return AppScreens.open(ImChatActivity::class.java, intent!!)
    }

    @Test
    fun aChatOfTheSpaceOpensFromTheChatTabAndCarriesAMessage() {
        // The chat is reached the way a user would reach it: through its row in the chat tab.
        val chat = seedSwap()

        // The text is put in the comment box and sent with the send button.
        chat.findViewById<EditText>(R.id.comment_content).setText("Tomato seeds, anyone?")
        chat.findViewById<View>(R.id.send_comment).tap()
        // The message has to be on the chat screen before the IM history is read.
        AppScreens.waitFor("the message") { AppScreens.shows(chat, "Tomato seeds, anyone?") }
        // the IM service keeps it: the chat's history gives it back
        assertEquals("Tomato seeds, anyone?", AppScreens.history("team-chat1") { it.isNotEmpty() }.last().content)
        // its toolbar's back arrow closes it
        val toolbar = chat.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.tap()
        // The back arrow is found as the toolbar's only checked child type, an `ImageButton`, and
        // tapping it must start finishing the activity.
        assertTrue(chat.isFinishing)
    }

    @Test
    fun aGroupChatOpenedCountsAsViewed() {
        // Only opening the chat matters here; the screen itself is not used further.
        seedSwap()

        // Opening the chat must lead to a `views` entry for `u1` on chat1 in the store; `obj` may
        // give null, and then the condition stays false.
        AppScreens.waitFor("Mia's view of the chat") { synchronized(store) { store.chats.first { it.string("id") == "chat1" }.obj("views")?.get("u1") != null } }
        // its owner stays in it
        assertTrue(synchronized(store) { store.chats.first { it.string("id") == "chat1" }.get("members").asJsonArray.any { it.asString == "u1" } })
    }

    @Test
    fun aChatWhoseHistoryIsPulledInFullIsRememberedSo() {
        // the chat opened straight, as from a shared link, before the chat tab looks at it
        Launcher.online()
        // No home screen is opened, so no chat tab loads the chat list before the chat screen
        // does.
        AppScreens.loginAsMia()
        // The chat screen is opened only after the IM login has finished, so its history request
        // is not made while the chat service is still signed out.
        AppScreens.waitFor("the chat service signed in") { com.renrorel.coterie.im.presentation.business.AuthManager.isLoggedIn() }
        // The conversation carries the team id `team-chat1`, the space `garden` and the chat's
        // name, the same values a chat row would give.
        val conversation = com.renrorel.coterie.im.presentation.model.ViewConversation().apply { id = "team-chat1"; identifier = "garden"; cName = "Seed swap" }
        AppScreens.open(ImChatActivity::class.java, Intent(AppScreens.app, ImChatActivity::class.java)
            .putExtra(com.renrorel.coterie.utils.IntentKeys.conversationKey, conversation))

        // the server's page was short: no older history is left to pull
        AppScreens.waitFor("the history marked pulled") { com.renrorel.coterie.store.IMPreferencesStore.isHistoryLoaded("team-chat1") }
    }

    /** [token]'s application to the seed's chat, made one with review (an application waits only there). */
    private fun applies(token: String, message: String) {
        // The `audit` flag is set on chat1 before the apply request is posted, so the server
        // handles the application with that flag already in place.
        synchronized(store) { store.chats.first { it.string("id") == "chat1" }.addProperty("audit", 1) }
        // The request is made as the applicant, identified only by its token.
        AppScreens.post(token, "v4/group_chat/apply", """{"chatId": "chat1", "message": "$message"}""")
    }

    @Test
    fun theChatOwnerAgreesToAnApplicationInTheChatHelper() {
        // Leo's application is made before home opens, so the chat helper already has it when the
        // chat tab loads.
        applies("token-leo", "I keep beans")
        val home = homeTab { it.imTab }
        AppScreens.waitFor("the chat helper row") { AppScreens.row(home.window.decorView, "Leo") != null }
        // Leo's row in the chat tab opens the chat helper.
        AppScreens.row(home.window.decorView, "Leo")!!.scrolledTo().tap()
        AppScreens.waitFor("Leo's application") { AppScreens.shows(home, "I keep beans") }
        // The agree button is looked for inside the row of Leo's message, not anywhere on the
        // screen.
        AppScreens.row(home.window.decorView, "I keep beans")!!.findViewById<View>(R.id.tvAgreeApply).scrolledTo().tap()

        // Agreeing must put Leo's user id `u2` into chat1's members.
        AppScreens.waitFor("Leo in the chat") {
            synchronized(store) { store.chats.first { it.string("id") == "chat1" }.get("members").asJsonArray.any { it.asString == "u2" } }
        }
    }

    @Test
    fun theChatOwnerIgnoresAnApplicationInItsDetail() {
        // Dee is added as a new user and a garden member before applying, so she is not one of the
        // seeded people.
        synchronized(store) {
            store.users["u-dee"] = JsonObject().apply { addProperty("id", "u-dee"); addProperty("nickname", "Dee"); addProperty("token", "token-dee") }
            store.members["garden"]!!["u-dee"] = JsonObject().apply { addProperty("user", "u-dee"); addProperty("role", "member") }
        }
        // Dee applies with her own token to the chat that now needs review.
        applies("token-dee", "Dee here")
        val home = homeTab { it.imTab }
        AppScreens.waitFor("the chat helper row") { AppScreens.row(home.window.decorView, "Dee") != null }
        AppScreens.row(home.window.decorView, "Dee")!!.scrolledTo().tap()
        AppScreens.waitFor("Dee's application") { AppScreens.row(home.window.decorView, "Dee here") != null }
        // Here the application's row is tapped itself, which leads to its detail, instead of using
        // a button in the row.
        AppScreens.row(home.window.decorView, "Dee here")!!.scrolledTo().tap()
        // `isShown` is checked so that the ignore button is not only created but visible before it
        // is tapped.
        AppScreens.waitFor("the application's detail") { home.findViewById<View>(R.id.tvIgnoreApply)?.isShown == true }
        home.findViewById<View>(R.id.tvIgnoreApply).scrolledTo().tap()

        AppScreens.waitFor("the application ignored") {
            // The store's last chat-helper entry for Dee is read, so an older entry for the same
            // user cannot satisfy the check.
            synchronized(store) { store.chatAssistants.last { it.string("user") == "u-dee" }.get("apply_status").asInt == 2 }
        }
    }

    @Test
    fun theChatInfoShowsTheChatAndItsMemberCount() {
        // The chat info is opened straight from an intent, with no home screen.
        Launcher.online()
        AppScreens.loginAsMia()
        // The extras name the screen to show, the space and the chat's team id.
        val info = AppScreens.open(ImNavActivity::class.java, Intent(AppScreens.app, ImNavActivity::class.java)
            .putExtra("witch", "chat_info").putExtra("identifier", "garden").putExtra("value", "team-chat1"))
        // The count is read from the store when the test runs, e.g. three members give "3 people",
        // so the check follows the seed's size.
        val count = synchronized(store) { store.chats.first { it.string("id") == "chat1" }.get("members").asJsonArray.size() }
        AppScreens.waitFor("the chat's info") { AppScreens.shows(info, "Seed swap") && AppScreens.shows(info, "$count people") }
    }

    @Test
    fun theOwnerDissolvesAChatFromItsInfo() {
        // A chat owned by `u1` with `u1` as its only member is added to the garden, so dissolving
        // it leaves the seed's chats alone.
        synchronized(store) {
            store.chats += JsonObject().apply {
                addProperty("id", "chat-old"); addProperty("tid", "team-old"); addProperty("identifier", "garden")
                addProperty("chatName", "Old swap"); addProperty("masterId", "u1"); addProperty("chatType", 0)
                add("members", com.google.gson.JsonArray().apply { add("u1") })
            }
            // `syncTeams` runs after the new chat is added and while the lock is still held, so it
            // sees the new entry.
            syncTeams(store)
        }
        Launcher.online()
        AppScreens.loginAsMia()
        val info = AppScreens.open(ImNavActivity::class.java, Intent(AppScreens.app, ImNavActivity::class.java)
            .putExtra("witch", "chat_info").putExtra("identifier", "garden").putExtra("value", "team-old"))
        // The row is found by the app's own string, not by a hard-coded English label.
        val dissolve = info.getString(R.string.group_chat_dissolve)
        val list = info.findViewById<RecyclerView>(R.id.recyclerView)
        // The info must show the chat's name and have at least one item before the list is
        // scrolled.
        AppScreens.waitFor("the chat's info") { AppScreens.shows(info, "Old swap") && list.adapter!!.itemCount > 0 }
        // A RecyclerView lays out only the rows in view, so the list is scrolled to its end before
        // the dissolve row is looked for.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppScreens.waitFor("the dissolve row") { AppScreens.row(list, dissolve) != null }
        AppScreens.row(list, dissolve)!!.tap()
        // The looper is drained so the confirm dialog exists before it is read as the latest
        // dialog.
        AppScreens.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()

        // Confirming must remove the chat from the store and leave no team block for `team-old` in
        // the IM SDK.
        AppScreens.waitFor("the chat gone") { synchronized(store) { store.chats.none { it.string("id") == "chat-old" } } }
        assertEquals(null, NIMClient.getService(TeamService::class.java).queryTeamBlock("team-old"))
    }

    /** The seed's chat with [text] sent, long-pressed: its menu's [action] is taken and confirmed. */
    private fun sentAndPressed(text: String, action: Int): RecyclerView {
        // Each caller sends its own text, so the row found below belongs to this call.
        val chat = seedSwap()
        chat.findViewById<EditText>(R.id.comment_content).setText(text)
        chat.findViewById<View>(R.id.send_comment).tap()
        val list = chat.findViewById<RecyclerView>(R.id.recycler_view)
        AppScreens.waitFor("the message") { AppScreens.row(list, text) != null }
        // The long press goes to the message bubble `to_message` inside the row, not to the row
        // itself.
        AppScreens.row(list, text)!!.findViewById<View>(R.id.to_message).longTap()
        AppScreens.idle()
        // The long-press menu is a popup window; the action is looked up by id in the app's latest
        // popup content.
        org.robolectric.Shadows.shadowOf(AppScreens.app).latestPopupWindow.contentView.findViewById<View>(action).tap()
        AppScreens.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // The list is returned so the caller can wait for the row's change.
        return list
    }

    @Test
    fun aSentMessageIsDeletedFromItsLongPressMenu() {
        // Deleting must take the row off the list.
        val list = sentAndPressed("Wrong chat, sorry", R.id.deleteLayout)
        AppScreens.waitFor("the message gone") { AppScreens.row(list, "Wrong chat, sorry") == null }
    }

    @Test
    fun aSentMessageIsRecalledFromItsLongPressMenu() {
        // Recalling also removes the text's row; the recall notice is checked after it.
        val list = sentAndPressed("Oops, typo", R.id.reCallLayout)
        AppScreens.waitFor("the message recalled") { AppScreens.row(list, "Oops, typo") == null }
        // its notice says who did
        assertTrue(AppScreens.row(list, "You recalled a message") != null)
    }

    @Test
    fun anEmojiOfThePanelGoesIntoTheCommentBox() {
        // This test opens the pond space's feed, not the garden's chat tab, so it builds home by
        // hand.
        Launcher.online()
        AppScreens.loginAsMia()
        // `setup()` takes the activity through create, start and resume.
        val home = org.robolectric.Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        NewHomeActivity.openSpace(home.get(), Coterie().apply { identifier = "pond"; name = "Pond Keepers" })
        // Home is given the activity it started next as a new intent, so the same instance
        // switches to the pond space.
        home.newIntent(org.robolectric.Shadows.shadowOf(home.get()).nextStartedActivity)
        val feed = home.get()
        var comment: View? = null
        // The row alone is not enough: the wait ends only once the comment button has a click
        // listener.
        AppScreens.waitFor("the card's comment button") {
            comment = AppScreens.row(feed.window.decorView, "Frogs are back")?.findViewById(R.id.commentActionLayout)
            comment?.hasOnClickListeners() == true
        }
        comment!!.scrolledTo().tap()
        // The comment box is a dialog fragment tagged "dialog"; its view exists only after it has
        // been shown.
        AppScreens.waitFor("the comment box") { (feed.supportFragmentManager.findFragmentByTag("dialog") as? androidx.fragment.app.DialogFragment)?.view != null }
        val box = (feed.supportFragmentManager.findFragmentByTag("dialog") as androidx.fragment.app.DialogFragment).requireView()
        // The emoji button opens the panel whose pages are searched next.
        box.findViewById<View>(R.id.goEmoji).tap()
        var first: View? = null
        AppScreens.waitFor("the emojis") {
            // The emoji is searched only inside the panel's ViewPager, and the wait ends once the
            // view is found.
            first = box.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager)?.let { AppScreens.row(it, "😂") }
            first != null
        }
        first!!.tap()
        // `contains` is used so the check holds wherever the emoji lands in the box.
        assertTrue(box.findViewById<EditText>(R.id.etComInput).text.toString().contains("😂"))
    }

    @Test
    fun backGoesBackAPageWithinTheChatTab() {
        // Fay is added as a new user and a garden member so that her application has its own
        // helper row.
        synchronized(store) { store.users["u-fay"] = JsonObject().apply { addProperty("id", "u-fay"); addProperty("nickname", "Fay"); addProperty("token", "token-fay") } }
        synchronized(store) { store.members["garden"]!!["u-fay"] = JsonObject().apply { addProperty("user", "u-fay"); addProperty("role", "member") } }
        applies("token-fay", "Fay sows peas")
        // The chat tab is opened after Fay applies, so its helper row can list her.
        val home = homeTab { it.imTab }
        // Opens the chat helper from Fay's row and waits for her application; it is run twice,
        // once for each way back.
        fun helper() {
            AppScreens.waitFor("the chat helper row") { AppScreens.row(home.window.decorView, "Fay") != null }
            AppScreens.row(home.window.decorView, "Fay")!!.scrolledTo().tap()
            AppScreens.waitFor("Fay's application") { AppScreens.shows(home, "Fay sows peas") }
        }
        // the helper's toolbar goes back, then the device's back key
        helper()
        // The helper is the primary fragment of the chat tab's nav host, and the toolbar is taken
        // from that fragment's view.
        val toolbar = home.getNavHostFragment(home.imTab)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
            .findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.tap()
        // The create-chat button showing again marks the chat tab's first page.
        AppScreens.waitFor("the chat tab") { home.findViewById<View>(R.id.createGChat)?.isShown == true }
        helper()
        // The second way back is the activity's back press.
        home.onBackPressed()
        AppScreens.waitFor("the chat tab") { home.findViewById<View>(R.id.createGChat)?.isShown == true }
        // Going back from the helper must leave home open.
        assertTrue(!home.isFinishing)
    }

    /** Mia's one-to-one chat in the garden with [name], a new member; gives its team. */
    private fun oneToOne(id: String, name: String): String {
        // The new user's token is `token-` plus the id, e.g. `token-u-kit`, which the tests use
        // later to log in as that member.
        synchronized(store) {
            store.users[id] = JsonObject().apply { addProperty("id", id); addProperty("nickname", name); addProperty("token", "token-$id") }
            store.members["garden"]!![id] = JsonObject().apply { addProperty("user", id); addProperty("role", "member") }
        }
        // The request is made as Mia to create her one-to-one chat with the new member in the
        // garden.
        AppScreens.post("token-mia", "v2/im/init_c2c_group_contact", """{"identifier": "garden", "member_id": "$id"}""")
        // The team id is taken from the last chat in the store that lists the member, which is the
        // one just created when the store adds new chats at the end.
        return synchronized(store) { store.chats.last { c -> c.get("members").asJsonArray.any { it.asString == id } }.string("tid")!! }
    }

    /**
     * Taps the chat's row on the chat tab and returns the intent it started, ready to open the
     * chat screen.
     */
    private fun openChat(home: NewHomeActivity, name: String): Intent {
        AppScreens.waitFor("the chat row") { AppScreens.row(home.window.decorView, name) != null }
        AppScreens.row(home.window.decorView, name)!!.scrolledTo().tap()
        var intent: Intent? = null
        // `also` keeps the intent found while the wait condition is checked.
        AppScreens.waitFor("the chat screen") { AppScreens.started(home)?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun aOneToOneChatOpensWithTheOtherMembersMessage() {
        // The member and the one-to-one chat are created before any message, so the message has a
        // team to go to.
        val team = oneToOne("u-kit", "Kit")
        // Kit writes from his device
        val auth = NIMClient.getService(AuthService::class.java)
        // The IM session switches to Kit, so the message is sent from his account.
        auth.login(LoginInfo("u-kit", "token-u-kit"))
        NIMClient.getService(MsgService::class.java).sendMessage(MessageBuilder.createTextMessage(team, SessionTypeEnum.Team, "Hi Mia"), false)
        // After logout, the chat is opened through Mia's home.
        auth.logout()

        // The message is already in the chat before it opens, so this checks that an opened chat
        // loads earlier history.
        val chat = AppScreens.open(ImChatActivity::class.java, openChat(homeTab { it.imTab }, "Kit"))
        AppScreens.waitFor("Kit's message") { AppScreens.shows(chat, "Hi Mia") }
    }

    @Test
    fun messagesReadInAnOpenChatAreNoLongerUnreadOnceItIsLeft() {
        val team = oneToOne("u-ivy", "Ivy")
        val home = homeTab { it.imTab }
        // The chat is built by hand so the test can pause, stop and destroy it itself later.
        val chat = Robolectric.buildActivity(ImChatActivity::class.java, openChat(home, "Ivy")).setup()
        // Ivy writes twice from her device while the chat is open
        val auth = NIMClient.getService(AuthService::class.java)
        // The two messages are built while Ivy's session is the one logged in.
        auth.login(LoginInfo("u-ivy", "token-u-ivy"))
        val messages = listOf("Tulips?", "Or roses?").map { MessageBuilder.createTextMessage(team, SessionTypeEnum.Team, it) }
        // The session is switched back to Mia's account `u1` before the messages are sent.
        auth.login(LoginInfo("u1", "token-mia"))
        messages.forEach { NIMClient.getService(MsgService::class.java).sendMessage(it, false) }
        AppScreens.waitFor("Ivy's messages") { AppScreens.shows(chat.get(), "Or roses?") }
        fun count() = AppScreens.row(home.window.decorView, "Ivy")?.findViewById<android.widget.TextView>(R.id.count)
        // Both messages count as unread on Ivy's row, so the row shows "2".
        AppScreens.waitFor("their count on the chat's row") { count()?.text?.toString() == "2" }
        // Leaving the chat, then pausing it, is what must clear the row's count.
        chat.get().onBackPressed()
        chat.pause()

        // The count view is expected to be hidden, not gone from the row.
        AppScreens.waitFor("no unread count") { count()?.isShown == false }
        // The chat is finished only after the check, so its stop and destroy are not what cleared
        // the count.
        chat.stop().destroy()
    }

    @Test
    fun aMemberPickedAfterAtIsMentionedInTheMessage() {
        synchronized(store) {
            // `u2` is added only when absent, so the members get no duplicate, and `syncTeams`
            // then sees the new member.
            store.chats.first { it.string("id") == "chat1" }.get("members").asJsonArray.let { if (it.none { m -> m.asString == "u2" }) it.add("u2") }
            syncTeams(store)
        }
        val chat = seedSwap()
        val input = chat.findViewById<EditText>(R.id.comment_content)
        input.setText("Thanks ")
        // The cursor is put at the end before "@" is added; typing "@" is what starts the picker
        // read on the next line.
        input.setSelection(input.length())
        input.append("@")
        // The picker is opened from the intent the chat screen started.
        val pick = AppScreens.started(chat)!!
        val picker = AppScreens.open(com.renrorel.coterie.ui.common.AtUserActivity::class.java, pick)
        // the names are set as the rows draw
        AppScreens.waitFor("Leo to pick") { com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw(picker); AppScreens.row(picker.window.decorView, "Leo") != null }
        // Tapping Leo sets the picker's result.
        AppScreens.row(picker.window.decorView, "Leo")!!.tap()
        // The picker's result is handed back to the chat by hand under the same intent, since the
        // two activities are not linked by Robolectric.
        org.robolectric.Shadows.shadowOf(chat).receiveResult(pick, org.robolectric.Shadows.shadowOf(picker).resultCode, org.robolectric.Shadows.shadowOf(picker).resultIntent)
        // The chosen name is added after "@" and followed by a space.
        assertEquals("Thanks @Leo ", chat.findViewById<EditText>(R.id.comment_content).text.toString())
        // The message is sent once the mention is in place.
        chat.findViewById<View>(R.id.send_comment).tap()

        // The history is expected to hold the text without the trailing space, e.g. "Thanks @Leo".
        val sent = AppScreens.history("team-chat1") { it.lastOrNull()?.content == "Thanks @Leo" }.last()
        // Leo's id `u2` must be in the sent message's `mention` extension.
        assertTrue(sent.remoteExtension!!["mention"].toString().contains("u2"))
    }

    /** Mia sends [before], then the gallery's picture from the photo picker: the chat screen. */
    private fun pictureSent(before: String): ImChatActivity {
        // a picture in the device's gallery
        org.robolectric.Shadows.shadowOf(AppScreens.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A small 4×4 picture is written into the app's external DCIM folder.
        val photo = java.io.File(AppScreens.app.getExternalFilesDir("DCIM"), "seeds.png")
        // The PNG is written through `use`, which closes the file once the picture is stored.
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // The photo's path is set before the provider is registered under the MediaStore
        // authority, so the picker's query returns it.
        PhotoPickerTest.DevicePhotos.paths = listOf(photo.path)
        Robolectric.setupContentProvider(PhotoPickerTest.DevicePhotos::class.java, android.provider.MediaStore.AUTHORITY)
        // The chat is opened only after the gallery is in place.
        val chat = seedSwap()
        chat.findViewById<EditText>(R.id.comment_content).setText(before)
        chat.findViewById<View>(R.id.send_comment).tap()
        // The picture button starts the picker read on the next line.
        chat.findViewById<View>(R.id.pick_picture).tap()
        val pick = AppScreens.started(chat)!!
        val picker = AppScreens.open(PickPhotoActivity::class.java, pick)
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // The picker is ready once a child with the picture cell's id is laid out.
        AppScreens.waitFor("the picture in the picker") { (0 until grid.childCount).any { grid.getChildAt(it).id == R.id.gridImageContain } }
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.id == R.id.gridImageContain }.findViewById<View>(R.id.selectLayoutContain).tap()
        // Confirming the choice sets the picker's result, which is then handed to the chat.
        picker.findViewById<View>(R.id.viewAddClick).tap()
        org.robolectric.Shadows.shadowOf(chat).receiveResult(pick, org.robolectric.Shadows.shadowOf(picker).resultCode, org.robolectric.Shadows.shadowOf(picker).resultIntent)

        // The result is unused: the call only waits until the chat's last message is an image.
        AppScreens.history("team-chat1") { it.lastOrNull()?.msgType == com.netease.nimlib.sdk.msg.constant.MsgTypeEnum.image }
        // The picture must also show on the chat screen.
        AppScreens.waitFor("the picture in the chat") { chat.findViewById<View>(R.id.to_image_head_image)?.isShown == true }
        return chat
    }

    @Test
    fun aPictureFromThePhotoPickerIsSentToTheChat() { pictureSent("Seeds here") }

    /** The picture's row leaves the message before it on the screen, above it. */
    @Test
    fun aPictureSentLiesBelowTheMessageBeforeIt() {
        // The rows are the list's children laid out at this moment.
        val list = pictureSent("Thanks for the basil").findViewById<RecyclerView>(R.id.recycler_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // `single` throws unless exactly one row shows the text.
        val text = rows.single { "Thanks for the basil" in AppScreens.texts(it) }
        // The last row holding an image is taken as the picture's row.
        val picture = rows.last { it.findViewById<View>(R.id.image) != null }
        // The text's row must start on screen and end at or above the picture's top, e.g. bottom
        // 120 and picture top 120 pass.
        assertTrue(text.top >= 0 && text.bottom <= picture.top)
    }
}
