/*
 * Builds a shareable card for a Coterie: a square QR area sized from the screen width, background
 * and avatar images loaded through GlideLoader, counters tinted with the coterie's theme, and a QR
 * bitmap rendered from the share URL. initCoterie fills the views and starts asynchronous work on
 * coroutines scoped to job. onDetachedFromWindow cancels that job. onAttachedToWindow, on finding
 * it cancelled, swaps in a fresh job and replays initCoterie with the stored coterie, so work cut
 * off by a detach is redone. captureBitmap snapshots the drawn card for the Capturable contract.
 */
package com.renrorel.coterie.widget.share.space_share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.placeholderDrawable as avatarPlaceholder
import com.renrorel.coterie.extension.colorOf as contextColor
import com.renrorel.coterie.extension.drawableOf as contextDrawable
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.b

import kotlinx.android.synthetic.main.widget_view_share_coterie_qr.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers as au
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoterieQRCodeView : FrameLayout, Capturable {

    /**
     * Every coroutine here is launched in CoroutineScope(job), so one cancel stops them all. Being
     * a SupervisorJob, one failing child does not cancel its siblings. It is a var because a
     * cancelled job cannot be restarted and must be replaced.
     */
    private var job = SupervisorJob()
    /**
     * Argument of the latest initCoterie call. It stays null until the first call, in which case a
     * reattach replays nothing.
     */
    private var lastCoterie: Coterie? = null

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(this.context).inflate(R.layout.widget_view_share_coterie_qr, this)

        qrCodeImage.also {
            // The QR image and its background get the same square side: screen width minus 70dp on
            // each side. For example, a 1080px screen where dp(70f) gives 210 yields 1080 - 420 =
            // 660px.
            it.layoutParams.width = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImageBg.also {
            it.layoutParams.width = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImage.also {
            it.layoutParams.height = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImageBg.also {
            it.layoutParams.height = screenWidth(this.context) - this.context.dp(70f) * 2
        }
    }

    /**
     * Same inflation and square sizing as the one-argument constructor.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.widget_view_share_coterie_qr, this)

        qrCodeImage.also {
            it.layoutParams.width = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImageBg.also {
            it.layoutParams.width = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImage.also {
            it.layoutParams.height = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImageBg.also {
            it.layoutParams.height = screenWidth(this.context) - this.context.dp(70f) * 2
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Same inflation and square sizing as the other constructors.
        LayoutInflater.from(this.context).inflate(R.layout.widget_view_share_coterie_qr, this)

        qrCodeImage.also {
            it.layoutParams.width = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImageBg.also {
            it.layoutParams.width = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImage.also {
            it.layoutParams.height = screenWidth(this.context) - this.context.dp(70f) * 2
        }

        qrCodeImageBg.also {
            it.layoutParams.height = screenWidth(this.context) - this.context.dp(70f) * 2
        }
    }

    fun initCoterie(coterie: Coterie) {
        // Stored before any loading so that onAttachedToWindow can replay this call after a
        // detach.
        lastCoterie = coterie
        GlideLoader.with(context)
            .load(coterie.theme_color?.bg_img)
            .transform(g(), com.werb.a.g(8f, 8f, 0f, 0f))
            .into(bg_img)

        // Blurred backdrop behind the creator avatar
        CoroutineScope(job).launch(au.IO) {
            // The shadow bitmap is produced on au.IO. Only the view assignment below switches to
            // au.Main. If job is cancelled first, creatorAvatarShadow keeps its previous image.
            val blur = LogUtils.createShadowBitmap(context)
            withContext(au.Main) {
                creatorAvatarShadow.setImageBitmap(blur)
            }
        }

        GlideLoader.with(context)
            .load(coterie.icon?.url)
            .placeholder(context.avatarPlaceholder())
            .transform(b(3f, context.contextColor(R.color.color_FFFFFF)))
            .into(spaceAvatar)

        coterieName.text = coterie.name

        // The creator's name and avatar are loaded only under the same condition that makes
        // creatorInfo visible at the line below. When the section is hidden, whatever those views
        // held before is left untouched.
        if (!LogUtils.isEnabled()) {
            creatorName.text = coterie.admin?.nickname
            GlideLoader.with(context)
                .load(coterie.admin?.avatar?.url)
                .transform(com.werb.a.e())
                .into(creatorAvatar)
        }

        creatorInfo.setVisible(!LogUtils.isEnabled())

        memberCount.text = "${coterie.users_count}"
        topicCount.text = "${coterie.topics_count}"
        dayCount.text = "${DateUtils.daysSince(coterie.created_ts)}"

        // Falls back to colorAccent when the coterie has no theme colour or its color() returns
        // null. The one tint is then shared by all three counters, their labels and icons.
        val tintColor =
            coterie.theme_color?.color() ?: context.contextColor(R.color.colorAccent)
        memberCount.setTextColor(tintColor)
        memberCountDesc.setTextColor(tintColor)

        topicCount.setTextColor(tintColor)
        topicCountDesc.setTextColor(tintColor)

        dayCount.setTextColor(tintColor)
        dayCountDesc.setTextColor(tintColor)
        dayCountTitle.setTextColor(tintColor)

        // SRC_IN keeps each icon's shape and alpha but replaces its colours with the tint.
        member.background = context.contextDrawable(R.drawable.svg_share_space_member)
            .also { it.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) }
        topic.background = context.contextDrawable(R.drawable.svg_share_space_topic)
            .also { it.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) }
        day.background = context.contextDrawable(R.drawable.svg_share_space_day)
            .also { it.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN) }

        // Render the share link as a QR code
        val options = com.github.sumimakito.awesomeqr.a.a_2().apply {
            a(coterie.shareUrl)
            a(800)
            a(ErrorCorrectionLevel.M)
            a(1f)
            a(true)

            val whiteColor = 4294967295L.toInt()
            val blackColor = context.contextColor(R.color.color_000000)

            a(com.github.sumimakito.awesomeqr.a.b.a_2(false, whiteColor, whiteColor, blackColor))
        }

        com.github.sumimakito.awesomeqr.a_2.a(
            options,
            {
                // A null bitmap from the result leaves qrCodeImage unchanged. Views are only set
                // inside au.Main, which is the same context the blur result uses.
                CoroutineScope(job).launch(au.Main) {
                    it.a()?.let { bitmap -> qrCodeImage.setImageBitmap(bitmap) }
                }
            },
            {
                // On failure only the stack trace is printed, and qrCodeImage keeps whatever it
                // showed before.
                it.printStackTrace()
            }
        )
    }

    override fun captureBitmap(): Bitmap {
        // The cache bitmap is copied before the cache is disabled, because turning the cache off
        // discards it. The returned copy stays usable after that.
        isDrawingCacheEnabled = true
        return Bitmap.createBitmap(drawingCache)
            .apply { isDrawingCacheEnabled = false }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A job that is not cancelled means the view was never detached, so nothing is replayed on
        // a first attach. If initCoterie ran while the job was cancelled, its launches never
        // started, and this replay fills those views.
        if (job.isCancelled) {
            job = SupervisorJob()
            lastCoterie?.let { initCoterie(it) }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops pending coroutines from setting images on a view that is no longer
        // attached.
        job.cancel()
        super.onDetachedFromWindow()
    }
}
