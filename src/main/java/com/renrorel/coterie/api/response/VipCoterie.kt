package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import java.io.Serializable

/** A space's membership (VIP) offer, and whether the member holds it. */
@Keep
class VipCoterie : Serializable {
    var id: String? = null
    var vipName: String? = null
    /** 0 while the space offers no membership. */
    var vipStatus: Int = 0
    /** 1 when the space blocks members who are not VIP. */
    var vipBlock: Int = 0
    var isVip: Boolean = false
    var vipExpired: Double = 0.0
    var isSupportRefund: Boolean = false
    var vipCover: String? = null
    /** 1 when the cover is the default one. */
    var vipCoverDefault: Int = 0
    var vipCoverColorVo: CoverColor? = null
    var descriptions: List<String>? = null
    /** The offer's rich description: its html body and the attachments the body names. */
    var body: String? = null
    var attachments: com.renrorel.coterie.model.Att? = null

    @Keep
    class CoverColor : Serializable {
        var vipAvatarBeginColor: String? = null
        var vipAvatarEndColor: String? = null
        var vipButtonTextColor: String? = null
        var vipButtonBeginColor: String? = null
        var vipButtonEndColor: String? = null
        var vipMemberBeginColor: String? = null
        var vipMemberEndColor: String? = null
        var vipTimeColor: String? = null
    }

    companion object {
        /** The offer of [detail], with the member's own state. */
        fun convert(detail: VipDetail): VipCoterie = (detail.vip ?: VipCoterie()).apply {
            isVip = detail.member.isVip
            vipExpired = detail.member.vipExpired
        }
    }
}
