/*
 * Closes the gap left by a deleted condition group by shifting higher groupNum values down by one,
 * keyed on updateRule; any other rule value changes nothing.
 */
package com.renrorel.coterie.ui.im.setting

class GroupNumberUpdater(
    private val fragment: ImSettingFragment
) : Function0<Unit> {

    override fun invoke() {
        updateGroupNumbers()
    }

    private fun updateGroupNumbers() {
        val vm = fragment.viewModelOf()
        when (vm.updateRule) {
            1 -> {
                vm.getConditions().forEach {
                    // A groupNum of 3 ends at 2, not 1, since the check for 2 runs before the one
                    // for 3.
                    if (it.groupNum == 2) it.groupNum = 1
                    if (it.groupNum == 3) it.groupNum = 2
                }
            }

            2 -> {
                vm.getConditions().forEach {
                    if (it.groupNum == 3) it.groupNum = 2
                }
            }
        }
    }
}
