/*
 * Styles one settings title row. The title text is tinted when it carries "<em>" markup.
 * Background, enabled state, typeface, height and padding are then chosen by comparing the title
 * with several string resources. Last, the item's own background, text size, colour and line
 * spacing are applied over that choice. The injected identifier selects the cached coterie whose
 * theme colour tints the markup.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.CoterieTextUtils
import com.werb.library.c_2

class SettingTitleViewHolder(containerView: View) :
    c_2<SettingItemTitle>(containerView) {
    private val context: Context = containerView.context

    /**
     * Injected under the key "identifier"; it names the coterie looked up in CoterieStore for the
     * theme colour.
     */
    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    override fun a(data: SettingItemTitle, payloads: List<Any>) {
        // Titles with "<em>" markup are tinted with the space theme colour, or the accent colour
        // when the coterie or its theme colour is not cached.
        if (data.title.contains("<em>")) {
            val themeColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: getColorRes(R.color.colorAccent)
            (a(R.id.titleText) as EmojiAppCompatTextView).text = CoterieTextUtils.buildSpannedText(data.title, themeColor, true)
        } else {
            (a(R.id.titleText) as EmojiAppCompatTextView).text = data.title
        }

        val title = data.title
        // A recycled row first gets back the layout's height and padding, which the add-user and
        // description titles below change.
        a().layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        (a(R.id.titleText) as EmojiAppCompatTextView).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        a().setPadding(0, 0, 0, 0)
        // Titles are matched by exact equality with string resources, so a title that differs by
        // any character falls through to the default branch.
        if (title == getStringRes(R.string.select_user_add)) {
            a().setBackgroundColor(getColorRes(R.color.colorWindowBg))
            a().isEnabled = true
            (a(R.id.titleText) as EmojiAppCompatTextView).setTypeface(Typeface.DEFAULT_BOLD)
            // Fixed 72dp row, with the text view stretched to the full row height.
            a().layoutParams.height = dpToPx(context, 72F)
            (a(R.id.titleText) as EmojiAppCompatTextView).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else if (title == getStringRes(R.string.punch_bottom_text) ||
                title == String.format(getStringRes(R.string.use_computer_to_edit), AppEnvironment.AgreementUrls.getAgreementUrl())) {
            // Info rows are disabled, and 9 extra pixels are added between lines with multiplier
            // 1.
            a().setBackgroundColor(getColorRes(R.color.colorWindowGreyBg))
            a().isEnabled = false
            (a(R.id.titleText) as EmojiAppCompatTextView).setTypeface(Typeface.DEFAULT)
            (a(R.id.titleText) as EmojiAppCompatTextView).setLineSpacing(9f, 1f)
        } else if (title == getStringRes(R.string.label_setting_desc) ||
                title == getStringRes(R.string.label_setting_desc2) ||
                title == getStringRes(R.string.punch_notice_text)) {
            a().setBackgroundColor(getColorRes(context, R.color.colorWindowGreyBg))
            a().isEnabled = false
            // Left 26dp, top 10dp, right 24dp and no bottom padding; the reset above undoes this
            // when the row is reused.
            a().setPadding(dpToPx(context, 26F), dpToPx(context, 10.0F), dpToPx(context, 24.0F), dpToPx(context, 0.0F))
            (a(R.id.titleText) as EmojiAppCompatTextView).setTypeface(Typeface.DEFAULT)
        } else if (title == getStringRes(R.string.main_navigation)) {
            a().setBackgroundColor(getColorRes(context, R.color.colorWindowGreyBg))
            (a(R.id.titleText) as EmojiAppCompatTextView).setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            a().setBackgroundColor(getColorRes(R.color.colorWindowBg))
            a().isEnabled = true
            (a(R.id.titleText) as EmojiAppCompatTextView).typeface = Typeface.DEFAULT_BOLD
        }
        // Applied after the branches, so an item's own background overrides the one chosen by
        // title.
        data.backgroundColor?.let { a().setBackgroundColor(it) }
        (a(R.id.titleText) as EmojiAppCompatTextView).textSize = data.size
        (a(R.id.titleText) as EmojiAppCompatTextView).setTextColor(data.color)
        // A lineHeight of 0 leaves any spacing set above in place, such as the 9 for info titles;
        // other values replace it as extra spacing with multiplier 1.
        if (data.lineHeight != 0) {
            (a(R.id.titleText) as EmojiAppCompatTextView).setLineSpacing(data.lineHeight.toFloat(), 1F)
        }
        b(itemView)
    }
}
