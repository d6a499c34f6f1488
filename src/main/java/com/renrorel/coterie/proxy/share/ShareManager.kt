/*
 * Turns a ShareData request into a share on WeChat chats, WeChat Moments, QQ or Weibo, and
 * supplies fixed lists of target names for share menus. share first reports the share through
 * ShareBehaviorHelper, then matches shareTo against ShareTo names and, within that channel, checks
 * each payload field (coterie, app, topic, long image, punch, VIP) on its own. For each payload it
 * picks the message form from shareType. The channel helpers do the actual sending, and some
 * WeChat links are loaded inside coroutines on GlobalScope. The only state held is an optional
 * weak reference to an Activity, which is handed to the QQ and Weibo helpers.
 */
package com.renrorel.coterie.proxy.share

import android.app.Activity
import android.graphics.BitmapFactory
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.limit
import com.renrorel.coterie.extension.formatText
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ImageUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.weibo.WeiboShareHelper
import com.renrorel.coterie.utils.qq.QQShareHelper
import com.renrorel.coterie.utils.miniProgramId
import com.renrorel.coterie.utils.openWeChatLogin as openWechatForUserInfo
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.utils.qq.QQShareImage
import com.renrorel.coterie.utils.qq.QQShareLink
import com.renrorel.coterie.utils.wx.WXShareType
import com.renrorel.coterie.utils.wx.WeChatShare
import com.renrorel.coterie.utils.wx.WxMiniProgram
import com.renrorel.coterie.utils.wx.WxShareLink
import com.renrorel.coterie.utils.wx.WxShareMessage

import java.lang.ref.WeakReference

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The Activity is held weakly so a manager that outlives its screen does not keep it alive;
 * activityRef?.get() is null when no reference was given or the Activity has been collected, and
 * that null is passed on to the QQ and Weibo helpers as is.
 */
