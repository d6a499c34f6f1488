/*
 * Binds ShotFooterData to a footer card. It sets a rounded background on a() and shows the data's
 * bitmap in the QR image view. When a coterie is present, it fills in the coterie's name, admin
 * nickname, icon and description. The creator row is shown or hidden by build type, and every
 * child view comes from a(id), which caches each id after its first findViewById.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPxFloat as dpToPx
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.setRoundedBackground as setGradientBackground
import com.renrorel.coterie.model.ShotFooterData
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.isRelease
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.extension.setVisible as setVisibleDebug
import com.werb.library.c_2

class ShotFooterHolder(containerView: View) : c_2<ShotFooterData>(containerView) {

    private var viewCache: HashMap<Int, View?>? = null

    private val context : Context = containerView.context

    override fun a(data: ShotFooterData, payloads: List<Any>) {

        a().setGradientBackground(
            floatArrayOf(
                0f,
                0f,
                0f,
                0f,
                context.dpToPx(2f),
                context.dpToPx(2f),
                context.dpToPx(2f),
                context.dpToPx(2f)
            ),
            context.getColorCompat(R.color.colorCardBgLevel1)
        )

        (a(R.id.mIvQrCode) as AppCompatImageView).setImageBitmap(data.bitmap)

        val creator = a(R.id.creator) as LinearLayout
        // Visibility follows !isRelease(), so the creator row is meant for non-release builds
        // only.
        creator.setVisibleDebug(!isRelease())

        // When coterie is null this block is skipped, and the name, admin, icon and description
        // views keep whatever an earlier bind left in them.
        data.coterie?.let { coterie ->
            (a(R.id.mShotCoterieName) as EmojiAppCompatTextView).text = coterie.name
            (a(R.id.mShotCoterieAdmin) as EmojiAppCompatTextView).text =
                coterie.admin?.nickname
            // The URL gets a size suffix built from the same icon view it loads into, and the
            // placeholder shows until the load finishes.
            GlideLoader.with(context)
                .load(coterie.icon?.url + CoterieTextUtils.buildOssSizeSuffix(a(R.id.ivShotSpaceIcon) as AppCompatImageView))
                .transform(com.werb.a.e())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(a(R.id.ivShotSpaceIcon) as AppCompatImageView)
            val description = coterie.formatDescription()
            // Both branches set visibility, so a recycled card whose description was hidden
            // becomes visible again once a non-empty description arrives.
            when {
                description.isNullOrEmpty() -> {
                    (a(R.id.mShotCoterieDesc) as EmojiAppCompatTextView).visibility =
                        View.GONE
                }
                else -> {
                    (a(R.id.mShotCoterieDesc) as EmojiAppCompatTextView).apply {
                        visibility = View.VISIBLE
                        text = description
                    }
                }
            }
        }

    }

    // Looks up child views of the container once and caches them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = a() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
