/*
 * Tests the chat tab's group chats from end to end: creating, finding, joining and leaving chats,
 * plus their info, settings and detail screens, against a local server that is started once for
 * the class. chat() adds a garden chat to the server's store and then calls syncTeams, while
 * members() and conditions() read chats back from the store. The tests act through the screens and
 * then poll the store with waitFor until the server has the change. fromChatTab and infoFromChat
 * move between screens by opening each intent the app starts, so every step has to start its
 * screen before the next intent is read. Most reads and writes of the store happen under its lock.
 */
package com.renrorel.coterie.ui.im

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.team.TeamService
import com.renrorel.coterie.R
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.server.list
import com.renrorel.coterie.server.obj
import com.renrorel.coterie.server.string
import com.renrorel.coterie.server.syncTeams
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.ui.home.coterie.SpaceScreens
import com.renrorel.coterie.ui.login.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Chats made, found, joined and left from the chat tab, their info and members. */
@RunWith(RobolectricTestRunner::class)
class ChatSetupTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** A chat of the garden owned by [master] with [members]. */
    private fun chat(id: String, name: String, master: String, vararg members: String, type: Int = 0) = synchronized(store) {
        // Each chat gets the tid team- plus its id, the team id the tests later pass to the IM
        // services (team-chat-mint, team-chat-dill); audit starts at 0.
        store.chats += JsonObject().apply {
            addProperty("id", id); addProperty("tid", "team-$id"); addProperty("identifier", "garden")
            addProperty("chatName", name); addProperty("masterId", master); addProperty("chatType", type); addProperty("audit", 0)
            add("members", JsonArray().apply { members.forEach { add(it) } })
        }
        // syncTeams runs right after the add, while the store's lock is still held.
        syncTeams(store)
    }

    /**
     * The member ids are read in stored order; first fails if no chat has that id.
     */
    private fun members(id: String) = synchronized(store) { store.chats.first { it.string("id") == id }.get("members").asJsonArray.map { it.asString } }

    /** The chat screen (ImNavActivity) one of the chat tab's buttons opens. */
    private fun fromChatTab(button: Int): ImNavActivity {
        // The lambda picks the chat tab of the home screen that homeTab opens.
        val home = ImChatTest.homeTab { it.imTab }
        home.findViewById<View>(button).tap()
        var intent: Intent? = null
        // The also block keeps the first non-null started intent, which is then opened as the chat
        // screens.
        AppScreens.waitFor("the chat screens") { AppScreens.started(home)?.also { intent = it } != null }
        return AppScreens.open(ImNavActivity::class.java, intent!!)
    }

    /**
     * The list is looked up again on every call, so each call sees what the screen shows at that
     * moment.
     */
    private fun list(nav: ImNavActivity) = nav.findViewById<RecyclerView>(R.id.recyclerView)

    private fun chooseType(position: Int): ImNavActivity {
        val nav = fromChatTab(R.id.createGChat)
        // Both conditions are needed: the adapter must hold the two kinds and both rows must be
        // laid out, or findViewHolderForAdapterPosition returns null; the tests use position 0 for
        // the public chat and 1 for the private one.
        AppScreens.waitFor("the two kinds of chat") { list(nav).adapter!!.itemCount == 2 && list(nav).childCount == 2 }
        list(nav).findViewHolderForAdapterPosition(position)!!.itemView.tap()
        // idle lets the next page of the form show before the caller looks for its rows.
        AppScreens.idle()
        return nav
    }

    @Test
    fun aPublicChatIsCreatedFromTheChatTab() {
        val nav = chooseType(0)
        AppScreens.waitFor("the new chat's form") { AppScreens.shows(nav, nav.getString(R.string.group_chat_name)) }
        // The name row is found by its label, and its edit field takes the chat's name.
        val name = AppScreens.row(list(nav), nav.getString(R.string.group_chat_name))!!
        (name.findViewById<View>(R.id.edit) as EditText).setText("Bean club")
        // the avatar: a picture of the album, cropped, then uploaded
        shadowOf(AppScreens.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With the storage permission granted, tapping the avatar row starts the picker, whose
        // intent is read next.
        AppScreens.row(list(nav), nav.getString(R.string.group_chat_avatar))!!.tap()
        val pick = AppScreens.started(nav)!!
        val picture = File(AppScreens.app.cacheDir, "bean.png")
        // An 80 by 60 RGB PNG is written into the cache with javax.imageio, so the cropper has a
        // real image to read.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
        // The picker's result is handed back as a file Uri, which makes the screen start the
        // cropper.
        shadowOf(nav).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val cropIntent = AppScreens.started(nav)!!
        val crop = AppScreens.open(CropImageActivity::class.java, cropIntent)
        crop.findViewById<View>(R.id.complete).tap()
        // The cropper's own result code and intent are passed back to the form, as the system
        // would pass them.
        shadowOf(nav).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val create = nav.findViewById<View>(R.id.midDesc)
        // The form enables its create button only after it has processed the crop, so the test
        // waits before tapping.
        AppScreens.waitFor("create enabled") { create.isEnabled }
        create.tap()

        AppScreens.waitFor("the chat made") { synchronized(store) { store.chats.any { it.string("chatName") == "Bean club" } } }
        val made = synchronized(store) { store.chats.first { it.string("chatName") == "Bean club" } }
        assertEquals("garden", made.string("identifier"))
        // The maker, Mia, must be the only member of the new chat.
        assertEquals(listOf("u1"), members(made.string("id")!!))
        assertTrue(made.string("avatar")!!.isNotEmpty())
        // once its team is ready the new chat opens
        var intent: Intent? = null
        AppScreens.waitFor("the new chat") { AppScreens.started(nav)?.also { intent = it } != null }
        // The chat opened must be the new one: the conversation extra's id must equal the tid the
        // server gave it.
        assertEquals(made.string("tid"), (intent!!.getSerializableExtra(IntentKeys.conversationKey) as ViewConversation).id)
    }

    @Test
    fun aPrivateChatIsMadeWithAChosenMember() {
        // Position 1 is the private kind, which shows the members to choose from.
        val nav = chooseType(1)
        // the names are set as the rows draw
        AppScreens.waitFor("Leo to choose") { SpaceScreens.draw(nav); AppScreens.row(list(nav), "Leo") != null }
        // a member's row is one line: avatar, name and badge side by side
        assertTrue(AppScreens.row(list(nav), "Leo")!!.height < nav.window.decorView.height / 8)
        AppScreens.row(list(nav), "Leo")!!.tap()
        val create = nav.findViewById<View>(R.id.midDesc)
        AppScreens.waitFor("create enabled") { create.isEnabled }
        create.tap()

        AppScreens.waitFor("the private chat") {
            // The private chat must be of type 1 and hold Mia and Leo, in that order.
            synchronized(store) { store.chats.any { it.get("chatType")?.asInt == 1 && it.get("members").asJsonArray.map { m -> m.asString } == listOf("u1", "u2") } }
        }
    }

    @Test
    fun aPrivateChatMadeOnTheSecondTryOpensOnce() {
        val nav = chooseType(1)
        AppScreens.waitFor("Leo to choose") { SpaceScreens.draw(nav); AppScreens.row(list(nav), "Leo") != null }
        AppScreens.row(list(nav), "Leo")!!.tap()
        val create = nav.findViewById<View>(R.id.midDesc)
        AppScreens.waitFor("create enabled") { create.isEnabled }
        // the first try is refused: Mia is out of the space for a moment
        val mia = synchronized(store) { store.members["garden"]!!.remove("u1")!! }
        create.tap()
        AppScreens.waitFor("the refusal") { AppScreens.shows(nav, "Join the space first") }
        synchronized(store) { store.members["garden"]!!["u1"] = mia }
        // The second tap waits until the refusal notice is gone, so the next checks see only the
        // second try.
        AppScreens.waitFor("the refusal gone") { !AppScreens.shows(nav, "Join the space first") }
        create.tap()

        // settle lets late answers arrive, and a further started intent would mean the chat opened
        // twice.
        AppScreens.waitFor("the new chat") { AppScreens.started(nav) != null }
        LocalServer.settle()
        assertEquals(null, AppScreens.started(nav))
    }

    @Test
    fun anOpenChatIsFoundAndJoined() {
        // Leo owns the chat and is its only member, so Mia joins it as an outsider.
        chat("chat-bean", "Bean growers", "u2", "u2")
        val nav = fromChatTab(R.id.exploreGChat)
        val chats = nav.findViewById<RecyclerView>(R.id.rvChatGroupList)
        AppScreens.waitFor("the open chat") { AppScreens.row(chats, "Bean growers") != null }
        AppScreens.row(chats, "Bean growers")!!.findViewById<View>(R.id.join).scrolledTo().tap()

        // The join is sent in the background, so the store is polled for Mia's id.
        AppScreens.waitFor("Mia in the chat") { "u1" in members("chat-bean") }
    }

    @Test
    fun anOpenChatWithJoinRulesIsJoinedFromItsDialog() {
        chat("chat-cab", "Cabbage patch", "u2", "u2")
        synchronized(store) {
            // With one condition group on level added, the join button goes through the join
            // dialog instead of joining at once.
            store.chats.first { it.string("id") == "chat-cab" }.add("conditions", JsonArray().apply {
                add(JsonObject().apply { addProperty("conditionCode", "level"); addProperty("conditName", "Level"); addProperty("valueLimit", 1); addProperty("groupNum", 1) })
            })
        }
        val nav = fromChatTab(R.id.exploreGChat)
        val chats = nav.findViewById<RecyclerView>(R.id.rvChatGroupList)
        AppScreens.waitFor("the open chat") { AppScreens.row(chats, "Cabbage patch") != null }
        AppScreens.row(chats, "Cabbage patch")!!.findViewById<View>(R.id.join).scrolledTo().tap()
        // all walks nested fragment managers depth-first, so the dialog is found even when a child
        // fragment shows it.
        fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        var dialog: androidx.fragment.app.Fragment? = null
        AppScreens.waitFor("the join dialog") { all(nav.supportFragmentManager).firstOrNull { it is com.renrorel.coterie.widget.dialog.ApplyJoinToChatDialog }?.also { dialog = it }?.view != null }
        // The apply button of the dialog sends the join.
        dialog!!.requireView().findViewById<View>(R.id.apply).tap()

        AppScreens.waitFor("Mia in the chat") { "u1" in members("chat-cab") }
    }

    /** The chat's info as the chat screen's menu opens it. */
    private fun infoFromChat(name: String, say: String? = null): ImNavActivity {
        val home = ImChatTest.homeTab { it.imTab }
        AppScreens.waitFor("the chat row") { AppScreens.row(home.window.decorView, name) != null }
        AppScreens.row(home.window.decorView, name)!!.scrolledTo().tap()
        var intent: Intent? = null
        AppScreens.waitFor("the chat screen") { AppScreens.started(home)?.also { intent = it } != null }
        val chat = AppScreens.open(ImChatActivity::class.java, intent!!)
        // When say is given, a message is sent first and waited for, so the chat has history to
        // act on; the clearing test relies on this.
        say?.let {
            chat.findViewById<EditText>(R.id.comment_content).setText(it)
            chat.findViewById<View>(R.id.send_comment).tap()
            AppScreens.waitFor("the message") { AppScreens.shows(chat, it) }
        }
        chat.findViewById<View>(R.id.more).tap()
        // The same intent variable is reused for the info screen the more button starts.
        AppScreens.waitFor("the chat's info") { AppScreens.started(chat)?.also { intent = it } != null }
        val info = AppScreens.open(ImNavActivity::class.java, intent!!)
        // The info screen counts as ready only once it shows the chat's name and its list has
        // rows.
        AppScreens.waitFor("the chat's info") { AppScreens.shows(info, name) && list(info).adapter!!.itemCount > 0 }
        return info
    }

    @Test
    fun theChatScreenOpensItsInfoAndItsMembers() {
        // Mia owns the chat and Leo is a member, so both names must show in the list.
        chat("chat-pea", "Pea pickers", "u1", "u1", "u2")
        val info = infoFromChat("Pea pickers")
        AppScreens.row(list(info), info.getString(R.string.group_chat_member))!!.tap()
        AppScreens.idle()
        AppScreens.waitFor("the members") { AppScreens.row(list(info), "Leo") != null && AppScreens.row(list(info), "Mia") != null }
    }

    @Test
    fun aMemberLeavesAChatFromItsInfo() {
        // Leo owns the chat and Mia is only a member, so her info shows the leave row.
        chat("chat-kale", "Kale corner", "u2", "u2", "u1")
        val info = infoFromChat("Kale corner")
        val leave = info.getString(R.string.group_chat_exit)
        AppScreens.waitFor("the leave row") { AppScreens.row(list(info), leave) != null }
        AppScreens.row(list(info), leave)!!.tap()
        // idle lets the confirm dialog show before it is taken as the latest dialog.
        AppScreens.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()

        AppScreens.waitFor("Mia gone from the chat") { "u1" !in members("chat-kale") }
    }

    @Test
    fun theOwnerTurnsOnReviewInTheChatSettings() {
        chat("chat-herb", "Herb swap", "u1", "u1")
        val info = infoFromChat("Herb swap")
        // The manager row opens the chat's settings, where the review switch sits.
        AppScreens.row(list(info), info.getString(R.string.group_chat_manager))!!.tap()
        val review = info.getString(R.string.join_group_chat_audit)
        AppScreens.waitFor("the chat's settings") { AppScreens.shows(info, info.getString(R.string.group_chat_manager2)) && AppScreens.row(list(info), review) != null }
        // The switch inside the row is tapped, not the row itself.
        AppScreens.row(list(info), review)!!.findViewById<View>(R.id.switchTab).tap()
        AppScreens.idle()
        // Changes in the settings take effect only through the button in the title bar.
        info.findViewById<View>(R.id.midDesc).tap()

        // chat() stored audit 0, so 1 shows the saved review setting.
        AppScreens.waitFor("review on") { synchronized(store) { store.chats.first { it.string("id") == "chat-herb" }.get("audit").asInt == 1 } }
        // the chat keeps its name
        assertEquals("Herb swap", synchronized(store) { store.chats.first { it.string("id") == "chat-herb" }.string("chatName") })
    }

    /** The join rules of a chat of Mia's with two groups of conditions, opened from its settings. */
    private fun joinRules(id: String, name: String): ImNavActivity {
        // Two groups are added to a chat Mia owns, with group g limited at g + 1: group 1 at 2 and
        // group 2 at 3.
        chat(id, name, "u1", "u1")
        synchronized(store) {
            store.chats.first { it.string("id") == id }.add("conditions", JsonArray().apply {
                for (g in 1..2) add(JsonObject().apply {
                    addProperty("conditionCode", "level"); addProperty("conditionType", 1); addProperty("conditName", "Level")
                    addProperty("valueLimit", g + 1); addProperty("check", true); addProperty("groupNum", g)
                })
            })
        }
        val info = infoFromChat(name)
        AppScreens.row(list(info), info.getString(R.string.group_chat_manager))!!.tap()
        val rule = info.getString(R.string.group_chat_join_rule)
        AppScreens.waitFor("the chat's settings") { AppScreens.shows(info, info.getString(R.string.group_chat_manager2)) && AppScreens.row(list(info), rule) != null }
        AppScreens.row(list(info), rule)!!.tap()
        // A row for the second group shows that both groups have loaded.
        AppScreens.waitFor("the two groups") { AppScreens.row(list(info), info.getString(R.string.group_chat_join_condition2)) != null }
        return info
    }

    /** Back on the chat's settings (shown again, join rule row and all), saved. */
    private fun saveSettings(info: ImNavActivity) {
        // Back from the join rules, the settings must show their title and rule row again before
        // the save button is tapped.
        info.onBackPressed()
        AppScreens.waitFor("the chat's settings") {
            AppScreens.row(list(info), info.getString(R.string.group_chat_join_rule)) != null && info.findViewById<android.widget.TextView>(R.id.midTitle).text == info.getString(R.string.group_chat_manager2)
        }
        info.findViewById<View>(R.id.midDesc).tap()
    }

    /**
     * conditions fails if the chat has no conditions array.
     */
    private fun conditions(id: String) = synchronized(store) { store.chats.first { it.string("id") == id }.get("conditions").asJsonArray.map { it.asJsonObject } }

    @Test
    fun theOwnerOpensAChatToEveryoneInItsJoinRules() {
        val info = joinRules("chat-corn", "Corn crib")
        // The all option drops every group, so the row of the first group disappears.
        AppScreens.row(list(info), info.getString(R.string.all))!!.tap()
        AppScreens.waitFor("no groups") { AppScreens.row(list(info), info.getString(R.string.group_chat_join_condition1)) == null }
        saveSettings(info)

        AppScreens.waitFor("the chat open to everyone") { conditions("chat-corn").isEmpty() }
        // joinable must be 0 once no conditions are left.
        assertEquals(0, synchronized(store) { store.chats.first { it.string("id") == "chat-corn" }.get("joinable").asInt })
    }

    @Test
    fun theOwnerRemovesAGroupOfJoinConditions() {
        val info = joinRules("chat-rice", "Rice paddy")
        AppScreens.row(list(info), info.getString(R.string.group_chat_join_condition1))!!.tap()
        // Tapping the first group's row asks for confirmation; idle shows the dialog, and its
        // positive button removes group 1 (limit 2).
        AppScreens.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        AppScreens.waitFor("one group left") { AppScreens.row(list(info), info.getString(R.string.group_chat_join_condition2)) == null }
        // the group left, now the first, shows its conditions
        assertTrue(AppScreens.texts(AppScreens.row(list(info), info.getString(R.string.group_chat_join_condition1))!!).any { "Level" in it })
        saveSettings(info)

        // The remaining group is renumbered to 1 and keeps the old group 2's limit, so the list is
        // [(1, 3)].
        AppScreens.waitFor("only the second group, now the first") { conditions("chat-rice").map { it.get("groupNum").asInt to it.get("valueLimit").asInt } == listOf(1 to 3) }
        // joinable must stay 1 while a group remains.
        assertEquals(1, synchronized(store) { store.chats.first { it.string("id") == "chat-rice" }.get("joinable").asInt })
    }

    @Test
    fun theDetailOfAOneToOneChatShowsTheOtherMember() {
        synchronized(store) {
            // Zoe is added as a user and as a garden member, so a one-to-one chat with her can be
            // set up.
            store.users["u-zoe"] = JsonObject().apply { addProperty("id", "u-zoe"); addProperty("nickname", "Zoe"); addProperty("token", "token-zoe") }
            store.members["garden"]!!["u-zoe"] = JsonObject().apply { addProperty("user", "u-zoe"); addProperty("role", "member") }
        }
        // The one-to-one chat is set up through the server endpoint with Mia's token rather than
        // through the screens.
        AppScreens.post("token-mia", "v2/im/init_c2c_group_contact", """{"identifier": "garden", "member_id": "u-zoe"}""")
        val home = ImChatTest.homeTab { it.imTab }
        AppScreens.waitFor("the one-to-one chat") { AppScreens.row(home.window.decorView, "Zoe") != null }
        AppScreens.row(home.window.decorView, "Zoe")!!.scrolledTo().tap()
        var intent: Intent? = null
        AppScreens.waitFor("the chat screen") { AppScreens.started(home)?.also { intent = it } != null }
        val chat = AppScreens.open(ImChatActivity::class.java, intent!!)
        chat.findViewById<View>(R.id.more).tap()
        AppScreens.waitFor("the chat's detail") { AppScreens.started(chat)?.also { intent = it } != null }
        // For a one-to-one chat the more button opens a user detail screen instead of the group
        // info screen.
        assertEquals(ImUserDetailActivity::class.java.name, intent!!.component!!.className)
        val detail = AppScreens.open(ImUserDetailActivity::class.java, intent!!)
        AppScreens.waitFor("Zoe's name") { detail.findViewById<android.widget.TextView>(R.id.user_name).text.toString() == "Zoe" }
        // the chat's space names its row; the switches say what they do
        assertEquals("Garden Club", detail.findViewById<android.widget.TextView>(R.id.group_name).text.toString())
        assertEquals(detail.getString(R.string.notice_disable), detail.findViewById<android.widget.TextView>(R.id.dis_notice).text.toString())
        assertEquals(detail.getString(R.string.set_to_top), detail.findViewById<android.widget.TextView>(R.id.top_pin).text.toString())
        // its space opens from it
        detail.findViewById<View>(R.id.group_container).tap()
        AppScreens.waitFor("the space") { AppScreens.started(detail)?.also { intent = it } != null }
        // Tapping the space row starts home.
        assertEquals(com.renrorel.coterie.NewHomeActivity::class.java.name, intent!!.component!!.className)
    }

    @Test
    fun theGroupDetailListsTheChatsMembers() {
        chat("chat-fig", "Fig friends", "u1", "u1", "u2")
        Launcher.online()
        AppScreens.loginAsMia()
        // The conversation is built by hand with team-chat-fig, the tid chat() gives to chat-fig,
        // so the detail screen looks up that chat's team.
        val conversation = ViewConversation().apply { id = "team-chat-fig"; identifier = "garden"; cName = "Fig friends" }
        val detail = AppScreens.open(ImGroupDetailActivity::class.java, Intent(AppScreens.app, ImGroupDetailActivity::class.java)
            .putExtra(IntentKeys.conversationKey, conversation).putExtra(IntentKeys.coterieKey, Coterie().apply { identifier = "garden" }))
        val grid = detail.findViewById<RecyclerView>(R.id.recycler_view)
        // The tiles load from the server, so the grid is polled for both names.
        AppScreens.waitFor("the members") { AppScreens.row(grid, "Leo") != null && AppScreens.row(grid, "Mia") != null }
        // a member's profile opens from their tile
        AppScreens.row(grid, "Leo")!!.tap()
        var intent: Intent? = null
        AppScreens.waitFor("Leo's profile") { AppScreens.started(detail)?.also { intent = it } != null }
        assertEquals(com.renrorel.coterie.ui.common.ProfileActivity::class.java.name, intent!!.component!!.className)
        // and the chat's space from its header
        detail.findViewById<View>(R.id.im_group_info_detail_container).tap()
        AppScreens.waitFor("the space") { AppScreens.started(detail)?.also { intent = it } != null }
        assertEquals(com.renrorel.coterie.NewHomeActivity::class.java.name, intent!!.component!!.className)
    }

    @Test
    fun anImageFromAnotherMemberShowsInTheChat() {
        // Leo sends a picture to the seed's chat (the IM service answers at once on the main thread)
        val auth = NIMClient.getService(AuthService::class.java)
        // Leo logs into the IM client, sends an image into team-chat1 and logs out before home is
        // opened as Mia.
        auth.login(LoginInfo("u2", "token-leo"))
        // Only the send is checked, not the file's content.
        val file = java.io.File.createTempFile("leo", ".png").apply { writeBytes(ByteArray(8)) }
        NIMClient.getService(MsgService::class.java).sendMessage(MessageBuilder.createImageMessage("team-chat1", SessionTypeEnum.Team, file), false)
        auth.logout()

        val home = ImChatTest.homeTab { it.imTab }
        AppScreens.waitFor("the chat row") { AppScreens.row(home.window.decorView, "Seed swap") != null }
        AppScreens.row(home.window.decorView, "Seed swap")!!.scrolledTo().tap()
        var intent: Intent? = null
        AppScreens.waitFor("the chat screen") { AppScreens.started(home)?.also { intent = it } != null }
        val chat = AppScreens.open(ImChatActivity::class.java, intent!!)
        // The image counts as arrived once the sender's head image of an incoming image row is
        // shown.
        AppScreens.waitFor("Leo's picture") { chat.findViewById<View>(R.id.from_image_head_image)?.isShown == true }
    }

    @Test
    fun theOwnerOfAPrivateChatInvitesAMember() {
        // u3 and u4 join the garden, so there are members outside the chat to invite.
        synchronized(store) { listOf("u3", "u4").forEach { store.members["garden"]!![it] = JsonObject().apply { addProperty("user", it); addProperty("role", "member") } } }
        // type 1 makes the chat private; Mia owns it with Leo and u3 as members.
        chat("chat-oat", "Oat growers", "u1", "u1", "u2", "u3", type = 1)
        val info = infoFromChat("Oat growers")
        // The view tree is searched depth-first, and the first AvatarListView found is returned.
        fun avatars(v: View): com.renrorel.coterie.widget.AvatarListView? = v as? com.renrorel.coterie.widget.AvatarListView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { avatars(g.getChildAt(it)) } }
        val tiles = avatars(list(info))!!
        // The last tile is tapped, which leads to the list of members that can be invited.
        tiles.getChildAt(tiles.childCount - 1).scrolledTo().tap()
        AppScreens.waitFor("Bo to invite") { SpaceScreens.draw(info); AppScreens.row(list(info), "Bo") != null }
        AppScreens.row(list(info), "Bo")!!.tap()
        val invite = info.findViewById<View>(R.id.midDesc)
        AppScreens.waitFor("invite enabled") { invite.isEnabled }
        invite.tap()

        // Bo is u4, so the store must list u4 in the chat.
        AppScreens.waitFor("Bo in the chat") { "u4" in members("chat-oat") }
    }

    @Test
    fun theOwnerHandsTheChatOnInItsSettings() {
        // Mia owns the chat and Leo is a member, so Leo can be chosen as the new owner.
        chat("chat-rye", "Rye room", "u1", "u1", "u2")
        val info = infoFromChat("Rye room")
        AppScreens.row(list(info), info.getString(R.string.group_chat_manager))!!.tap()
        val transfer = info.getString(R.string.transfer_chat)
        AppScreens.waitFor("the transfer row") { AppScreens.row(list(info), transfer) != null }
        AppScreens.row(list(info), transfer)!!.tap()
        AppScreens.waitFor("Leo to hand on to") { SpaceScreens.draw(info); AppScreens.row(list(info), "Leo") != null }
        AppScreens.row(list(info), "Leo")!!.tap()
        // idle shows the confirm dialog before it is taken as the latest one.
        AppScreens.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()

        // The hand-over counts as done only when the stored masterId is Leo's id.
        AppScreens.waitFor("Leo the owner") { synchronized(store) { store.chats.first { it.string("id") == "chat-rye" }.string("masterId") == "u2" } }
    }

    @Test
    fun aMemberSetsTheirNameInAChat() {
        chat("chat-bay", "Bay leaves", "u2", "u2", "u1")
        val info = infoFromChat("Bay leaves")
        AppScreens.row(list(info), info.getString(R.string.group_chat_my_nickname))!!.tap()
        // The nickname editor opens from the intent the row started, and its toolbar finish action
        // saves the name.
        val name = AppScreens.open(com.renrorel.coterie.ui.home.coterie.setting.CoterieMeNameActivity::class.java, AppScreens.started(info)!!)
        name.findViewById<EditText>(R.id.nameEdit).setText("Bay Mia")
        name.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_finish, 0)

        AppScreens.waitFor("the name in the chat") {
            // Nicknames are stored per chat in an object keyed by user id.
            synchronized(store) { store.chats.first { it.string("id") == "chat-bay" }.obj("nicknames")?.string("u1") == "Bay Mia" }
        }
    }

    @Test
    fun theNoticesOfAChatAreTurnedOffInItsInfo() {
        chat("chat-mint", "Mint patch", "u1", "u1")
        val info = infoFromChat("Mint patch")
        val off = info.getString(R.string.notice_disable)
        AppScreens.waitFor("the notices switch") { AppScreens.row(list(info), off) != null }
        AppScreens.row(list(info), off)!!.findViewById<View>(R.id.switchTab).tap()

        // The mute is read back from the IM TeamService's block query on the chat's team.
        AppScreens.waitFor("the chat muted") { NIMClient.getService(TeamService::class.java).queryTeamBlock("team-chat-mint")!!.messageNotifyMuted }
    }

    @Test
    fun aChatPinnedInItsInfoKeepsItsPlaceOnComingBackFromItsMembers() {
        chat("chat-dill", "Dill bed", "u1", "u1", "u2")
        val info = infoFromChat("Dill bed")
        val top = info.getString(R.string.set_to_top)
        AppScreens.row(list(info), top)!!.findViewById<View>(R.id.switchTab).scrolledTo().tap()
        // A pin time above 0 means the chat is pinned.
        AppScreens.waitFor("the chat pinned") { com.renrorel.coterie.store.IMPreferencesStore.getPinTime("team-chat-dill") > 0 }
        val pinned = com.renrorel.coterie.store.IMPreferencesStore.getPinTime("team-chat-dill")
        // The 20 ms sleep ensures that a pin made again on the way back would carry a later time
        // and fail the final equality.
        Thread.sleep(20)
        AppScreens.row(list(info), info.getString(R.string.group_chat_member))!!.scrolledTo().tap()
        AppScreens.waitFor("the members") { AppScreens.row(list(info), "Leo") != null }
        val toolbar = info.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.tap()
        // The first ImageButton in the toolbar is tapped to get back from the members to the info
        // list.
        AppScreens.waitFor("the chat's info again") { AppScreens.row(list(info), top) != null }
        AppScreens.idle()

        // An unchanged pin time shows the chat kept its place and was not pinned again.
        assertEquals(pinned, com.renrorel.coterie.store.IMPreferencesStore.getPinTime("team-chat-dill"))
    }

    @Test
    fun theHistoryOfAChatIsClearedFromItsInfo() {
        chat("chat-lime", "Lime tree", "u1", "u1")
        // The message sent first gives the chat history to clear.
        val info = infoFromChat("Lime tree", say = "Limes are ripe")
        AppScreens.row(list(info), info.getString(R.string.clear_chat))!!.tap()

        // AppScreens.history is given the chat's team id and the condition its history must meet,
        // here to be empty.
        AppScreens.history("team-chat-lime") { it.isEmpty() }
        // the info page tells it and closes
        AppScreens.waitFor("the info page closed") { info.isFinishing }
    }

    @Test
    fun theOwnerDescribesAChatInItsInfo() {
        // the description editor finishes with the space's colour
        synchronized(store) { store.space("garden").add("theme_color", store.config.list("theme_colors").first()) }
        // The space's theme colour is set first, from the first of the configured colours.
        chat("chat-sage", "Sage club", "u1", "u1")
        val info = infoFromChat("Sage club")
        AppScreens.row(list(info), info.getString(R.string.group_chat_desc))!!.tap()
        val desc = AppScreens.open(com.renrorel.coterie.ui.home.coterie.setting.CoterieDescActivity::class.java, AppScreens.started(info)!!)
        desc.findViewById<EditText>(R.id.nameEdit).setText("Sage for tea")
        desc.findViewById<View>(R.id.midDesc).tap()

        // The description is stored in the chat's intro field.
        AppScreens.waitFor("the chat described") { synchronized(store) { store.chats.first { it.string("id") == "chat-sage" }.string("intro") == "Sage for tea" } }
    }

    @Test
    fun theOwnerSharesAChatFromItsInfo() {
        chat("chat-leek", "Leek line", "u1", "u1")
        val info = infoFromChat("Leek line")
        val share = info.findViewById<View>(R.id.rightAction)
        // The share button is tapped only once it is shown.
        AppScreens.waitFor("the share button") { share.isShown }
        share.tap()
        var intent: Intent? = null
        AppScreens.waitFor("the share screen") { AppScreens.started(info)?.also { intent = it } != null }
        assertEquals(com.renrorel.coterie.widget.share.ShareToXActivity::class.java.name, intent!!.component!!.className)
        // sent into the seed's chat: the card names the chat, the share screen closes and says so
        val toChat = AppScreens.open(com.renrorel.coterie.widget.share.ShareToXActivity::class.java, intent!!)
        // The chats to send to come from this repository, whose loading value is false once they
        // are in.
        val loading = com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository.instance.getLoadingLiveData()
        AppScreens.waitFor("the chats to send to") { loading.value == false && AppScreens.row(toChat.window.decorView, "Seed swap") != null }
        // the list laid out with its last update, so the row has its position
        AppScreens.idle()
        // The tap on the seed's chat opens the AskDialog, whose positive button sends the card.
        AppScreens.row(toChat.window.decorView, "Seed swap")!!.tap()
        AppScreens.idle()
        (toChat.supportFragmentManager.findFragmentByTag(com.renrorel.coterie.widget.dialog.AskDialog::class.java.simpleName)!!
            .let { it as androidx.fragment.app.DialogFragment }.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // The last message of team-chat1 must be the shared chat card, and its shared group chat
        // must be named Leek line.
        val card = AppScreens.history("team-chat1") { it.lastOrNull()?.attachment is com.renrorel.coterie.im.presentation.model.ImSharedChatMessage }.last()
        assertEquals("Leek line", (card.attachment as com.renrorel.coterie.im.presentation.model.ImSharedChatMessage).sharedPublicGroupChat!!.name)
        AppScreens.waitFor("the share screen closed") { toChat.isFinishing }
        // The success toast is checked after the share screen has finished.
        AppScreens.waitFor("the toast") { AppScreens.shows(toChat, info.getString(R.string.s_shared_success)) }
    }
}
