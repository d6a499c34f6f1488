package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity

/** The "more" cell after the member avatars of the space home: opens the member list. */
class AvatarClickListener(private val fragment: CoterieFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        CoterieUserListActivity.start(fragment.requireActivity(), fragment.identifier)
    }
}
