package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import com.renrorel.coterie.model.Role

/** Who may post under a pinned label of an area: a [role], or the members [member_ids]. */
@Keep
class AreaOwnerPinnedLabel(val role: Role, val member_ids: List<String?>)
