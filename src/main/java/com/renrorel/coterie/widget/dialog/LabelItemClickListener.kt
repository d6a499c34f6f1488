/*
 * Handles taps in the label list: a tap on the warning view only shows the max-label-size toast,
 * and any other tap rebinds the current and recommended label sections.
 */
package com.renrorel.coterie.widget.dialog

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.LabelConfig

class LabelItemClickListener(private val adapter: com.werb.library.MoreAdapter, private val observer: LabelPopupObserver) : com.werb.library.action.MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // The check runs first and returns, so a warning tap never rebinds the sections.
        if (view.id == R.id.warning) {
            ToastUtils.show(getString(observer.outer.context, R.string.max_label_size))
            return
        }
        // Both sections are rebuilt from MoreTopicDialog's shared label lists, and the true flag
        // goes only to the current labels.
        adapter.b(4, LabelConfig(observer.outer.context, MoreTopicDialog.currentLabels, true))
        adapter.b(8, LabelConfig(observer.outer.context, MoreTopicDialog.recommendLabels))
    }
}
