// Stand-in for the Aliyun push SDK (not served): a pass-through message (no notification shown).
package com.alibaba.sdk.android.push.notification

class CPushMessage(val messageId: String, val title: String, val content: String)
