/*
 * Body carrying only the new name of a pinned label.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep

@Keep
class AreaRenamePinnedLabel(val name: String)
