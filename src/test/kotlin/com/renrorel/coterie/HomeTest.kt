package com.renrorel.coterie

import android.os.Looper
import android.view.View
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup()

    @Test
    fun aTabTapShowsThatTabAlone() {
        val activity = home.get()
        activity.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(activity.imTab).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeTab1).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeTab0).visibility)
        assertFalse(activity.getNavHostFragment(activity.imTab)!!.isHidden)
        assertTrue(activity.getNavHostFragment(activity.coterieTab)!!.isHidden)
    }

    @Test
    fun anOpenedSpaceShowsUntilItIsDeleted() {
        val activity = home.get()
        val garden = Coterie().apply { identifier = "garden"; name = "Garden Club" }
        NewHomeActivity.openSpace(activity, garden)
        home.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("garden", activity.currentIdentifier())

        EventBus.getDefault().post(CoterieHolder(garden))
        assertEquals("", activity.currentIdentifier())
    }
}
