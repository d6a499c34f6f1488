package com.renrorel.coterie.proxy

/** Posted once the WeChat account is unbound from the user. */
class WeChatUnbindEvent
