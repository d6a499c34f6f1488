package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.UserStatus
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo

/** A space as its member sees it on entering: the space, the member ([me]) and what the home shows. */
@Keep
class CoterieDetailResponse : BaseResponse() {
    @JvmField
    var space: Coterie? = null
    @JvmField
    var me: UserInfo? = null
    var vip: VipCoterie? = null
    var vipDetail: VipDetail? = null
    var user_status: UserStatus? = null
    var pinned_labels: List<Label> = ArrayList()
    var partitions: List<Partition> = ArrayList()
    var partitions_count: Int = 0
    var notice_topics: List<Topic>? = null
    var notice_topics_count: Int = 0
    var missed_topics_count: Int = 0
    var latest_members: MutableList<UserInfo> = ArrayList()
    var memberNameCustom: CustomMemberName? = null
    var tip_allowed: Boolean = true
    var open_good_things: Boolean = false
    var course_enabled: Boolean = false
    @JvmField
    var check_in_activity: Boolean = false
    @JvmField
    var isOpenArea: Boolean = false
    var isPreView: Boolean = false
    /** A message the server sends instead of the space, shown in a dialog. */
    var toast: String? = null
    /** The permissions the member was found to hold in this space (cached with the detail). */
    var permissions: MutableList<String> = mutableListOf()

    fun getSpace() = space
    fun getMe() = me
    fun isOpenArea() = isOpenArea
    val isOpenMall: Boolean get() = open_good_things
    fun setCheck_in_activity(value: Boolean) {
        check_in_activity = value
    }
}
