package com.renrorel.coterie.proxy

import androidx.annotation.Keep
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Topic

/** A topic to share, with the space it is in. */
@Keep
data class ShareTopic(val topic: Topic, val coterie: Coterie)
