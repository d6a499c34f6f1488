/*
 * Opens the space "garden" from the home screen, taps its daily sign-in and checks the reward
 * dialog that follows. The dialog must show the day as "1" plus the day word, and the server must
 * hold one sign-in day for member u1.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.ui.tap
import android.view.View
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.loginAsMia
import com.renrorel.coterie.ui.AppScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The daily sign-in of a space, from the space's page, and the dialog that shows its reward. */
@RunWith(RobolectricTestRunner::class)
class SignInDialogTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun signingInShowsTheDaysReward() {
        Launcher.online()
        loginAsMia()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        NewHomeActivity.openSpace(home.get(), Coterie().apply { identifier = "garden"; name = "Garden Club" })
        // `openSpace` only queues an intent; handing it back through `newIntent` makes the same
        // home activity show the space.
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        var signIn: View? = null
        // the garden's own feed: the first space's feed stays below it in the wrap
        val wrap = home.get().getNavHostFragment(home.get().coterieTab)!!.childFragmentManager.fragments.single()
        // The newest fragment whose "coterie" argument is "garden" is the one on top.
        fun garden() = wrap.childFragmentManager.fragments.lastOrNull { (it.arguments?.getSerializable("coterie") as? Coterie)?.identifier == "garden" }
        // `postLayout` is polled until it has a click listener, since it is present before it
        // works.
        waitFor("the sign-in button") { signIn = garden()?.view?.findViewById(R.id.postLayout); signIn?.hasOnClickListeners() == true }
        idle(1000)
        signIn!!.tap()
        waitFor("the reward") {
            home.get().supportFragmentManager.fragments.any { it is SignInDialog && it.view != null }
        }
        // the week's first day reads as a day, not as the server's code
        val dialog = home.get().supportFragmentManager.fragments.first { it is SignInDialog }
        assertTrue("1" + home.get().getString(R.string.day) in com.renrorel.coterie.ui.AppScreens.texts(dialog.requireView()))
        // `member` throws through `!!` if u1 is not in "garden".
        val member = LocalServer.store.member("garden", "u1")!!
        // A single entry in "sign_in_days" shows that the tap recorded one day.
        assertEquals(1, member.getAsJsonArray("sign_in_days").size())
    }
}
