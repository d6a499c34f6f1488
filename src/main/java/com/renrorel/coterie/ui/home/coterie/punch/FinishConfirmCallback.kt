package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.getStringRes
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog

internal class FinishConfirmCallback(
    private val askDialog: AskDialog,
    private val activity: PunchSettingActivity
) : () -> Unit {

    override fun invoke() {

        askDialog.dialog?.dismiss()

        // finishTopic is assigned before finish(), because finish() posts it in FinishPunchEvent.
        activity.punchViewModel.fetchTopic(activity.identifier, activity.spaceActivity?.id
            .toString()) {
            activity.finishTopic = it
            ToastUtils.showSuccess(activity, activity.getStringRes(R.string.punch_setting_finish_success))
            LogUtils.d("setPunchFinish success ~")
            activity.status = false
            activity.buildItems(false)

            activity.finish()
        }
    }
}
