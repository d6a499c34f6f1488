/*
 * Binds a join-request record (Apply) to a card view. A full bind loads the avatar, fits the user
 * and circle names into a title sized from the screen width, fills the time, body and amount
 * lines, and then styles the card by state. A bind with payloads skips all of that and only
 * restyles the card from the first payload through updateState. updateState picks the background,
 * status text and text colors for each state string, then calls updateActionButtons, which shows
 * or hides the separate delete button and relabels the shared ignore/delete button. The four
 * clickable views receive the record as their tag before each is passed to b.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.extension.screenWidth
import android.content.Context
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.truncate
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.inject.Inject
import com.werb.library.c_2
import kotlinx.android.synthetic.main.widget_apply_card.*

class ApplyHolder(
        containerView: View
) : c_2<Apply>(containerView) {

    private val context: Context = containerView.context
    // Labels and colors for the shared action button are read once per holder from the application
    // instance, and every rebind reuses them.
    private val ignoreText: String = MyApp
            .instance
            .stringOf(R.string.ignore)

    private val deleteText: String = MyApp
            .instance
            .stringOf(R.string.delete)

    private val ignoreColor: Int = MyApp
            .instance
            .colorOf(R.color.color_FF9F00)

    private val deleteColor: Int = MyApp
            .instance
            .colorOf(R.color.colorAccent)

    // Defaults to false. When true, the time line shows only the date and leaves out the circle
    // name.
    @Inject("noCircleName")
    private var noCircleName: Boolean = false

    // Recomputed on every full bind before the title is built, so 12 is only the starting value.
    private var titleCharLimit = 12

    override fun a(data: Apply, payloads: List<Any>) {
        // A non-empty payload list means a partial refresh. Only the first entry is used, and it
        // is cast to Apply, so a payload of any other type throws ClassCastException. The avatar,
        // title, texts and tags keep what the last full bind set.
        if (payloads.isNotEmpty()) {
            updateState(payloads[0] as Apply)
            return
        }

        GlideLoader.with(context)
                .load(data.userInfo?.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(avatar))
                .transform(e())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(avatar)


        // How many characters fit in the title: screen width minus 180dp, divided by the width of one character
        val widthPerChar = title.paint.measureText("发")
        // Example: on a 1080px screen where 180dp is 540px and the character measures 42px, the
        // limit is (1080 - 540) / 42 = 12.86, which toInt cuts to 12.
        titleCharLimit = ((screenWidth(context) - context.dpToPx(180F)) / widthPerChar).toInt()

        // 标题
        val userName: String = data.userInfo?.nickname?.let {
            // Four characters are reserved next to the user name for the rest of the title. With a
            // limit of 12, a name longer than 8 characters is passed to truncate with 7 (12 - 4 -
            // 1).
            if (it.length + 4 > titleCharLimit) {
                it.truncate(titleCharLimit - 4 - 1)
            } else {
                it
            }
        } ?: ""

        // Inside the second let, it still refers to the untruncated circle name, so the line-break
        // check measures the original length. Example: the user name Alice (5) plus 4 plus a
        // 4-character circle name gives 13, which is over 12, so the circle name starts a new
        // line. A missing coterie or name gives an empty string.
        val circleName: String = data.coterie?.name?.let {
            // With a limit of 12, a circle name of 13 or more characters is passed to truncate
            // with 11.
            if (it.length > titleCharLimit) {
                it.truncate(titleCharLimit - 1)
            } else {
                it

            }.let { circleName ->
                // Put the circle name on its own line when the whole title doesn't fit
                if (userName.length + 4 + it.length > titleCharLimit) {
                    "\n$circleName"
                } else {
                    circleName
                }
            }
        } ?: ""

        // The resource string takes the user name and then the circle name as its two format
        // arguments. Either one may be empty when the record lacks it.
        title.text = String
                .format(context.stringOf(R.string.join_space_info), userName, circleName)


        // 创建时间,圈子名字
        time.text = if (noCircleName) {
            // When noCircleName is set, this shows only the formatted date. Otherwise the circle
            // name and the date are joined by a middle dot.
            data.createdAt.formatDate().toString()
        } else {
            "${data.coterie?.name} · ${data.createdAt.formatDate()}"
        }


        // 申请内容
        if (data.content.isNullOrBlank()) {
            // Visibility depends on content alone, so blank content hides the body even when
            // displayContent is set. When the body is shown, displayContent takes priority over
            // content.
            body.visibility = View.GONE
        } else {
            body.visibility = View.VISIBLE
            if (data.displayContent != null) {
                body.text = data.displayContent
            } else {
                body.text = data.content
            }
        }

        // 押金
        if (data.amount.isNullOrBlank()) {
            // The amount string is shown as is, with no formatting; a null or blank amount hides
            // the money line.
            money.visibility = View.GONE
        } else {
            money.visibility = View.VISIBLE
            money.text = data.amount
        }


        // 状态
        updateState(data)

        // Each of the four clickable views carries the bound record as its tag, set before the
        // view is handed to b, so the current record can be read back from the view.
        applyLayout.setTag(data)
        a().setTag(data)
        ignore_delete.setTag(data)
        delete.setTag(data)

        b(applyLayout)
        b(a())
        b(ignore_delete)
        b(delete)
    }


    // Called from both a full bind and a payload refresh, so it must set every property that a
    // state changes. Pending and replied keep both action buttons, while every other state gets
    // the single delete button.
    private fun updateState(apply: Apply) {
        updateActionButtons(
                apply.state == Apply.State.pending.name ||
                        apply.state == Apply.State.replied.name
        )

        // Reset before the when, because the closed branch hides this layout. Without it, a
        // recycled holder that last showed a closed record would stay hidden. A state that matches
        // no branch leaves the colors and texts from the previous bind.
        applyLayout.visibility = View.VISIBLE

        when (apply.state) {

            // PENDING
            Apply.State.pending.name -> {
                // Pending and replied share the background and status text and differ only in text
                // colors. Pending keeps the primary title, content and secondary amount colors,
                // while replied mutes all three.
                applyLayout
                        .setBackgroundDrawable(
                                context.drawableOf(R.drawable.widget_join_request_bg)
                        )

                applyStatus.setTextColor(
                        context.colorOf(R.color.white_card_bg)
                )
                applyStatus.text = context.stringOf(R.string.join_space_apply)
                title.setTextColor(
                        context.colorOf(R.color.colorTitleTextLevel1)
                )
                body.setTextColor(
                        context.colorOf(R.color.colorContentText)
                )
                money.setTextColor(
                        context.colorOf(R.color.colorTitleTextLevel2)
                )
            }

            // REPLIED
            Apply.State.replied.name -> {
                applyLayout
                        .setBackgroundDrawable(
                                context.drawableOf(R.drawable.widget_join_request_bg)
                        )
                applyStatus.setTextColor(
                        context.colorOf(R.color.white_card_bg)
                )
                applyStatus.text = context.stringOf(R.string.join_space_apply)
                title.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                body.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
                money.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

            }

            // REJECTED
            Apply.State.rejected.name -> {
                // Rejected, ignored, approved and overdued share the reject/ignore background and
                // muted text colors, and differ only in status color and label.
                applyLayout
                        .setBackgroundDrawable(
                                context.drawableOf(R.drawable.widget_join_request_reject_ignore_bg)
                        )

                applyStatus.setTextColor(
                        context.colorOf(R.color.colorError)
                )
                applyStatus.text = context.stringOf(R.string.join_space_rejected)

                title.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                body.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
                money.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
            }

            // IGNORED
            Apply.State.ignored.name -> {
                applyLayout
                        .setBackgroundDrawable(
                                context.drawableOf(R.drawable.widget_join_request_reject_ignore_bg)
                        )

                applyStatus.setTextColor(
                        context.colorOf(R.color.color_F7B13E)
                )
                applyStatus.text = context.stringOf(R.string.join_space_ignored)
                title.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                body.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
                money.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
            }

            // APPROVED
            Apply.State.approved.name -> {
                applyLayout
                        .setBackgroundDrawable(
                                context.drawableOf(R.drawable.widget_join_request_reject_ignore_bg)
                        )

                applyStatus.setTextColor(
                        context.colorOf(R.color.color_AEAEAE)
                )
                applyStatus.text = context.stringOf(R.string.join_space_approved)
                title.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                body.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                money.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
            }

            // CLOSED
            Apply.State.closed.name -> {
                // Closed sets only the text colors and hides the whole apply layout, so its
                // background and status label stay as the last state set them.
                title.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                body.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                money.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
                applyLayout.visibility = View.GONE
            }

            Apply.State.overdued.name -> {
                applyLayout
                        .setBackgroundDrawable(
                                context.drawableOf(R.drawable.widget_join_request_reject_ignore_bg)
                        )

                applyStatus.setTextColor(
                        context.colorOf(R.color.color_D1AFF2_100)
                )
                applyStatus.text = context.stringOf(R.string.join_space_overdued)
                title.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )

                body.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
                money.setTextColor(
                        context.colorOf(R.color.colorAssistText)
                )
            }
        }
    }

    // One view, ignore_delete, serves two roles. When the separate delete button is visible, it
    // becomes the ignore action in ignoreColor; otherwise it becomes the delete action in
    // deleteColor.
    private fun updateActionButtons(shouldShowDelete: Boolean) {
        if (shouldShowDelete) {
            delete.visibility = View.VISIBLE
            ignore_delete.text = ignoreText
            ignore_delete.setBackgroundColor(ignoreColor)
        } else {
            delete.visibility = View.GONE
            ignore_delete.text = deleteText
            ignore_delete.setBackgroundColor(deleteColor)
        }
    }
}
