/*
 * Suspending routine that waits briefly, then routes the home activity to the notification screen
 * named by its pending jump type, and then to a pending partition feed. The jump type string is
 * compared with NewNoticeType names. Most branches select a bottom tab first, then navigate inside
 * a tab's graph, passing the notice name as "type" and an empty title. The partition step runs
 * whether or not a jump type exists. It needs both the space identifier and a matching partition
 * in the response. It must be called from a coroutine.
 */
package com.renrorel.coterie

import androidx.core.os.bundleOf
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs
import com.renrorel.coterie.widget.navigation.BottomTabView
import kotlinx.coroutines.delay

class NotifyNavigationRoutine(private val coterieDetailResponse: CoterieDetailResponse, private val activity: NewHomeActivity, private val observeValue: Pair<*, *>) {

    suspend fun navigate() {
        // Waits 500 ms before touching navigation. A cancelled coroutine stops here and skips both
        // steps.
        delay(500)
        // A null jump type skips every branch, and a string matching no listed name does nothing
        // either.
        activity.jumpNotifyType()?.also {
            // The mine notice selects the community tab and navigates that tab's own nav host,
            // while the helper branches below go through navigateImTo.
            if (it == NewNoticeType.mine.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.coterieTab)
                // The plain bundle is passed through the generated NotifyFragmentArgs class and
                // back to a bundle before navigating.
                val bundle = bundleOf("type" to NewNoticeType.mine.name, "title" to "")
                activity.getNavHostFragment(activity.coterieTab)?.navController?.navigate(R.id.NotifyFragment, NotifyFragmentArgs.fromBundle(bundle).toBundle())

            }else if (it == NewNoticeType.uvw_helper.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.imTab)
                val bundle = bundleOf("type" to NewNoticeType.uvw_helper.name, "title" to "")
                activity.navigateImTo(R.id.NotifyFragment, NotifyFragmentArgs.fromBundle(bundle).toBundle())

            } else if (it == NewNoticeType.uvw_team.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.imTab)
                val bundle = bundleOf("type" to NewNoticeType.uvw_team.name, "title" to "")
                activity.navigateImTo(R.id.NotifyFragment, NotifyFragmentArgs.fromBundle(bundle).toBundle())

            } else if (it == NewNoticeType.interact.name) {
                // The interact notice leaves the selected tab unchanged and navigates within the
                // home graph.
                val bundle = bundleOf("type" to NewNoticeType.interact.name, "title" to "")
                activity.navigateHomeTo(R.id.NotifyFragment, NotifyFragmentArgs.fromBundle(bundle).toBundle())

            } else if (it == NewNoticeType.join_apply.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.imTab)
                // This branch selects the IM tab but navigates the home graph, with no arguments.
                activity.navigateHomeTo(R.id.JoinSpaceApplyListFragment)

            } else if (it == NewNoticeType.find_chats.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.imTab)
                // A missing space yields an empty identifier instead of skipping navigation; the
                // witch key carries exploreChat.
                val bundle = bundleOf(IntentKeys.identifierKey to (coterieDetailResponse.space?.identifier ?: ""), "witch" to "exploreChat")
                activity.navigateImTo(R.id.imNav, bundle)
                // After navigating, the find_chats notice is posted as read for the activity's
                // current identifier.
                ImNotificationRepository.instance.postEvent(ChatListEvent.ReadNotification,
                        ReadNotificationParams(activity.currentIdentifier(), NewNoticeType.find_chats.name))

            } else if (it == NewNoticeType.chat_helper.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.imTab)


            } else if (it == NewNoticeType.notification_helper.name) {
                (activity.findViewCached(ViewIds.navigationTab) as BottomTabView).setSelectedPosition(activity.imTab)
                val bundle = bundleOf("type" to NewNoticeType.notification_helper.name, "title" to "")
                activity.navigateImTo(R.id.NotifyFragment, NotifyFragmentArgs.fromBundle(bundle).toBundle())
            }

        }

        // pendingPartitionId is read twice. The feed opens only when the id is non-empty, the
        // space has an identifier and some partition has that id; otherwise the returns end
        // navigate.
        if (!activity.pendingPartitionId().isNullOrEmpty()) {
            val identifier = coterieDetailResponse.space?.identifier ?: return
            val area = coterieDetailResponse.partitions.find { it.id ==  activity.pendingPartitionId()} ?: return
            // For a pending id p2, the first partition whose id is p2 is the one opened.
            AreaFeedActivity.openArea(activity, identifier, area)
        }
    }
}
