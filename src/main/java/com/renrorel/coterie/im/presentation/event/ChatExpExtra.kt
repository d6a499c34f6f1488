/*
 * Holds the experience and coin rewards from a chat-score notice and turns them into the app's
 * Toast model.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep
import com.renrorel.coterie.model.Toast
import java.io.Serializable

@Keep
class ChatExpExtra(
    val created_ts: String,
    val identifier: String,
    val add_exp: Int,
    val add_coin: Int,
    val next_level: Int,
    var level: Int,
    val next_exp: Int,
    val total_exp: Int,
    val title: String?,
    var reach_level_flag: Boolean?,
    var reach_level_exp: Int?,
    var reach_level_coins: Int?
) : Serializable {
    /**
     * A null title becomes an empty string, null reach_level_* values false and 0.
     */
    fun mapToast(): Toast {
        // Values are read at call time, so changes to the var fields carry over, and created_ts
        // and identifier are left out. For example, level 3 with reach_level_flag null gives a
        // Toast with level 3 and false.
        val toast = Toast(
            add_exp = add_exp,
            add_coin = add_coin,
            next_level = next_level,
            level = level,
            next_exp = next_exp,
            total_exp = total_exp,
            title = title ?: "",
            reach_level_flag = reach_level_flag ?: false,
            reach_level_exp = reach_level_exp ?: 0,
            reach_level_coins = reach_level_coins ?: 0
        )
        return toast
    }
}
