package com.renrorel.coterie.wxapi

/** Posted when a WeChat payment has gone through (never by the payment stand-in, which answers unpaid). */
class PaySucceedEvent(val success: Boolean = true)
