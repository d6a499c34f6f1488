package com.renrorel.coterie.ui.mall.model

import androidx.annotation.Keep

/** Whether a pasted text is a Taobao share command ([isTaoCommand]) and the command found in it. */
@Keep
class JudgeText {
    var isTaoCommand: Boolean = false
    var taoCommand: String? = null
}
