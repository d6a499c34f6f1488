/*
 * Holds a coterie with an optional QR image and thumbnail for sharing, plus invite fields set
 * after construction.
 */
package com.renrorel.coterie.proxy

import androidx.annotation.Keep
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.Coterie

@Keep
data class ShareCoterie(
        val coterie: Coterie,
        val qrImage: String? = null,
        val thumb: ByteArray? = null) {
        /**
         * Read once from CoterieStore at construction and null when either lookup is missing.
         */
        val inviteId: String? = CoterieStore.getCoterie(coterie.identifier)?.me?.id
        var inviteName = ""
        var giveType = ""
        var memberDuration = 0
        var inviteVip = false
}
