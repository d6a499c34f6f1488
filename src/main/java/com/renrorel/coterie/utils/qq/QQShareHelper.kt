/*
 * Builds QQ share payloads from a coterie, a topic or the app itself, and sends them to QQ through
 * SystemShare. A link goes out as one line of text, "title url". An image goes out as its file
 * path. The helper reads only a link's title and url. Its app name, image URL, summary, type and
 * extra fields travel in the Serializable payload but are not sent.
 */
package com.renrorel.coterie.utils.qq

import android.app.Activity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareTopic
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.SystemShare
import java.io.Serializable

enum class QQShareType { DEFAULT }

/** A web page shared to QQ. */
data class QQShareLink(
    val appName: String,
    val url: String,
    val title: String,
    val imageUrl: String?,
    val summary: String,
    val type: QQShareType,
    val extra: String?
) : Serializable {

    companion object {
        /**
         * Reads the app_name string from MyApp.instance on every call, so each factory needs the
         * application instance in place.
         */
        private fun appName() = stringOf(MyApp.instance, R.string.app_name)

        /**
         * A null share_url or name becomes an empty string, and no image URL is set.
         */
        fun fromCoterie(share: ShareCoterie) = QQShareLink(
            appName(), share.coterie.share_url.orEmpty(), share.coterie.name.orEmpty(), null,
            share.coterie.formatDescription(), QQShareType.DEFAULT, null
        )

        fun fromTopic(share: ShareTopic) = QQShareLink(
            appName(), String.format(AppEnvironment.AgreementUrls.topicText(), share.coterie.identifier, share.topic.id),
            share.coterie.name.orEmpty(), null, share.topic.excerpt.orEmpty(), QQShareType.DEFAULT, null
        )

        /**
         * The app name is both the app name and the title, and the summary is empty.
         */
        fun appLink() = QQShareLink(
            appName(), AppEnvironment.AgreementUrls.quanziWeiboText(), appName(), null, "", QQShareType.DEFAULT, null
        )
    }
}

/** A local image shared to QQ. */
data class QQShareImage(val path: String) {

    companion object {
        fun fromPath(path: String) = QQShareImage(path)

        /**
         * A missing qrImage gives an empty path, which is passed on as it is.
         */
        fun fromCoterie(share: ShareCoterie) = QQShareImage(share.qrImage.orEmpty())
    }
}

/** Hands each QQ share on to QQ through the system share sheet. */
object QQShareHelper {

    /**
     * trim drops the space when one part is empty: title "Cats" with url "" sends "Cats".
     */
    fun shareLink(link: QQShareLink, activity: Activity?) =
        SystemShare.text(SystemShare.QQ, "${link.title} ${link.url}".trim(), activity)

    fun share(link: QQShareLink, activity: Activity?) = shareLink(link, activity)

    /**
     * The activity goes in as the named context argument.
     */
    fun shareImage(image: QQShareImage, activity: Activity?) = SystemShare.image(SystemShare.QQ, image.path, context = activity)
}
