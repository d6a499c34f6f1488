package com.renrorel.coterie.ui.login

/** The account that is already bound, as ExistAccountInfoFragment shows it: phone or WeChat name. */
object LoginAccountFormatter {
    fun format(info: BindResponsInfo): String {
        val user = info.user ?: return ""
        val mobile = user.mobile()
        return if (!mobile.isNullOrEmpty()) "+${user.countryCode().orEmpty()} $mobile" else user.wxAccountName().orEmpty()
    }
}
