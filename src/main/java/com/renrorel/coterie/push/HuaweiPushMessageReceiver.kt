/*
 * Huawei channel receiver. After the superclass handles a token, it stores that token in
 * AccountStore.hwkey. It logs pass-through messages decoded as UTF-8 and prints any exception
 * instead of letting it escape.
 */
package com.renrorel.coterie.push

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.alibaba.sdk.android.push.huawei.HuaWeiReceiver
import com.renrorel.coterie.store.AccountStore

class HuaweiPushMessageReceiver : HuaWeiReceiver() {
    private val tag = "HwPushMessageReceiver"

    /**
     * token 通知
     */
    override fun onToken(context: Context, token: String, extras: Bundle) {
        super.onToken(context, token, extras)
        AccountStore.hwkey = token
    }

    /**
     * 透传消息回调方法
     * @param msg 透传消息的内容
     */
    override fun onPushMsg(context: Context, msg: ByteArray, bundle: String) {
        try {
            val content = msg.toString(Charsets.UTF_8)
            val temp = "收到一条Push消息： $content"
            Log.i(tag, temp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
