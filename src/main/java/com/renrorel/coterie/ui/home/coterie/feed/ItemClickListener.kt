package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.a.a_2

class ItemClickListener(private val fragment: CoterieFragment) : a_2() {
    override fun a(view: View, position: Int) {
        if (LogUtils.isFastClick()) {
            return
        }
        fragment.detailResponse?.space?.identifier?.let {
            fragment.viewModel.joinSpace(it, true, onResult = GuideResultHandler(fragment, view))
        }
        return
    }
}
