/*
 * Three key names as constants, in the same snake_case spelling as the notices' JSON fields.
 */
package com.renrorel.coterie.im.presentation.event

import androidx.annotation.Keep

@Keep
enum class NewNoticeKeyType {
    body,
    created_ts,
    avatar_url
}
