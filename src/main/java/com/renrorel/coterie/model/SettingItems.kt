package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo

/** Section title row: text in [color] at [size] sp; [lineHeight] 0 keeps the default spacing. */
class SettingItemTitle(
    val title: String = "",
    color: Int = 0,
    size: Float = 13f,
    val lineHeight: Int = 0,
    sizeSP: Float? = null,
    sectionTextColor: Int? = null,
    sectionTextSize: Float? = null,
    sectionBackgroundColor: Int? = null
) {
    val color: Int = sectionTextColor ?: color
    val size: Float = sectionTextSize ?: sizeSP ?: size
    val backgroundColor: Int? = sectionBackgroundColor
}

/** A row with a switch; [isEnable] false greys it out. */
class SettingItemSwitch(var title: String = "", var check: Boolean = false, var isEnable: Boolean = true) {
    var enable: Boolean
        get() = isEnable
        @JvmName("setEnableState") set(value) { isEnable = value }

    constructor(text: String, checked: Boolean) : this(title = text, check = checked)
}

/** A row with a title on the left and a value ([desc]) on the right. */
class SettingItemRight(
    var title: String = "",
    var desc: String? = null,
    var isEnable: Boolean = true,
    arrow: Boolean? = null,
    val backgroundColor: Int? = null,
    valueColor: Int? = null,
    placeHolder: String? = null,
    chatSettingTitleLeft: String? = null,
    chatSettingTitleRight: String? = null,
    detail: String? = null,
    rightTitle: CharSequence? = null
) {
    val descColor: Int? = valueColor
    /** Shown instead of [desc] when set. */
    val hint: String? = placeHolder
    /** Shown instead of [desc] and [hint] when set. */
    val descSpan: CharSequence? = rightTitle

    init {
        if (arrow != null) isEnable = arrow
        if (chatSettingTitleLeft != null) title = chatSettingTitleLeft
        if (desc == null) desc = chatSettingTitleRight ?: detail
    }

    var enable: Boolean
        get() = isEnable
        @JvmName("setEnableState") set(value) { isEnable = value }
}

/** A plain row with a title. [hide] true collapses it; null leaves it as it is. */
class SettingItemNormal(
    val title: String = "",
    arrow: Boolean = true,
    isEnabled: Boolean? = null,
    preview: Any? = null,
    val color: Int? = null
) {
    val isEnable: Boolean = isEnabled ?: arrow
    val hide: Boolean? = null

    constructor(text: String) : this(title = text)
}

/** An editable amount row. */
class SettingItemEdit(var title: String, var content: String?, var isEnable: Boolean = true) {
    var enable: Boolean
        get() = isEnable
        @JvmName("setEnableState") set(value) { isEnable = value }
}

/** A two-line row; [action] tells what a tap does and is also the placeholder text. */
class SettingItemHeightDesc(
    desc: String,
    val color: Int? = null,
    val isEnable: Boolean = true,
    val textSize: Float? = null,
    title: String = ""
) {
    val title: String = desc
    val action: String = title
}

/** The space name row of space settings. */
class SettingItemText(val text: String, val color: Int, val size: Float, val isEnable: Boolean)

/** Members row: count, avatars and pending join requests. */
class SettingItemUser(
    detail: String = "0",
    title: String? = null,
    content: String? = null,
    showMore: Boolean = false,
    showUsers: Boolean = true,
    val users: List<UserInfo> = emptyList(),
    sectionBackgroundColor: Int? = null,
    var applyCount: Int = 0,
    val isEnable: Boolean = true
) {
    val userCount: String = detail
    val title: String? = title
    val subTitle: String? = content
    /** An area's manager list: avatars shown, taps open the manager list. */
    val inArea: Boolean = showMore
    val backgroundColor: Int? = sectionBackgroundColor
}

/** Punch reminder row with a switch and time. */
class SettingPunchItemSwitch(val title: String, notice: Boolean, val time: String?) {
    val check: Boolean = notice
}

/** Header of space settings. */
class SettingHeader(val coterie: Coterie)

/** A row with an editable field. */
class ItemEdit(val hint: String, val isEnable: Boolean)

/** A row with an icon, text and a count badge. */
class IconRight(title: String, var count: String = "0", val icon: String? = null) {
    val title: String = title
    val text: String get() = title
    val badge: String get() = count
}

/** Title row of punch settings, [height] px high when not 0. */
class PunchHeightItemTitle(val title: String, val color: Int, val size: Float, height: Int = 0) {
    val lineHeight: Int = height
}

/** An unlimited-length description row. */
class DescNoLimit(val title: String)

/** A group separator of member lists. */
class MemberSortTitle(val title: String)
