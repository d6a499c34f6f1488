/*
 * Follows an avatar change through three screens. The avatar screen's menu starts the album
 * picker, the picked picture goes to the crop screen, and the crop result goes back to the avatar
 * screen for upload. Results move between activities by hand: each started intent is read from the
 * shadow, and receiveResult feeds the picker's or cropper's answer back to the avatar screen. The
 * test ends when the server record and AccountStore agree on a new, non-empty avatar URL.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A new avatar (MyAvatarActivity): a picture of the album, cropped (CropImageActivity), uploaded. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AvatarTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun aPictureOfTheAlbumIsCroppedAndBecomesTheAvatar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        loginAsMia()
        val screen = open(MyAvatarActivity::class.java)
        // The toolbar's more action opens the avatar menu as a DialogFragment tagged avatarDialog,
        // whose album row starts an ACTION_PICK intent.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_more, 0)
        waitFor("the menu") { screen.supportFragmentManager.findFragmentByTag("avatarDialog") != null }
        val menu = screen.supportFragmentManager.findFragmentByTag("avatarDialog") as DialogFragment
        row(menu.requireView(), screen.getString(R.string.album))!!.tap()
        val pick = started(screen)!!
        assertEquals(Intent.ACTION_PICK, pick.action)

        // the picker answers with a picture file (Robolectric's legacy graphics read its size)
        val picture = File(app.cacheDir, "picked.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
        // The picker's answer carries the file's URI, and the avatar screen answers it by starting
        // the crop screen.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val cropIntent = started(screen)!!
        assertEquals(CropImageActivity::class.java.name, cropIntent.component!!.className)
        val crop = open(CropImageActivity::class.java, cropIntent)
        crop.findViewById<View>(R.id.complete).tap()
        // The result code and intent that the crop screen set when it completed are handed back to
        // the avatar screen as its crop result.
        val cropped = shadowOf(crop)
        shadowOf(screen).receiveResult(cropIntent, cropped.resultCode, cropped.resultIntent)

        // The current URL is taken so the wait ends on any change to it.
        val before = AccountStore.user?.avatar?.url
        waitFor("the avatar uploaded") { AccountStore.user?.avatar?.url != before }
        val url = synchronized(store) { store.users.getValue("u1").get("avatar").asString }
        // The server must hold a non-empty URL, and AccountStore must show that same URL.
        assertNotEquals("", url)
        assertEquals(url, AccountStore.user?.avatar?.url)
    }
}
