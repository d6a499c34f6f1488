/*
 * Exposes native actions to a page loaded in a WebView. Each method marked for JavaScript takes a
 * string or number from the page, usually JSON parsed with the shared Gson instance. It then
 * starts another screen, closes the hosting activity with a result, or passes the parsed value to
 * one of the callback fields the host assigns. Calls that update UI or invoke callbacks go through
 * runOnActivity, because JavaScript calls arrive on a WebView background thread rather than the
 * main thread. The payment flow reports back to the page by running its confirmPay function once
 * the dialog is dismissed.
 */
package com.renrorel.coterie.ui.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.loadJs
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.home.coterie.live.ReplayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.viewModel.LiveAccessHelper
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils.isFastClick as isFastClick
import com.renrorel.coterie.utils.isFinishingOrDestroyed
import com.renrorel.coterie.utils.LogUtils.log as printLog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.werb.azure.Azure
import java.io.Serializable

/**
 * Several methods cast context directly to AppCompatActivity, so the bridge expects to be built
 * with one; identifier is the key the opened screens and the coterie store need, and a null
 * identifier turns those screens off.
 */
class WebJsBridge(val context: Context, val identifier: String?, val webView: WebView) {
    /**
     * 修改导航栏颜色
     */
    var themeColorCallback: ((ThemeColor) -> Unit)? = null

    /**
     * 设置右上角按钮
     */
    var rightButtonCallback: ((RightButton) -> Unit)? = null

    /**
     * 分享
     */
    var shareCallback: ((String) -> Unit)? = null

    /**
     * 进入用户主页
     */
    var userHomeCallback: ((String) -> Unit)? = null

    /**
     * 选择嘉宾
     */
    @JavascriptInterface
    fun chooseGuest(choosedGuest: String) {
        printLog("jsParams", "choosedGuest:$choosedGuest")
        // Malformed JSON gives a null guest rather than ending the call, so the selection screen
        // still opens, just with no preselected user.
        val guest: UserInfo? = try {
            AppConfig.gson.fromJson(choosedGuest, UserInfo::class.java)
        } catch (e: Exception) {
            null
        }
        // Without an identifier nothing is opened.
        if (identifier != null) {
            UserSelectActivity.start(context as AppCompatActivity, identifier, guest?.let { listOf(it) }, UserSelectActivity.typeNone)
        }
    }

    /**
     * 修改导航栏颜色
     */
    @JavascriptInterface
    fun changeNavigationBarColor(themeColorStr: String) {
        printLog("jsParams", "themeColorStr")
        try {
            val themeColor = AppConfig.gson.fromJson(themeColorStr, ThemeColor::class.java)
            // The parsed colour is handed over on the main thread; if no callback is set the call
            // has no effect.
            runOnActivity { themeColorCallback?.invoke(themeColor) }
        } catch (e: Exception) {
            return
        }
    }

