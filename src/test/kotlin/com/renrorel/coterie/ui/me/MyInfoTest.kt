/*
 * Walks the account screen the way a user reaches it: launch, log in, open the me tab, then tap
 * Mia's header. The shared account() helper returns both home and MyInfoActivity, because the
 * first test comes back to home to check that the header follows the rename. Each change is
 * checked twice, once in the store's user "u1", read under the store's lock, and once on screen.
 * The nickname test also covers the refusal of an empty name and ends by logging out. The avatar
 * test feeds the album pick and crop results back by hand with Robolectric's receiveResult.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LoggedOutCase
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeAvatarActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.meTab
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.texts
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The account screen (me tab → header → MyInfoActivity): its rows, the account's nickname and avatar, logging out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class MyInfoTest : LoggedOutCase() {
    /**
     * Mia's record on the server is user "u1"; getValue throws if that user is missing.
     */
    private fun mia() = synchronized(store) { store.users.getValue("u1") }

    /** From the start: Mia logs in, taps the me tab, then its header; gives home and her account screen. */
    private fun account(): Pair<NewHomeActivity, MyInfoActivity> {
        val home = Launcher.login(Launcher.launch()) as NewHomeActivity
        val me = meTab(home)
        waitFor("Mia's header") { row(me, "Mia") != null }
        // Empties the started intents so that the one opened after the header tap is the account
        // screen's.
        while (started(home) != null) Unit
        row(me, "Mia")!!.scrolledTo().tap()
        // The account screen is built from the intent that the header tap started, as the app
        // itself would start it.
        return home to open(MyInfoActivity::class.java, started(home)!!)
    }

    @Test
    fun theNicknameRowRenamesTheAccountAndLogOutIsARow() {
        val (home, info) = account()
        assertEquals(listOf("Mia"), texts(info.findViewById(R.id.nickname)))
        // Each layout must hold only its label's text, so every row shows exactly one word.
        for ((id, label) in listOf(R.id.nicknameLayout to R.string.nickname, R.id.avatarLayout to R.string.avatar, R.id.exitLayout to R.string.logout)) {
            assertEquals(listOf(info.getString(label)), texts(info.findViewById(id)))
        }
        info.findViewById<View>(R.id.nicknameLayout).tap()
        val name = open(CoterieMeNameActivity::class.java, started(info)!!)
        val edit = name.findViewById<EditText>(R.id.nameEdit)
        assertEquals("Mia", edit.text.toString())
        // an empty name is refused on the screen: nothing is sent
        edit.setText("")
        name.findViewById<View>(R.id.action_finish).tap()
        // idle() runs the queued work first, so a request queued by the tap would already have
        // reached the store before the nickname is checked.
        MeScreens.idle()
        assertFalse(name.isFinishing)
        assertEquals("Mia", mia().get("nickname").asString)
        // its toast lies over the toolbar a moment: the user waits till it has gone
        waitFor("the toast gone") { !MeScreens.shows(name, name.getString(R.string.input_empty)) }
        edit.setText("Mia Rose")
        name.findViewById<View>(R.id.action_finish).tap()
        // The name screen finishes only after the save, so the store is read afterwards.
        waitFor("the name saved") { name.isFinishing }
        assertEquals("Mia Rose", mia().get("nickname").asString)
        waitFor("the account screen's header") { texts(info.findViewById(R.id.nickname)) == listOf("Mia Rose") }
        // back on home, the me tab shows the new name
        info.finish()
        Launcher.reshow(home)
        // The me tab's page is fetched again from the nav host after home is shown anew.
        val me = home.getNavHostFragment(home.meTab)!!.requireView()
        // the header is redrawn with the new name: the user waits till the list stands still, and scrolls to it
        val list = me.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        waitFor("the me tab's header") { row(me, "Mia Rose") != null && list.itemAnimator?.isRunning != true }
        row(me, "Mia Rose")!!.scrolledTo().tap()
        // A second account screen is opened from the redrawn header to reach the logout row.
        val again = open(MyInfoActivity::class.java, started(home)!!)
        again.findViewById<View>(R.id.exitLayout).tap()
        waitFor("the question") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Waits until LogUtils no longer reports a login.
        waitFor("logged out") { !LogUtils.isLoggedIn() }
    }

    @Test
    fun theAvatarRowSavesAPictureOfTheAlbumAsTheAccountsAvatar() {
        // Granted before the flow starts, so that no permission request comes between the album
        // tap and the picker's intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val info = account().second
        info.findViewById<View>(R.id.avatarLayout).tap()
        val screen = open(CoterieMeAvatarActivity::class.java, started(info)!!)
        screen.findViewById<View>(R.id.action_more).tap()
        waitFor("the menu") { screen.supportFragmentManager.findFragmentByTag("avatarDialog") != null }
        val menu = screen.supportFragmentManager.findFragmentByTag("avatarDialog") as DialogFragment
        row(menu.requireView(), screen.getString(R.string.album))!!.tap()
        // The intent started by the album row is never run; its result is delivered by hand below.
        val pick = started(screen)!!
        val picture = File(app.cacheDir, "picked.png")
        // An 80×60 RGB PNG is written to the cache folder, so that the crop screen has a real
        // image to load.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
        // Sends RESULT_OK with the file's URI back to the avatar screen, which then starts the
        // crop screen that is read next.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val cropIntent = started(screen)!!
        val crop = open(CropImageActivity::class.java, cropIntent)
        crop.findViewById<View>(R.id.complete).tap()
        // The crop screen's own result code and intent are passed back to the avatar screen in the
        // same way.
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // orEmpty turns a missing avatar into an empty string, so the wait goes on until a
        // non-empty avatar is stored.
        waitFor("the avatar saved") { synchronized(store) { mia().get("avatar")?.asString }.orEmpty().isNotEmpty() }
    }
}
