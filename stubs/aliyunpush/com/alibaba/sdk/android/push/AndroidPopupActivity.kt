// Stand-in for the Aliyun push SDK (not served): the activity a vendor-channel notification
// opens. It reads the title, summary and extras from its intent and hands them to the subclass.
package com.alibaba.sdk.android.push

import android.app.Activity
import android.os.Bundle

abstract class AndroidPopupActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent?.getBundleExtra(MessageReceiver.EXTRA_BUNDLE)
        val map = extras?.keySet()?.associateWithTo(mutableMapOf()) { extras.get(it)?.toString().orEmpty() }
        onSysNoticeOpened(
            intent?.getStringExtra(MessageReceiver.EXTRA_TITLE),
            intent?.getStringExtra(MessageReceiver.EXTRA_SUMMARY),
            map,
        )
    }

    abstract fun onSysNoticeOpened(title: String?, summary: String?, extraMap: MutableMap<String, String>?)
}
