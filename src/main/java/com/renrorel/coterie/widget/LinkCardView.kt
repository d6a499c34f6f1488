/*
 * Renders a parsed link as a card with a thumbnail, title and subtitle, and opens the link on tap.
 * bindLink fills every part of the inflated layout from one ParsedLink. It then installs a click
 * listener that checks membership of the given coterie through CoterieStore, sends non-members to
 * the join flow and otherwise opens the normalized URL.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.utils.ImageParser
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.extension.toLinkText as displayHref
import com.renrorel.coterie.extension.drawableOf as drawableRes

class LinkCardView : FrameLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.widget_view_link_card, this)
    }

    fun bindLink(identifier: String, parsedLink: ParsedLink, color: Int, isMember: Boolean = false) {
        // Without an image URL, the tinted link icon is shown and the thumbnail gets the default
        // background. With one, the icon is hidden and the URL is loaded, falling back to the same
        // background while loading or on error.
        if (parsedLink.image_url.isNullOrBlank()) {
            findViewById<AppCompatImageView>(ViewIds.link).visibility = View.VISIBLE
            val drawableRes = drawableRes(context, R.drawable.svg_link_card)
            findViewById<AppCompatImageView>(ViewIds.link).background = drawableRes.apply {
                // SRC_IN paints the drawable's shape in the given color.
                setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
            GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.thumb))
                .load(R.drawable.widget_view_default_link_bg)
                .transform(
                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    com.werb.a.h(3f)
                )
                .placeholder(R.drawable.widget_view_default_link_bg)
                .error(R.drawable.widget_view_default_link_bg)
                .into(findViewById<AppCompatImageView>(ViewIds.thumb))
        } else {
            findViewById<AppCompatImageView>(ViewIds.link).visibility = View.GONE
            GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.thumb))
                .load(parsedLink.image_url)
                .transform(
                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    com.werb.a.h(3f)
                )
                .placeholder(R.drawable.widget_view_default_link_bg)
                .error(R.drawable.widget_view_default_link_bg)
                .into(findViewById<AppCompatImageView>(ViewIds.thumb))
        }

        findViewById<ClickTextView>(ViewIds.title).text = parsedLink.title

        // The subtitle prefers desc. When desc is null or empty, it shows href passed through
        // displayHref instead.
        findViewById<ClickTextView>(ViewIds.href).text =
            if (parsedLink.desc.isNullOrEmpty()) parsedLink.href?.displayHref() else parsedLink.desc


        // Each bind replaces the previous listener, so a reused card opens only the most recently
        // bound link.
        setOnClickListener {
            val space = CoterieStore.getCoterie(identifier)
            // With no stored coterie, space?.me and space?.space?.preview are both null, so the
            // join flow opens unless isMember is true. A stored coterie lets the tap through when
            // me is set or preview equals "all".
            if (space?.me == null && space?.space?.preview != "all" && !isMember) {
                LogUtils.openJoin(context, identifier)
                return@setOnClickListener
            }
            if (parsedLink.href == null) return@setOnClickListener
            val link = if (parsedLink.href != null && parsedLink.href.startsWith("http")) parsedLink.href else "http://" + parsedLink.href
            ImageParser.openUrl(link)
        }
    }
}
