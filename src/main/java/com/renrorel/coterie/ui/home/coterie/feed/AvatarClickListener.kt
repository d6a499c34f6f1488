package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.widget.AvatarsView

/** The invite cell after the member avatars of the space home: the invite menu, then the space's share menu. */
class AvatarClickListener(private val fragment: CoterieFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        (v.parent as AvatarsView).showShareDialog(fragment.identifier) { fragment.showShareMenu() }
    }
}
