/*
 * Renders a notification card from a NewNotify and makes the card open the notification's redirect
 * link. A bind tints the card background and loads the interacting user's avatar. It sets the
 * title, and fills the body and topic lines through buildRichText. Each of those two lines is
 * hidden when its text is empty. The click subscription is tied to the hosting activity's
 * lifecycle, so the holder's context must be an AppCompatActivity.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as appColor
import com.renrorel.coterie.extension.notDoubleClick
import com.renrorel.coterie.extension.toDisplayText
import com.renrorel.coterie.extension.setVisible as visibleOrGone
import com.renrorel.coterie.extension.visible as visibleOrGone
import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.model.bodyText
import com.renrorel.coterie.model.titleText
import com.renrorel.coterie.model.topicText
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.ui.common.buildRichText
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.inject.Inject
import com.werb.library.c_2

class NewNotifyHolder(
        containerView: View
) : c_2<NewNotify>(containerView) {

    /**
     * Filled by injection under the key "identifier" and passed to every buildRichText call. It
     * stays empty when nothing is injected.
     */
    @field:Inject("identifier")
    private val identifier: String = ""

    /**
     * Taken once from the container view. It is cast to AppCompatActivity when the click
     * subscription is bound, so a holder hosted elsewhere would throw there.
     */
    private val context = containerView.context

    /**
     * The background drawable is mutated before the SRC_IN color filter is applied, so the tint
     * stays on this drawable instance and does not reach other views that share the same drawable
     * state.
     */
    override fun a(data: NewNotify, payloads: List<Any>) {
        (a(ViewIds.linearLayout3) as LinearLayout)
                .background.mutate().setColorFilter(PorterDuffColorFilter(appColor(R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN))

        // When interact or its avatar is null, no image request is made for this bind.
        data.interact?.avatar?.apply {
            GlideLoader.with(a(ViewIds.avatar) as AppCompatImageView)
                    .load(this + CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.avatar) as AppCompatImageView))
                    .error(R.drawable.svg_select_user_head_img_default_img)
                    .transform(e())
                    .into(a(ViewIds.avatar) as AppCompatImageView)
        }

        (a(ViewIds.title) as EmojiAppCompatTextView)
                .text = data.titleText()

        (a(ViewIds.body) as EmojiAppCompatTextView)
                .visibleOrGone(data.bodyText().isNotEmpty())
        (a(ViewIds.body) as EmojiAppCompatTextView)
                .text = buildRichText(
                identifier,
                data.bodyText().toDisplayText(),
                (a(ViewIds.body) as EmojiAppCompatTextView).currentTextColor,
                false)


        (a(ViewIds.topic) as EmojiAppCompatTextView)
                .visibleOrGone(data.topicText().isNotEmpty())
        (a(ViewIds.topic) as EmojiAppCompatTextView)
                .text = buildRichText(
                identifier,
                data.topicText().toDisplayText(),
                (a(ViewIds.topic) as EmojiAppCompatTextView).currentTextColor,
                false)

        // Clicks on the whole container arrive through notDoubleClick(1000). Each emission opens
        // the item's redirect as a deep link.
        val disposable = (a(ViewIds.container) as ConstraintLayout)
                .notDoubleClick(1000)
                .subscribe {
                    val url = data.redirect
                    // A null or empty redirect makes the click do nothing.
                    if (url.isNullOrEmpty()) return@subscribe
                    // The context is taken from the container view at click time rather than from
                    // the holder field.
                    val context = (a(ViewIds.container) as ConstraintLayout).context
                    DeeplinkHandler(context).handleDeepLink(url)
                }
        // The subscription is passed to bindLifecycle together with the activity, so it is not
        // left unmanaged after the bind returns.
        bindLifecycle(disposable, context as AppCompatActivity)
        a().tag = data
    }
}
