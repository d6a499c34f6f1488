/*
 * Builds a coterie share card: the view inflates a fixed layout, bindCoterie fills it from a
 * Coterie model, and captureBitmap renders the filled card into a Bitmap. The background, QR code,
 * icon and creator avatar are requested through GlideLoader. The shadow bitmap is made on a
 * separate thread and posted back to the main thread, so it can arrive after bindCoterie returns.
 * Bind first, and capture only once those images are in place; the counts and theme colours are
 * set synchronously.
 */
package com.renrorel.coterie.widget.share.space_share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as dp2px
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.daysFromNow as toDayCount
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.createShadowBitmap
import com.renrorel.coterie.utils.isSingleApp as isCreatorInfoHidden
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.b
import com.werb.a.d
import com.werb.a.e

/**
 * All three constructors inflate the same layout into this view, so the findViewById lookups in
 * bindCoterie work whichever constructor the inflater or caller uses.
 */
class CoterieMiniCodeView : FrameLayout, Capturable {

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.widget_view_share_coterie_mini, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.widget_view_share_coterie_mini, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_view_share_coterie_mini, this)
    }


    fun bindCoterie(coterie: Coterie) {

        // kind is held as a string, so it is compared with the enum constant's name; the free kind
        // gets one long-press prompt and every other kind gets the alternative one.
        if (coterie.kind == KindMode.free.name) {
            findViewById<AppCompatTextView>(ViewIds.id.desc).text = context.resString(R.string.long_press_enter_mini_program)
        } else {
            findViewById<AppCompatTextView>(ViewIds.id.desc).text = context.resString(R.string.long_press_enter_mini_program_ios)
        }

        // 主背景色
        GlideLoader.with(context)
                .load(coterie.theme_color?.bg_img)
                .transforms(g(), com.werb.a.g(8f, 8f, 0f, 0f))
                .into(findViewById<AppCompatImageView>(ViewIds.id.bg_img))

        // The shadow bitmap is made off the main thread, but views may only be touched on the main
        // thread, so the result is posted to the main looper instead of being set here.
        Thread {
            val bitmap = createShadowBitmap(context)
            // 需要在主线程更新UI
            Handler(Looper.getMainLooper()).post {
                findViewById<AppCompatImageView>(ViewIds.id.miniCodeImageShadow).setImageBitmap(bitmap)
            }

        }.start()

        // 码
        GlideLoader.with(context)
                .load(coterie.qrcodeByte ?: coterie.qrcode_url + CoterieTextUtils.buildOssSizeSuffix(findViewById<AppCompatImageView>(ViewIds.id.miniCodeImage)))
                .placeholder(R.drawable.mini_code_place_holder)
                .transform(d(3f))
                .into(findViewById<AppCompatImageView>(ViewIds.id.miniCodeImage))

        // 圈子icon
        GlideLoader.with(context)
                .load(coterie.icon?.url + CoterieTextUtils.buildOssSizeSuffix(findViewById<AppCompatImageView>(ViewIds.id.coterieIcon)))
                .transform(b(dp2px(3f), colorOf(R.color.color_FFFFFF)))
                .into(findViewById<AppCompatImageView>(ViewIds.id.coterieIcon))

        // 圈子名字
        findViewById<EmojiAppCompatTextView>(ViewIds.id.coterieName).text = coterie.name

        // 创建者头像和名字
        val creator = coterie.admin
        // creator may be null; the safe calls then set the name to null and hand a null avatar
        // model to the loader below.
        findViewById<AppCompatTextView>(ViewIds.id.creatorName).text = creator?.nickname

        GlideLoader.with(context)
                .load(creator?.avatar?.url)
                .transform(e())
                .into(findViewById<AppCompatImageView>(ViewIds.id.creatorAvatar))

        // The creator row is visible only when isCreatorInfoHidden() returns false.
        findViewById<LinearLayout>(ViewIds.id.creatorInfo).setVisible(!isCreatorInfoHidden())
        findViewById<AppCompatTextView>(ViewIds.id.memberCount).text = coterie.users_count.toString()
        findViewById<AppCompatTextView>(ViewIds.id.topicCount).text = coterie.topics_count.toString()
        // created_ts is run through toDayCount, and the result is shown as plain digits like the
        // two counts above.
        findViewById<AppCompatTextView>(ViewIds.id.dayCount).text = coterie.created_ts.toDayCount().toString()

        // One colour drives every counter, label and icon below: the theme's colour when
        // theme_color is non-null and its color() returns non-null, otherwise colorAccent.
        val titleColor = coterie.theme_color?.color() ?: context.resColor(R.color.colorAccent)
        // 各种图标图标和文字颜色
        findViewById<AppCompatTextView>(ViewIds.id.memberCount).setTextColor(titleColor)
        findViewById<AppCompatTextView>(ViewIds.id.memberCountDesc).setTextColor(titleColor)
        findViewById<AppCompatTextView>(ViewIds.id.topicCount).setTextColor(titleColor)
        findViewById<AppCompatTextView>(ViewIds.id.topicCountDesc).setTextColor(titleColor)
        findViewById<AppCompatTextView>(ViewIds.id.dayCount).setTextColor(titleColor)
        findViewById<AppCompatTextView>(ViewIds.id.dayCountDesc).setTextColor(titleColor)
        findViewById<AppCompatTextView>(ViewIds.id.dayCountTitle).setTextColor(titleColor)

        // SRC_IN keeps each icon's shape (its alpha) and replaces its colour with titleColor, so
        // all three icons match the counter text.
        findViewById<AppCompatImageView>(ViewIds.id.member).background = context.resDrawable(R.drawable.svg_share_space_member).apply { setColorFilter(titleColor, PorterDuff.Mode.SRC_IN) }
        findViewById<AppCompatImageView>(ViewIds.id.topic).setBackgroundDrawable(context.resDrawable(R.drawable.svg_share_space_topic).apply { setColorFilter(titleColor, PorterDuff.Mode.SRC_IN) })
        findViewById<AppCompatImageView>(ViewIds.id.day).setBackgroundDrawable(context.resDrawable(R.drawable.svg_share_space_day).apply { setColorFilter(titleColor, PorterDuff.Mode.SRC_IN) })

    }

    /**
     * Turns the drawing cache on only for the span of this call, builds the returned Bitmap from
     * it, then turns the cache off again; the view must already be measured and laid out for the
     * cache to hold the card.
     */
    override fun captureBitmap(): Bitmap {
        isDrawingCacheEnabled = true
        val cache = Bitmap.createBitmap(drawingCache)
        isDrawingCacheEnabled = false
        return cache
    }
}
