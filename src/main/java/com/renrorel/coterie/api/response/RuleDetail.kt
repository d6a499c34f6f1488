package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseResponse
import java.io.Serializable

/** The experience rules of a space: how members earn experience, and how far they have come. */
@Keep
class RuleDetail : BaseResponse() {
    /** The name of the rule group (the kind of grades). */
    var name: String = ""
    var rules: List<RuleSingle> = ArrayList()

    fun ruleSingles() = rules
}

@Keep
class RuleSingle : Serializable {
    var rule_code: String? = null
    var rule_name: String? = null
    var description: String = ""
    /** Set once the member has done what the rule asks; the action then gives way to it. */
    var complete_msg: String = ""
    var visible: Boolean = true
    /** Rows of a list alternate between a white and a grey background. */
    @Transient
    var bgWhite: Boolean = false
    var limit: List<LimitInfo> = ArrayList()
    var partition_id: String? = null
}

/** One limit of a rule, e.g. a daily cap, and the member's progress against it. */
@Keep
class LimitInfo : Serializable {
    var remind: String = ""
    var complete_desc: String? = null
}
