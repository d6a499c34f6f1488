/*
 * Binds one SpaceActivity into a feed card and wires its four action areas. The method a takes the
 * activity and any payloads. A full bind runs bindActivity and then sets the click listeners,
 * while a payload bind only reruns bindActivity. bindActivity picks one of two layouts, depending
 * on whether the activity carries a subject. The injected identifier keys every CoterieStore
 * lookup, so the stored detail response for that space decides the theme colors and the
 * membership, expiry and block checks.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.common.ActivityContextUtils
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.stringOf as stringOfApp
import com.renrorel.coterie.model.AttachmentMore
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel.PermissionViewModelFactory
import com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.OffsetImageSpan
import com.renrorel.coterie.widget.punch.PunchCheckView
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_view_feed_punch.*

@com.werb.library.link.LayoutID(R.layout.layout_view_feed_punch)
class PunchFeedViewHolder(containerView: View) : c_2<SpaceActivity>(containerView) {

    // Captured once at construction; the guest listeners use it both for the AppCompatActivity
    // cast and for the toast text.
    private val context = containerView.context

    // Key for every CoterieStore lookup and the first argument of each screen launch and bind
    // call, set through the Inject annotation under the name identifier.
    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    // Defaults to false; when true, the partition line stays hidden even for activities that
    // belong to a partition.
    @com.werb.library.inject.Inject("fromAreaFeed")
    private var fromAreaFeed = false

    fun getIdentifier(): String {
        return identifier
    }

    // Runs once per holder, so these four views are handed to b before the first bind and not
    // again on later rebinds.
    init {
        this.b(floatPunchLayout)
        this.b(punchLayout)
        this.b(containerView)
        this.b(punchContent)
    }

    // Reads the store anew on each call, so the click handlers see the detail response as it is at
    // click time, not as it was at bind time.
    private fun loadDetailResponse(): CoterieDetailResponse? {
        return CoterieStore.getCoterie(identifier)
    }

    // With payloads, only the SpaceActivity entries are rebound, and the click listeners from the
    // last full bind stay, still holding the data captured then. If no payload is a SpaceActivity,
    // nothing is redrawn. An empty payload list means a full bind.
    override fun a(data: SpaceActivity, payloads: List<Any>) {
        val detailResponse = loadDetailResponse()
        // Null when the store has no detail response or it has no space; bindActivity then passes
        // 0 as the rich text color.
        val themeColor = detailResponse?.space?.theme_color

        if (payloads.isNotEmpty()) {
            payloads.filterIsInstance<SpaceActivity>().forEach {
                bindActivity(it, themeColor)
            }
        } else {
            bindActivity(data, themeColor)

            // Each of the four areas first hands the click to LogUtils.interceptClick, then stops
            // with a toast when me.expired is true; this area, unlike the other three, does not
            // check whether the space is blocked.
            punch_setting_layout.setOnClickListener {
                if (LogUtils.interceptClick(containerView.context as AppCompatActivity)) return@setOnClickListener
                if (loadDetailResponse()?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                // Activities without a partition open the screen directly. Otherwise the
                // view_partition permission is requested, and the screen opens from its callback.
                // The let returns the ViewModel from also, which is never null, so the elvis
                // branch runs only when findActivity finds no activity; the screen then opens
                // without a permission request.
                if (data.partitionId.isNullOrEmpty()){
                    PunchSettingActivity.startActivity(containerView.context as Activity, identifier, data)
                }else{
                    //权限判断
                    ActivityContextUtils.findActivity(containerView)?.let {
                        // ViewModelProviders keys the ViewModel by activity and class, so every
                        // holder in the same activity shares one PermissionViewModel.
                        ViewModelProviders.of(
                            it,
                            PermissionViewModelFactory()
                        ).get(PermissionViewModel::class.java).also {
                            it.requestAuthorization(identifier, data.partitionId, Permissions.view_partition.name) {
                                PunchSettingActivity.startActivity(containerView.context as Activity, identifier, data)
                            }
                        }
                    }?: PunchSettingActivity.startActivity(containerView.context as Activity, identifier, data)
                }
            }
            // Same gate as the setting area plus a blocked-space check, which shows a toast and
            // returns before any permission request.
            punch_calendar_layout.setOnClickListener {
                if (LogUtils.interceptClick(containerView.context as AppCompatActivity)) return@setOnClickListener
                if (loadDetailResponse()?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                if (loadDetailResponse()?.space?.blocked == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.try_after_unblocked))
                    return@setOnClickListener
                }else{
                    if (data.partitionId.isNullOrEmpty()){
                        PunchCalendarActivity.launch(containerView.context as Activity, identifier, data)
                    }else{
                        //权限判断
                        ActivityContextUtils.findActivity(containerView)?.let {
                            ViewModelProviders.of(
                                it,
                                PermissionViewModelFactory()
                            ).get(PermissionViewModel::class.java).also {
                                it.requestAuthorization(identifier, data.partitionId, Permissions.view_partition.name) {
                                    PunchCalendarActivity.launch(containerView.context as Activity, identifier, data)
                                }
                            }
                        } ?: PunchCalendarActivity.launch(containerView.context as Activity, identifier, data)
                    }

                }

            }
            // Same expiry, block and partition path as the calendar area, ending in the history
            // theme screen.
            punch_topic_layout.setOnClickListener {
                if (LogUtils.interceptClick(containerView.context as AppCompatActivity)) return@setOnClickListener
                if (loadDetailResponse()?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                if (loadDetailResponse()?.space?.blocked == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.try_after_unblocked))
                    return@setOnClickListener
                }else{
                    if (data.partitionId.isNullOrEmpty()){
                        PunchHistoryThemeActivity.launch(containerView.context as Activity, identifier, data)
                    }else{
                        //权限判断
                        ActivityContextUtils.findActivity(containerView)?.let {
                            ViewModelProviders.of(
                                it,
                                PermissionViewModelFactory()
                            ).get(PermissionViewModel::class.java).also { permissionVM ->
                                permissionVM.requestAuthorization(
                                    identifier,
                                    data.partitionId,
                                    Permissions.view_partition.name
                                ) {
                                    PunchHistoryThemeActivity.launch(containerView.context as Activity, identifier, data)
                                }
                            }
                        } ?: PunchHistoryThemeActivity.launch(containerView.context as Activity, identifier, data)
                    }

                }

            }
            // Same expiry, block and partition path as the calendar area, ending in the rank
            // screen.
            punch_rank_layout.setOnClickListener {
                if (LogUtils.interceptClick(containerView.context as AppCompatActivity)) return@setOnClickListener
                if (loadDetailResponse()?.me?.expired == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
                if (loadDetailResponse()?.space?.blocked == true) {
                    ToastUtils.show(MyApp.instance, MyApp.instance.stringOf(R.string.try_after_unblocked))
                    return@setOnClickListener
                }else{
                    if (data.partitionId.isNullOrEmpty()){
                        PunchRankActivity.launch(containerView.context as Activity, identifier, data)
                    }else{
                        //权限判断
                        ActivityContextUtils.findActivity(containerView)?.let {
                            ViewModelProviders.of(
                                it,
                                PermissionViewModelFactory()
                            ).get(PermissionViewModel::class.java).also { permissionVM ->
                                permissionVM.requestAuthorization(
                                    identifier,
                                    data.partitionId,
                                    Permissions.view_partition.name
                                ) {
                                    PunchRankActivity.launch(containerView.context as Activity, identifier, data)
                                }
                            }
                        } ?: PunchRankActivity.launch(containerView.context as Activity, identifier, data)
                    }

                }

            }
            // 非圈友在 点击不进入
            val response = loadDetailResponse()
            // Read once at bind time. When the detail response has no me, these four listeners
            // replace the ones set above, because setOnClickListener keeps only the last listener.
            // A non-member therefore never reaches the expiry, block or permission checks.
            if (response?.me == null) {
                punch_rank_layout.setOnClickListener {
                    // If interceptGuest returns true the click ends there; otherwise the toast
                    // shows the enter_space_operation_new text.
                    if (LogUtils.interceptGuest(context as AppCompatActivity)) return@setOnClickListener
                    ToastUtils.show(
                        context,
                        context.stringOf(R.string.enter_space_operation_new)
                    )
                }
                punch_topic_layout.setOnClickListener {
                    if (LogUtils.interceptGuest(context as AppCompatActivity)) return@setOnClickListener
                    ToastUtils.show(
                        context,
                        context.stringOf(R.string.enter_space_operation_new)
                    )
                }
                punch_calendar_layout.setOnClickListener {
                    if (LogUtils.interceptGuest(context as AppCompatActivity)) return@setOnClickListener
                    ToastUtils.show(
                        context,
                        context.stringOf(R.string.enter_space_operation_new)
                    )
                }
                punch_setting_layout.setOnClickListener {
                    if (LogUtils.interceptGuest(context as AppCompatActivity)) return@setOnClickListener
                    ToastUtils.show(
                        context,
                        context.stringOf(R.string.enter_space_operation_new)
                    )
                }
            }
        }
    }


    /**
     * The preview's list scrolled under this card. The subject's attachments (PunchSubjectAttView)
     * load their pictures as they are bound, so none waits for the card to come into view.
     */
    fun onOuterScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    }

    // Both branches set the visibility of more, punchSubjectView, both user count views,
    // punchLayout, linkCard1 and floatPunchLayout, and the style of punch_desc, so a recycled
    // holder keeps nothing of the other branch's look.
    private fun bindActivity(activity: SpaceActivity, theme: ThemeColor?) {
        val checkType = activity.checkType
        // With a subject, the check control is floatPunchLayout in the FEED_WITH_SUBJECT position
        // and punchLayout is hidden; without one, punchLayout shows in the FEED position instead.
        activity.subject?.also { subject ->
            punch_title.text = subject.subjectTitle
            punchSubjectView.setVisible(subject.attachmentsList.isNotEmpty())
            if (subject.attachmentsList.isNotEmpty()) {
                // Nested scrolling is turned off so the attachment list does not take nested
                // scroll gestures from an enclosing scrolling parent.
                punchSubjectView.isNestedScrollingEnabled = false
                punchSubjectView.bind(
                    list = subject.attachmentsList
                )

                // The sequence stops at the first AttachmentMore found; with none in the list, the
                // more view is hidden.
                val attachmentMore = subject.attachmentsList.asSequence().filterIsInstance<AttachmentMore>().firstOrNull()
                if (attachmentMore != null) {
                    more.setVisible(true)
                    more.bind(attachmentMore)
                } else {
                    more.setVisible(false)
                }
            } else {
                more.setVisible(false)
            }
            punch_user_count.setVisible(false)
            punch_user_count_subject.setVisible(true)
            // The punch_user_count resource is the format string and punchUserCount fills it; the
            // subjectless branch writes the same text into punch_user_count instead.
            punch_user_count_subject.text = String.format(
                MyApp.instance.stringOf(R.string.punch_user_count),
                activity.punchUserCount
            )
            // The abstract goes through RichTextBuilder with the space's theme color, or 0 when
            // there is no theme.
            punch_desc.text = RichTextBuilder.buildRichText(
                identifier,
                subject.subjectAbstract,
                theme?.color() ?: 0
            )
            punch_desc.setTypeface(null, Typeface.NORMAL)
            punch_desc.isSingleLine = false
            punch_desc.textSize = 15f
            punch_desc.setTextColor(MyApp.instance.colorOf(R.color.colorContentText))
            // Up to two normal-weight lines here, against one bold line in the subjectless branch.
            punch_desc.maxLines = 2
            punch_type.text = MyApp.instance.stringOf(R.string.punch_today_theme)
            punchLayout.setVisible(false)
            // The link card shows only when parsed_link is set. Its color comes from a fresh store
            // lookup and falls back to colorAccent.
            linkCard1.setVisible(subject.parsed_link != null)
            subject.parsed_link?.also { link ->
                linkCard1.bindLink(
                    identifier,
                    link,
                    CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
                        ?: containerView.context.colorOf(R.color.colorAccent)
                )
            }
            floatPunchLayout.setVisible(true)
            floatPunchLayout.bind(
                identifier,
                activity,
                checkType,
                PunchCheckView.CheckPosition.FEED_WITH_SUBJECT,
                activity.punchRecord,
                inFeed = true
            )
        } ?: run {
            // Subjectless layout: activity.title and the plain activity.description are shown, in
            // a bold 13sp single line, with no rich text.
            more.setVisible(false)
            punchSubjectView.setVisible(false)
            punch_user_count.setVisible(true)
            punch_user_count_subject.setVisible(false)
            punch_desc.setTypeface(null, Typeface.BOLD)
            punch_title.text = activity.title
            punch_desc.textSize = 13f
            punch_desc.setTextColor(MyApp.instance.colorOf(R.color.colorCardBgLevel2))

            punch_user_count.text = String.format(
                MyApp.instance.stringOf(R.string.punch_user_count),
                activity.punchUserCount
            )
            punch_desc.text = activity.description
            punch_desc.isSingleLine = true
            punch_desc.maxLines = 1
            punch_type.text = MyApp.instance.stringOf(R.string.punch)
            punchLayout.setVisible(true)
            linkCard1.setVisible(false)
            floatPunchLayout.setVisible(false)
            punchLayout.bind(
                identifier,
                activity,
                checkType,
                PunchCheckView.CheckPosition.FEED,
                activity.punchRecord,
                inFeed = true
            )
        }
        // Reset first, so a recycled holder whose last activity had a partition does not keep the
        // line. It becomes visible only for a partition when fromAreaFeed is false.
        punch_partition_info.visibility = View.GONE
        activity.partition?.also {
            if (fromAreaFeed) {
                punch_partition_info.visibility = View.GONE
            } else {
                punch_partition_info.visibility = View.VISIBLE
                punch_partition_info.text = stringOfApp(R.string.punch_partition_info).run {
                    // The formatting string from resources is filled with the partition name.
                    val string = java.lang.String.format(this, it.name)
                    val richText = SpannableString(string)
                    // A 4dp dot is inset 6dp on each side inside a layer 16dp wide and 4dp high (6
                    // + 4 + 6 = 16), which gives the dot equal space on both sides.
                    val drawableCircle = GradientDrawable()
                    drawableCircle.shape = GradientDrawable.OVAL
                    drawableCircle.setColor(context.colorOf(R.color.colorAssistText))
                    drawableCircle.setBounds(0, 0, context.dp2px(4f), context.dp2px(4f));
                    val layerDrawable = LayerDrawable(arrayOf(drawableCircle))
                    layerDrawable.setLayerInset(0, context.dp2px(6f), 0, context.dp2px(6f), 0)
                    layerDrawable.setBounds(0, 0, context.dp2px(16f), context.dp2px(4f))
                    // The span covers the first character of the formatted text, so that character
                    // is drawn as the dot. SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either
                    // edge of that character join the span.
                    richText.setSpan(
                        OffsetImageSpan(layerDrawable, DynamicDrawableSpan.ALIGN_BASELINE),
                        0,
                        1,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    richText
                }
            }
        }
        // Runs after either branch has set the text, so an empty or whitespace-only result hides
        // the description.
        punch_desc.setVisible(punch_desc.text.isNotBlank())
    }

}
