/*
 * Handles a tapped system notification by logging it and forwarding its extra map as a JSON string
 * to SplashActivity under IntentKeys.extraMap. It then finishes itself so the popup does not stay
 * in the back stack.
 */
package com.renrorel.coterie.push

import android.content.Intent

import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.renrorel.coterie.SplashActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils

class DuodianPushPopupActivity : AndroidPopupActivity() {
    override fun onSysNoticeOpened(title: String?, summary: String?, extraMap: MutableMap<String, String>?) {
        /**
         * 这里可以自定义参数，跳转指定的Activity或其他操作
         */
        LogUtils.log("DuodianPushPopupActivity", "title：$title,summary：$summary,map：${AppConfig.gson.toJson(extraMap)}" )
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra(IntentKeys.extraMap, AppConfig.gson.toJson(extraMap))
        startActivity(intent)
        finish()
    }
}
