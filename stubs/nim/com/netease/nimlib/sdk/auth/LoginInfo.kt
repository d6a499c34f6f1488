// Stand-in for the NetEase NIM SDK (not served): who logs in.
package com.netease.nimlib.sdk.auth

class LoginInfo @JvmOverloads constructor(account: String?, token: String?, val appKey: String? = null) {
    val account: String = account ?: ""
    val token: String = token ?: ""
}
