/*
 * Runs as the confirm action of the finish-punch dialog. It dismisses that dialog and calls
 * fetchTopic; in the callback it stores the returned topic, marks the punch finished, rebuilds the
 * list read-only and closes the activity, whose finish() posts that topic.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog

internal class FinishConfirmCallback(
    private val askDialog: AskDialog,
    private val activity: PunchSettingActivity
) : () -> Unit {

    override fun invoke() {

        askDialog.dialog?.dismiss()

        activity.punchViewModel.fetchTopic(activity.identifier, activity.spaceActivity?.id
            .toString()) {
            activity.finishTopic = it
            ToastUtils.show(activity, activity.getStringRes(R.string.punch_setting_finish_success))
            LogUtils.log("setPunchFinish success ~")
            activity.status = false
            activity.buildItems(false)

            activity.finish()
        }
    }
}
