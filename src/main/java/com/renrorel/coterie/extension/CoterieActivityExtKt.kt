/*
 * Extension functions let activities size views around the status bar, finish a login, report
 * experience and level changes, gate entry into a coterie, read deep links from the clipboard or a
 * push payload, and collect consent to the protocols. Login, experience and level helpers write
 * AccountStore or CoterieStore first and then post events on the event bus for other screens.
 * handelCoterieStatusAndInfo returns whether the caller should stop, and the clipboard helper
 * returns a redirect or null, so the caller decides where to go next. Some helpers finish the
 * activity (onLoginSuccess, the reject-and-exit button), so callers should treat them as final
 * steps.
 */
package com.renrorel.coterie.extension

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.ExpToastMsg
import com.renrorel.coterie.ExtraExpMsg
import com.renrorel.coterie.LevelUpMsg
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.NewRedirect
import com.renrorel.coterie.model.PushNotify
import com.renrorel.coterie.model.SignInBean
import com.renrorel.coterie.model.Skip
import com.renrorel.coterie.model.Toast
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.ui.login.LoginWithPwdRequest
import com.renrorel.coterie.ui.login.RegisterAgreementActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils.interceptGuest as checkIntercept
import com.renrorel.coterie.utils.LogUtils.getPreference as getPreference
import com.renrorel.coterie.utils.isNoticeDeeplink
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.LogUtils.log as printLog
import com.renrorel.coterie.utils.recommendJoin
import com.renrorel.coterie.utils.isSingleApp as shouldAppendId
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.show as toastText
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.widget.card.DeeplinkHandler
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.share.ShareActivity
import com.stainberg.koala.koalahttp.KoalaTaskListener
import com.stainberg.koala.koalahttp.l
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Overwrites all four paddings: top becomes the status bar height, and left, right and bottom
 * become 0, so any padding set in the layout is lost.
 */
fun Activity.replaceStatusBarPaddingHeight(view: View) {
    view.setPadding(0, statusBarHeight(), 0, 0)
}

/**
 * The extension and this wrapper both compile to static methods taking (Activity, View). The
 * distinct JVM name avoids that signature clash and gives Java callers a plain static form.
 */
@JvmName("replaceStatusBarPaddingHeightOf")
fun replaceStatusBarPaddingHeight(activity: Activity, view: View) = activity.replaceStatusBarPaddingHeight(view)

/**
 * Changes the view's existing layout params in place, so they must be non-null, as on a view
 * already inflated into a parent. The new height applies on the next layout pass.
 */
fun Activity.replaceStatusBarHeight(view: View) {
    view.layoutParams.height = statusBarHeight()
}

fun Activity.replaceStatusBarMarginTop(view: View) {
    // Only margin-capable params change. For any other params type the safe cast yields null and
    // nothing happens.
    val lp = view.layoutParams
    (lp as? ViewGroup.MarginLayoutParams)?.topMargin = statusBarHeight()
}

/**
 * Needs its own JVM name for the same signature clash as the padding wrapper above.
 */
@JvmName("replaceStatusBarMarginTopOf")
fun replaceStatusBarMarginTop(activity: Activity, view: View) = activity.replaceStatusBarMarginTop(view)

/**
 * Order matters here. The user is stored before the share screen and LoginSuccessEvent, so both
 * see the logged-in account, and the result is set before finish() so the calling activity
 * receives RESULT_OK.
 */
fun Activity.onLoginSuccess(response: UserInfo) {
    AccountStore.user = response

    //若是登陆成功且需要分享
    if (getPreference(this, AppConfig.isShare, false)) {
        ShareActivity.start(this)
    }

    EventBus.getDefault().post(LoginSuccessEvent())

    setResult(Activity.RESULT_OK)

    finish()
}

/**
 * Does nothing when toast is null. Otherwise it posts an experience toast message and then runs
 * the level-up check with the same toast.
 */
fun AppCompatActivity.showExpAndLevelDialog(identifier: String, toast: Toast?) {
    toast?.apply {
        EventBus.post(ExpToastMsg(identifier, toast, true))
        showLevelUpDialog(identifier, toast)
    }
}

/**
 * With a sign-in bean it posts the extra-experience message. The return inside apply exits the
 * whole function, so the level-up check runs exactly once on either path.
 */
