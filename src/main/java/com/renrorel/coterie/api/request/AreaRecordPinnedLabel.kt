package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The pinned labels of an area in their new order. */
@Keep
class AreaRecordPinnedLabel(val label_ids: List<String>, val partition_id: String?)
