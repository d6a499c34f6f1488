package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** Turns an area's own labels on or off. */
@Keep
class AreaLabelSet(val identifier: String, val partition_id: String, val label_set: Boolean)
