package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.BaseResponse

@Keep
class SpaceTopicResponse : BaseResponse() {
    var topics: MutableList<Topic> = ArrayList()
}

/** The pinned label that stands for all topics, if there is one. */
fun List<Label>.getWholeLabel(): Label? = firstOrNull { it.type_name == LabelType.whole.name }

/** True for the label of all topics: the pinned whole label, or, when none is pinned, one of type whole. */
fun isWholeLabel(label: Label, pinnedLabels: List<Label>?): Boolean =
    pinnedLabels?.getWholeLabel()?.let { it.id == label.id } ?: (label.type_name == LabelType.whole.name)

@JvmName("isWholeLabelOf")
fun Label.isWholeLabel(pinnedLabels: List<Label>?): Boolean = isWholeLabel(this, pinnedLabels)
