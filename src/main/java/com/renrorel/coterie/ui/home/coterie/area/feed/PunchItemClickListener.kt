/*
 * Click handler for SpaceActivity punch items in the feed; other item types are ignored. Taps on
 * R.id.container or R.id.punchContent open DailySubjectActivity or PunchSettingActivity. Any other
 * child view passes a gate and then a punch_card_participation permission request, whose success
 * runs PunchEditorLauncher. The subject and editor paths need the space in activity.detail to be
 * loaded.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.isValidClick
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.action.MoreClickListener

class PunchItemClickListener(val activity: AreaFeedActivity) : MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        if (!view.isValidClick()) return
        val data = activity.adapter.a(position)
        if (data is SpaceActivity) {
            when(view.id) {
                R.id.container, R.id.punchContent -> {
                    // run is inline, so this return exits onItemClick when space is missing
                    // instead of reaching PunchSettingActivity. The elvis branch runs when subject
                    // is null.
                    data.subject?.run {
                        activity.detail?.space ?: return
                        DailySubjectActivity.start(activity, activity.coterieId, data)
                    }?: PunchSettingActivity.startActivity(activity, activity.coterieId, data)
                }
                else -> {
                    if (LogUtils.interceptClick(activity)) return
                    if (data.subject != null) {
                        activity.detail?.space?.let {
                            DailySubjectActivity.start(activity, activity.coterieId, data)
                            return
                        }
                    }
                    // && binds tighter than ||, so this stops if the punch has ended without
                    // make-up allowed, or has not started yet. An ended, started punch with
                    // canMakeUp true still continues.
                    if (data.isEnded() && !data.canMakeUp() || !data.isStarted()) return
                    activity.detail?.space?.let {
                        val permission = Permissions.punch_card_participation.name
                        activity.permissionViewModel.requestAuthorization(
                            it.identifier, activity.coterie.id,
                            permission, authorized = PunchEditorLauncher(
                                it, activity, data
                            )
                        )
                    }
                }
            }
        }
    }
}