    /**
     * 选择封面
     */
    @JavascriptInterface
    fun cutCover() {
        printLog("jsParams", "cutCover")
        runOnActivity {
            // The image picker opens only when read-storage permission is granted; its result is
            // delivered to the activity's onActivityResult under code25, not to this bridge.
            Azure(it).permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
                if (granted) {
                    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    it.startActivityForResult(intent, RequestCodes.code25)
                    // Replaces the default transition so the picker slides up from the bottom
                    // while the current screen stays still.
                    it.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
                }
            }.request()
        }
    }

    /**
     * 编辑直播内容描述
     */
    @JavascriptInterface
    fun liveContentDes(editDesc: String) {
        printLog("jsParams", "liveContentDes:$editDesc")
        // A null identifier is passed on as an empty string; code68 lets the activity tell this
        // edit apart from the guest edit.
        NewEditorActivity.launchLiveEditor(context as AppCompatActivity, identifier
                ?: "", RequestCodes.code68, editDesc, R.string.content_desc.resString(), hint = R.string.input_editor_live.resString())
    }

    /**
     * 编辑嘉宾介绍
     */
    @JavascriptInterface
    fun guestDes(editDesc: String) {
        printLog("jsParams", "guestDes:$editDesc")
        // Same editor as liveContentDes, but with code69 and the extra true argument.
        NewEditorActivity.launchLiveEditor(context as AppCompatActivity, identifier
                ?: "", RequestCodes.code69, editDesc, R.string.guest_desc.resString(), true, hint = R.string.input_editor_live.resString())
    }

    /**
     * 设置右上角按钮
     */
    @JavascriptInterface
    fun setUpRightButton(rightButtonStr: String) {
        printLog("jsParams", "setUpRightButton:$rightButtonStr")
        try {
            val rightButton = AppConfig.gson.fromJson(rightButtonStr, RightButton::class.java)
            runOnActivity { rightButtonCallback?.invoke(rightButton) }
        } catch (e: Exception) {
            return
        }
    }

    /**
     * 成功提交后返回上一级并且传递返回参数
     */
    @JavascriptInterface
    fun onSuccessBackTrigger(successParamsStr: String) {
        printLog("jsParams", "onSuccessBackTrigger:$successParamsStr")
        try {
            val successParams = AppConfig.gson.fromJson(successParamsStr, SuccessParams::class.java)
            // When parsing yields null, the activity still finishes with RESULT_OK but carries no
            // data intent.
            val data = if (successParams != null) {
                Intent()
                        .apply {
                            putExtra("successParams", successParams as Serializable)
                        }
            } else null
            (context as? AppCompatActivity)?.apply {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } catch (e: java.lang.Exception) {
            return
        }
    }

    /**
     * 用户点击回退按钮时触发
     */
    @JavascriptInterface
    fun backTrigger() {
        printLog("jsParams", "backTrigger")
        (context as AppCompatActivity).apply {
            // A back action also reports RESULT_OK, with no data, so callers cannot tell it from
            // an empty success by result code alone.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * 进入用户主页,传递userId
     */
    @JavascriptInterface
    fun userHome(uid: String) {
        printLog("jsParams", "userHome:$uid")
        // A host callback takes priority; the profile screen is only the fallback, built from a
        // UserInfo that holds nothing but the id.
        if (userHomeCallback != null) {
            userHomeCallback?.invoke(uid)
        } else if (identifier != null) {
            ProfileActivity.start(context as AppCompatActivity, identifier, UserInfo().apply { id = uid })
        }
    }

    /**
     * 分享直播,传递liveId
     */
    @JavascriptInterface
    fun shareLive(liveId: String) {
        printLog("jsParams", "shareLive:$liveId")
        runOnActivity { shareCallback?.invoke(liveId) }
    }

    /**
     * 付费
     */
    @JavascriptInterface
    fun payToken(price: Int) {
        printLog("jsParams", "payToken:$price")
        val activity = context as AppCompatActivity
        // Skips showing the dialog on an activity that is already closing.
        if (activity.isFinishingOrDestroyed()) return
        val payDialog = PayDialog.newInstance().apply {
            setTitle(R.string.pay_dialog_tuo_ta_title.resString())
            payInfo.price = price
            // Whenever the dialog's dismiss handler fires, it closes the dialog and notifies the
            // page through confirmPay().
            onDismiss { _, _ ->
                dismiss()
                webView.loadJs("javascript:confirmPay();")
            }
        }

        runOnActivity { payDialog.show(it.supportFragmentManager, "payDialog") }
    }

    /**
     * 进入直播间,传递liveId
     */
    @JavascriptInterface
    fun showLiveRoom(liveId: String) {
        // Returns at once, before logging, when isFastClick(1000) reports true.
        if (isFastClick(1000)) return
        printLog("jsParams", "showLiveRoom:$liveId")
        if (identifier != null) {
            // The live room opens only when the store has this coterie and its current member; a
            // null member id is sent as an empty string.
            val coterie = CoterieStore.getCoterie(identifier)
            coterie?.me?.let { me ->
                runOnActivity { LiveAccessHelper.accessLive(it, identifier, me.id.orEmpty(), liveId) }
            }
        }
    }

    /**
     * 进入回听直播页,传递liveId
     */
    @JavascriptInterface
    fun showLiveReplay(liveId: String) {
        printLog("jsParams", "showLiveReplay:$liveId")
        if (identifier != null) ReplayLiveActivity.start4(context as AppBaseActivity, identifier, liveId)
    }

    /**
     * 提示用户
     */
    @JavascriptInterface
    fun messageEmit(emitStr: String) {
        printLog("jsParams", "messageEmit:$emitStr")
        try {
            val messageEmit = AppConfig.gson.fromJson(emitStr, MessageEmit::class.java)
            // A missing message shows nothing.
            messageEmit.message?.let { message ->
                runOnActivity {
                    // The type string is compared with the enum constant names, so any type other
                    // than success or warning shows nothing.
                    if (messageEmit.type == EmitType.success.name) {
                        ToastUtils.show(message)
                    } else if (messageEmit.type == EmitType.warning.name) {
                        ToastUtils.show(message)
                    }
                }
            }
        } catch (e: Exception) {
            return
        }
    }

    /**
     * Contexts that are not an AppCompatActivity drop the block silently; otherwise it is posted
     * to the UI thread and receives the activity as its argument.
     */
    private fun runOnActivity(block: (activity: AppCompatActivity) -> Unit) {
        context.apply {
            if (this is AppCompatActivity) runOnUiThread { block(this) }
        }
    }
}
