/*
 * Callback to show or hide a team notice, with text defaulting to empty.
 */
package com.renrorel.coterie.im.presentation.business

interface TeamNotifyListener {
    fun onTeamNotify(
        isShow: Boolean,
        text: String = ""
    )
}
