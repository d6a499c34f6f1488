/*
 * Removal predicate that matches conditions sharing cons[1]'s condition code and the view model's
 * currentGroupNum, logging once per element tested.
 */
package com.renrorel.coterie.ui.im.setting

import com.renrorel.coterie.ui.im.event.Condition
import com.renrorel.coterie.utils.LogUtils

class SameConditionPredicate(
    private val fragment: ImSettingFragment,
    private val cons: List<Condition>
) : Function1<Condition, Boolean> {

    override fun invoke(it: Condition): Boolean {
        return isSameCondition(it)
    }

    private fun isSameCondition(it: Condition): Boolean {
        LogUtils.log("添加规则页面 执行了 删除操作")

        // cons needs at least two entries; SaveClickListener builds this predicate only after
        // checking that.
        return it.conditionCode == cons[1].conditionCode && it.groupNum == fragment.viewModelOf().currentGroupNum
    }
}
