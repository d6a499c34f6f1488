package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The themes (subjects) of a check-in, by [subjectStatus]. */
@Keep
class GetThemeListRequest(val identifier: String, val activityId: String, val subjectStatus: String)
