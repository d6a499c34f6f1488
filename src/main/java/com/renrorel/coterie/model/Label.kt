package com.renrorel.coterie.model

import java.io.Serializable

/** A topic label; pinned labels carry who may use them ([owner]). */
class Label(
    var id: String = "",
    var name: String = "",
    var owner: Role? = Role.anyone,
    var topics_count: Int = 0
) : Serializable, Cloneable {
    var type_name: String? = LabelType.normal.name
    var pinned: Boolean = false
    var partition: Partition? = null
    /** The members a members-owned label is open to. */
    var member_ids: List<String>? = null

    /** The words of the search that found this label. */
    var key: String = ""

    // Selection state in label pickers.
    var isClicked: Boolean = false
    var clicked: Boolean
        get() = isClicked
        @JvmName("setClickedState") set(value) { isClicked = value }
    var isPinned: Boolean
        get() = pinned
        @JvmName("setPinnedState") set(value) { pinned = value }

    /** A shallow copy, so a picker can flag it without touching the cached label. */
    public override fun clone(): Label = super.clone() as Label

    /** The "all topics" label: the whole type, or the empty placeholder label. */
    fun isWholeLabel(pinnedLabels: List<Label>?): Boolean =
        type_name == LabelType.whole.name || id.isEmpty() || (pinnedLabels?.firstOrNull()?.id == id && type_name == LabelType.whole.name)
}
