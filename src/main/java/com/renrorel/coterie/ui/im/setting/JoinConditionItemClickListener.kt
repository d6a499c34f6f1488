/*
 * Handles clicks in the join-condition menu and dismisses the dialog first on every click.
 * Position 0 opens the add-condition screen for the group being edited. Position 1 deletes that
 * group, renumbers the remaining groups and rebuilds the list. Any other position does nothing
 * more.
 */
package com.renrorel.coterie.ui.im.setting

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.NavAnimations.slide as defaultNavOptions
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener

class JoinConditionItemClickListener(
    private val dialog: ListDialog,
    private val fragment: ImSettingFragment,
    private val removeCondition: GroupNumberUpdater
) : MoreClickListener() {

    override fun onItemClick(v: View, position: Int) {
        dialog.dismiss()
        when (position) {
            0 -> {
                // This must be set before navigating, because the save screen filters conditions
                // by currentGroupNum.
                fragment.viewModelOf()
                    .currentGroupNum = fragment.viewModelOf().updateRule
                dialog.findNavController().navigate(
                    R.id.toImSetting, Bundle().apply {
                        putString("from", "add_condition")
                    }, defaultNavOptions()
                )
            }
            1 -> {
                val vm = fragment.viewModelOf()
                vm.getConditions().removeAll {
                    it.groupNum == fragment.viewModelOf().updateRule
                }

                // Renumbering has to follow the removal so that later groups shift into the freed
                // number.
                removeCondition()
                fragment.callSetupJoinCondition()
            }
        }
    }

}
