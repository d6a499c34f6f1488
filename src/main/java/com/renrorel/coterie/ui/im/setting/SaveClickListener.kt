/*
 * Save handler for the add-rule screen. It reads the SettingItemSwitch items from the recycler's
 * adapter. If any exist, the current group holds two or more conditions and openRule2 is false, it
 * removes that group's conditions sharing the second one's code. It then always navigates back.
 */
package com.renrorel.coterie.ui.im.setting

import android.view.View
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.SingleChoiceRecyclerView
import com.werb.library.MoreAdapter

class SaveClickListener(
    private val fragment: ImSettingFragment
) : View.OnClickListener {

    override fun onClick(v: View) {
        val rv = fragment.requireView().findViewById<SingleChoiceRecyclerView>(ViewIds.id.recyclerView)
        val adapter = rv.adapter as MoreAdapter
        val items = adapter.a()
            .filterIsInstance<SettingItemSwitch>()
        LogUtils.log("添加规则页面   保存操作 ")
        // With no switch items the condition list is left untouched, but navigation still happens.
        items.takeIf { it.isNotEmpty() }?.let {
            val vm = fragment.viewModelOf()
            val cons = vm.getConditions().filter {
                it.groupNum == vm.currentGroupNum
            }

            LogUtils.log("cons.size = ${cons.size} 2 = ${vm.openRule2.value} final = ${cons.size >= 2 && !items[0].check}")

            // Comparing with false means a null openRule2 value also skips the removal.
            if (cons.size >= 2 && vm.openRule2.value == false) {
                vm.getConditions().removeAll(SameConditionPredicate(fragment = fragment, cons = cons))
            }
        }
        fragment.findNavController().navigateUp()
    }

}
