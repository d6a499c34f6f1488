package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep

@Keep
enum class IMAttachmentType { image, file }

@Keep
enum class IMNewAttachmentType { image, file, video, audio }

@Keep
class IMAttachmentImage(val url: String?)

@Keep
class IMAttachmentFile(val ext: String?)

@Keep
class IMAttachmentVideo(val cover_url: String?)

@Keep
class IMAttachmentAudio(val duration: Long?)

/** The first attachment of a shared topic; new_type tells video and audio from other files. */
@Keep
class IMAttachment(
    val type: IMAttachmentType,
    val new_type: String? = null,
    val image: IMAttachmentImage? = null,
    val file: IMAttachmentFile? = null,
    val video: IMAttachmentVideo? = null,
    val audio: IMAttachmentAudio? = null
)

@Keep
class IMTopicCreator(val id: String?, val nickname: String?, val avatar_url: String?)

@Keep
class IMTopic(
    val id: String,
    val text: String?,
    val attachment: IMAttachment?,
    val creator: IMTopicCreator,
    val topic_type: String?
) {
    var background: String? = null
}

@Keep
class IMTopicCoterie(val id: String?, val identifier: String, val name: String?)

/** A topic shared into a chat, with the space it comes from. */
@Keep
class SharedTopic(val topic: IMTopic, val circle: IMTopicCoterie)

@Keep
class VoteMessage(
    val circleIdentifier: String,
    val topicID: String,
    val message: String?,
    val title: String?,
    val tipMessage: String?,
    val options: List<String>
)

@Keep
class LiveMessage(val title: String?, val img: String?, val circleIdentifier: String, val liveId: String) {
    val cover: String? get() = img
}

@Keep
class CourseMessage(
    val identifier: String,
    val title: String?,
    val cover: String?,
    val courseId: String,
    val lessonId: String? = null
)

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
) {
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
class IMVipCardCoterie(val id: String, val identifier: String, val name: String, val avatarUrl: String)

@Keep
class VipCardMessage(val circle: IMVipCardCoterie?)

/** A public group chat shared into another chat. */
@Keep
class IMSharedChat(
    val avatarUrl: String,
    val name: String,
    val circleIdentifier: String,
    val desc: String,
    val chatId: String,
    val tid: String
)

/** A picture (a check-in poster) to send to a chat. */
@Keep
class SharedImage(val identifier: String, val imagePath: String)

/** A user named in a mention: "no" is the IM account. */
@Keep
class SmallUserInfo(val id: String?, val no: String?, val nickname: String?)
