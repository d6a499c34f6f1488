package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The share states asked for, e.g. "topic_share". */
@Keep
class CheckShareStateRequestBody(val types: MutableList<String>)
