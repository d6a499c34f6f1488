/*
 * Body adding a pinned label called name; partition_id may be null.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep

@Keep
class AreaAddPinnedLabel(val name: String, val partition_id: String?)
