/*
 * Builds WeChat share payloads (a link, an image or a mini program page) from app data and sends
 * each to WeChat through SystemShare. A link or mini program goes out as plain text, and an image
 * as a file path. The payloads carry a scene and a thumbnail, but send reads only the text fields
 * and the path. ShareInfo from the browser is turned into a link before it is sent.
 */
package com.renrorel.coterie.utils.wx

import android.content.Context
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.SharePunch
import com.renrorel.coterie.proxy.ShareTopic
import com.renrorel.coterie.proxy.ShareVip
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.SystemShare
import java.io.Serializable

/** WeChat's two scenes: a chat, or the Moments timeline. */
enum class WXShareType { WXSceneSession, WXSceneTimeline }

/** A web page shared to WeChat. */
data class WxShareLink(
    val url: String,
    val title: String,
    val description: String,
    val thumb: ByteArray?,
    val scene: WXShareType
) : Serializable {

    companion object {
        /**
         * A null share_url or name becomes empty text, and the thumbnail comes from the share
         * itself.
         */
        fun coterieLink(share: ShareCoterie, scene: WXShareType) = WxShareLink(
            share.coterie.share_url.orEmpty(), share.coterie.name.orEmpty(),
            share.coterie.formatDescription(), share.thumb, scene
        )

        /** Same link; called off the main thread, where a thumbnail could be fetched. */
        fun loadCoterieLink(share: ShareCoterie, scene: WXShareType) = coterieLink(share, scene)

        /**
         * The topic URL template is filled with the coterie identifier first, then the topic id,
         * and no thumbnail is set.
         */
        fun loadTopicLink(share: ShareTopic, scene: WXShareType) = WxShareLink(
            String.format(AppEnvironment.AgreementUrls.topicText(), share.coterie.identifier, share.topic.id),
            share.coterie.name.orEmpty(), share.topic.excerpt.orEmpty(), null, scene
        )

        /**
         * The title is the app_name string and the description is empty.
         */
        fun appLink(scene: WXShareType) = WxShareLink(
            AppEnvironment.AgreementUrls.quanziWeiboText(), stringOf(MyApp.instance, R.string.app_name), "", null, scene
        )
    }
}

/** An image file shared to WeChat. */
data class WxShareMessage(val imagePath: String, val scene: WXShareType) : Serializable

/** A mini program page shared to a WeChat chat. */
class WxMiniProgram(val title: String, val path: String, val thumb: ByteArray?) {

    companion object {
        fun fromPunch(punch: SharePunch) = WxMiniProgram(punch.title, punch.path, punch.thumb)

        /**
         * The VIP's imageUrl fills the thumb field.
         */
        fun fromVip(vip: ShareVip) = WxMiniProgram(vip.title, vip.path, vip.imageUrl)
    }
}

/** Hands each WeChat share on to WeChat through the system share sheet. */
object WeChatShare {

    /**
     * Sends "title url" trimmed, so an empty url leaves just the title. The scene, description and
     * thumb are not sent.
     */
    fun send(link: WxShareLink) = SystemShare.text(SystemShare.WECHAT, "${link.title} ${link.url}".trim())

    /**
     * Only the image path is sent; the scene is not.
     */
    fun send(message: WxShareMessage) = SystemShare.image(SystemShare.WECHAT, message.imagePath)

    /**
     * The mini program's title and path are sent as text, and the thumbnail is left out.
     */
    fun send(program: WxMiniProgram) = SystemShare.text(SystemShare.WECHAT, "${program.title} ${program.path}".trim())

    fun share(link: WxShareLink) = send(link)

    fun share(message: WxShareMessage) = send(message)

    /**
     * Null ShareInfo fields become empty text, and the scene defaults to a chat.
     */
    fun share(info: ShareInfo, scene: WXShareType = WXShareType.WXSceneSession) =
        send(WxShareLink(info.url.orEmpty(), info.title.orEmpty(), info.content.orEmpty(), null, scene))

    /**
     * The id and path are joined by one space and not trimmed.
     */
    fun openMiniProgram(id: String, path: String) = SystemShare.text(SystemShare.WECHAT, "$id $path")

    /**
     * Opens WeChat itself through SystemShare, using the given context.
     */
    fun open(context: Context) = SystemShare.open(SystemShare.WECHAT, context)
}
