package com.renrorel.coterie.proxy

/** The code WeChat hands back after the user allowed a login (or a bind) from the app. */
class WxLoginCodeEvent(val code: String)
