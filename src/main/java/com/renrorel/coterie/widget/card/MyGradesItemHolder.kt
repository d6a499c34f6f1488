/*
 * Shows one grade rule as a card row: its name, its limit text, a status or action button and an
 * icon tinted with the coterie's theme color. The override a(data, payloads) fills the row and
 * uses rule_code to pick the icon, the button label and the click target. Click targets open the
 * home, area feed, label topic or editor screens, or show a share dialog whose entries depend on a
 * permission check and the coterie's join mode, VIP flag and the user's role. The identifier must
 * be injected before the lazy coterie and color fields are first read. Both are cached for the
 * life of the holder.
 */
package com.renrorel.coterie.widget.card

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.request.FutureTarget
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.LimitInfo
import com.renrorel.coterie.api.response.RuleSingle
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.findActivity
import com.renrorel.coterie.extension.replaceIdentifier as formatForCoterie
import com.renrorel.coterie.extension.colorOf as getCompatColor
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.extension.drawableOf as requireCompatDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.feed.CoterieQRCodeShareActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.GiveVipDialog
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.library.c_2
import java.lang.ref.WeakReference

@com.werb.library.link.LayoutID(R.layout.layout_my_grades_item)
class MyGradesItemHolder(containerView: View) : c_2<RuleSingle>(containerView),
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener {
    /**
     * Computed once, on first use. It takes the coterie's theme color when the whole chain to
     * theme_color yields a value, and otherwise falls back to colorAccent. Icons, the button
     * stroke and text, and the limit spans all share it.
     */
    private val color: Int by lazy {
        coterieDetailResponse?.space?.theme_color?.color()
            ?: MyApp.instance.getCompatColor(R.color.colorAccent)
    }

    /**
     * The setter is private, so only the injection annotation assigns this. The lazy fields below
     * read it when first used, so it has to be set by then.
     */
    @com.werb.library.inject.Inject("identifier")
    var identifier: String = ""
        private set
    /**
     * Holds the most recently created share dialog so that onShareClick can dismiss it before it
     * acts on the chosen item.
     */
    private var shareDialog: ShareTopicDialog? = null
    /**
     * Looked up from CoterieStore once and then cached. Later changes in the store are not seen
     * here, unlike bindHomeClick, which reads the store again on each click.
     */
    private val coterieDetailResponse: CoterieDetailResponse? by lazy {
        CoterieStore.getCoterie(
            identifier
        )
    }
    /**
     * Scoped to the hosting activity through ViewModelProviders, so holders in the same activity
     * get the same instance. It is null when the view's context is not an AppCompatActivity, and
     * then showShareDialog does nothing.
     */
    private val mPermissionViewModel: PermissionsViewModel? by lazy {
        val activity: AppCompatActivity? = containerView.context as? AppCompatActivity
        if (activity != null) {
            ViewModelProviders.of(activity, PermissionsViewModel.Factory())
                .get(PermissionsViewModel::class.java)
        } else {
            null
        }
    }

    /**
     * Binds one rule to the row. It sets common state first, then the rule_code switch sets the
     * icon and either hides the action button or gives it a label and a click target. Example:
     * complete_msg "" with visible true shows goAction and hides ruleStatus. A non-blank
     * complete_msg shows ruleStatus instead. With visible false, both are hidden.
     */
    override fun a(data: RuleSingle, payloads: List<Any>) {
        a().setBackgroundColor(
            MyApp.instance.getCompatColor(R.color.colorWindowBg)
        )
        val title = a().findViewById<AppCompatTextView>(ViewIds.grades_title)
        title.text = data.rule_name
        val image = a().findViewById<AppCompatImageView>(ViewIds.description)
        // The description icon is shown only when there is text to display in the popup wired
        // below.
        image.setVisible(data.description.isNotBlank())
        val goAction = a().findViewById<AppCompatTextView>(ViewIds.goAction)
        goAction.setVisible(data.complete_msg.isBlank() && data.visible)
        val ruleStatus = a().findViewById<AppCompatTextView>(ViewIds.ruleStatus)
        ruleStatus.setVisible(!data.complete_msg.isBlank() && data.visible)
        ruleStatus.text = data.complete_msg
        // The drawable gets a 1dp stroke in the theme color. An alpha of 77 out of 255 makes the
        // background faint, while the text color stays at full strength.
        val gradesDrawable =
            MyApp.instance.getCompatDrawable(R.drawable.my_grades_action_bg) as GradientDrawable
        gradesDrawable.setStroke(
            MyApp.instance.dpToPx(1f),
            color
        )
        gradesDrawable.alpha = 77
        goAction.background = gradesDrawable
        goAction.setTextColor(color)
        val desc = a().findViewById<AppCompatTextView>(ViewIds.grades_desc)
        desc.text = buildLimitText(data.limit)
        // Holders are reused, so any listener from an earlier rule is cleared here. Rules that set
        // no new listener are then left with none.
        goAction.setOnClickListener(null)
        // Tapping the icon opens a single-button AskDialog with the description. It works only
        // when an activity is found from the context and it is a FragmentActivity.
        if (data.description.isNotBlank()) {
            image.setOnClickListener {
                val activity = a().context.findActivity()
                activity?.let {
                    val manager = (activity as? FragmentActivity)?.supportFragmentManager
                    manager?.let {
                        val dialog = AskDialog.newInstance()
                        dialog.setSingleButton(true)
                        dialog.content(data.description)
                        dialog.show(manager, AskDialog::class.java.simpleName)
                    }
                }
            }
        }
        // The branches set the icon and the button before any listener. A later setVisible(false)
        // overrides the visibility computed above, so for passive rules the button never shows,
        // even when complete_msg is blank.
        when (data.rule_code) {
            "check_in" -> {
                setRuleIcon(R.drawable.svg_rule_punch)
                goAction.setText(R.string.go_punch)
                // A check-in rule tied to a partition goes to that area's feed. Without a
                // partition it goes to the coterie home.
                if (data.partition_id != null) {
                    bindAreaFeedClick(data)
                } else {
                    bindHomeClick()
                }
            }
            "check_in_share" -> {
                setRuleIcon(R.drawable.svg_rule_share)
                goAction.setText(R.string.go_share)
                bindLabelTopicClick(data)
            }
            "check_in_get_like" -> {
                setRuleIcon(R.drawable.svg_rule_liked)
                goAction.setVisible(false)
            }
            "check_in_get_comment" -> {
                setRuleIcon(R.drawable.svg_rule_commented)
                goAction.setVisible(false)
            }
            "reach_level" -> {
                setRuleIcon(R.drawable.svg_rule_reach_level)
                goAction.setVisible(false)
            }
            "check_in_get_score_1" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_1)
            }
            "check_in_get_score_2" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_2)
            }
            "check_in_get_score_3" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_3)
            }
            "check_in_get_score_4" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_4)
            }
            "check_in_get_score_5" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_5)
            }
            "check_in_get_score_6" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_6)
            }
            "check_in_get_score_7" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_7)
            }
            "check_in_get_score_8" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_8)
            }
            "check_in_get_score_9" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_9)
            }
            "check_in_get_score_10" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_reviewed_10)
            }
            "check_in_be_digested" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_elected)
            }
            "check_in_remind" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_remind)
            }
            "check_in_comment" -> {
                setRuleIcon(R.drawable.svg_rule_comment)
                goAction.setText(R.string.go_comment)
                bindLabelTopicClick(data)
            }
            "check_in_like" -> {
                setRuleIcon(R.drawable.svg_rule_like)
                goAction.setText(R.string.go_like)
                bindLabelTopicClick(data)
            }
            "topic_like" -> {
                setRuleIcon(R.drawable.svg_rule_like)
                goAction.setText(R.string.go_like)
                bindHomeClick()
            }
            "single_topic_get_like" -> {
                setRuleIcon(R.drawable.svg_rule_liked)
                goAction.setVisible(false)
            }
            "topic_get_like" -> {
                setRuleIcon(R.drawable.svg_rule_liked)
                goAction.setVisible(false)
            }
            "single_topic_get_comment" -> {
                setRuleIcon(R.drawable.svg_rule_commented)
                goAction.setVisible(false)
            }
            "topic_get_comment" -> {
                setRuleIcon(R.drawable.svg_rule_commented)
                goAction.setVisible(false)
            }
            "topic_be_digested" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_puch_card_elected)
            }
            "topic_comment" -> {
                setRuleIcon(R.drawable.svg_rule_comment)
                goAction.setText(R.string.go_comment)
                bindHomeClick()
            }
            "topic_create" -> {
                setRuleIcon(R.drawable.svg_rule_post)
                goAction.setText(R.string.go_post)
                goAction.setOnClickListener {
                    openTopicEditor()
                }
            }
            "topic_share" -> {
                setRuleIcon(R.drawable.svg_rule_share)
                goAction.setText(R.string.go_share)
                bindHomeClick()
            }
            "user_invite" -> {
                setRuleIcon(R.drawable.svg_rule_invite)
                goAction.setText(R.string.go_invite)
                goAction.setOnClickListener {
                    showShareDialog()
                }
            }
            "open_chat_send_message" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_chat)
            }
            "day_sign_in" -> {
                setRuleIcon(R.drawable.svg_rule_sign)
                goAction.setText(R.string.go_check_in)
                bindHomeClick()
            }
            "addition_sign_in" -> {
                goAction.setVisible(false)
                setRuleIcon(R.drawable.svg_rule_sign_extra_days)
            }
            else -> {
                setRuleIcon(R.drawable.svg_rule_reach_level)
                goAction.setVisible(false)
            }
        }
    }

    /**
     * Requests the unaudited_invitation permission and builds the dialog inside the callback. The
     * targets list must be mutable, because entries are removed from it. A new dialog is created
     * on each call, and this holder is set as its click listener.
     */
    private fun showShareDialog() {
        mPermissionViewModel?.requestAuthorization(
            identifier, permission = Permissions.unaudited_invitation.name
        ) {
            // The free invite entry needs both authorization and a join mode of question or
            // permission. Any other mode, or a null coterie or space, hides it.
            val canShowAuditInviteEntry = (
                it.is_authorized &&
                    (
                        coterieDetailResponse?.space?.new_join_mode == JoinMode.question.name ||
                            coterieDetailResponse?.space?.new_join_mode == JoinMode.permission.name
                        )
                )
            val shareTargets = ShareManager().getDefaultShareTargets()
            // The entry is also removed when LogUtils.isFreeInviteHidden() returns true, whatever
            // the permission result.
            if (!canShowAuditInviteEntry || LogUtils.isFreeInviteHidden()) {
                shareTargets.remove(ShareTo.INVITE_FREE.name)
            }
            val vipBlock = coterieDetailResponse?.vip?.vipBlock
            // Give-VIP needs all three conditions: vipBlock exactly 1, the current user is an
            // admin, and the join mode is not nobody. A null vip block counts as false.
            val canShowGiveVipEntry = (
                vipBlock == 1 &&
                    (
                        coterieDetailResponse?.me?.role == UserRole.admin &&
                            coterieDetailResponse?.space?.new_join_mode != JoinMode.nobody.name
                        )
                )

            if (!canShowGiveVipEntry) {
                shareTargets.remove(ShareTo.GIVE_VIP.name)
            }
            shareDialog = ShareTopicDialog(a().context, shareTargets, true)
            shareDialog?.show()
            shareDialog?.setOnShareClickListener(this)
        }
    }

    /**
     * SRC_IN keeps the icon's shape from its alpha and paints every visible pixel in the theme
     * color.
     */
    private fun setRuleIcon(rid: Int) {
        val img = a().findViewById<AppCompatImageView>(ViewIds.ruleIcon)
        val iconDrawable = MyApp.instance.requireCompatDrawable(rid)
        iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        img.setImageDrawable(iconDrawable)
    }

    /**
     * Joins the entries as "remind  complete_desc", with four spaces before every entry after the
     * first. Each remind is bold and in the theme color. Example: entries (A, x) and (B, y) give
     * "A  x    B  y", with only A and B styled. An empty list gives an empty builder.
     */
    private fun buildLimitText(limit: List<LimitInfo>): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        limit.forEach {
            if (limit.indexOf(it) > 0) {
                builder.append("    ")
            }
            val start = builder.length
            // Any identifier placeholder in the remind text is filled with this coterie's
            // identifier before the span bounds are measured.
            val remind = it.remind.formatForCoterie(identifier)
            builder.append(remind)
            // ForegroundColorSpan alone sets only the color, so updateDrawState is overridden to
            // add fake bold. The span covers start up to the builder's length just after the
            // remind is appended, so complete_desc stays plain.
            builder.setSpan(object : ForegroundColorSpan(color) {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isFakeBoldText = true
                    ds.color = color
                }
            }, start, builder.length, 0)
            builder.append("  ")
            builder.append(it.complete_desc)
        }
        return builder
    }

    /**
     * Does nothing unless the coterie and its space are loaded and the context is an
     * AppBaseActivity. Open-area coteries launch the editor at once. Others launch it only from
     * the create_topic permission callback.
     */
    private fun openTopicEditor() {
        coterieDetailResponse?.let {
            it.space?.let { space ->
                val activity: AppBaseActivity? = a().context as? AppBaseActivity
                if (activity != null) {
                    if (coterieDetailResponse?.isOpenArea == true) {
                        NewEditorActivity.launchEditor(activity, "TOPIC_EDITOR", space)
                    } else {
                        // Gets a view model from the activity itself instead of using
                        // mPermissionViewModel, because here the activity is an AppBaseActivity
                        // that is already known to be non-null.
                        val model = ViewModelProviders.of(
                            activity,
                            PermissionsViewModel.Factory()
                        )
                            .get(PermissionsViewModel::class.java)
                        model.requestAuthorization(
                            identifier,
                            permission = Permissions.create_topic.name
                        ) {
                            NewEditorActivity.launchEditor(
                                activity,
                                "TOPIC_EDITOR",
                                space
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * If no activity is found, no listener is attached and the button does nothing. On click, the
     * coterie is read from CoterieStore again, and the home screen opens with fromGrades set.
     */
    private fun bindHomeClick() {
        val activity = a().context.findActivity()
        activity?.let {
            val tv = a().findViewById<AppCompatTextView>(ViewIds.goAction)
            tv.setOnClickListener {
                val coterie = CoterieStore.getCoterie(identifier)
                NewHomeActivity.start(
                    activity,
                    coterie?.space,
                    fromGrades = true
                )
            }
        }
    }

    /**
     * Needs the context itself to be a BaseActivity. partition_id is read again at click time, so
     * a null value at that point skips the launch.
     */
    private fun bindAreaFeedClick(single: RuleSingle) {
        val activity = a().context as? BaseActivity
        activity?.let {
            val tv = a().findViewById<AppCompatTextView>(ViewIds.goAction)
            tv.setOnClickListener {
                single.partition_id?.let {
                    AreaFeedActivity.start(activity, identifier, Partition(it))
                }
            }
        }
    }

    /**
     * Inside run, this is the activity found from the context. The label is a fixed check-in note
     * label open to Role.anyone. The rule's partition_id, which may be null, narrows the topic
     * list.
     */
    private fun bindLabelTopicClick(single: RuleSingle) {
        a().context.findActivity()?.run {
            val tv = a().findViewById<AppCompatTextView>(ViewIds.goAction)
            tv.setOnClickListener {
                NormalLabelTopicActivity.start(
                    this,
                    Label(
                        "check_in_note",
                        "打卡笔记",
                        Role.anyone,
                        0
                    ),
                    identifier = identifier, partitionId = single.partition_id
                )
            }
        }
    }

    /**
     * Dismisses the dialog first. It returns early when the space or its icon URL is missing, for
     * every target. All further work needs an AppBaseActivity. Targets that need a thumbnail load
     * it off the main thread, and the other targets share or navigate right away.
     */
    override fun onShareClick(item: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        shareDialog?.dismiss()
        val coter = coterieDetailResponse?.space ?: return
        val shadeUrl = coterieDetailResponse?.space?.icon?.url ?: return
        val ac = a().context.findActivity()
        val activity: AppBaseActivity? = ac as? AppBaseActivity
        if (activity != null) {
            if (item.shareTo == ShareTo.WECHAT.name) {
                // Loading is shown before the worker thread starts. The finally block hides it
                // through the main looper, because view calls must run on the main thread. The
                // hide is skipped once the activity is finishing.
                activity.showLoading(true)
                // Paid coteries go to WeChat as a link. All other kinds go as a mini program. The
                // two threads differ only in the share type.
                if (coter.kind == KindMode.pay.name) {
                    Thread(Runnable {
                        try {
                            // The icon is fetched as a 150x150 bitmap without the memory cache.
                            // FutureTarget.get() blocks, which is why it runs on its own thread
                            // and not on the main thread.
                            val futureTarget = GlideApp.with(activity).asBitmap()
                                .skipMemoryCache(true).load(shadeUrl).into(150, 150)
                            val shadeBytes: ByteArray? =
                                LogUtils.bitmapToBytes(futureTarget.get(), 32, true)
                            ShareManager().share(
                                ShareData(
                                    item.shareTo, ShareType.LINK.name,
                                    ShareCoterie(coter, thumb = shadeBytes)
                                )
                            )
                        } finally {
                            if (!activity.isFinishing) {
                                Handler(Looper.getMainLooper()).post { activity.showLoading(false) }
                            }
                        }
                    }).start()
                } else {
                    Thread(Runnable {
                        try {
                            val futureTarget = GlideApp.with(activity).asBitmap()
                                .skipMemoryCache(true).load(shadeUrl).into(150, 150)
                            val shadeBytes: ByteArray? =
                                LogUtils.bitmapToBytes(
                                    futureTarget.get(), 32, true
                                )
                            ShareManager().share(
                                ShareData(
                                    item.shareTo, ShareType.MINI_PROGRAM.name,
                                    ShareCoterie(coter, thumb = shadeBytes)
                                )
                            )
                        } finally {
                            if (!activity.isFinishing) {
                                Handler(Looper.getMainLooper()).post { activity.showLoading(false) }
                            }
                        }
                    }).start()
                }
            } else if (item.shareTo == ShareTo.WECHAT_MOMENT.name) {
                activity.showLoading(true)
                Thread(Runnable {
                    try {
                        val futureTarget: FutureTarget<Bitmap> =
                            GlideApp.with(activity).asBitmap().skipMemoryCache(true)
                                .load(shadeUrl)
                                .into(150, 150)
                        // Unlike the WeChat path, the bitmap goes through awaitBitmap. When that
                        // returns null, the thumbnail is null and the share still goes ahead
                        // without it.
                        val shadeBytes: ByteArray? =
                            LogUtils.awaitBitmap(futureTarget)?.let { LogUtils.bitmapToBytes(it, 32, true) }
                        ShareManager().share(
                            ShareData(
                                item.shareTo, ShareType.LINK.name,
                                ShareCoterie(coter, thumb = shadeBytes)
                            )
                        )
                    } finally {
                        if (!activity.isFinishing) {
                            Handler(Looper.getMainLooper()).post { activity.showLoading(false) }
                        }
                    }
                }).start()
            } else if (item.shareTo == ShareTo.QQ.name) {
                // These targets share a plain link with no thumbnail. ShareManager gets the
                // activity through a WeakReference, so it does not hold it strongly.
                ShareManager(
                    WeakReference(activity)
                ).share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, ShareCoterie(coter)))
            } else if (item.shareTo == ShareTo.WEIBO.name) {
                ShareManager(
                    WeakReference(activity)
                ).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, ShareCoterie(coter)))
            } else if (item.shareTo == ShareTo.TWITTER.name) {
                ShareManager(
                    WeakReference(activity)
                ).share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, ShareCoterie(coter)))
            } else if (item.shareTo == ShareTo.FACEBOOK.name) {
                ShareManager(
                    WeakReference(activity)
                ).share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, ShareCoterie(coter)))
            } else if (item.shareTo == ShareTo.QR_CODE.name) {
                // The share behavior is recorded first, then the QR code screen opens for this
                // coterie.
                ShareBehaviorHelper.shareBehavior(identifier, 14)
                CoterieQRCodeShareActivity.start(activity, identifier)
            } else if (item.shareTo == ShareTo.COPY_URL.name) {
                ShareBehaviorHelper.shareBehavior(identifier, 15)
                val clipboard =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the space's share URL to the system clipboard, then confirms with a
                // toast.
                clipboard.setText(coter.shareUrl)
                ToastUtils.show(activity, MyApp.instance.getString(R.string.copy_success))
            } else if (item.shareTo == ShareTo.INVITE_FREE.name) {
                // Sent to the WeChat target, using a mini-program type for free question invites,
                // whatever item was tapped.
                ShareManager().share(
                    ShareData(
                        ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name,
                        ShareCoterie(coter)
                    )
                )
            } else if (item.shareTo == ShareTo.GIVE_VIP.name) {
                // The fragment manager comes from a cast of the context, not from findActivity. If
                // that cast fails, the dialog is not shown.
                val supportFragmentManager =
                    (a().context as? AppCompatActivity)?.supportFragmentManager
                supportFragmentManager?.let {
                    // 赠送会员弹窗
                    val dialog = GiveVipDialog.newInstance()
                    // When a choice is made, it becomes a WeChat mini-program VIP invite. The
                    // choice's value sets the membership duration, and its cell sets the give
                    // type.
                    dialog.setOnGiveListener {
                        ShareManager().share(
                            ShareData(
                                ShareTo.WECHAT.name,
                                ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                                ShareCoterie(coter).apply {
                                    inviteVip = true
                                    memberDuration = it.value
                                    giveType = it.cell
                                })
                        )
                    }
                    dialog.show(supportFragmentManager, GiveVipDialog::class.java.simpleName)
                }
            }
        }
    }
}