fun FragmentActivity.showExtraExpAndLevelDialog(identifier: String, extraSignInBean: SignInBean?, toast: Toast?) {
    extraSignInBean?.apply {
        EventBus.post(ExtraExpMsg(identifier, this, toast))
        showLevelUpDialog(identifier, toast)
        return
    }
    showLevelUpDialog(identifier, toast)
}

/**
 * Only raises the cached member data. If the stored level is below the toast's level (for example
 * 3 against 4), it copies level, total experience, next-level value and title, dispatches the
 * update to CoterieStore and posts LevelUpMsg. A missing coterie, a missing membership, or an
 * equal or higher stored level changes nothing and posts nothing.
 */
fun FragmentActivity.showLevelUpDialog(identifier: String, toast: Toast?) {
    toast?.apply {
        val coterie = CoterieStore.getCoterie(identifier)
        coterie?.me?.apply {
            if (level < toast.level) {
                level = toast.level
                experiences = toast.total_exp
                suffer = toast.next_exp
                title = toast.title
                CoterieStore.dispatch(CoterieAction.CoterieMeUpdate(identifier, this))
                EventBus.post(LevelUpMsg(toast.level, toast.reach_level_flag, toast.reach_level_exp, toast.reach_level_coins))
            }
        }
    }
}

/**
 * Unlike showExpAndLevelDialog, this posts even when toast is null and skips the level-up check.
 */
fun FragmentActivity.showExpDialog(identifier: String, toast: Toast?) {
    EventBus.post(ExpToastMsg(identifier, toast, true))
}

/**
 * Shows an informational dialog with a single confirm button and no action attached to it.
 */
fun AppCompatActivity.hidePartitionDialog() {
    val fm = supportFragmentManager
    AskDialog.newInstance().apply {
        title(string(R.string.hide_partition))
        content(string(R.string.hide_partition_message))
        setVerticalButton(true)
        positive(string(R.string.ok))
    }.show(fm, AskDialog::class.java.simpleName)
}

/**
 * 处理小圈实体的状态及相关信息, 并判断后续Activity流程是否继续
 * @return true 则后续需要终止
 */
fun Activity.handelCoterieStatusAndInfo(identifier: String, canTryInPreview: Boolean = false, from: String? = null): Boolean {

    // A coterie missing from the store counts as blocking, so callers stop.
    val coterie = CoterieStore.getCoterie(identifier)
        ?: // 不存在该实体，直接返回
        return true

    // 被屏蔽，不可进入
    if (coterie.space?.blocked == true) {
        toast(string(R.string.try_after_unblocked))
        return true
    }
    // apply returns the member object, so the run branch below runs only when there is no
    // membership record (me is null), not when the expired check passes.
    coterie.me?.apply {
        // 过期了，不可进入
        if (this.expired) {
            toast(this@handelCoterieStatusAndInfo, string(R.string.try_after_renew_pay))
            return true
        }
    } ?: run { // 未加入一个小圈时

        // In preview-try mode, a preview coterie whose preview setting is "all" falls through to
        // false and may be entered; any other preview setting blocks.
        if (canTryInPreview) {
            if (coterie.isPreView && coterie.space?.preview != "all") {

                // The cast requires the receiver to be an AppCompatActivity, or it throws
                // ClassCastException. Both branches return true; recommendJoin is called only when
                // checkIntercept returns false.
                return if (checkIntercept(this as AppCompatActivity)) {
                    true
                } else {
                    // 其他情况下推荐加入
                    recommendJoin(this, identifier, from)
                    true
                }
            }

        } else {

            // Without preview-try mode, any preview coterie blocks a non-member, whatever its
            // preview setting.
            if (coterie.isPreView) {
                return if (checkIntercept(this as AppCompatActivity)) {
                    true
                } else {
                    // 其他情况下推荐加入
                    recommendJoin(this, identifier, from)
                    true
                }
            }
        }
    }

    // Reached for a member who is not expired, for a non-member of a coterie that is not in
    // preview, or for a preview set to "all" when preview-try is allowed.
    return false
}

/**
 * Reads the first clipboard item as Base64 text holding a JSON NewRedirect. Any decoding or
 * parsing exception is caught and logged, and the result is null.
 */
