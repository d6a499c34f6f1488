package com.renrorel.coterie.api.request

import androidx.annotation.Keep
import java.io.Serializable

/** A membership given to a member: its length ([value]) and the kind of gift ([cell]). */
@Keep
class GiveVipRequest(var value: Int = 0, var cell: String = "") : Serializable
