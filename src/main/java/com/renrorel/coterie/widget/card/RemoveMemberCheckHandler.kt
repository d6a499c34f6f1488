package com.renrorel.coterie.widget.card

import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.MemberCheckResponse
import com.renrorel.coterie.api.request.MoneyFormatter
import com.renrorel.coterie.widget.dialog.AskDialog

private class RemoveMemberCheckHandler(private val holder: UserCardViewHolder2, private val removeData: Boolean) :
    Function1<MemberCheckResponse, Unit> {
    override fun invoke(it: MemberCheckResponse) {
        // Free or non-refundable members are removed at once; refundable ones need confirmation
        // first; any other response is ignored.
        when {
            it.isFreeMember || it.isNotRefundable -> holder.removeUserOf(removeData)
            // With no fragment manager, no dialog is shown and nothing happens.
            it.isRefundable -> holder.fragmentManager?.let { manager ->
                AskDialog.newInstance().apply {
                    title(com.renrorel.coterie.extension.stringOf(R.string.return_money_title))
                    content(String.format(
                        com.renrorel.coterie.extension.stringOf(R.string.return_money_desc), MoneyFormatter.format(it.amount)
                    ))
                    // Confirming bans instead of removing, passing the same removeData flag.
                    positive(action = { holder.banUserOf(removeData) })
                }.show(manager, AskDialog::class.java.simpleName)
            }
        }
    }
}
