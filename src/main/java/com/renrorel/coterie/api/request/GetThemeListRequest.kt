package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.ui.base.BaseAppRequest

/** The themes (subjects) of a check-in, by [subjectStatus]. */
@Keep
class GetThemeListRequest(val identifier: String, val activityId: String, val subjectStatus: String) :
    BaseAppRequest("v2/activities/$activityId/subjects")
