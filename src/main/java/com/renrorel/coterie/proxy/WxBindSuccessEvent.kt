package com.renrorel.coterie.proxy

/** Posted once a WeChat account is bound to the user. */
class WxBindSuccessEvent
