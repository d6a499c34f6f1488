/*
 * Builds styled CharSequence pieces for like lines, area and label tags, comment headers, search
 * highlights and chat recall notices, along with OSS resize query suffixes, date strings, a
 * leading-newline trimmer and a QR code bitmap. Most builders append plain text, record the start
 * offset before each append and then attach one of the span classes over that range, so each
 * span's bounds depend on the text appended just before it. Colors and strings come from app
 * resources through MyApp.instance, and several builders fetch the coterie's theme color from
 * CoterieStore by identifier on each call. The object itself keeps no state between calls.
 */
package com.renrorel.coterie.utils

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as appColor
import com.renrorel.coterie.extension.drawableOf as attrDrawableOf
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.tint
import com.renrorel.coterie.extension.truncate
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.im.presentation.share.isRecallable
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.ui.common.MentionClickSpan
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.home.coterie.label.AreaPickerCallback
import com.renrorel.coterie.ui.home.coterie.label.LabelClickListener
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.im.holder.TeamLinkSpan
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.widget.ContentSerializable
import com.renrorel.coterie.widget.OffsetImageSpan
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.min

object CoterieTextUtils {

    /** The callers' form, CoterieTextUtils.instance. */
    val instance: CoterieTextUtils get() = this

    /**
     * Landscape images keep the requested width. For all other images the height is divided by
     * 16000, and when that ratio exceeds 1 the width is capped at imgWidth / ratio. Example: width
     * 750 for a 1000 x 32000 image gives ratio 2 and w_500, while a 1000 x 8000 image gives ratio
     * 0.5 and w_750.
     */
    fun buildOssResizeParam(width: Int, imgWidth: Int, imgHeight: Int): String {
        return if (imgWidth > imgHeight) {
            "?x-oss-process=image/resize,w_$width/format,jpg/interlace,1"
        } else {
            val scale = imgHeight.toFloat() / 16000
            if (scale <= 1) {
                "?x-oss-process=image/resize,w_$width/format,jpg/interlace,1"
            } else {
                "?x-oss-process=image/resize,w_${min(width, (imgWidth / scale).toInt())}/format,jpg/interlace,1"
            }
        }
    }

    fun buildOssWidthSuffix(width: Int): String {
        return "?x-oss-process=image/resize,w_$width/format,jpg/interlace,1"
    }

    /**
     * 根据 View 布局尺寸拼接 w/h 的 OSS 缩放参数。
     */
    fun buildOssSizeSuffix(view: View): String {
        // The layout params' width and height are used as they are, so the view must already have
        // layout params assigned when this is called.
        val lp = view.layoutParams
        return "?x-oss-process=image/resize,w_${lp.width},h_${lp.height}/format,jpg/interlace,1"
    }

    /**
     * 只限制宽度的 OSS 缩放参数。
     */
    fun buildOssWidthOnlySuffix(width: Int, imgWidth: Int, imgHeight: Int): String {
        // Uses the same width rule as buildOssResizeParam but leaves out the format and interlace
        // parts; for example, width 600 for a 900 x 48000 image gives ratio 3 and w_300.
        return if (imgWidth > imgHeight) {
            "?x-oss-process=image/resize,w_$width"
        } else {
            val scale = imgHeight.toFloat() / 16000
            if (scale <= 1) {
                "?x-oss-process=image/resize,w_$width"
            } else {
                "?x-oss-process=image/resize,w_${min(width, (imgWidth / scale).toInt())}"
            }
        }
    }

    /**
     * 将原始图片 URL 拼接按屏幕宽度缩放的 OSS 后缀。
     */
    fun appendScreenWidthOss(url: String): String {
        // Joins with a bare '?', so url is expected to carry no query string of its own; the width
        // is the screen width reported by MyApp.
        return url + "?x-oss-process=image/resize,w_" + MyApp.instance.screenWidth()
    }

