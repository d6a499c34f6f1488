/*
 * Reacts to a deleted-space event on the home activity. It clears community state, selects the tab
 * position stored on the Coterie and removes the space from the space store. After 500 ms it opens
 * the mine notification list if a notify jump is pending, then clears that flag so the jump
 * happens once.
 */
package com.renrorel.coterie

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.navigation.BottomTabView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SpaceDeleteObserver(private val activity: NewHomeActivity) : Observer<Coterie?> {

    override fun onChanged(coterie: Coterie?) {
        LogUtils.log("spaceDeleteEvent", "recordCoterie = " + coterie.toString())
        // A null value is only logged.
        coterie?.let {
            NewHomeActivity.clearCoterieState(activity)
            (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(coterie.tabPosition)
            NewHomeActivity.getSpaceStore(activity).removeSpace(it.identifier)

            // The coroutine belongs to the activity's lifecycleScope, so it is cancelled with the
            // activity and the delayed jump is then dropped.
            activity.lifecycleScope.launch {
                delay(500L)
                if (activity.shouldJumpToNotify()) {
                                    LogUtils.log("NewHomeActivity", "jumpNotifyType=${activity.jumpNotifyType()}")
                                    val bundle = bundleOf("type" to NewNoticeType.mine.name, "title" to "")
                                    activity.navigateHomeTo(R.id.NotifyFragment, NotifyFragmentArgs.fromBundle(
                                            bundle).toBundle())
                                    activity.setJumpNotify(false)
                    }
            }
        }
    }
}
