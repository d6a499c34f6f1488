/*
 * Click listener for the card's menu. It asks the holder to prepare its menu with the given show
 * flag, then shows holder.menuDialog under the tag "moreDialog".
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.widget.dialog.ListDialog

internal class MoreDialogClickListener : View.OnClickListener {
    private val holder: UserCardViewHolder2
    private val show: Boolean

    constructor(holder: UserCardViewHolder2, show: Boolean) {
        this.holder = holder
        this.show = show
    }

    override fun onClick(v: View) {
        // Runs before holder.menuDialog is read, so any dialog it sets up is shown.
        holder.showMenu(show)
        // Nothing is shown when menuDialog is still null or the holder's context is not an
        // AppCompatActivity.
        holder.menuDialog?.let {
            (holder.context as? AppCompatActivity)?.supportFragmentManager?.let { fm ->
                it.show(fm, "moreDialog")
            }
        }
    }
}
