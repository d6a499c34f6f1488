/*
 * Acts as a callback on a SpaceActivity: it fetches the check-in subject through the detail
 * screen's punch view model, attaches it, then opens DailySubjectActivity for the current coterie.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity

class CheckInAction(private val activity: CoterieDetailActivity,
                    private val activityId: String,
                    private val checkInSubjectId: String) : (SpaceActivity) -> Unit {
    override fun invoke(spaceActivity: SpaceActivity) {
        openCheckIn(spaceActivity)
    }

    private fun openCheckIn(spaceActivity: SpaceActivity) {
        // The activity's coterie must already be set, because its identifier is read with !! both
        // here and when starting the next screen.
        activity.punchViewModel.fetchSubjectDetail(activity.coterie!!.identifier,
                activityId, checkInSubjectId, false) { sub ->
            spaceActivity.apply { subject = sub }
            DailySubjectActivity.start(activity, activity.coterie?.identifier!!,
                    spaceActivity)
        }
    }
}
