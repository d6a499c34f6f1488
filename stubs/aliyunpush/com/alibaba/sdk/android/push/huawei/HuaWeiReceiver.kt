// Stand-in for the Aliyun push SDK's Huawei channel (not served): a receiver that hands a vendor
// token or a pass-through message to its subclass.
package com.alibaba.sdk.android.push.huawei

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

abstract class HuaWeiReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: Bundle()
        intent.getStringExtra(EXTRA_TOKEN)?.let { onToken(context, it, extras) }
        intent.getByteArrayExtra(EXTRA_MESSAGE)?.let { onPushMsg(context, it, extras.toString()) }
    }

    open fun onToken(context: Context, token: String, extras: Bundle) {}

    open fun onPushMsg(context: Context, msg: ByteArray, bundle: String) {}

    companion object {
        const val EXTRA_TOKEN = "device_token"
        const val EXTRA_MESSAGE = "pushMsg"
    }
}
