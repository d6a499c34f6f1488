package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The user's spaces in their new order. */
@Keep
class CoterieId(val identifiers: ArrayList<String>)
