/*
 * Collects the settings for a new punch activity in one coterie, shows them as rows in a
 * MoreAdapter list, and sends them to the server when the user presses publish. Cards and other
 * screens report edits through EventBus events. Each @Subscribe handler stores the new value in a
 * string field of this activity and rebuilds the matching row, which it finds by its title text.
 * The publish click reads those fields, builds a PunchRequestModel and passes it to
 * PunchViewModel.addPunch. The callback posts FinishPunchEvent and returns RESULT_OK, with
 * cancelKey telling cancel and publish apart. updatePublishState keeps the publish button disabled
 * until a title exists and, in open areas, a partition has been chosen.
 */
package com.renrorel.coterie.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.millisToDate
import com.renrorel.coterie.extension.parseDate
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.ItemEdit
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.PunchHeightItemTitle
import com.renrorel.coterie.model.PunchRequestModel
import com.renrorel.coterie.model.SettingItemHeightDesc
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.buildRichText
import com.renrorel.coterie.ui.editor.EditorPThemeActivity
import com.renrorel.coterie.ui.editor.DraftManager
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.area.PartitionEvent
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AdminJoinEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowMultiEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowShowInHomeEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AutoTopicEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FillTypeEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.NoteRuleEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDeadlineEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDescEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchTimeEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.TitleTextEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils.log as logD
import com.renrorel.coterie.utils.trackEvent
import com.renrorel.coterie.widget.card.CoterieSettingTitleCard
import com.renrorel.coterie.widget.card.MenuFeedCard
import com.renrorel.coterie.widget.card.PunchHeightDescCard
import com.renrorel.coterie.widget.card.PunchHeightNormalCard
import com.renrorel.coterie.widget.card.PunchHeightTitleCard
import com.renrorel.coterie.widget.card.SettingRightTitleCard
import com.renrorel.coterie.widget.card.SettingSwitchCard
import com.renrorel.coterie.widget.card.ThemeHistoryItemCard
import com.renrorel.coterie.widget.card.TopicPunchEditCard
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_originate_punch.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class OriginatePunchActivity : AppBaseActivity() {

    /**
     * Read lazily from the "identifier" extra and falls back to an empty string. It is the key for
     * every CoterieStore lookup, and each card receives it through the mapOf passed with its
     * RegisterItem.
     */
    private val identifier: String by lazy { intent?.getStringExtra("identifier") ?: "" }//圈子ID
    /**
     * Is false when the coterie is not found in CoterieStore. It decides whether the partition
     * rows are built, which admin-rank title is used, and whether publishing needs a partitionId.
     */
    private val isOpenArea: Boolean by lazy { CoterieStore.getCoterie(identifier)?.isOpenArea ?: false }//开放圈判断
    /**
     * The as? cast yields null when the extra is absent or of another type, and the partition rows
     * then show the choice_area placeholder.
     */
    private val defaultPartition: Partition? by lazy { intent?.getSerializableExtra(IntentKeys.partitionKey) as? Partition }//默认分区
    /**
     * One instance is shared by bindSettingItems, every event handler and itemClickListener, so
     * row positions and titles must stay consistent across all of them.
     */
    private val adapter = com.werb.library.MoreAdapter()//adapter
    /**
     * Scoped to this activity through ViewModelProvider(this).
     */
    private val punchViewModel: PunchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }//打卡vm
    /**
     * Seeded from defaultPartition in onCreate and replaced by partitionEvent. An empty value
     * means no partition is chosen, which blocks publishing only when isOpenArea is true.
     */
    private var partitionId: String = ""//分区id
    private var title: String = "" //名称
    private var description: String? = null //描述
    /**
     * Holds the text from PunchDeadlineEvent. An empty value means no end date, and in that case
     * expiryType is "0".
     */
    private var deadline: String = ""//截止时期
    /**
     * dayStart and dayEnd reach the request only when timeAllDay is "0".
     */
    private var dayStart: String = ""//每天打卡开始时间
    private var dayEnd: String = "" //每天打卡结束时间
    /**
     * The defaults match the initial row texts in bindSettingItems: adminJoin "1" shows
     * admin_rank_join, allowFill "0" shows not_allow, timeAllDay "1" shows all_day_any_time,
     * autoTopic "2" shows some_send_to_topic and expiryType "0" shows long_active.
     */
    private var adminJoin: String = "1" //管理员是否参加
    private var allowMulti: String = "0" //当日多次
    /**
     * Sent only when allowFill is "1". The value "-1" is shown as no_limit.
     */
    private var fillType: String = "-1" //补录
    private var timeAllDay: String = "1"//全天打卡
    private var autoTopic: String = "2"//发表到话题
    private var allowFill: String = "0"//补录
    private var expiryType: String = "0"//打卡活动时间

    /**
     * These five values are copied from NoteRuleEvent. The four per-type values go into the
     * request only while noteRuleEnabled is "1".
     */
    private var noteRuleEnabled: String = "0"//字段rule
    private var noteRuleWord: String = "0"//字段rule
    private var noteRuleImage: String = "0"//字段rule
    private var noteRuleAudio: String = "0"//字段rule
    private var noteRuleVideo: String = "0"//字段rule

    /**
     * Holds the latest CreatePunchThemeEvent, which is handed back to EditorPThemeActivity when
     * the Edit menu item is chosen.
     */
    private var pendingThemeEvent: CreatePunchThemeEvent? = null
    /**
     * Always copied into the request, and reset to an empty string by the Delete menu action.
     */
    private var subjectTitle: String = ""//主题title
    /**
     * Changed only by AllowShowInHomeEvent. The switch that sends that event is added only for
     * open areas.
     */
    private var showInHome = false


    // 编辑主题用到的字段
    private var body: String? = null //主题内容
    /**
     * body, subjectDate and attachment are filled by createPunchThemeEvent and cleared by Delete.
     * Each one goes into the request only when it is non-null.
     */
    private var subjectDate: String? = null //当天日期
    /**
     * Not sent with the request. It only feeds the Subject row built in createPunchThemeEvent.
     */
    private var subjectStatus: String? = null //打卡状态
    private var attachment: UploadAttachmentObject.Companion.Att? = null

    /**
     * A new dialog is built on each click of a theme history row, and itemClickListener dismisses
     * it after any menu choice.
     */
    var actionDialog: ListDialog? = null

    companion object Launcher {
        /**
         * The partition extra is added only when one is given, so defaultPartition stays null
         * otherwise. startActivityForResult lets the caller read cancelKey from the result intent.
         */
        fun start(activity: Activity, identifier: String, requestCode: Int, partition: Partition?) {
            val intent = Intent(activity, OriginatePunchActivity::class.java)
            if (partition != null) {
                intent.putExtra(IntentKeys.partitionKey, partition)
            }
            intent.putExtra("identifier", identifier)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Sets the cancel and publish labels and the coterie space name as subtitle, which is null
     * when the coterie is not found. It then calls updatePublishState, so publish starts disabled
     * while title is still empty.
     */
    private fun bindHeader() {

        midTitle.text = getStringRes(R.string.originate_punch)
        midSubTitle.text = CoterieStore.getCoterie(identifier)?.space?.name

        leftDesc.setVisible(true)
        leftDesc.text = getStringRes(R.string.cancel)

        midDesc.text = getStringRes(R.string.publish)

        updatePublishState()
    }

    /**
     * Builds the rows in a fixed order and passes canClick to the interactive ones. The title
     * strings used here are later passed to findIndexWithTitle by the event handlers, so a title
     * changed here must be changed in the matching handler as well.
     */
    private fun bindSettingItems(canClick: Boolean) {
        //分区打卡
        if (isOpenArea) {
            // The partition rows appear only in open areas, which are also the only case where
            // updatePublishState requires a partition.
            adapter.b(PunchHeightItemTitle(getStringRes(R.string.belong_area), getColorRes(R.color.colorTitleTextLevel2), 13f, 60))
            // Whether or not a default partition exists, the row keeps choice_area as its title
            // argument, which is the key partitionEvent searches for. Only the shown text and its
            // colour change.
            adapter.b(SettingItemHeightDesc(defaultPartition?.name
                    ?: getStringRes(R.string.choice_area), if (defaultPartition != null) getColorRes(R.color.colorTitleTextLevel2) else getColorRes(R.color.colorAssistText), canClick, 16f, getStringRes(R.string.choice_area)))
        }

        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        //活动主题
        adapter.b(PunchHeightItemTitle(getStringRes(R.string.active_title), getColorRes(R.color.colorTitleTextLevel2), 13f, 60))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(ItemEdit(getStringRes(R.string.add_active_title), canClick))
        //活动介绍
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(PunchHeightItemTitle(getStringRes(R.string.active_introduce_choice), getColorRes(R.color.colorTitleTextLevel2), 13f))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        // The row's title argument add_active_introduce is the key punchDescEvent uses to find and
        // rebuild it.
        adapter.b(SettingItemHeightDesc(getStringRes(R.string.add_active_introduce), getColorRes(R.color.colorAssistText), canClick, 16f, getStringRes(R.string.add_active_introduce)))

        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(PunchHeightItemTitle(getStringRes(R.string.punch_rule), getColorRes(R.color.colorTitleTextLevel2), 13f))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))

        //分割线
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        //活动持续时间
        adapter.b(SettingItemRight(getStringRes(R.string.activity_duration), getStringRes(R.string.long_active),  canClick))
        //每日打卡时间
        adapter.b(SettingItemRight(getStringRes(R.string.punch_time), getStringRes(R.string.all_day_any_time), canClick))
        //允许补录打卡
        adapter.b(SettingItemRight(getStringRes(R.string.allow_replenish_punch), getStringRes(R.string.not_allow),  canClick))
        //当日允许多次打卡
        adapter.b(SettingItemSwitch(getStringRes(R.string.allow_punch_times), false,  canClick))

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        //必填笔记
        adapter.b(SettingItemRight(getStringRes(R.string.punch_note_must), getStringRes(R.string.select_choice),  canClick))
        //笔记发表到话题
        adapter.b(SettingItemRight(getStringRes(R.string.punch_note_send_to_topic), getStringRes(R.string.some_send_to_topic),  canClick))

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        // The same isOpenArea choice of string decides the title that adminJoinPunchRankEvent
        // looks up.
        adapter.b(SettingItemRight(getStringRes(if (isOpenArea) R.string.admin_rank else R.string.admin_rank2), getStringRes(R.string.admin_rank_join),  canClick))

        //首页是否显示打卡任务
        if (CoterieStore.getCoterie(identifier)?.isOpenArea == true) {
            adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
            adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
            adapter.b(SettingItemSwitch(getStringRes(R.string.allow_show_punch_at_home), false,  canClick))
        }
        //当日主题
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dpToPx(10f)))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(PunchHeightItemTitle(getString(R.string.day_theme), getColorRes(R.color.colorTitleTextLevel2), 13f))
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        // The select_user_add row is added only when the space theme colour resolves. The Line and
        // bottom-text rows that follow it leave this slot at index size - 3, the index that the
        // delete action and createPunchThemeEvent pass with their rows. Adding rows after it would
        // change that slot.
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()?.let {
            adapter.b(SettingItemTitle(getString(R.string.select_user_add), it, 16f))
        }
        //页面底部文字
        adapter.b(Line(dpToPx(1f), -0, getColorRes(R.color.colorLineBg)))
        adapter.b(SettingItemTitle(getString(R.string.punch_bottom_text), getColorRes(R.color.colorAssistText), 14f))

    }


    /**
     * partitionId is set before bindHeader, so the first updatePublishState call already accounts
     * for a default partition. The RegisterItem entries are handed to the adapter before
     * bindSettingItems supplies the row models.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_originate_punch)
        partitionId = defaultPartition?.id ?: ""
        bindHeader()


        adapter.e()
        //活动名称
        adapter.a(RegisterItem(R.layout.layout_topic_punch_edit, TopicPunchEditCard::class.java))

        adapter.a(RegisterItem(R.layout.layout_punch_height_title, PunchHeightTitleCard::class.java, null, mapOf("identifier" to identifier)))
        // A click on this card opens the theme editor with today's date as the start and the
        // parsed deadline as the end. The editor's result comes back as CreatePunchThemeEvent.
        adapter.a(RegisterItem(R.layout.layout_coterie_setting_title, CoterieSettingTitleCard::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // millisToDate formats the current time. parseDate receives deadline, which stays
                // empty while the activity is long-running.
                val event = TypeEditorExtModel(null, null, null, null, null, millisToDate(System.currentTimeMillis()), parseDate(deadline))
                EditorPThemeActivity.start(this@OriginatePunchActivity, null, event, CoterieStore.getCoterie(identifier)?.space)
            }
        }, mapOf("identifier" to identifier)))
        adapter.a(RegisterItem(R.layout.layout_punch_height_normal, PunchHeightDescCard::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(RegisterItem(R.layout.layout_punch_height_normal, PunchHeightNormalCard::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(RegisterItem(R.layout.layout_coterie_setting_right_title_no_elipsize2, SettingRightTitleCard::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(RegisterItem(R.layout.layout_coterie_setting_switch, SettingSwitchCard::class.java, null, mapOf("identifier" to identifier)))
        //当日主题
        adapter.a(RegisterItem(R.layout.layout_view_theme_history_item_in_originzal, ThemeHistoryItemCard::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                if (CoterieStore.getCoterie(identifier)?.me?.role == UserRole.member) {
                    actionDialog = ListDialog.newInstance().apply {
                        adapter.a(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, itemClickListener))
                        adapter = adapter.apply {
                            b(Menu(getStringRes(R.string.report), getColorRes(R.color.colorAccent)))
                        }
                        adapter.apply {
                            b(Menu(getStringRes(R.string.cancel), getColorRes(R.color.color_758C94)))
                        }
                    }
                } else {
                    actionDialog = ListDialog.newInstance().apply {
                        adapter.a(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, itemClickListener))
                        adapter = adapter.apply {
                            b(Menu(getStringRes(R.string.edit)))
                            b(Menu(getStringRes(R.string.delete), getColorRes(R.color.colorAccent)))
                        }
                        adapter.apply {
                            b(Menu(getStringRes(R.string.cancel), getColorRes(R.color.color_758C94)))
                        }
                    }
                }
                // The dialog is shown with the fragment tag "dialog".
                actionDialog?.show(supportFragmentManager, "dialog")
            }
        }, mapOf("identifier" to identifier)))

        adapter.a(recyclerView)

        // The event is recorded under PunchSettingActivity's event key with an empty value.
        trackEvent(this@OriginatePunchActivity, PunchSettingActivity.eventKey, "")

        bindSettingItems(true)

        // Cancel also returns RESULT_OK, but sets cancelKey to true, so the caller has to check
        // that extra to tell cancel from publish.
        leftDesc.setOnClickListener {
            intent.putExtra(IntentKeys.cancelKey, true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // The constructor fields are always sent. Each conditional field below is set only when
        // its controlling flag selects it, so values left over from an earlier choice stay out of
        // the request.
        midDesc.setOnClickListener {
            val punchRB = PunchRequestModel(identifier, allowFill, allowMulti, autoTopic, timeAllDay, expiryType, noteRuleEnabled, adminJoin, title)
            // Example: after "08:00" and "20:00" were chosen, timeAllDay is "0" and both times are
            // sent. If either time was empty, neither is sent.
            if (timeAllDay == "0") {
                punchRB.dayStart = dayStart
                punchRB.dayEnd = dayEnd
            }
            // expiryType is "1" only when a non-empty deadline arrived. That text is converted by
            // parseDate here.
            if (expiryType == "1") {
                punchRB.expiryEnd = parseDate(deadline)
            }
            if (allowFill == "1") {
                punchRB.fillType = fillType
            }
            // noteRuleEvent forces this flag to "0" when no per-type rule is set, so the four
            // values are then left out of the request.
            if (noteRuleEnabled == "1") {
                punchRB.noteRuleWord = noteRuleWord
                punchRB.noteRuleImage = noteRuleImage
                punchRB.noteRuleAudio = noteRuleAudio
                punchRB.noteRuleVideo = noteRuleVideo
            }
            description?.let { punchRB.description = it }
            body?.let { punchRB.body = it }
            subjectDate?.let { punchRB.subjectDate = it }
            attachment?.let { punchRB.attachments = it }
            // These three fields are always set. partition_id may be an empty string when the
            // coterie is not an open area.
            punchRB.subjectTitle = this.subjectTitle
            punchRB.partition_id = this.partitionId
            punchRB.showInHome = this.showInHome

            // The callback posts FinishPunchEvent for this coterie, sets cancelKey to false and
            // finishes with RESULT_OK.
            punchViewModel.addPunch(identifier, punchRB) {
                logD("add punch success ~")
                EventBus.getDefault().post(FinishPunchEvent(identifier))
                intent.putExtra(IntentKeys.cancelKey, false)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

    }

    /**
     * Defined as a property, so it exists before onCreate passes it to the dialog's MenuFeedCard.
     * It picks the branch by comparing the tapped Menu's title with the string resources the
     * dialog was built from, and every branch ends by dismissing the dialog.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when ((view.tag as Menu).title) {
                getStringRes(R.string.edit) -> {
                    //修改主题内容
                    val event = TypeEditorExtModel(null, null, null,
                            null, subjectTitle,
                            subjectDate, null)
                    EditorPThemeActivity.start(this@OriginatePunchActivity, pendingThemeEvent, event, CoterieStore.getCoterie(identifier)?.space)
                }
                getStringRes(R.string.delete) -> {
                    //删除主题内容选择框
                    body = null
                    subjectDate = null
                    attachment = null
                    subjectTitle = ""
                    CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()?.let {
                        adapter.b(adapter.a().size - 3, SettingItemTitle(getString(R.string.select_user_add), it, 16f))

                    }
                }
                // Cancel does nothing beyond the dismiss below.
                getStringRes(R.string.cancel) -> {

                }
            }
            actionDialog?.dismiss()
        }
    }


    /**--------------Function ---------------**/

    //判断是否可以发布
    private fun updatePublishState(): Boolean {
        // Publishing needs a trimmed title that is not empty, plus a partition in open areas. For
        // example, title "  " disables publish. Title "Run" with an empty partitionId disables it
        // in an open area and enables it elsewhere. A disabled button is dimmed to alpha 0.6.
        return if (title.trim().isNotEmpty() && (this.partitionId.isNotEmpty() || !isOpenArea)) {
            midDesc.alpha = 1f
            midDesc.isEnabled = true
            true
        } else {
            midDesc.alpha = 0.6f
            midDesc.isEnabled = false
            false
        }
    }

    /**--------------EventBus ---------------**/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun partitionEvent(event: PartitionEvent) {
        // An event with a null partition changes nothing.
        event.partition?.let {
            this.partitionId = it.id
            // The row keeps choice_area as its title after the partition name replaces the shown
            // text, so later events can still find it.
            val index = findIndexWithTitle(adapter, getStringRes(R.string.choice_area))
            adapter.b(index, SettingItemHeightDesc(it.name.orEmpty(), getColorRes(R.color.color_4A4A4A), textSize = 16f, title = getStringRes(R.string.choice_area)))
            updatePublishState()
        }
    }

    //活动名称
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun titleTextEvent(event: TitleTextEvent) {
        // Only the field is stored, with no row rebuilt here. Publish is re-evaluated on every
        // keystroke event.
        logD("event.title = ${event.title}")
        this.title = event.title
        updatePublishState()
    }

    //活动介绍
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDescEvent(event: PunchDescEvent) {
        logD(event.desc)
        description = event.desc
        // Finds the introduction row by the add_active_introduce title it was built with in
        // bindSettingItems.
        val index = findIndexWithTitle(adapter, getStringRes(R.string.add_active_introduce))
        logD("index = $index")
        adapter.b(index, SettingItemHeightDesc(event.desc, getColorRes(R.color.color_4A4A4A), textSize = 16f, title = getStringRes(R.string.add_active_introduce)))
    }

    //活动持续时间
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDeadlineEvent(event: PunchDeadlineEvent) {
        this.deadline = event.deadline
        // An empty deadline means the activity is long-running, so expiryType becomes "0" and the
        // row shows long_active. Any other text sets "1" and is shown as it is.
        expiryType = if (event.deadline == "") "0" else "1"
        val index = findIndexWithTitle(adapter, getStringRes(R.string.activity_duration))
        if (expiryType == "0") {
            adapter.b(index, SettingItemRight(getStringRes(R.string.activity_duration), getStringRes(R.string.long_active)))
        } else {
            adapter.b(index, SettingItemRight(getStringRes(R.string.activity_duration), deadline))
        }

        logD("punchDeadline = ${event.deadline}")
        logD("expiryType = $expiryType")

    }

    //打卡时间
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchTimeParaEvent(event: PunchTimeEvent) {
        logD("event.start : event.end = " + event.start + " : " + event.end)
        this.dayStart = event.start
        this.dayEnd = event.end
        // Both times must be non-empty to leave the all-day mode. For example, start "08:00" with
        // end "" keeps timeAllDay "1", and publish then omits both times even though dayStart was
        // stored.
        timeAllDay = if (event.start.isNotEmpty() && event.end.isNotEmpty()) "0" else "1"
        val index = findIndexWithTitle(adapter, getStringRes(R.string.punch_time))
        if (timeAllDay == "0") {
            // Shows the window as start and end joined by a hyphen, for example "08:00-20:00".
            adapter.b(index, SettingItemRight(getStringRes(R.string.punch_time), "$dayStart-$dayEnd"))
        } else {
            adapter.b(index, SettingItemRight(getStringRes(R.string.punch_time), getStringRes(R.string.all_day_any_time)))
        }
    }

    //设定补录
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun fillTypeEvent(event: FillTypeEvent) {
        logD("fillType = " + event.fillType + " allowFill = " + event.allowFill)
        this.allowFill = event.allowFill
        this.fillType = event.fillType
        val index = findIndexWithTitle(adapter, getStringRes(R.string.allow_replenish_punch))
        // While filling is allowed, a fillType containing "Week" drops its first five characters
        // and one containing "Month" drops its first six, and the rest is formatted into
        // times_week or times_month. "-1" shows no_limit. Any other value leaves the row
        // unchanged.
        if (allowFill == "1") {
            if (fillType.contains("Week")) {
                adapter.b(index, SettingItemRight(getStringRes(R.string.allow_replenish_punch), String.format(getStringRes(R.string.times_week), fillType.substring(5))))
            } else if (fillType.contains("Month")) {
                adapter.b(index, SettingItemRight(getStringRes(R.string.allow_replenish_punch), String.format(getStringRes(R.string.times_month), fillType.substring(6))))
            } else if (fillType == "-1") {
                adapter.b(index, SettingItemRight(getStringRes(R.string.allow_replenish_punch), getStringRes(R.string.no_limit)))
            }
        } else {
            adapter.b(index, SettingItemRight(getStringRes(R.string.allow_replenish_punch), getStringRes(R.string.not_allow)))
        }
    }

    //当天多次打卡
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun allowMultiEvent(event: AllowMultiEvent) {
        logD("allowMulti = " + event.allowMulti)
        // No row is rebuilt, because the switch card itself shows the state. The value only
        // reaches the request at publish.
        this.allowMulti = event.allowMulti
    }

    //打卡是否显示于首页
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun allowShowInHomeEvent(event: AllowShowInHomeEvent) {
        logD(" allowShowInHome = " + event.allowShowInHome)
        // Like allowMulti, this value is only stored for publish.
        this.showInHome = event.allowShowInHome
    }

    //必填笔记rule
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRuleEvent(event: NoteRuleEvent) {
        // All five values are stored first. The summary built below may still turn noteRuleEnabled
        // off.
        this.noteRuleEnabled = event.noteRuleEnabled
        this.noteRuleWord = event.noteRuleWord
        this.noteRuleImage = event.noteRuleImage
        this.noteRuleAudio = event.noteRuleAudio
        this.noteRuleVideo = event.noteRuleVideo
        val type = StringBuilder()
        logD("noteRuleWord = $noteRuleWord noteRuleImage = $noteRuleImage noteRuleAudio = $noteRuleAudio noteRuleVideo = $noteRuleVideo")

        // Each rule whose value is not "0" adds its own text, and the word value is formatted into
        // must_text_format. For example, word "50" with image "1" gives the word text followed by
        // must_pic.
        if (event.noteRuleWord != "0") {
            type.append(String.format(getStringRes(R.string.must_text_format), event.noteRuleWord))
        }
        if (event.noteRuleImage != "0") {
            type.append(getStringRes(R.string.must_pic))
        }
        if (event.noteRuleAudio != "0") {
            type.append(getStringRes(R.string.must_audio))
        }
        if (event.noteRuleVideo != "0") {
            type.append(getStringRes(R.string.must_video))
        }
        // When no rule adds text, the rules are disabled even if the event said "1". The row then
        // shows select_choice and publish omits the four rule values.
        if (type.isEmpty()) {
            noteRuleEnabled = "0"
        }
        val index = findIndexWithTitle(adapter, getStringRes(R.string.punch_note_must))
        if (noteRuleEnabled == "1") {
            adapter.b(index, SettingItemRight(getStringRes(R.string.punch_note_must), type.toString()))
        } else {
            adapter.b(index, SettingItemRight(getStringRes(R.string.punch_note_must), getStringRes(R.string.select_choice)))
        }
    }

    //笔记发表到话题
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun autoTopicEvent(event: AutoTopicEvent) {
        logD("autoTopic = " + event.autoTopic)
        this.autoTopic = event.autoTopic

        val index = findIndexWithTitle(adapter, getStringRes(R.string.punch_note_send_to_topic))
        // "0", "1" and "2" map to no_send, all_send and some_send. Any other value is stored but
        // leaves the row unchanged.
        when (autoTopic) {
            "0" -> adapter.b(index, SettingItemRight(getStringRes(R.string.punch_note_send_to_topic), getStringRes(R.string.no_send_to_topic)))
            "1" -> adapter.b(index, SettingItemRight(getStringRes(R.string.punch_note_send_to_topic), getStringRes(R.string.all_send_to_topic)))
            "2" -> adapter.b(index, SettingItemRight(getStringRes(R.string.punch_note_send_to_topic), getStringRes(R.string.some_send_to_topic)))
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adminJoinPunchRankEvent(event: AdminJoinEvent) {
        logD("ownerJoin = " + event.ownerJoin)
        this.adminJoin = event.ownerJoin
        // The row is looked up by its title, which here depends on whether the coterie is an open area.
        // The title text must equal the one bindSettingItems used for that row, or the index
        // lookup misses it.
        val value = getStringRes(if (isOpenArea) R.string.admin_rank else R.string.admin_rank2)
        val index = findIndexWithTitle(adapter, value)
        // Only "0" shows admin_rank_not. Any other value shows admin_rank_join.
        if (adminJoin == "0") {
            adapter.b(index, SettingItemRight(value, getStringRes(R.string.admin_rank_not)))
        } else {
            adapter.b(index, SettingItemRight(value, getStringRes(R.string.admin_rank_join)))
        }
    }

    //创建当天打卡主题返回
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun createPunchThemeEvent(event: CreatePunchThemeEvent) {//当日话题展示的事件

        // Every field is overwritten from the event, including with nulls, but subjectTitle is
        // replaced only when the event carries one.
        this.pendingThemeEvent = event
        this.body = event.body
        this.subjectDate = event.subjectDate
        this.subjectStatus = event.subjectStatus
        this.attachment = event.attachment
        event.subjectTitle?.let { this.subjectTitle = it }

        // A theme row is built only when both body and date are present. Otherwise the fields are
        // stored and the list is left as it was.
        if (this.body != null && this.subjectDate != null) {
            val space = Subject("", "")
            // subjectStatus must be numeric text here, because toInt throws a
            // NumberFormatException for anything else.
            this.subjectStatus?.let { space.subjectStatus = it.toInt() }
            this.subjectDate?.let { space.subjectDate = it }
            event.body?.let {
                // The parse result is used by position: element 0, when it is a String, becomes
                // the rich text in the coterie theme colour, and element 1, when it is a
                // ParsedLink, becomes the link. An empty result leaves both unset.
                val tmp = DraftManager.parse(it)
                if (tmp.isNotEmpty()) {
                    // Falls back to colorAccent when the coterie or its theme colour is missing.
                    val coterieColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: getColorRes(R.color.colorAccent)
                    space.themeSpannableString = buildRichText(identifier, tmp[0] as? String, coterieColor)
                    // 处理 parsedLink
                    var parsedLink: ParsedLink? = null
                    if (tmp.size > 1 && tmp[1] is ParsedLink) {
                        parsedLink = tmp[1] as ParsedLink
                    }
                    space.parsed_link = parsedLink
                }
            }
            space.subjectTitle = this.subjectTitle

            space.subjectStatus = 0
            space.subjectAttachments = DraftManager.toAttachments(event.attachment)

            // Passed at the same size - 3 theme slot that bindSettingItems and the Delete action
            // use.
            adapter.b(adapter.a().size - 3, space)
        }
        // The file at event.path is deleted after handling, whether or not a row was built.
        val file = File(event.path)
        if (file.exists()) {
            file.delete()
        }
    }
}
