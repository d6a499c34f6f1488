/*
 * Compares Bill entries taken from a() and b() at the given positions. Identity rests on number
 * alone, while equal contents need number and twelve more fields to match. An entry that is not a
 * Bill, on either side, gives false for both checks.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.model.po.Bill

class BillDiffCallback(oldItem: List<Any>, newItem: List<Any>) : com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        // Two Bill values count as the same item when their numbers match. Other differences show up
        // only through areContentsTheSame.
        return oldData is Bill && newData is Bill && oldData.number == newData.number
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        if (oldData is Bill && newData is Bill) {
            // A change in any listed field, such as refunded_status or updated_at, makes the pair
            // unequal. A Bill field not listed here is ignored, so a Bill that differs only in
            // such a field is reported unchanged.
            return oldData.number == newData.number &&
                    oldData.business_type == newData.business_type &&
                    oldData.updated_at == newData.updated_at &&
                    oldData.account_type == newData.account_type &&
                    oldData.total == newData.total &&
                    oldData.other_account_type == newData.other_account_type &&
                    oldData.other_total == newData.other_total &&
                    oldData.refunded_status == newData.refunded_status &&
                    oldData.remarks == newData.remarks &&
                    oldData.withdraw_number == newData.withdraw_number &&
                    oldData.withdraw_status == newData.withdraw_status &&
                    oldData.associated_number == newData.associated_number &&
                    oldData.refunded_at == newData.refunded_at
        } else {
            // Mixed types, such as a Bill on one side and a String on the other, end up here.
            return false
        }
    }

}