class ShareManager(private val activityRef: WeakReference<Activity>? = null) {
    /**
     * Each target getter builds a new mutable list of ShareTo names on every call, so a caller may
     * change it freely. share only has branches for WECHAT, WECHAT_MOMENT, QQ and WEIBO, so
     * passing any other listed name, such as COPY_URL or QR_CODE, to share only runs the reporting
     * step.
     */
    fun getDefaultShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.INVITE_FREE.name,
            ShareTo.GIVE_VIP.name,
            ShareTo.QR_CODE.name,
            ShareTo.COPY_URL.name
        )
    }

    fun getSaveImageShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.IM.name,
            ShareTo.SAVE_IMAGE.name
        )
    }

    fun getNullShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.NULL.name
        )
    }

    fun getCopyUrlShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.COPY_URL.name
        )
    }

    /**
     * Unlike the other lists, this one starts with the copy and IM targets, and WeChat is its only
     * channel that share sends to.
     */
    fun getCopyUrlImShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.COPY_URL.name,
            ShareTo.IM.name,
            ShareTo.WECHAT.name
        )
    }

    fun getPosterShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.IM.name,
            ShareTo.BUILD_POSTER.name,
            ShareTo.COPY_URL.name
        )
    }

    /**
     * Matching is by string, so shareTo and shareType must hold exact enum names. Payload fields
     * are checked one after another rather than as alternatives, so a ShareData with several
     * payloads set sends one message for each payload that matches the channel and type.
     */
    fun share(shareData: ShareData) {
        // Reporting runs before dispatch and does not depend on whether a branch below actually
        // sends anything.
        reportShare(shareData)

        when (shareData.shareTo) {
            ShareTo.WECHAT.name -> {
                // A punch is only shared on WeChat chats, and only as a mini program card; any
                // other shareType for a punch sends nothing.
                shareData.sharePunch?.let {
                    if (shareData.shareType == ShareType.MINI_PROGRAM.name) {
                        WeChatShare.send(WxMiniProgram.fromPunch(it))
                    }
                }
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // MINI_PROGRAM and LINK both load a coterie link for the chat scene
                            // inside a GlobalScope coroutine. That coroutine is not tied to any
                            // lifecycle, so the send can complete after share has returned and
                            // after the caller is gone.
                            GlobalScope.launch {
                                WeChatShare.send(
                                    WxShareLink.loadCoterieLink(
                                        it,
                                        WXShareType.WXSceneSession
                                    )
                                )
                            }
                        }
                        ShareType.LINK.name -> {
                            GlobalScope.launch {
                                WeChatShare.send(
                                    WxShareLink.loadCoterieLink(
                                        it,
                                        WXShareType.WXSceneSession
                                    )
                                )
                            }
                        }
                        ShareType.IMAGE.name -> {
                            // The !! requires qrImage to be set for IMAGE shares; a null value
                            // throws NullPointerException here.
                            WeChatShare.send(WxShareMessage(it.qrImage!!, WXShareType.WXSceneSession))
                        }
                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.name -> {
                            // Because this return sits inside an inline let, it returns from share
                            // itself. When there is no logged-in user or no member id in the
                            // coterie, all remaining payload checks in this call are skipped as
                            // well.
                            val inviter = AccountStore.user?.no ?: return
                            val whitePath = it.coterie.me?.id ?: return
                            val id = miniProgramId()
                            // The invite template from AgreementUrls is filled with three values
                            // in order: coterie identifier, the caller's member id, then the
                            // inviter number. The resulting string is used as the mini program
                            // path.
                            val path = String.format(
                                AppEnvironment.AgreementUrls.inviteText(),
                                it.coterie.identifier, whitePath, inviter
                            )
                            WeChatShare.openMiniProgram(id, path)
                        }
                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name -> {
                            val inviter = AccountStore.user?.no ?: return
                            val whitePath = it.coterie.me?.id ?: return
                            val id = miniProgramId()
                            val path = String.format(
                                AppEnvironment.AgreementUrls.inviteQuestionText(),
                                it.coterie.identifier, whitePath, inviter
                            )
                            WeChatShare.openMiniProgram(id, path)
                        }
                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name -> {
                            val inviter = AccountStore.user?.no ?: return
                            val whitePath = it.coterie.me?.id ?: return
                            // The VIP variant packs extra query parameters into the third format
                            // argument. For example, inviter 123, inviteVip true, memberDuration
                            // 30 and giveType 1 give
                            // "123&inviteVip=true&memberDuration=30&giveType=1", which then
                            // replaces the inviter slot of the question invite template.
                            val params =
                                "$inviter&inviteVip=${it.inviteVip}&memberDuration=${it.memberDuration}&giveType=${it.giveType}"
                            val id = miniProgramId()
                            val path = String.format(
                                AppEnvironment.AgreementUrls.inviteQuestionText(),
                                it.coterie.identifier, whitePath, params
                            )
                            WeChatShare.openMiniProgram(id, path)
                        }
                        else -> {}
                    }
                }
                // For an app payload, shareType only chooses between opening WeChat, the WeChat
                // call imported under the alias openWechatForUserInfo, and the default case.
                shareData.shareApp?.let {
                    when (shareData.shareType) {
                        ShareType.OPEN_WECHAT.name -> {
                            WeChatShare.open(MyApp.instance)
                        }
                        ShareType.OPEN_WECHAT_GET_USERINFO.name -> {
                            openWechatForUserInfo(MyApp.instance)
                        }
                        else -> {
                            // Any other shareType, including null or unknown names, falls back to
                            // sending the app link to a chat.
                            WeChatShare.send(WxShareLink.appLink(WXShareType.WXSceneSession))
                        }
                    }
                }
                // On WeChat chats a topic is only sent as a mini program link, while the Moments
                // branch below only handles topic LINK shares.
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            GlobalScope.launch {
                                WeChatShare.send(
                                    WxShareLink.loadTopicLink(
                                        it,
                                        WXShareType.WXSceneSession
                                    )
                                )
                            }
                        }
                        else -> {}
                    }
                }
                shareData.longImagePath?.let {// 微信回话
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            WeChatShare.send(WxShareMessage(it.longImagePath, WXShareType.WXSceneSession))
                        }
                    }
                }
                // A VIP payload is only shared on WeChat chats, as a mini program card built from
                // it.
                shareData.shareVip?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            WeChatShare.send(WxMiniProgram.fromVip(it))
                        }
                    }
                }
            }
            // The Moments branch uses the Timeline scene throughout and has no handling for punch
            // or VIP payloads.
            ShareTo.WECHAT_MOMENT.name -> {
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            // Unlike the chat branch, the coterie link here is built directly with
                            // coterieLink, without launching a coroutine.
                            WeChatShare.send(WxShareLink.coterieLink(it, WXShareType.WXSceneTimeline))
                        }
                        ShareType.IMAGE.name -> {
                            WeChatShare.send(
                                WxShareMessage(
                                    it.qrImage!!,
                                    WXShareType.WXSceneTimeline
                                )
                            )
                        }
                    }
                }
                // The app link is sent to Moments whatever shareType holds.
                shareData.shareApp?.let {
                    WeChatShare.send(WxShareLink.appLink(WXShareType.WXSceneTimeline))
                }
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            GlobalScope.launch {
                                WeChatShare.send(
                                    WxShareLink.loadTopicLink(
                                        it,
                                        WXShareType.WXSceneTimeline
                                    )
                                )
                            }
                        }
                        else -> {}
                    }
                }
                shareData.longImagePath?.let {// 微信朋友圈
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            WeChatShare.send(
                                WxShareMessage(
                                    it.longImagePath,
                                    WXShareType.WXSceneTimeline
                                )
                            )
                        }
                    }
                }

            }
            ShareTo.WEIBO.name -> {
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            // The Weibo text comes from a string resource filled in order with the
                            // coterie description, the coterie name in double quotes and its
                            // share_url. When LogUtils.isDebug() is true, the description slot is
                            // filled with an empty string.
                            val desc = getString(
                                MyApp.instance,
                                R.string.share_space_to_weibo
                            )
                            val text = String.format(
                                desc,
                                if (LogUtils.isDebug()) {
                                    ""
                                } else {
                                    it.coterie.formatDescription()
                                },
                                "\"" + it.coterie.name + "\"",
                                it.coterie.share_url
                            )
                            // Weibo coterie links go out as plain text with the URL inside it, not
                            // as a link card.
                            WeiboShareHelper.shareText(text, activityRef?.get())
                        }
                        ShareType.IMAGE.name -> {
                            WeiboShareHelper.shareImage(
                                it.coterie.name.orEmpty(),
                                it.qrImage!!,
                                activityRef?.get()
                            )
                        }
                    }
                }
                shareData.shareApp?.let {
                    // The bundled share2weibo drawable is decoded and written to a fixed file name
                    // in the cache directory, so each app share overwrites the previous file. The
                    // file must exist before shareImage is called, which is why the save comes
                    // first.
                    val coterieBitmapPath =
                        LogUtils.getCacheDir( MyApp.instance) + "/coterieBitmap1.jpg"
                    val share2weiboBitmap = BitmapFactory.decodeResource(
                        MyApp.instance.getResources(),
                        R.drawable.share2weibo
                    )
                    ImageUtils.saveBitmap(share2weiboBitmap, coterieBitmapPath)
                    val desc = getString(
                        MyApp.instance, R.string.share_quanzi_to_weibo
                    )
                    // The share_quanzi_to_weibo resource is filled with the single value from
                    // quanziWeiboText and sent as the image caption.
                    val text = String.format(desc, AppEnvironment.AgreementUrls.quanziWeiboText())
                    WeiboShareHelper.shareImage(text, coterieBitmapPath, activityRef?.get())
                }
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            // The text is the topic excerpt, run through formatText and then limit
                            // with 100. If that is blank, the share_topic string is used instead;
                            // the result is trimmed, followed by a space and a URL. The partition
                            // URL (identifier, topic id, partition id) is used only when the
                            // coterie is cached in CoterieStore, isOpenArea is true and
                            // partition_id is non-empty. Otherwise, including when the coterie is
                            // not cached, topicText is filled with identifier and topic id.
                            WeiboShareHelper.shareText(
                                limit(
                                    formatText(
                                        it.topic.excerpt.orEmpty(),
                                        formattedText = true
                                    ), 100
                                ).run {
                                    if (isBlank()) getString(
                                        MyApp.instance,
                                        R.string.share_topic
                                    ) else this
                                }.trim() + " " +
                                        (CoterieStore.getCoterie(it.coterie.identifier)?.let { detail ->
                                            if (detail.isOpenArea && !it.topic.partition_id.isNullOrEmpty()) String.format(
                                                AppEnvironment.AgreementUrls.topicPartitionText(),
                                                it.coterie.identifier,
                                                it.topic.id,
                                                it.topic.partition_id
                                            ) else null
                                        } ?: String.format(
                                            AppEnvironment.AgreementUrls.topicText(),
                                            it.coterie.identifier,
                                            it.topic.id
                                        )),
                                activityRef?.get()
                            )
                        }
                    }
                }
                shareData.longImagePath?.let {
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            // A long image goes to Weibo with an empty caption.
                            WeiboShareHelper.shareImage(
                                "",
                                it.longImagePath,
                                activityRef?.get()
                            )
                        }
                    }
                }
            }
            // All QQ messages are built by QQShareLink or QQShareImage factories from the payload;
            // only the app link ignores shareType.
            ShareTo.QQ.name -> {
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            QQShareHelper.shareLink(QQShareLink.fromCoterie(it), activityRef?.get())
                        }
                        ShareType.IMAGE.name -> {
                            QQShareHelper.shareImage(QQShareImage.fromCoterie(it), activityRef?.get())
                        }
                    }
                }
                shareData.shareApp?.let {
                    QQShareHelper.shareLink(QQShareLink.appLink(), activityRef?.get())
                }
                shareData.shareTopic?.let {// qq 回话
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            QQShareHelper.shareLink(QQShareLink.fromTopic(it), activityRef?.get())
                        }
                    }
                }
                shareData.longImagePath?.let {// qq 回话
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            QQShareHelper.shareImage(
                                QQShareImage.fromPath(it.longImagePath),
                                activityRef?.get()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only coterie payloads report with a channel code through the first when. Long image, punch
     * and topic payloads go through reportShareTarget, so a ShareData carrying several of these
     * produces several reports.
     */
    private fun reportShare(data: ShareData) {
        // Coterie shares report codes 10 to 13 for the four channels and 15 for COPY_URL. Any
        // other target sends no report for the coterie.
        data.shareCoterie?.let {
            val identifier = it.coterie.identifier
            when (data.shareTo) {
                ShareTo.WECHAT.name -> {
                    ShareBehaviorHelper.shareBehavior(identifier, 10)
                }
                ShareTo.WECHAT_MOMENT.name -> {
                    ShareBehaviorHelper.shareBehavior(identifier, 11)
                }
                ShareTo.QQ.name -> {
                    ShareBehaviorHelper.shareBehavior(identifier, 12)
                }
                ShareTo.WEIBO.name -> {
                    ShareBehaviorHelper.shareBehavior(identifier, 13)
                }
                ShareTo.BUILD_IMAGES.name -> {
                }
                ShareTo.COPY_URL.name -> {
                    ShareBehaviorHelper.shareBehavior(identifier, 15)
                }
            }
        }
        // Long image and punch reports use the identifier stored on ShareData, while topic reports
        // use the identifier of the topic's own coterie.
        data.longImagePath?.let {
            reportShareTarget(data.identifier, data)
        }
        data.sharePunch?.let {
            reportShareTarget(data.identifier, data)
        }
        data.shareTopic?.let {
            reportShareTarget(it.coterie.identifier, data)
        }
    }

    /**
     * The channel codes here (2 to 6 and 8) are a separate set from the coterie codes and include
     * IM. Targets with no branch, such as QR_CODE, send nothing.
     */
    private fun reportShareTarget(
        identifier: String,
        data: ShareData
    ) {
        // The topic comes from the topic payload first, then from the long image payload. For a
        // punch with neither set it is null, and the report is sent without a topic.
        val topic = data.shareTopic?.topic ?: data.longImagePath?.topic
        when (data.shareTo) {
            ShareTo.WECHAT.name -> {
                ShareBehaviorHelper.shareBehavior(identifier, 2, topic)
            }
            ShareTo.WECHAT_MOMENT.name -> {
                ShareBehaviorHelper.shareBehavior(identifier, 3, topic)
            }
            ShareTo.QQ.name -> {
                ShareBehaviorHelper.shareBehavior(identifier, 4, topic)
            }
            ShareTo.WEIBO.name -> {
                ShareBehaviorHelper.shareBehavior(identifier, 5, topic)
            }
            ShareTo.IM.name -> {
                ShareBehaviorHelper.shareBehavior(identifier, 6, topic)
            }
            ShareTo.BUILD_IMAGES.name -> {
            }
            ShareTo.COPY_URL.name -> {
                ShareBehaviorHelper.shareBehavior(identifier, 8, topic)
            }
        }
    }
}
