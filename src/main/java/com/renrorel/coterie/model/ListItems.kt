package com.renrorel.coterie.model

import android.graphics.Bitmap
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** An image to preview; [isOriginalPic] "0" means no original to download. */
class PhotoPreViewBean(
    val url: String,
    val isOriginalPic: String? = "0",
    val fileSize: String? = null,
    isIM: Boolean = false,
    val isRemote: Boolean = false,
    val previewUrl: String? = null,
    val identify: String? = null,
    val width: Int = 0,
    val height: Int = 0
) : Serializable {
    val fromIm: Boolean = isIM
}

/** The "space is blocked" guide row. */
class ListGuideItem(val text: String)

/** One item of a list block of a rich-text body. */
class ListItem(val index: Int, val content: String, val type: ListType?) {
    // The holders read the fields by position: a index, b content, c type.
    fun a() = index
    fun b() = content
    fun c() = type
}

/** A paragraph of a rich-text body. */
class TopicText(val text: String, val textType: TextType, val center: Boolean = false) {
    val content: String get() = text
    // The holders read the fields by position: a text, b type, c centred.
    fun a() = text
    fun b() = textType
    fun c() = center
}

/** The title row of a rich-text body. */
class TopicTitle(val title: String?)

/** A time separator in the notification list. */
class NotifyTime(val time: String)

/** A row of (html) text shown when a list is empty. */
class EmptyText(val text: String)

/** A search hint row; an empty [keyword] shows the plain hint. */
class EmptyPlaceholder(val keyword: String = "")

/** The "add member" cell of a member grid. */
class AddMemberPlaceholder

/** A blank cell. */
class PlaceholderItem

/** A row of the grades page: a key and its value, or (type 2) a level: the exp it needs (value) and its icon (iconCode). */
class CommonItem1(val type: Int, val key: String, val value: String, val iconCode: String, val title: String?)

/** The welcome header of the "no space" page. */
class CoterieItem(user: UserInfo?) {
    var isLoggedIn: Boolean = user != null
        private set

    fun update(user: UserInfo?) {
        isLoggedIn = user != null
    }
}

/** A pending upload row with its progress (0-100). */
class UploadProgress(var uploading: Boolean = true, var progress: Int = 0) {
    var upload: Boolean
        get() = uploading
        set(value) { uploading = value }
}

/** The footer of a long-picture share: QR code and space. */
class ShotFooterData(qrImageBitmap: Bitmap?, val coterie: Coterie?) {
    val bitmap: Bitmap? = qrImageBitmap
}

/** The header of a punch note share. */
class PunchShareHeaderModel(val activity: SpaceActivity? = null, val author: UserInfo? = null, val postTime: String? = null,
                            val topic: Topic? = null)

/** The footer of a punch note share. */
class PunchShareFooterModel(val title: String?, val coterie: Coterie?, val bitmap: Bitmap?)

/** A group chat card row. */
class ChatCardItem(val avatar: AttachmentImage?, val desc: String?)

/** The count of pending join requests. */
class JoinRequestSummary(val count: Int)

/** A tip (reward) given to a topic or comment. */
class Tip(val id: String, var outcome: Int, val tipper: UserInfo, val texts: List<CommentReply>) : Serializable {
    /** The "more" row after the shown tippers. */
    var more: Boolean = false
}

/** A video play url kept until [timeOut] (ms since epoch). */
class VideoURLCache(val id: String, val url: String, val timeOut: Long)

/** A share/behaviour record sent to the server. */
class BehaviorAnalysisBody(val type: String, val platform: Int, val identifier: String, val operation_type: String, val topic_id: String)

/** Body carrying member ids. */
class UserId(val user_ids: List<String>)

/** Body of members added to a label. */
class LabeMemberId(val member_ids: List<String>, val name: String)

/** Body of a vote. */
class VoteRequest(val identifier: String, val option_id: String, val vote_id: String)

/** Body of renewing a paid space. */
class RenewalModel(val identifier: String, val amount: String)

/** A deep link to open (NewRedirect.jumpUrl); [time] is when it was shared. */
class NewRedirect(var jumpType: Int, val jumpUrl: String, val time: String? = null) : Serializable

/** Where a push or link takes the app; one of the two is set. */
class Skip(val deeplink: String? = null, val link: String? = null, val type: String? = if (deeplink != null) "deeplink" else "link")

/** A push notification opened from outside; [skip] is a Skip as JSON. */
class PushNotify : Serializable {
    var skip: String? = null
}

/** Paging info of a list response. */
class Meta(@com.google.gson.annotations.SerializedName("last_id") val lastId: String? = null) : Serializable {
    var more: Boolean = false
    var page: Int = 0
    var per_page: Int = 0
    var total: Int = 0
    /** A search has more topics after this page. */
    var topics_more: Boolean = false
}
