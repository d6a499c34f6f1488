/*
 * Robolectric tests of the two creation screens, run as the signed-in user that SpaceLoggedIn
 * provides. They check that the agreement screen's tick guards the next step and that its admin
 * agreement link opens a page. They also check that the name screen sends a space to the local
 * server's store, with or without an icon picked from the album and cropped. SpaceKit opens the
 * screens and waits for conditions on the UI or on the store.
 */
package com.renrorel.coterie.space

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.coterie.ui.home.creation.CreateSpaceNameActivity
import com.renrorel.coterie.utils.IntentKeys
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating a space: the agreement step, then the name step that sends the space. */
@RunWith(RobolectricTestRunner::class)
class CreateSpaceTest : SpaceLoggedIn() {
    @Test
    fun theNextStepNeedsTheAgreementTicked() {
        val info = SpaceKit.open<CreateSpaceInfoActivity>()
        val next = info.findViewById<View>(R.id.goNext)
        // One tap on the tick leaves the next button disabled; a second tap turns it back on, and
        // next then starts the name screen.
        info.findViewById<View>(R.id.check).tap()
        assertFalse(next.isEnabled)
        info.findViewById<View>(R.id.check).tap()
        next.tap()
        assertEquals(CreateSpaceNameActivity::class.java.name, SpaceKit.started(info))
    }

    @Test
    fun aNamedSpaceIsCreatedAndHomeShowsIt() {
        // Home is opened first, so it is already showing when the new space is created and has to
        // pick it up.
        val home = SpaceKit.open<NewHomeActivity>()
        val create = SpaceKit.open<CreateSpaceNameActivity>()
        create.findViewById<EditText>(R.id.name).setText("Ferns")
        // Tapping descLayout is what sends the space from this screen; the test then waits for the
        // store, then for home's texts, then for home to be started.
        create.findViewById<View>(R.id.descLayout).tap()
        // The store is read under its lock because the server writes to it on its own threads.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.spaces.values.any { it.get("name")?.asString == "Ferns" } } })
        assertTrue(SpaceKit.waitFor { "Ferns" in SpaceKit.texts(home) })
        assertEquals(NewHomeActivity::class.java.name, SpaceKit.awaitStarted(create))
    }

    @Test
    fun theAdminAgreementOpensItsPage() {
        val info = SpaceKit.open<CreateSpaceInfoActivity>()
        info.findViewById<View>(R.id.admin_agreement).tap()
        val page = shadowOf(info).nextStartedActivity
        assertEquals(com.renrorel.coterie.ui.browser.BrowserActivity::class.java.name, page.component!!.className)
        // The browser gets its address in the BROWSER_URL extra; only the end of the address is
        // checked, so the server's base address does not matter.
        assertTrue(page.getStringExtra(com.renrorel.coterie.utils.Config.BROWSER_URL)!!.endsWith("h5/agreement/admin"))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
    fun aCroppedPictureOfTheAlbumIsTheNewSpacesIcon() {
        // Read access to storage is granted before the screen opens, for the album pick below.
        shadowOf(SpaceKit.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val create = SpaceKit.open<CreateSpaceNameActivity>()
        create.findViewById<View>(R.id.iconLayout).tap()
        assertTrue(SpaceKit.waitFor { create.supportFragmentManager.findFragmentByTag("avatarDialog")?.view != null })
        val menu = create.supportFragmentManager.findFragmentByTag("avatarDialog") as androidx.fragment.app.DialogFragment
        com.renrorel.coterie.ui.AppScreens.row(menu.requireView(), create.getString(R.string.album))!!.tap()
        val pick = shadowOf(create).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_PICK, pick.action)
        val picture = java.io.File(SpaceKit.app.cacheDir, "fern.png")
        // Writes an 80 by 60 RGB PNG to the cache directory, and its file Uri is returned as the
        // result of the pick.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture)
        shadowOf(create).receiveResult(pick, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(picture)))
        val cropIntent = shadowOf(create).nextStartedActivity
        assertEquals(com.renrorel.coterie.ui.login.CropImageActivity::class.java.name, cropIntent.component!!.className)
        // The crop screen is built from the very intent that the name screen started, and its
        // result code and data are handed back to the name screen by hand.
        val crop = org.robolectric.Robolectric.buildActivity(com.renrorel.coterie.ui.login.CropImageActivity::class.java, cropIntent).setup().get()
        crop.findViewById<View>(R.id.complete).tap()
        shadowOf(create).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        create.findViewById<EditText>(R.id.name).setText("Mosses")
        create.findViewById<View>(R.id.descLayout).tap()
        // A space only counts here if it also has an icon, which shows the cropped picture was
        // sent with it.
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.spaces.values.any { it.get("name")?.asString == "Mosses" && it.has("icon") } } })
    }

}
