package com.renrorel.coterie.ui.browser

import androidx.annotation.Keep
import java.io.Serializable

/** What a web page hands back when it submitted (onSuccessBackTrigger), e.g. whether a new live is public. */
@Keep
class SuccessParams(val isPublic: Boolean = false) : Serializable
