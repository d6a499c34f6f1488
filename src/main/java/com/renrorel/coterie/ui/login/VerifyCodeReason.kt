package com.renrorel.coterie.ui.login

/** What a verification code is for; [arg] is sent as "reason" when it is requested and checked. */
enum class VerifyCodeReason(val arg: String) {
    REGISTER("register"),
    SET_PWD("set_password"),
    RESET_PWD("reset_password"),
    BIND_PHONE("bind_phone"),
    CHANGE_PHONE("change_phone"),
    BIND_ALIPAY("bind_alipay"),
    UNBIND_ALIPAY("unbind_alipay"),
    UNBIND_WEIXIN("unbind_weixin")
}
