/*
 * Waits 100 ms, then posts a CoterieHolder wrapping the coterie to the default EventBus;
 * cancellation during the wait skips the post.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

suspend fun postCoterieAfterDelay(coterie: Coterie) {
    delay(100L)
    EventBus.getDefault().post(CoterieHolder(coterie))
}
