package com.renrorel.coterie.widget.card

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.model.KindMode

internal class PayOrFreeFalseAction(
    private val activity: AppCompatActivity, private val menu: CardMenuClickListener, private val isPayment: String, private val money: String
) : Function0<Unit> {
    override fun invoke() {

        // Paid kinds update state with money; any other kind removes the user, both passing false.
        if (isPayment == KindMode.pay.name) {
            menu.holder.updateUserStateOf(money, false)
        } else {
            menu.holder.removeUserOf(false)
        }

    }
}
