/*
 * Shows a LabelConfig as tappable label chips inside the flow layout, and edits the shared
 * MoreTopicDialog.currentLabels and removedPinnedLabels lists when a chip is tapped. bindData
 * rebuilds the chips through buildLabelViews on every bind. Each chip carries its label and the
 * config's checkable flag as view tags, which the click handler reads back. The outside learns of
 * a change only through a click on the flow view, or through a click on the warning view when the
 * selection is full.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.LabelTextView
import com.renrorel.coterie.widget.dialog.MoreTopicDialog
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_flow_view_holder.*

@LayoutID(R.layout.layout_flow_view_holder)
class FlowViewHolder(containerView: View) : MoreViewHolder<LabelConfig>(containerView) {

    private val context: Context = containerView.context

    // This is the key for the checkable-flag tag. View.setTag(int, Object) only accepts keys in
    // resource-id form, and the top byte of this key is 3.
    val checkedTagKey = 0x03000000

    val labelTagKey = 0x04000000

    override fun bindData(data: LabelConfig, payloads: List<Any>) {
        addOnClickListener(flow)

        addOnClickListener(warning)
        // 每次清空再重新加载
        flow.removeAllViews()

        val labelViews = buildLabelViews(data, context)
        labelViews.forEach {
            flow.addView(it)
            it.setOnClickListener { clickView ->
                if (LogUtils.isFastClick()) {
                    return@setOnClickListener
                }
                // This holds the config's isCheckable value, stored when the chip was built. True
                // removes the label and false tries to add it.
                val check = clickView.getTag(checkedTagKey) as Boolean
                val label = clickView.getTag(labelTagKey) as Label

                LogUtils.log("check = $check  labelname = ${label.name}")
                if (check) {
                    // 取消选中
                    MoreTopicDialog.currentLabels.remove(label)
                    // A removed pinned label is also recorded in removedPinnedLabels, and
                    // re-adding it further down takes it out of that list again.
                    if (label.pinned) {
                        MoreTopicDialog.removedPinnedLabels.add(label)
                    }
                } else {
                    // 选中
                    val hasDigestType = MoreTopicDialog.currentLabels.asSequence().map { it.type_name }.contains(LabelType.digest.name)
                    val hasCheckInNoteType = MoreTopicDialog.currentLabels.asSequence().map { it.type_name }.contains(LabelType.check_in_note.name)
                    // The cap is 6 labels when currentLabels already holds a digest or
                    // check_in_note label, and 5 otherwise. For example, with 5 plain labels
                    // selected, a sixth tap clicks warning and adds nothing. These two types never
                    // get chips here, because buildLabelViews skips them.
                    if (hasDigestType || hasCheckInNoteType) {
                        if (MoreTopicDialog.currentLabels.size >= 6) {
                            warning.performClick()
                            return@setOnClickListener
                        }
                    } else {
                        if (MoreTopicDialog.currentLabels.size >= 5) {
                            warning.performClick()
                            return@setOnClickListener
                        }
                    }

                    MoreTopicDialog.currentLabels.add(label)
                    MoreTopicDialog.removedPinnedLabels.remove(label)
                }

                // Reports the new selection through the flow click registered at the start of
                // bindData.
                flow.performClick()
            }
        }
    }

    private fun buildLabelViews(data: LabelConfig, context: Context): List<LabelTextView> {
        return mutableListOf<LabelTextView>().apply {
            for (i in 0 until data.labels.size) {
                if (data.labels[i].type_name != LabelType.whole.name &&
                        data.labels[i].type_name != LabelType.digest.name &&
                        data.labels[i].type_name != LabelType.check_in_note.name) {
                    val label = LabelTextView(context, data.labels[i], data.isCheckable)
                    label.setTag(checkedTagKey, data.isCheckable)
                    label.setTag(labelTagKey, data.labels[i])
                    add(label)
                }
            }
        }
    }

}