fun Activity.findClipBoardDeepLink(): NewRedirect? {
    val cm = getSystemService("clipboard") as ClipboardManager
    // Elvis binds tighter than >, so this reads as (itemCount ?: 0) > 0.
    if (cm.hasPrimaryClip() && cm.primaryClip?.itemCount?:0 > 0) {
        val primaryClip = cm.primaryClip
        primaryClip?.apply {
            val clipContent = getItemAt(0)?.text
            clipContent?.let {
                // 从剪切板读取内容
                try {
                    val decodeString = String(
                        Base64.decode(
                            it.toString(),
                            Base64.DEFAULT
                        ),
                        Charsets.UTF_8
                    )
                    log("findClipBoardDeepLink", "decodeString:$decodeString")
                    val localRedirect = Gson().fromJson(
                        decodeString, NewRedirect::class.java
                    )?.apply {
                        // A jump type of 0, which is also what a field missing from the JSON
                        // leaves, is treated as type 1.
                        if (jumpType == 0) {
                            jumpType = 1
                        }
                    }
                    // The clipboard is cleared as soon as a redirect parses, before the age check,
                    // so even an expired link is consumed and will not be read again.
                    localRedirect?.let {
                        //清除剪切板内容
                        cm.setPrimaryClip(ClipData.newPlainText("", ""))
                        // 只处理90分钟内的跳转
                        if (System.currentTimeMillis() - parseTimeMillis(
                                localRedirect.time
                            ) <= 90 * 60 * 1000
                        ) {
                            return it
                        }
                    }
                } catch (e: Exception) {
                    log(
                        "findClipBoardDeepLink",
                        "${e.javaClass.simpleName}:${e.message}"
                    )
                }
            }
        }
    }
    return null
}

/**
 * The payload is parsed twice: the outer JSON gives PushNotify, and its skip field is itself a
 * JSON string parsed into Skip. Only skips of type "deeplink" lead anywhere. Nothing here catches
 * a Gson parse exception.
 */
fun Activity.dealPushIntent(notify: String) {
    Gson().fromJson(notify, PushNotify::class.java).skip?.let {
        val skip = Gson().fromJson(it, Skip::class.java)
        if (skip.type == "deeplink") {
            // The == true comparison treats a null result as false. A notice deep link takes the
            // fixed notice route only when shouldAppendId() also holds; otherwise a non-null deep
            // link goes to the generic handler.
            if (skip.deeplink.isNoticeDeeplink() == true && shouldAppendId()) {
                DeeplinkHandler(
                    this
                ).openNotice("sBAKAgj", NewNoticeType.mine)
            } else {
                skip.deeplink?.apply {
                    DeeplinkHandler(this@dealPushIntent).handleDeepLink(this)
                }
            }
        }
    }
}

/**
 * Shown only until consent is recorded in AccountStore. Each protocol name in the content text
 * gets a brand-colour span and a clickable span over the same range.
 */
