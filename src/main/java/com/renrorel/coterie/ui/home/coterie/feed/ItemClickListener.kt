/*
 * Item click handler that drops fast repeat clicks. When the detail response carries a space
 * identifier, it joins that space through the view model and reports the result to
 * GuideResultHandler.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.action.MoreClickListener

class ItemClickListener(private val fragment: CoterieFragment) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        if (LogUtils.isFastClick()) {
            return
        }
        fragment.detailResponse?.space?.identifier?.let {
            fragment.viewModel.joinSpace(it, true, onResult = GuideResultHandler(fragment, view))
        }
        return
    }
}
