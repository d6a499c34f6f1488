/*
 * Handles taps on the live card of the space feed, using the Public found on the view's tag.
 * Minimize records the live as minimized and takes the card out. Any other tap must pass a
 * fast-click check and needs the user to be a member. The action button of a live not yet joined
 * fetches the live's sign-up info and then signs up or asks for payment. Every other tap opens the
 * live.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.removeLiveCard
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.store.LiveMinimizeStore
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.ui.home.coterie.live.viewModel.LiveAccessHelper
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.dialog.PayDialog
import com.werb.library.action.MoreClickListener

/** The live card at the top of the space feed: minimize hides it, the action of a live not joined signs
 * up for it, any other tap opens the live. */
class LiveCallback(private val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        val live = view.tag as? Public ?: return
        // Minimize is handled before the fast-click and member checks, so it works for non-members
        // too.
        if (view.id == R.id.liveMinimize) {
            LiveMinimizeStore.minimize(live.liveId)
            fragment.adapter.removeLiveCard()
            return
        }
        if (LogUtils.isFastClick()) return
        val me = CoterieStore.getCoterie(fragment.identifier)?.me
            ?: return LogUtils.handleNotMember(fragment.requireActivity(), fragment.identifier)
        val activity = fragment.requireActivity() as AppCompatActivity
        // Any view other than the action button, or any tap on a live already joined, only opens
        // the live.
        if (view.id != R.id.action || live.isJoined) {
            return LiveAccessHelper.liveCardRedirectTo(activity, fragment.identifier, me.id.orEmpty(), live.liveId)
        }
        // the action of a live not joined signs up, as the live list's (LiveListFragment)
        LiveAccessHelper.getLiveSignInfo(activity, live.liveId) { info ->
            val joined = { live.isJoined = true; fragment.adapter.notifyItemChanged(fragment.adapter.a().indexOf(live)) }
            // joinLive runs only when there is a logged-in user, and it is handed joined as its
            // callback, which marks the card joined and redraws it.
            val join = { AccountStore.user?.let { LiveAccessHelper.joinLive(activity, live.liveId, me.id, it.id, fragment.identifier, info.getChargeType(), joined) } }
            when {
                // The checks run in order. Charge type 1 with status 2 or 4 opens the live. A user
                // already signed up is only marked joined. Any charge type other than 2 joins at
                // once. Type 2 shows the pay dialog and joins after payment, unless isPayBlocked
                // is true.
                info.getChargeType() == 1 && (live.status == 2 || live.status == 4) ->
                    LiveAccessHelper.liveCardRedirectTo(activity, fragment.identifier, me.id.orEmpty(), live.liveId)
                info.isSigned() -> joined()
                info.getChargeType() != 2 -> join()
                !LogUtils.isPayBlocked(activity) -> PayDialog.newInstance().let { dialog ->
                    dialog.setTitle(stringOf(R.string.pay_dialog_tuo_ta_title))
                    dialog.payInfo.price = info.getPrice()
                    dialog.setOnPayListener { _, _ -> dialog.dismiss(); join() }
                    dialog.show(fragment.childFragmentManager, "payDialog")
                }
            }
        }
    }
}
