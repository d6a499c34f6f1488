/*
 * Asks the user to confirm joining the coterie, and calls the activity's joinCoterie from the
 * positive button.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.utils.LogUtils.isActivityDestroyed as isActivityInvalid
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class JoinClickListener(private val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(v: View, position: Int) {
        // Taps on a destroyed activity are dropped; unlike the comment and share listeners, no
        // preview or blocked check is made here.
        if (isActivityInvalid(activity)) return
        activity.supportFragmentManager.let {
            val dialog = AskDialog.newInstance()
            dialog.content(activity.stringOf(R.string.join_coterie_more_info))
            dialog.positive(activity.stringOf(R.string.join)) { activity.joinCoterie() }
            dialog.show(it, AskDialog::class.java.simpleName)
        }
    }
}
