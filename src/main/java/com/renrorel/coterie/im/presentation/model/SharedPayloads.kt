package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
enum class IMAttachmentType { image, file }

@Keep
enum class IMNewAttachmentType { image, file, video, audio }

@Keep
class IMAttachmentImage(val url: String?) : Serializable

@Keep
class IMAttachmentFile(val ext: String?) : Serializable

@Keep
class IMAttachmentVideo(val cover_url: String?) : Serializable

@Keep
class IMAttachmentAudio(val duration: Long?) : Serializable

/** The first attachment of a shared topic; new_type tells video and audio from other files. */
@Keep
class IMAttachment(
    val type: IMAttachmentType,
    val new_type: String? = null,
    val image: IMAttachmentImage? = null,
    val file: IMAttachmentFile? = null,
    val video: IMAttachmentVideo? = null,
    val audio: IMAttachmentAudio? = null
) : Serializable

@Keep
class IMTopicCreator(val id: String?, val nickname: String?, val avatar_url: String?) : Serializable

@Keep
class IMTopic(
    val id: String,
    val text: String?,
    val attachment: IMAttachment?,
    val creator: IMTopicCreator,
    val topic_type: String?
) : Serializable {
    var background: String? = null
}

@Keep
class IMTopicCoterie(val id: String?, val identifier: String, val name: String?) : Serializable

/** A topic shared into a chat, with the space it comes from. */
@Keep
class SharedTopic(val topic: IMTopic, val circle: IMTopicCoterie) : Serializable

@Keep
class VoteMessage(
    val circleIdentifier: String,
    val topicID: String,
    val message: String?,
    val title: String?,
    val tipMessage: String?,
    val options: List<String>
) : Serializable

@Keep
class LiveMessage(val title: String?, val img: String?, val circleIdentifier: String, val liveId: String) : Serializable {
    val cover: String? get() = img
}

@Keep
class CourseMessage(
    val identifier: String,
    val title: String?,
    val cover: String?,
    val courseId: String,
    val lessonId: String? = null
) : Serializable

@Keep
class GoodsMessage(
    id: String,
    color: String?,
    title: String?,
    action: String,
    cover: String,
    isCounpon: Boolean,
    price: String?,
    originPrice: String?
) : Serializable {
    val circleIdentifier = id
    val circleThemeColor = color
    val goodsTitle = title
    val goodsID = action
    val pictUrl = cover
    val isCoupon = isCounpon
    val discountPrice = price.orEmpty()
    val reservePrice = originPrice.orEmpty()
}

@Keep
class IMVipCardCoterie(val id: String, val identifier: String, val name: String, val avatarUrl: String) : Serializable

@Keep
class VipCardMessage(val circle: IMVipCardCoterie?) : Serializable

/** A public group chat shared into another chat (in the order the chat's info passes them). */
@Keep
class IMSharedChat(
    val avatarUrl: String,
    val chatId: String,
    val circleIdentifier: String,
    val desc: String,
    val name: String,
    val tid: String
) : Serializable

/** A picture (a check-in poster) to send to a chat. */
@Keep
class SharedImage(val identifier: String, val imagePath: String) : Serializable

/** A user named in a mention: "no" is the IM account. */
@Keep
class SmallUserInfo(val id: String?, val no: String?, val nickname: String?)