fun AppCompatActivity.showPrivateProtocolDialog() {
    if (!AccountStore.isPrivateProtocolAgree) {
        val builder = SpannableStringBuilder(string(R.string.user_private_protocol_content))
        val protocolColorSpan = ForegroundColorSpan(color(R.color.color_brand))
        // The range starts at the first occurrence of the user protocol text and covers six
        // characters, so the content string must contain that text.
        builder.setSpan(
            protocolColorSpan, builder.indexOf(
                string(R.string.user_protocol),
                0,
                false
            ), builder.indexOf(
                string(R.string.user_protocol),
                0,
                false
            ) + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privateProtocolColorSpan = ForegroundColorSpan(color(R.color.color_brand))
        builder.setSpan(
            privateProtocolColorSpan, builder.indexOf(
                string(R.string.private_protocol),
                0,
                false
            ), builder.indexOf(
                string(R.string.private_protocol),
                0,
                false
            ) + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Opens the user protocol page with the current time as query parameter t, so each open
        // uses a distinct URL. When shouldAppendId() holds, the fixed id parameter is added too.
        val startProtocolSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                if (shouldAppendId()) {
                    RegisterAgreementActivity.start(
                        this@showPrivateProtocolDialog,
                        AppEnvironment.userProtocolUrl() + "?t=${System.currentTimeMillis()}&id=sBAKAgj"
                    )
                } else {
                    RegisterAgreementActivity.start(
                        this@showPrivateProtocolDialog,
                        AppEnvironment.userProtocolUrl() + "?t=${System.currentTimeMillis()}"
                    )
                }
            }

            @SuppressLint("ResourceAsColor")
            override fun updateDrawState(ds: TextPaint?) {
                ds?.color = color(R.color.color_brand)
            }
        }
        builder.setSpan(
            startProtocolSpan, builder.indexOf(
                string(R.string.user_protocol),
                0,
                false
            ), builder.indexOf(
                string(R.string.user_protocol),
                0,
                false
            ) + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // This span opens the private protocol page, with the same t and id rules as the user
        // protocol span.
        val disAgreeProtocolSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                if (shouldAppendId()) {
                    RegisterAgreementActivity.start(
                        this@showPrivateProtocolDialog,
                        AppEnvironment.privateProtocolUrl() + "?t=${System.currentTimeMillis()}&id=sBAKAgj"
                    )
                } else {
                    RegisterAgreementActivity.start(
                        this@showPrivateProtocolDialog,
                        AppEnvironment.privateProtocolUrl() + "?t=${System.currentTimeMillis()}"
                    )
                }
            }

            @SuppressLint("ResourceAsColor")
            override fun updateDrawState(ds: TextPaint?) {
                ds?.color = color(R.color.color_brand)
            }
        }
        builder.setSpan(
            disAgreeProtocolSpan, builder.indexOf(
                string(R.string.private_protocol),
                0,
                false
            ), builder.indexOf(
                string(R.string.private_protocol),
                0,
                false
            ) + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val fm = supportFragmentManager
        // The dialog is not cancelable, so the user must choose. Agree records consent; disagree
        // opens a second dialog.
        AskDialog.newInstance().apply {
            title(string(R.string.user_private_protocol_title))
            content(builder)
            setOkTextAlignStart(8388611)
            setOkTextColor(color(R.color.color_brand))
            setCancelTextColor(color(R.color.color_757575))
            setCancelable(false)
            negative(string(R.string.disagree)) {
                dismiss()
                showDisAgreeDialog()
            }
            positive(string(R.string.agree)) {
                dismiss()
                AccountStore.isPrivateProtocolAgree = true
            }
        }.show(fm, AskDialog::class.java.simpleName)
    }
}

/**
 * Second step after a refusal. Refusing again finishes the activity, and agreeing records consent
 * exactly as the first dialog does.
 */
private fun AppCompatActivity.showDisAgreeDialog() {
    val fm = supportFragmentManager
    AskDialog.newInstance().apply {
        title(string(R.string.reject_user_private_protocol_title))
        content(string(R.string.reject_user_private_protocol_content))
        setOkTextAlignStart(8388611)
        setOkTextColor(color(R.color.color_brand))
        setCancelTextColor(color(R.color.color_757575))
        setCancelable(false)
        negative(string(R.string.disagree_and_exit)) {
            dismiss()
            finish()
        }
        positive(string(R.string.agree)) {
            dismiss()
            AccountStore.isPrivateProtocolAgree = true
        }
    }.show(fm, AskDialog::class.java.simpleName)
}

/**
 * The request runs from a coroutine in GlobalScope, which is not tied to this activity. A non-null
 * response completes the login through onLoginSuccess, which finishes the activity, and then
 * clears the stored quick-login account and password. A null response only shows an error toast.
 */
private fun AppCompatActivity.doQuickLogin(account: String, password: String) {
    GlobalScope.launch {
        printLog("快速登录。")
        l.a().a(LoginWithPwdRequest("86", account, password)).a(
            object : KoalaTaskListener<UserInfo, LoginWithPwdRequest>() {
                override fun a(
                    response: UserInfo?,
                    request: LoginWithPwdRequest,
                    status: Int,
                    errorMessage: String?
                ) {
                    response?.let {
                        printLog("登录成功")
                        onLoginSuccess(response)
                        AccountStore.quickAccount = ""
                        AccountStore.quickPassword = ""
                    } ?: toastText("登录错误")
                }
            }).a("loginWithPwd").a().b()
    }
}
