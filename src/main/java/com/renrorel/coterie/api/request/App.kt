package com.renrorel.coterie.api.request

import androidx.annotation.Keep

/** The app a WeChat registration comes from. */
@Keep
class App(val app: String)
