package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.removeLiveCard
import com.renrorel.coterie.store.LiveMinimizeStore
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.ui.home.coterie.live.viewModel.LiveAccessHelper
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.a.a_2

/** The live card at the top of the space feed: minimize hides it, any other tap opens the live. */
class LiveCallback(private val fragment: CoterieFragment) : a_2() {
    override fun a(view: View, position: Int) {
        val live = view.tag as? Public ?: return
        if (view.id == R.id.liveMinimize) {
            LiveMinimizeStore.minimize(live.liveId)
            fragment.adapter.removeLiveCard()
            return
        }
        if (LogUtils.isFastClick()) return
        val me = CoterieStore.getCoterie(fragment.identifier)?.me
            ?: return LogUtils.handleNotMember(fragment.requireActivity(), fragment.identifier)
        LiveAccessHelper.liveCardRedirectTo(fragment.requireActivity() as AppCompatActivity, fragment.identifier, me.id.orEmpty(), live.liveId)
    }
}
