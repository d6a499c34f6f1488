package com.renrorel.coterie.widget.dialog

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

    private fun sheet(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    @Test
    fun theFollowQuestionCopiesTheTeamAndOpensWeChat() {
        val weChat = ComponentName("com.tencent.mm", "com.tencent.mm.Launcher")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = weChat.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(weChat)
        shadowOf(app.packageManager).addIntentFilterForActivity(weChat,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val about = open(AboutUsActivity::class.java, Intent(app, AboutUsActivity::class.java))
        val rows = about.findViewById<RecyclerView>(R.id.recyclerView)
        val follow = about.getString(R.string.me_attention)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it.tag as? MeItem)?.name == follow }.performClick()
        idle()
        assertEquals(about.getString(R.string.coterie_team), app.getSystemService(ClipboardManager::class.java).text.toString())

        val ask = about.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog
        val question = ask.dialog as AlertDialog
        assertEquals(about.getString(R.string.open_wx), question.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(weChat.packageName, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test
    fun theAvatarMenuSheetOpensTheAlbum() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val avatar = open(MyAvatarActivity::class.java, Intent(app, MyAvatarActivity::class.java))
        avatar.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_more, 0)
        idle()
        val shown = texts(sheet(avatar, "avatarDialog"))
        listOf(R.string.take_photo, R.string.album, R.string.save_image, R.string.cancel).forEach {
            assertTrue(avatar.getString(it) in shown)
        }
        row(sheet(avatar, "avatarDialog"), avatar.getString(R.string.album))!!.performClick()
        idle()
        assertEquals(Intent.ACTION_PICK, shadowOf(avatar).nextStartedActivity.action)
        assertTrue(avatar.supportFragmentManager.findFragmentByTag("avatarDialog")?.isAdded != true)
    }

    @Test
    fun aNewerVersionShowsItsNoticeUntilClosed() {
        val latest = com.google.gson.JsonParser.parseString("""{"id": "v9", "version_code": 99999, "type": 1, "title": "Coterie 9",
            "texts": ["Faster lists"], "button": "Get it", "url": "https://example.org/coterie.apk"}""").asJsonObject
        LocalServer.store.appVersion.add("update", latest)
        try {
            Launcher.online()
            loginAsMia()
            val me = open(MeActivity::class.java, Intent(app, MeActivity::class.java))
            waitFor("the update row") {
                lists(me.window.decorView).forEach { it.scrollToPosition(it.adapter!!.itemCount - 1) }
                row(me.window.decorView, me.getString(R.string.me_new_check2)) != null
            }
            row(me.window.decorView, me.getString(R.string.me_new_check2))!!.performClick()
            waitFor("the notice") { me.supportFragmentManager.fragments.any { it is UpdateInfoDialog && it.view != null } }
            val notice = me.supportFragmentManager.fragments.first { it is UpdateInfoDialog }.requireView()
            waitFor("its text") { "Faster lists" in texts(notice) }
            assertTrue("Coterie 9" in texts(notice))
            assertTrue("Get it" in texts(notice))
            notice.findViewById<android.view.View>(R.id.close).performClick()
            idle()
            assertTrue(me.supportFragmentManager.fragments.none { it is UpdateInfoDialog })
        } finally {
            LocalServer.store.appVersion.add("update", com.google.gson.JsonNull.INSTANCE)
        }
    }

    private fun lists(view: android.view.View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
}
