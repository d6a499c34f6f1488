/*
 * Reports an error string for a user card through DialogUtils.showError and passes a callback that
 * checks the error code it receives. A "balance_not_enough_to_kick" code opens a single-button
 * AskDialog on the card's activity. Any other code shows the error again through the plain
 * showError overload.
 */
package com.renrorel.coterie.widget.card

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.utils.DialogUtils
import com.renrorel.coterie.widget.dialog.AskDialog

internal class ErrorToastHandler(private val holder: UserCardViewHolder2) : Function1<String, Unit> {
    override fun invoke(error: String) {
        DialogUtils.showError(holder.context, error, {
            // The callback's argument carries the error code. In the balance case nothing is shown
            // when the holder's context is not an AppCompatActivity.
            when (it.error.code) {
                "balance_not_enough_to_kick" -> {
                    holder.context.let {
                        (it as? AppCompatActivity)?.let {
                            it.supportFragmentManager.let { fm ->
                                AskDialog.newInstance().apply {
                                    title(it.resString(R.string.balance_not_enough_to_kick))
                                    setSingleButton(true)
                                    positive(it.resString(R.string.ok))
                                }.show(fm, AskDialog::class.java.simpleName)
                            }
                        }
                    }
                }
                else -> DialogUtils.showError(holder.context, error)
            }
        })
    }

}
