/*
 * Binds a Subject to a theme history card: its title, attachment strip, the "more" attachment view
 * and a description kept to two lines. A bind with payloads only reruns bindSubject for each
 * Subject payload. A full bind also fills the date line, shows or hides the link card, makes
 * clicks on the attachment strip act as clicks on a(), and passes views to b(). The description
 * and the link card are tinted with the theme color of the coterie found in CoterieStore by the
 * injected identifier, or with colorAccent when there is none.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.extension.screenWidth
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.AttachmentMore
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.widget.ContentSerializable
import com.renrorel.coterie.widget.LinkCardView
import com.renrorel.coterie.widget.punch.AttMoreView
import com.renrorel.coterie.widget.punch.PunchSubjectAttView
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_theme_history_item)
class ThemeHistoryItemHolder(containerView: View) : c_2<Subject>(containerView) {
    private val context = containerView.context
    /**
     * Filled by the Inject annotation under the key "identifier". It picks the coterie whose theme
     * color is used for the link card and the description.
     */
    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    /**
     * With payloads, data is not used. Only Subject payloads are rebound, other payload types are
     * skipped, and the date, link card and click wiring stay as they were.
     */
    override fun a(data: Subject, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            payloads.filterIsInstance(Subject::class.java).forEach { sub ->
                this.bindSubject(sub)
            }
        } else {
            bindSubject(data)
            // The date line is set only when subjectDate is non-null. When subjectStatus is
            // non-zero, a " · " and the formatted punch_user_count string with userCount are added
            // after the date.
            data.subjectDate?.run {
                a().findViewById<AppCompatTextView>(ViewIds.punch_theme_date).text =
                        if (data.subjectStatus != 0) {
                            val userCount = String.format(context.getStringRes(
                                    R.string.punch_user_count), data.userCount)
                            "$this · $userCount"
                        } else this
            }
            // The card is hidden when parsed_link is null, so a reused holder does not keep
            // showing an earlier subject's link.
            a().findViewById<LinkCardView>(ViewIds.linkCard).setVisible(data.parsed_link != null)
            data.parsed_link?.let {
                a().findViewById<LinkCardView>(ViewIds.linkCard).bindLink(identifier, it,
                        CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                                ?: context.getColorRes(R.color.colorAccent))
            }
            // Taps that the attachment view passes to its parent end up as a performClick on a(),
            // so they act like a tap on the card.
            a().findViewById<PunchSubjectAttView>(ViewIds.punchSubjectView).setParentCallback(object : PunchSubjectAttView.Callbacks.ParentCallback {
                override fun onParentClick() {
                    this@ThemeHistoryItemHolder.a().performClick()
                }
            })
            b(a())
            a().findViewById<AppCompatImageView>(ViewIds.theme_more).apply { b(this) }
        }
    }

    /**
     * Used by both full and payload binds, so it must reset everything that depends on the
     * subject's own content.
     */
    private fun bindSubject(subject: Subject) {
        a().findViewById<AppCompatTextView>(ViewIds.punch_title).text = subject.subjectTitle

        // Both views are hidden when there are no attachments. When there are some, the block
        // below decides again whether the "more" view is shown.
        a().findViewById<PunchSubjectAttView>(ViewIds.punchSubjectView).setVisible(subject.attachmentsList.isNotEmpty())
        a().findViewById<AttMoreView>(ViewIds.more).setVisible(subject.attachmentsList.isNotEmpty())

        if (subject.attachmentsList.isNotEmpty()) {
            a().findViewById<PunchSubjectAttView>(ViewIds.punchSubjectView).isNestedScrollingEnabled = false
            a().findViewById<PunchSubjectAttView>(ViewIds.punchSubjectView).bind(subject.attachmentsList)
            // Only the first AttachmentMore in the list is bound to the "more" view. If there is
            // none, the view is hidden.
            subject.attachmentsList.asSequence().filter {
                it is AttachmentMore
            }.firstOrNull()?.let {
                a().findViewById<AttMoreView>(ViewIds.more).setVisible(true)
                a().findViewById<AttMoreView>(ViewIds.more).bind(it as AttachmentMore)
            } ?: kotlin.run { a().findViewById<AttMoreView>(ViewIds.more).setVisible(false) }
        }

        val themeColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: MyApp.instance.getColorRes(R.color.colorAccent)

        subject.subjectAbstract?.let {
            val text = a().findViewById<AppCompatTextView>(ViewIds.punch_desc)
            val paint = text.paint
            val spaceSize = paint.textSize * 3
            // room for two lines of the description, minus three characters
            val maxWidth = (screenWidth(context) - context.dp(32f)) * 2 - spaceSize
            val ellipsize = TextUtils.ellipsize(RichTextBuilder.buildRichText(identifier,
                    it, themeColor), paint, maxWidth, TextUtils.TruncateAt.END)
            a().findViewById<AppCompatTextView>(ViewIds.punch_desc).text = ellipsize
        }
        // This is set after the abstract, so when themeSpannableString is present it replaces the
        // ellipsized abstract.
        subject.themeSpannableString?.run {
            a().findViewById<AppCompatTextView>(ViewIds.punch_desc).setText(this as ContentSerializable?)
        }

        a().findViewById<AppCompatTextView>(ViewIds.punch_desc).setSingleLine(false)
        a().findViewById<AppCompatTextView>(ViewIds.punch_desc).maxLines = 2
        // The view is hidden when the text it ends up with is blank, whichever of the two sources
        // above set it.
        a().findViewById<AppCompatTextView>(ViewIds.punch_desc)
                .setVisible(!a().findViewById<AppCompatTextView>(ViewIds.punch_desc).text.isBlank())

    }
}
