/*
 * Routes taps in the punch-setting menu dialog by matching the tapped MenuItem2's text against the
 * restart, finish and cancel strings. Restart resets the punch through the view model with a
 * RestartSuccessCallback, finish opens the confirmation dialog, and all three dismiss the list
 * dialog.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.view.View

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.MenuItem2

internal class DialogItemClickListener(
    private val activity: PunchSettingActivity
) : com.werb.library.action.MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        val item = view.tag as MenuItem2
        // Text that matches none of the three strings is ignored.
        when {
            item.text == activity.getStringRes(R.string.punch_setting_restart) -> {
                activity.listDialog?.dismiss()
                activity.punchViewModel.resetPunch(activity.identifier, activity.spaceActivity?.id.toString(),
                    RestartSuccessCallback(activity))
            }
            item.text == activity.getStringRes(R.string.punch_setting_finish) -> {
                activity.showFinishConfirmDialog()
                activity.listDialog?.dismiss()
            }
            item.text == activity.getStringRes(R.string.cancel) -> {
                activity.listDialog?.dismiss()
            }
        }
    }
}
