/*
 * Binds one reward record row, showing the rule name, a formatted time and up to two reward
 * amounts with their labels. themeColor and identifier are filled in through the library's Inject
 * annotations. themeColor colours the amount texts and identifier is formatted into the experience
 * label. Row backgrounds alternate by adapter position.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.formatWith
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.po.RewardRecordItem
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_item_reward_record)
class RewardRecordHolder(containerView: View) : c_2<RewardRecordItem>(containerView) {

    /**
     * When null, the text colours are left untouched.
     */
    @com.werb.library.inject.Inject("themeColor")
    private var themeColor: Int? = null

    /**
     * Formatted into the exp_ label; it is "" unless injected.
     */
    @com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    override fun a(data: RewardRecordItem, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(ViewIds.type).text = data.rule_name
        // created_ts is multiplied by 1000, converting seconds to milliseconds, e.g. 90 becomes
        // 90000.
        a().findViewById<AppCompatTextView>(ViewIds.time).text =
            DateUtils.formatTime(data.created_ts * 1000)

        themeColor?.let { themeColor ->
            a().findViewById<AppCompatTextView>(ViewIds.reward2).setTextColor(themeColor)
            a().findViewById<AppCompatTextView>(ViewIds.reward2Name)
                .setTextColor(themeColor)
            a().findViewById<AppCompatTextView>(ViewIds.reward1).setTextColor(themeColor)
            a().findViewById<AppCompatTextView>(ViewIds.reward1Name)
                .setTextColor(themeColor)
        }

        when {
            // With both rewards, group2 is shown, experiences go to the reward2 slot and coins to
            // reward1. With only one reward, it goes to reward1 and group2 is hidden.
            !data.experiences.isNullOrEmpty() && !data.coins.isNullOrEmpty() -> {
                a().findViewById<Group>(ViewIds.group2).setVisible(true)
                a().findViewById<AppCompatTextView>(ViewIds.reward2).text =
                    addPlusSign(data.experiences)
                a().findViewById<AppCompatTextView>(ViewIds.reward2Name).text =
                    getStringRes(R.string.exp_).formatWith(identifier)
                a().findViewById<AppCompatTextView>(ViewIds.reward1).text =
                    addPlusSign(data.coins)
                a().findViewById<AppCompatTextView>(ViewIds.reward1Name).text =
                    getStringRes(R.string.utopia_bi)
            }

            !data.experiences.isNullOrEmpty() -> {
                a().findViewById<Group>(ViewIds.group2).setVisible(false)
                a().findViewById<AppCompatTextView>(ViewIds.reward1).text =
                    addPlusSign(data.experiences)
                a().findViewById<AppCompatTextView>(ViewIds.reward1Name).text =
                    getStringRes(R.string.exp_).formatWith(identifier)
            }

            !data.coins.isNullOrEmpty() -> {
                a().findViewById<Group>(ViewIds.group2).setVisible(false)
                a().findViewById<AppCompatTextView>(ViewIds.reward1).text =
                    addPlusSign(data.coins)
                a().findViewById<AppCompatTextView>(ViewIds.reward1Name).text =
                    getStringRes(R.string.utopia_bi)
            }

        }

        // Odd positions get the grey background and even positions the plain window colour, e.g. 0
        // → colorWindowBg, 1 → colorWindowGreyBg.
        if (adapterPosition % 2 == 1) {
            a().setBackgroundColor(getColorRes(R.color.colorWindowGreyBg))
        } else {
            a().setBackgroundColor(getColorRes(R.color.colorWindowBg))
        }
    }

    /**
     * toInt throws NumberFormatException for text that is not an integer. "5" becomes "+5", while
     * "0" and "-3" are returned unchanged.
     */
    private fun addPlusSign(s: String): String = if (s.toInt() > 0) "+$s" else s

}
