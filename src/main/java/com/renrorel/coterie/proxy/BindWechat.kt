package com.renrorel.coterie.proxy

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.login.BindWXActivity
import com.renrorel.coterie.widget.dialog.AskDialog

/**
 * Opens the screen that binds a WeChat account to the logged-in user; WxBindSuccessEvent tells
 * when it is bound. (Space creation, fromCreate, goes on from that event; the screen is the same.)
 */
fun Activity.bindWechat(fromCreate: Boolean = false) {
    startActivity(Intent(this, BindWXActivity::class.java).putExtra("bindWX", true))
}

/** Asks the user to bind WeChat first (for a paid space: the fees go to it), then opens the binding. */
fun AppCompatActivity.showBindWechatDialog(isPayment: Boolean = false) {
    AskDialog.newInstance()
        .content(getString(if (isPayment) R.string.bind_wechat_for_payment else R.string.bind_wechat_first))
        .positive(getString(R.string.bind)) { bindWechat() }
        .negative()
        .show(supportFragmentManager, AskDialog::class.java.simpleName)
}
