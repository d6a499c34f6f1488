// Stand-in for the NetEase NIM SDK (not served): state of the data sync after login.
package com.netease.nimlib.sdk.auth.constant

enum class LoginSyncStatus { NO_BEGIN, BEGIN_SYNC, SYNC_COMPLETED }
