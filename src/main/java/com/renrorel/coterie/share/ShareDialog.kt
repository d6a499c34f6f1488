/*
 * Builds a share sheet on top of ShareTopicDialog from a list of ShareTo names and routes each
 * pick. show() opens the sheet with the current target list and clickListener. Every click goes
 * through onPick, which tries three things in order: a registered listener, then an action added
 * with addTarget, then the built-in share of shareInfo. The extension functions at the end only
 * append targets with actions. Targets are added before show(), since the sheet gets the list at
 * that call; actions are looked up only when an item is picked.
 */
package com.renrorel.coterie.share

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.qq.QQShareHelper
import com.renrorel.coterie.utils.qq.QQShareLink
import com.renrorel.coterie.utils.qq.QQShareType
import com.renrorel.coterie.utils.weibo.WeiboShareHelper
import com.renrorel.coterie.utils.wx.WXShareType
import com.renrorel.coterie.utils.wx.WeChatShare
import com.renrorel.coterie.widget.ShareTopicDialog

/**
 * The share sheet: one entry per ShareTo target. With a ShareInfo the sheet shares it itself
 * (WeChat, Moments, QQ, Weibo, copy link); targets given an action (IM, poster, text...) run it;
 * with a listener every pick goes to the listener instead.
 */
class ShareDialog private constructor(
    private val activity: Activity,
    private val shareInfo: ShareInfo?,
    targets: List<String>
) {

    /**
     * Sheet with the five default targets, all handled by the built-in branches of onPick.
     */
    constructor(activity: Activity, shareInfo: ShareInfo) : this(activity, shareInfo, defaultTargets)

    /**
     * With no ShareInfo, onPick returns before the built-in branches, so only targets given an
     * action, or a listener, have any effect.
     */
    constructor(activity: Activity, shareGroup: List<String>, clickTostartShare: Boolean = true) :
        this(activity, null, shareGroup)

    /**
     * A mutable copy, so addTarget can append without changing the caller's list or
     * defaultTargets.
     */
    private val targets = targets.toMutableList()
    /**
     * One action per target name; a second addTarget for the same name replaces the first action.
     */
    private val actions = mutableMapOf<String, () -> Unit>()
    private var listener: ShareItemClickListener? = null
    private var sheet: ShareTopicDialog? = null

    /**
     * Passes the clicked item's shareTo name on to onPick.
     */
    private val clickListener = object : ShareTopicDialog.ShareGroupCompanion.ShareClickListener {
        override fun onShareClick(item: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
            onPick(item.shareTo)
        }
    }

    /** Adds [shareTo] to the sheet; picking it runs [action]. */
    fun addTarget(shareTo: String, action: () -> Unit): ShareDialog = apply {
        // Adding a name twice keeps one entry in the sheet but the newer action, e.g. IM added by
        // withTopicShare and then by configSelfShare.
        if (shareTo !in targets) targets.add(shareTo)
        actions[shareTo] = action
    }

    fun setShareItemClickListener(listener: ShareItemClickListener) {
        this.listener = listener
    }

    fun show() {
        val dialog = ShareTopicDialog(activity, targets)
        dialog.setOnShareClickListener(clickListener)
        sheet = dialog
        dialog.show()
    }

    fun dismiss() {
        sheet?.dismiss()
    }

    /**
     * False before show() has been called and once the sheet is no longer showing.
     */
    val isShowing: Boolean get() = sheet?.isShowing == true

    private fun onPick(shareTo: String) {
        // A listener takes every pick as a ShareItem, and onPick then returns without dismissing
        // the sheet or running any action.
        listener?.let {
            it.onShareItemClick(ShareItem(shareTo))
            return
        }
        // Closes the sheet before the action or share runs.
        dismiss()
        actions[shareTo]?.let {
            it()
            return
        }
        // Without a ShareInfo, a target that has no action does nothing.
        val info = shareInfo ?: return
        when (shareTo) {
            ShareTo.WECHAT.name -> WeChatShare.share(info)
            ShareTo.WECHAT_MOMENT.name -> WeChatShare.share(info, WXShareType.WXSceneTimeline)
            // Null fields of the ShareInfo become empty strings, and the app name goes in as the
            // first argument.
            ShareTo.QQ.name -> QQShareHelper.shareLink(
                QQShareLink(stringOf(activity, R.string.app_name), info.url.orEmpty(), info.title.orEmpty(),
                    null, info.content.orEmpty(), QQShareType.DEFAULT, null), activity
            )
            // Title and link joined by a space, then trimmed: a null title with link "u" gives "
            // u", which is sent as "u".
            ShareTo.WEIBO.name -> WeiboShareHelper.shareText("${info.title.orEmpty()} ${info.url.orEmpty()}".trim(), activity)
            ShareTo.COPY_URL.name -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The title is the clip's label and the link is the copied text.
                clipboard.setPrimaryClip(ClipData.newPlainText(info.title, info.url))
                ToastUtils.show(stringOf(activity, R.string.copy_success))
            }
        }
    }

    companion object {
        /**
         * The order here is the order of the entries in the sheet.
         */
        val defaultTargets = listOf(
            ShareTo.WECHAT.name, ShareTo.WECHAT_MOMENT.name, ShareTo.QQ.name, ShareTo.WEIBO.name, ShareTo.COPY_URL.name
        )

        class ShareItem(val shareTo: String)

        interface ShareItemClickListener {
            fun onShareItemClick(data: ShareItem)
        }
    }
}

/** The punch share: the default targets, sending the text to a chat of the app, and a long picture. */
fun ShareDialog.withPunchShare(ids: Array<String>, topic: Topic, onText: () -> Unit, onLongPicture: () -> Unit): ShareDialog =
    withTopicShare(ids, topic, onText, onLongPicture)

/**
 * Adds IM, which runs onText, and BUILD_IMAGES, which runs onLongPicture; withPunchShare is the
 * same call.
 */
fun ShareDialog.withTopicShare(ids: Array<String>, topic: Topic, onText: () -> Unit, onLongPicture: () -> Unit): ShareDialog =
    addTarget(ShareTo.IM.name, onText).addTarget(ShareTo.BUILD_IMAGES.name, onLongPicture)

/** Sends to a chat in the app ([shareToWechatFriend], under the IM target). */
fun ShareDialog.configSelfShare(shareToFriendCircle: Array<String>, shareToWechatFriend: () -> Unit): ShareDialog =
    addTarget(ShareTo.IM.name, shareToWechatFriend)
