package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.common.ProfileActivity

/**
 * Stateless wrapper, so the tag list is fetched on each call.
 */
internal object ProfileTagsProvider : Function0<List<String>> {
    override fun invoke(): List<String> {
        return ProfileActivity.tags()
    }
}
