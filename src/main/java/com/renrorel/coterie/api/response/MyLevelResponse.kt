package com.renrorel.coterie.api.response

import androidx.annotation.Keep
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.base.BaseResponse
import java.io.Serializable

/** The member's level in a space, and the space's level rules. */
@Keep
class MyLevelResponse : BaseResponse() {
    var level: Int = 0
    var title: String? = null
    var experiences: Int = 0
    var vip: VipCoterie? = null
    var space: Coterie? = null
    var level_rules: List<LevelRule> = ArrayList()
    /** When the rules last changed, in Unix seconds; "0" when never. */
    var update_time: String? = null
    var update_level_time: String? = null

    /** [suffer]: the experience the level needs. */
    @Keep
    class LevelRule : Serializable {
        var level: Int = 0
        var suffer: Int = 0
        var title: String? = null
    }
}
