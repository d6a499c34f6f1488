/*
 * Fills an empty-state card from an Empty model. When the network is connected, it shows the
 * model's image and text, plus an optional sub text and an optional operation label. When offline,
 * it swaps in a fixed no-network image and string and hides both extras. The model's height is
 * then applied to the root view in either case. Views are looked up by id on every bind.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.utils.NetworkUtils
import com.werb.library.c_2

@com.werb.library.link.LayoutID(
        R.layout.widget_view_empty
)
class EmptyViewHolder(
        containerView: View

) : c_2<Empty>(
        containerView
) {

    override fun a(data: Empty, payloads: List<Any>) {
        if (NetworkUtils.isConnected()) {
            containerView.findViewById<AppCompatImageView>(R.id.empty).setBackgroundResource(data.imageResId)
            containerView.findViewById<AppCompatTextView>(R.id.desc).text = data.emptyText
            data.subText?.let { subText ->
                // 显示额外文案
                containerView.findViewById<AppCompatTextView>(R.id.tvEmptySubText).apply {
                    setVisible(true)
                    text = subText
                }
            } ?: apply {
                containerView.findViewById<AppCompatTextView>(R.id.tvEmptySubText).setVisible(false)
            }
            // As with the sub text, run yields the non-null TextView, so the elvis branch hides
            // the label only when operationText is null.
            data.operationText?.run {
                containerView.findViewById<AppCompatTextView>(R.id.tvOperation).apply {
                    setVisible(true)
                    text = this@run
                    // With no operationBg, the label keeps whatever background it already had,
                    // including one set by an earlier bind of this view.
                    data.operationBg?.let {
                        background = it
                    }
                    // Inside apply, plain this is the operation TextView; this@run above is the
                    // text string.
                    b(this)
                }
            } ?: containerView.findViewById<AppCompatTextView>(R.id.tvOperation).setVisible(false)
        } else {
            // The offline branch ignores the model's image, texts and background; only its height
            // is still used below.
            containerView.findViewById<AppCompatImageView>(R.id.empty).setBackgroundResource(R.drawable.icon_empty_network)
            containerView.findViewById<AppCompatTextView>(R.id.desc).text = containerView.context.getStringCompat(R.string.empty_network)
            containerView.findViewById<AppCompatTextView>(R.id.tvEmptySubText).setVisible(false)
            containerView.findViewById<AppCompatTextView>(R.id.tvOperation).setVisible(false)
        }
        // 高度为 0 时保留布局原有高度
        containerView.apply {
            // A null height is skipped as well, so a height set on this root by an earlier bind is
            // not reset.
            if (data.height != 0 && data.height != null) {
                layoutParams.height = data.height ?: 0
            }
        }

    }
}
