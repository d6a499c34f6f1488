// Stand-in for the NetEase NIM SDK (not served): who logs in.
package com.netease.nimlib.sdk.auth

class LoginInfo @JvmOverloads constructor(val account: String?, val token: String?, val appKey: String? = null)
