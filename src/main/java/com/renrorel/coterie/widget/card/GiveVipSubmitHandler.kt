/*
 * Submits a give-VIP request for the card's user. It finds the activity that hosts the menu's
 * view, gets the activity-scoped GiveVipViewModel from its factory, and calls giveVip with the
 * holder's coterie id and user id.
 */
package com.renrorel.coterie.widget.card

import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.api.request.GiveVipRequest
import com.renrorel.coterie.common.ActivityContextUtils
import com.renrorel.coterie.ui.home.coterie.setting.viewmodel.GiveVipViewModel

internal class GiveVipSubmitHandler(private val menu: CardMenuClickListener) : Function1<GiveVipRequest, Unit> {
    override fun invoke(it: GiveVipRequest) {
        ActivityContextUtils.findActivity(menu.view)?.let { activity ->
            val viewModel = ViewModelProviders.of(activity, GiveVipViewModel.Factory())[GiveVipViewModel::class.java]
            val coterieId = menu.holder.coterieId
            // Nothing is sent when no activity is found, the holder has no user, or the user has
            // no id.
            menu.holder.user?.id?.let { uid -> viewModel.giveVip(coterieId, uid, it) }
        }
    }
}
