/*
 * Runs after a successful punch reset. It shows a success toast, marks the punch as running and
 * rebuilds the list as editable. If the activity was opened with a topic, it also posts a
 * RestartPunchEvent carrying it.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.RestartPunchEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

import com.renrorel.coterie.AppEvents as EventBus

internal class RestartSuccessCallback(private val activity: PunchSettingActivity) : () -> Unit {
    override fun invoke() {
        ToastUtils.show(activity, activity.getStringRes(R.string.punch_setting_restart_success))
        LogUtils.log("setPunchRestart success ~")
        activity.status = true
        activity.buildItems(true)
        activity.restartPunchTopic?.let {
            EventBus.getDefault().post(RestartPunchEvent(it))
        }
    }
}
