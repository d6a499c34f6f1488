package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.api.request.MemberCheckResponse
import com.renrorel.coterie.ui.home.coterie.feed.CoterieSettingFragment.MenuItemClickListener2

/**
 * The result of the membership check before leaving the space [identifier]: the member is asked to
 * confirm, and leaves through LeaveSpaceAction.
 */
class MemberCheckCallback(val listener: MenuItemClickListener2, val identifier: String) : (MemberCheckResponse) -> Unit {
    override fun invoke(response: MemberCheckResponse) {
        LeaveSpaceAction(this, response).invoke()
    }
}
