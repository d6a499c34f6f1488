/*
 * Builds the card's shadow bitmap in the caller's coroutine context, then switches to the main
 * dispatcher to set it on the shadow image view.
 */
package com.renrorel.coterie.widget.card

import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadShadowBitmapCoroutine(private val holder: UserCardViewHolder2) {

    suspend fun load() {

        val bitmap = LogUtils.createShadowBitmap(holder.itemView.context)

        // Android views must be changed on the main thread, so only the setImageBitmap call runs
        // on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.shadow).setImageBitmap(bitmap)
        }
    }
}
