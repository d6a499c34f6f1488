package com.renrorel.coterie.model

import java.io.Serializable

/** One page of tips given to a topic or comment. */
class Tips(val tips: List<Tip>, val meta: Meta = Meta()) : Serializable

/** The vip price list of a space. */
class VipPrices(val prices: List<VipPrice>?) : Serializable

/** A vip price; [selected] is the picker state. */
class VipPrice(val price_id: String, val month_num: Int, val uvw_price: String, val rmb_price: String) : Serializable {
    var selected: Boolean = false
}

/** The answer to a like or unlike: the score gained and the exp/level toast. */
class LikeOrUnlikeResponse(val score: String? = null, val toast: Toast? = null) : Serializable

/** A daily sign-in: the streak days, the reminder of the next reward and extra rewards. */
class SignInModel : Serializable {
    var serials: List<SignInBean>? = null
    var remind_serial: RemindSerial = RemindSerial()
    var additions: List<SignInBean>? = null
    var toast: Toast? = null

    /** The reward reached after [remind_day] days in a row. */
    class RemindSerial : Serializable {
        var remind_day: String = ""
        var remind_suffer: Int = 0
        var remind_uvw: Int = 0
    }
}

/** One day of a sign-in streak, or an extra reward ([high_light] marks the one to show). */
class SignInBean : Serializable {
    var rule_code: String = ""
    var suffer_num: Int = 0
    var uvw_conch_num: Int = 0
    var is_sign: Boolean = false
    var description: String? = null
    var high_light: Boolean = false
}

/** Body of joining a paid space. */
class JoinFeeSpace(val identifier: String) : Serializable

/** The answer to setting area labels. */
class BooleanBody : Serializable

/** The answer to unpinning a label. */
class UnpinTopLabelBody : Serializable