    /**
     * 将原始图片 URL 拼接指定宽度的 OSS 后缀。
     */
    fun appendOssWidth(url: String, width: Int): String {
        return url + "?x-oss-process=image/resize,w_" + width
    }

    /**
     * time is read as seconds and multiplied by 1000, so 86400 formats as the day after the epoch
     * in the default time zone; null gives an empty string.
     */
    fun formatDate(time: Long?): String {
        if (time != null) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time
            return SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
            ).format(Date(time * 1000))

        } else {
            return ""
        }
    }

    fun formatCurrentDateTime(): String {
        // The pattern comes from a string resource, so the output layout follows that resource
        // rather than a fixed format.
        return SimpleDateFormat(
            MyApp.instance.stringOf(R.string.format_MDHM_chinese_HM),
            Locale.getDefault()
        ).format(Date(System.currentTimeMillis()))
    }

    fun formatCurrentDate(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis()))
    }

    /**
     * Builds the like line from the like string, three spaces, and each non-null nickname
     * shortened with truncate(11). An empty list leaves only the like string and the spaces.
     */
    fun buildLikeMembers(identifier: String, users: MutableList<UserInfo?>): ContentSerializable {
        val likeBuilder = ContentSerializable("")
        likeBuilder.append(MyApp.instance.stringOf(R.string.like))
        likeBuilder.append("   ")
        if (users.isNotEmpty()) {
            users.forEachIndexed { index, userInfo ->
                userInfo?.nickname?.also { name ->
                    val userName = name.truncate(11)
                    // Only the entry at the last index goes without the full-width comma, so names
                    // A, B and C read A，B，C.
                    if (index == users.size - 1) {
                        likeBuilder.append(userName)
                    } else {
                        likeBuilder.append("${userName}，")
                    }
                }
            }
        }
        // 动态获取点赞图标颜色
        val coterie = CoterieStore.getCoterie(identifier)
        // The icon tint is the coterie's space theme color when CoterieStore has one for
        // identifier, otherwise colorAccent.
        val themeColor = if (coterie != null && coterie.space != null && coterie.space?.theme_color != null) {
            coterie.space!!.theme_color!!.color()
        } else {
            MyApp.instance.colorOf(R.color.colorAccent)
        }
        val like = MyApp.instance.drawableOf(R.drawable.svg_like_member_icon).tint(ColorStateList.valueOf(themeColor))
        like.setBounds(0, 0, like.intrinsicWidth, like.intrinsicHeight)
        // The like string was appended first, so indexOf returns 0 and the range 0..like.length
        // covers exactly that string, which the tinted icon is drawn in place of.
        likeBuilder.setSpan(
            OffsetImageSpan(like, 0, -3),
            likeBuilder.indexOf(MyApp.instance.stringOf(R.string.like)),
            MyApp.instance.stringOf(R.string.like).length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return likeBuilder
    }

    fun buildAreaLabel(area: Partition, clickListener: AreaPickerCallback): CharSequence {
        // Formats label_area with the partition name and pads it with five trailing spaces, which
        // also fall inside the click span.
        val areaFormat: String = MyApp.instance.stringOf(R.string.label_area)
        val areaName = String.format(areaFormat, area.name)
        val areaBuilder: ContentSerializable = ContentSerializable("$areaName     ")
        val textColorSpan =
            ForegroundColorSpan(appColor(R.color.color_B7B7B7))
        // Colors the whole label color_87A0A9; PartitionClickSpan sets no color, so this color
        // stays in effect for the text.
        areaBuilder.setSpan(ForegroundColorSpan(appColor(R.color.color_87A0A9)), 0, areaBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val drawable = MyApp.instance.drawableOf(R.drawable.svg_area_label_icon)
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val labelPrefixSpan = OffsetImageSpan(drawable, 0, source = "#")
        // The icon takes the place of the first character of the formatted text, so that character
        // is not drawn.
        areaBuilder.setSpan(labelPrefixSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val partitionClickSpan = PartitionClickSpan(clickListener, area)
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the clickable area.
        areaBuilder.setSpan(partitionClickSpan, 0, areaBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return areaBuilder
    }

    fun buildLabels(list: List<Label>?, clickListener: LabelClickListener): ContentSerializable {
        val builder = ContentSerializable("")
        // A null or empty list returns an empty builder.
        if (list != null && list.isNotEmpty()) {
            list.forEachIndexed { index, label ->
                val start = builder.length
                builder.append("# ${label.name}     ")
                // Icon by type_name: normal and any unmatched type use svg_label_icon,
                // check_in_note uses attr_label, and digest uses svg_label_digest.
                val drawable = if (label.type_name == LabelType.normal.name) {
                    MyApp.instance.drawableOf(R.drawable.svg_label_icon)
                } else if (label.type_name == LabelType.check_in_note.name) {
                    MyApp.instance.attrDrawableOf(R.drawable.attr_label)
                } else if (label.type_name == LabelType.digest.name) {
                    MyApp.instance.drawableOf(R.drawable.svg_label_digest)
                } else {
                    MyApp.instance.drawableOf(R.drawable.svg_label_icon)
                }
                drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                val labelPrefixSpan = OffsetImageSpan(drawable, 0, source = "#")
                // The icon covers only the '#' at start.
                builder.setSpan(labelPrefixSpan, start, start + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                val labelClickSpan =
                    LabelClickSpan(label, list, builder, clickListener)
                // The click span runs to the builder's current end, which is the end of this label
                // because later labels are appended after it.
                builder.setSpan(labelClickSpan, start, builder.length, 0)
            }
        }

        return builder
    }

    /**
     * Spans contentLength characters after the first five of str, so str must be at least
     * contentLength + 5 long; for example, 'ABCDEhello' with contentLength 5 spans 5..10, which is
     * 'hello'.
     */
    fun buildColoredText(identifier: String, str: String, contentLength: Int): ContentSerializable {
        val builder = ContentSerializable(str)
        // When drawn, CoterieNameSpan replaces the color_6c6c6c passed here with the coterie's
        // theme color or colorAccent.
        val textColor = CoterieNameSpan(identifier, MyApp.instance.colorOf(R.color.color_6c6c6c))
        builder.setSpan(textColor, 5, contentLength + 5, 0)
        return builder
    }

    /**
     * Returns an empty builder with no span when user or its nickname is null; otherwise the
     * truncated nickname is wrapped in a MentionClickSpan.
     */
    fun buildUserNickname(identifier: String, user: UserInfo?, needPassball: Boolean): ContentSerializable {
        val nameBuilder = ContentSerializable("")
        val nameStart = nameBuilder.length
        val name = user?.nickname?.truncate(11) ?: ""
        nameBuilder.append(name)
        if (user != null && user.nickname != null) {
            val nameColor = appColor(R.color.colorContentText)
            val span = MentionClickSpan(identifier, user, nameColor, true, needPassball)
            nameBuilder.setSpan(span, nameStart, nameStart + name.length, 0)
        }
        return nameBuilder
    }

    /**
     * 构建评论回复的头部文本（昵称 + 回复 + 昵称 + :）。
     */
    fun buildCommentReplyHeader(reply: CommentReply): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        var start = builder.length
        // Without memberInfo or a nickname the text starts empty and gets no nickname span.
        val nickname = reply.memberInfo?.nickname?.truncate(11) ?: ""
        builder.append(nickname)
        val nickColor = appColor(R.color.colorContentText)
        if (reply.memberInfo != null && reply.memberInfo!!.nickname != null) {
            builder.setSpan(
                CommentNicknameSpan(MyApp.instance.colorOf(R.color.colorContentText), builder, nickColor, start, nickname),
                start,
                start + nickname.length,
                0
            )
        }

        start = builder.length
        val replyNickname = reply.replyInfo?.nickname?.truncate(11)
        // The reply part is added only when the replied-to member has a nickname, which gives
        // 'name reply other：' or otherwise just 'name：'.
        if (replyNickname != null) {
            start = builder.length
            builder.append(" ${MyApp.instance.stringOf(R.string.reply)} ")
            // The prefix span has a fixed length of 4, the leading space plus three characters, so
            // it covers the whole ' reply ' text only when R.string.reply is two characters long.
            builder.setSpan(
                ReplyPrefixColorSpan(MyApp.instance.colorOf(R.color.colorAssistText)),
                start,
                start + 4,
                0
            )

            start = builder.length
            builder.append(replyNickname)
            // ReplyNameColorSpan draws bold in colorContentText no matter which color it is given
            // here.
            builder.setSpan(
                ReplyNameColorSpan(MyApp.instance.colorOf(R.color.colorContentText)),
                start,
                start + replyNickname.length,
                0
            )
        }

        start = builder.length
        // The full-width colon is always appended, even after an empty nickname, and
        // CommentColonSpan draws it in colorAssistText.
        builder.append("：")
        builder.setSpan(
            CommentColonSpan(MyApp.instance.colorOf(R.color.colorAssistText)),
            start,
            start + 1,
            0
        )

        return builder
    }

    /**
     * 构建课程评论的头部文本（昵称 + 回复 + 昵称 + :）。
     */
    fun buildLessonCommentHeader(reply: LessonComment): SpannableStringBuilder {
        // Follows the same layout and the same fixed span lengths as buildCommentReplyHeader, but
        // for LessonComment and with the Lesson span classes.
        val builder = SpannableStringBuilder()

        var start = builder.length
        val nickname = reply.memberInfo?.nickname?.truncate(11) ?: ""
        builder.append(nickname)
        val nickColor = appColor(R.color.colorContentText)
        if (reply.memberInfo != null && reply.memberInfo.nickname != null) {
            builder.setSpan(
                LessonNicknameSpan(MyApp.instance.colorOf(R.color.colorContentText), builder, nickColor, start, nickname),
                start,
                start + nickname.length,
                0
            )
        }

        start = builder.length
        val replyNickname = reply.replyInfo?.nickname?.truncate(11)
        if (replyNickname != null) {
            start = builder.length
            builder.append(" ${MyApp.instance.stringOf(R.string.reply)} ")
            builder.setSpan(
                LessonReplyPrefixColorSpan(MyApp.instance.colorOf(R.color.colorAssistText)),
                start,
                start + 4,
                0
            )

            start = builder.length
            builder.append(replyNickname)
            builder.setSpan(
                LessonReplyNameColorSpan(MyApp.instance.colorOf(R.color.colorContentText)),
                start,
                start + replyNickname.length,
                0
            )
        }

        start = builder.length
        builder.append("：")
        builder.setSpan(
            LessonColonSpan(MyApp.instance.colorOf(R.color.colorAssistText)),
            start,
            start + 1,
            0
        )

        return builder
    }

    /**
     * 构建评论回复中的"回复 ${nickname} : "前缀文本。
     */
    fun buildCommentReplyPrefix(reply: CommentReply): SpannableStringBuilder {
        // Returns an empty builder when there is no replied-to nickname; otherwise it builds
        // 'reply name : '.
        val builder = SpannableStringBuilder()

        val replyNickname = reply.replyInfo?.nickname?.truncate(11)
        if (replyNickname != null) {
            val start = builder.length
            builder.append("${MyApp.instance.stringOf(R.string.reply)} ")
            // The fixed length of 3 covers the reply text and its trailing space when
            // R.string.reply is two characters long.
            builder.setSpan(
                CommentReplyPrefixSpan(MyApp.instance.colorOf(R.color.colorAssistText)),
                start,
                start + 3,
                0
            )

            val nameStart = builder.length
            builder.append(replyNickname)
            // CommentReplyNameSpan only turns on bold when drawn, so the name keeps the paint's
            // existing color rather than the colorTitleTextLevel1 passed here.
            builder.setSpan(
                CommentReplyNameSpan(MyApp.instance.colorOf(R.color.colorTitleTextLevel1)),
                nameStart,
                nameStart + replyNickname.length,
                0
            )

            // The ' : ' separator is plain text and gets no span.
            builder.append(" : ")
        }

        return builder
    }

    /**
     * 构建课程评论回复中的"回复 ${nickname} : "前缀文本。
     */
    fun buildLessonReplyPrefix(reply: LessonComment): SpannableStringBuilder {
        // Mirrors buildCommentReplyPrefix with the Lesson span classes and the same fixed prefix
        // span length of 3.
        val builder = SpannableStringBuilder()

        val replyNickname = reply.replyInfo?.nickname?.truncate(11)
        if (replyNickname != null) {
            val start = builder.length
            builder.append("${MyApp.instance.stringOf(R.string.reply)} ")
            builder.setSpan(
                LessonReplyPrefixSpan(MyApp.instance.colorOf(R.color.colorAssistText)),
                start,
                start + 3,
                0
            )

            val nameStart = builder.length
            builder.append(replyNickname)
            builder.setSpan(
                LessonReplyNameSpan(MyApp.instance.colorOf(R.color.colorTitleTextLevel1)),
                nameStart,
                nameStart + replyNickname.length,
                0
            )

            builder.append(" : ")
        }

        return builder
    }

    /**
     * 构建评论中查看图片的可点击占位文本。
     */
    fun buildWatchImageText(primaryColor: Int, imageClick: (() -> Unit)?): SpannableStringBuilder {
        // 'comment_image' is 13 characters, which matches the image span range 0..13 below, so the
        // icon is drawn in place of this placeholder; changing the placeholder means changing 13
        // as well.
        val imageTextBuilder = SpannableStringBuilder("comment_image")
        imageTextBuilder.append(" ")
        val watchImageStr = MyApp.instance.stringOf(R.string.watch_image)
        imageTextBuilder.append(watchImageStr)
        val clickSpan = ClickableColorSpan(imageClick, primaryColor)
        // The click span covers the placeholder, the space and the watch_image text, and
        // ClickableColorSpan draws them bold in primaryColor.
        imageTextBuilder.setSpan(clickSpan, 0, imageTextBuilder.length, 0)
        val drawable = MyApp.instance.drawableOf(R.drawable.svg_input_photo_text)
        // SRC_IN tints the icon with the same primaryColor as the clickable text.
        drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        imageTextBuilder.setSpan(
            OffsetImageSpan(drawable, 1),
            0,
            13,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return imageTextBuilder
    }

    /**
     * 构建带点击事件的图片占位文本。
     */
    fun buildImageSpan(drawable: Drawable, imageClick: (() -> Unit)?): SpannableStringBuilder {
        // 创建图片占位符
        val imageTextBuilder = SpannableStringBuilder("image_part")
        // 'image_part' is 10 characters, the range the image span covers, so the drawable is shown
        // in its place; the click span covers the same text, and a null imageClick makes taps do
        // nothing.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // 设置 OffsetImageSpan
        imageTextBuilder.setSpan(
            OffsetImageSpan(drawable, 1),
            0,
            10,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // 添加点击事件
        imageTextBuilder.setSpan(FunctionClickSpan(imageClick), 0, imageTextBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return imageTextBuilder
    }

    /**
     * 将首个 <em>…</em> 标记替换为 # 前缀。
     */
    fun replaceEmTags(content: String): String {
        // Only the first <em> locates the text, but replace then changes every identical
        // '<em>text</em>' pair: 'a <em>x</em> b <em>x</em>' becomes 'a #x b #x', while
        // '<em>x</em><em>y</em>' becomes '#x<em>y</em>'. A '</em>' must follow the first '<em>';
        // otherwise end is -1 and substring throws.
        return if (content.contains("<em>")) {
            val start = content.indexOf("<em>")
            val end = content.indexOf("</em>", start)
            val replaceText = content.substring(start + "<em>".length, end)
            val replace = "<em>${replaceText}</em>"
            content.replace(replace, "#${replaceText}")
        } else {
            content
        }
    }

    /**
     * 构建带关键词高亮的 SpannableStringBuilder。
     */
    fun highlightKeyword(identifier: String, key: String?, s: String?): SpannableStringBuilder {
        // A null s gives an empty builder, and a null or empty key returns the text with no spans.
        val builder = SpannableStringBuilder(s ?: "")
        if (key.isNullOrEmpty()) {
            return builder
        }
        // Quoting makes key match literally and (?i) ignores case, so key 'ab' in 'xAByab' matches
        // 1..3 and 4..6.
        val keywords: Pattern = Pattern.compile("(?i)${Pattern.quote(key)}")
        val m: Matcher = keywords.matcher(builder)
        while (m.find()) {
            val start: Int = m.start()
            val end: Int = m.end()
            // 动态获取公共空间 themeColor
            val coterie = CoterieStore.getCoterie(identifier)
            // A match is colored only when the coterie has a theme color; without one the text
            // gets no highlight at all, because there is no colorAccent fallback here.
            if (coterie != null && coterie.space != null && coterie.space?.theme_color != null) {
                builder.setSpan(
                    ForegroundColorSpan(coterie.space!!.theme_color!!.color()),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return builder
    }

    /**
     * 交给 EmHighlighter 处理内容并生成 SpannableStringBuilder。
     */
    fun buildSpannedText(content: String, color: Int, highlight: Boolean = false): SpannableStringBuilder {
        val smartContent = EmHighlighter.highlightEmTags(content, color, highlight)
        return smartContent.spannable
    }

    fun buildRecallMessage(message: ViewCustomMessage, member: ChatMember?, act: ImChatActivity): SpannableStringBuilder {
        val stringBuilder = SpannableStringBuilder()
        // For the user's own recall: with bob present the text is recall_self, recall_action,
        // bob's linked name and recall_end; without bob it is recall_self_message, optionally
        // followed by a resend link.
        if (message.isSelf) {
            message.recallMessage?.bob?.let { bob ->
                stringBuilder.append(MyApp.instance.stringOf(R.string.recall_self))
                stringBuilder.append(MyApp.instance.stringOf(R.string.recall_action))
                var start = stringBuilder.length
                stringBuilder.append(" ${bob.nickname.truncate(11)} ")
                // TeamLinkSpan covers the name and its surrounding spaces; INCLUSIVE_EXCLUSIVE
                // lets text inserted at the span's start join it, but not text inserted at its
                // end.
                stringBuilder.setSpan(
                        TeamLinkSpan(message.sessionId, bob.id, act),
                        start,
                        stringBuilder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // Returns early, so the recall_self_message branch below runs only when bob is
                // null.
                return stringBuilder.append(MyApp.instance.stringOf(R.string.recall_end))
            }
            stringBuilder.append(MyApp.instance.stringOf(R.string.recall_self_message))
            message.recallMessage?.text?.let { text ->
                if ((isRecallable(message) && message.isSelf) || (message.isSelf && message.inChatView)) {
                    val start = stringBuilder.length
                    stringBuilder.append(" ${MyApp.instance.stringOf(R.string.recall_self_resend)}")
                    // A tap hands the recalled text to ResendMessageSpan, which posts it on the
                    // EventBus.
                    stringBuilder.setSpan(
                            ResendMessageSpan(text),
                            start,
                            stringBuilder.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        } else {
            // For another member's recall, nothing is added when alice is null, so the builder
            // comes back empty.
            message.recallMessage?.alice?.let { alice ->
                if (message.recallMessage?.bob != null) {
                    // alice's roleDesc is put before her name only when a bob is named.
                    stringBuilder.append("${alice.roleDesc} ")
                }
                var start = stringBuilder.length
                stringBuilder.append("${alice.nickname.truncate(11)} ")
                stringBuilder.setSpan(
                        TeamLinkSpan(message.sessionId, alice.id, act),
                        start,
                        stringBuilder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                message.recallMessage?.bob?.let { bob ->
                    stringBuilder.append(MyApp.instance.stringOf(R.string.recall_action))
                    // When bob is the current member the text uses recall_self instead of a link;
                    // a null member makes this compare bob.id with null.
                    if (bob.id == member?.id) {
                        stringBuilder.append(MyApp.instance.stringOf(R.string.recall_self))
                    } else {
                        start = stringBuilder.length
                        stringBuilder.append(" ${bob.nickname.truncate(11)} ")
                        stringBuilder.setSpan(
                                TeamLinkSpan(message.sessionId, bob.id, act),
                                start,
                                stringBuilder.length,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                    return stringBuilder.append(MyApp.instance.stringOf(R.string.recall_end))
                }
                // With alice present but no bob, the text is alice's linked name followed by
                // recall_not_self_message.
                return stringBuilder.append(MyApp.instance.stringOf(R.string.recall_not_self_message))
            }
        }
        return stringBuilder
    }

    /**
     * 去除字符串头部无效的换行符和指定的字符
     * @param originString 原始字符串
     * @param beTrim 待处理的字符
     * @return 处理完后的字符串
     */
    fun trimLeadingNewlinesAndChar(originString: String?, beTrim: String): String {
        // A null input gives an empty string.
        if (originString == null) {
            return ""
        } else {
            var trimmedString: String = originString
            // The length > 1 check always leaves at least one character, so '\n\n' becomes '\n',
            // which is then compared with beTrim.
            while (trimmedString.startsWith("\n") && trimmedString.length > 1) {
                trimmedString = trimmedString.substring(1, trimmedString.length)
            }
            // Reached only for an empty originString, where substring(0, 1) below would otherwise
            // fail.
            if (trimmedString.isEmpty()) {
                return ""
            }
            val subTrimmedString = trimmedString.substring(0, 1)
            // Removes at most one leading character and compares it ignoring case, so a beTrim
            // longer than one character never matches. Example: '\n\nxhi' with beTrim 'X' gives
            // 'hi'.
            if (subTrimmedString.equals(beTrim, true)) {
                trimmedString = trimmedString.substring(1, trimmedString.length)
            }
            return trimmedString
        }
    }

    fun createQrCodeBitmap(
        content: String?,
        width: Int,
        height: Int,
        filePath: String,
    ): Bitmap? {
        try {
            // Null or empty content returns null before any encoding takes place.
            if (content == null || "".equals(content) || content.isEmpty()) {
                return null
            }
            // 配置参数
            val hMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hMap[EncodeHintType.CHARACTER_SET] = "utf-8"
            // A margin of 0 asks the writer to leave no quiet zone around the code.
            hMap[EncodeHintType.MARGIN] = 0 // 边框距
            // 图像数据转换，使用了矩阵转换
            val bitMatrix: BitMatrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE, width, height, hMap
            )
            // Holds one ARGB int per pixel in row-major order at index y * width + x, so with
            // width 200 the pixel at x 5, y 2 is index 405.
            val pixels = IntArray(width * height)
            // 下面这里按照二维码的算法，逐个生成二维码的图片
            // 两个for循环是图片横列扫描的结果
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // -0x1000000 is opaque black for set modules, and -0x1 is opaque white for all
                    // other pixels.
                    if (bitMatrix.get(x, y)) pixels[y * width + x] = -0x1000000 else pixels[y * width + x] = -0x1
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }
}
