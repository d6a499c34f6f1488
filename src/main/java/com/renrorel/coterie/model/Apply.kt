package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A request to join a space, and what became of it ([state] is a State name). */
class Apply : Serializable {
    var id: String? = null
    var state: String? = null
    var userInfo: UserInfo? = null
    var coterie: Coterie? = null
    var content: String? = null
    var remark: String? = null
    var amount: String? = null
    var createdAt: Long = 0
    /** Who approved, rejected or ignored it. */
    var handler: UserInfo? = null
    /** The applicant asked before. */
    var hasHistory: Boolean = false
    /** Shown from the applicant's history list. */
    var isHistory: Boolean = false
    var isSaving: Boolean = false
    /** Shown instead of [content] in the list, e.g. the last reply. */
    var displayContent: String? = null

    val isHandled: Boolean
        get() = state == State.approved.name || state == State.rejected.name

    enum class State { pending, ignored, replied, approved, rejected, closed, overdued }
}
