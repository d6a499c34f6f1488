/*
 * Shows and edits the settings of one punch activity in a coterie. onCreate reads the identifier
 * and SpaceActivity from the intent, registers the item types and starts loadPunchSetting. That
 * method fetches the punch, copies it into the string fields through applyPunchSetting, checks the
 * user's permissions and then calls buildItems to build every entry from those fields. Later edits
 * arrive as EventBus events from the editor screens; each handler updates its field and hands a
 * new entry for the index it finds by title. The toolbar menu, shown only with the finish
 * permission, opens the finish/restart dialog handled by the helper callbacks.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.AppEvents
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible as toVisible
import com.renrorel.coterie.model.DescNoLimit
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.PunchHeightItemTitle
import com.renrorel.coterie.model.PunchRequestModel
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.model.SettingPunchItemSwitch
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.bindLife
import com.renrorel.coterie.network.errorTransformer
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.network.req.SpaceActivityRequest
import com.renrorel.coterie.network.schedulerTransformer
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.PunchNameActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchDescriptionActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AdminJoinEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowMultiEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.AutoTopicEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FillTypeEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.NoteRuleEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDeadlineEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDescEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchTimeEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.TitleTextEvent
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.DescNoLimitViewHolder
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.PunchDescriptionViewHolder
import com.renrorel.coterie.widget.card.PunchHeightTitleHolder
import com.renrorel.coterie.widget.card.PunchSettingViewHolder
import com.renrorel.coterie.widget.card.SettingItemHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.link.RegisterItem

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_punch_setting.*

import com.renrorel.coterie.AppEvents as EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps the punch settings as server-style strings, mostly "0"/"1" flags, which buildItems maps to
 * display text.
 */
class PunchSettingActivity : AppBaseActivity() {

    /**
     * Set in onCreate before any list is built; buildItems and adminJoinPunchRankEvent read it,
     * and the latter uses it as the key to find the owner-ranking entry.
     */
    private lateinit var rankText: String
    /**
     * Kept so DialogItemClickListener can dismiss it; a new dialog replaces it on each menu tap.
     */
    internal var listDialog: ListDialog? = null
    private var description = ""
    private var expiryType = "0"
    /**
     * expiryEnd, dayStart, dayEnd, fillType, description and noticeTime keep these defaults when
     * the server returns null for them, because applyPunchSetting only copies non-null values.
     */
    private var expiryEnd = ""
    /**
     * "0" means a fixed window shown as dayStart-dayEnd; any other value is shown as all day.
     */
    private var dakaTimeType = "0"
    private var dayStart = ""
    private var dayEnd = ""
    private var allowFill = "0" // 是否允许补打卡
    /**
     * buildItems handles "-1" and values containing Week or Month.
     */
    private var fillType = "-1" // 补打卡次数限制
    private var allowMulti = "0" // 是否允许一日多次打卡
    private var requiredNote = "0" // 是否必须填写笔记
    /**
     * Each noteRule value other than "0" adds one requirement to the note-rule text; the word
     * value is also formatted into that text.
     */
    private var noteRuleWord = "0"
    private var noteRuleImage = "0"
    private var noteRuleAudio = "0"
    private var noteRuleVideo = "0"
    private var autoTopic = "2" // 是否自动转为话题
    private var ownerJoin = "1" // 管理员是否加入打卡排行

    private var title = ""
    private var noticeTime = ""
    /**
     * Filled in applyPunchSetting and read by buildItems.
     */
    private val noteRuleBuilder = StringBuilder()
    private val adapter = com.werb.library.MoreAdapter()
    /**
     * Written by applyPunchSetting, FinishConfirmCallback and RestartSuccessCallback. It picks
     * finish or restart in the menu dialog and decides which rule section buildItems builds.
     */
    internal var status = true // 打卡是否进行中
    internal var finishTopic: Topic? = null // 打卡结束赠送的话题
    private var defaultRule = 1 // 积分规则是否默认
    private var notice: String? = null // 提醒我按时打卡
    /**
     * Null when the extra is missing or of another type. In that case no settings are loaded and
     * fillTypeEvent makes no server call.
     */
    internal val spaceActivity by lazy {
        intent.getSerializableExtra(spaceActivityKey) as? SpaceActivity
    }
    /**
     * Present only when startActivity was given a topic; RestartSuccessCallback posts it after a
     * reset.
     */
    internal val restartPunchTopic by lazy {
        intent.getSerializableExtra(topicKey) as? Topic
    }
    /**
     * Falls back to an empty string when the intent has no identifier.
     */
    internal val identifier by lazy {
        intent.getStringExtra(IntentKeys.identifier) ?: ""
    }
    private var showInHome = false

    /**
     * Builds a fresh ListDialog on every menu tap. The first entry is finish, in the accent
     * colour, while the punch runs, and restart once it has ended; cancel follows. These labels
     * must stay identical to the strings DialogItemClickListener compares against, or taps on them
     * do nothing.
     */
    private fun showListDialog() {
        listDialog = ListDialog.newInstance().apply {
            adapter.a(RegisterItem(
                R.layout.layout_menu_feed,
                MenuViewHolder::class.java,
                DialogItemClickListener(this@PunchSettingActivity)
            ))
            if (status)
                adapter.b(
                    MenuItem2(
                        getStringRes(R.string.punch_setting_finish),
                        color = getColorRes(R.color.colorAccent)
                    )
                )
            else{
                adapter.b(
                    MenuItem2(
                        getStringRes(R.string.punch_setting_restart)
                    )
                )
            }

            setMenuAdapter(adapter)

            adapter.b(
                MenuItem2(
                    getStringRes(R.string.cancel),
                    color = getColorRes(R.color.color_758C94)
                )
            )
        }

        listDialog?.show(supportFragmentManager, "dialog")
    }

    /**
     * Opens the confirmation before a punch is finished. The AskDialog itself is handed to
     * FinishConfirmCallback so the callback can dismiss it before calling the server.
     */
    internal fun showFinishConfirmDialog() {
        supportFragmentManager.let {
            val askDialog = AskDialog.newInstance().apply {
                title = getStringRes(R.string.punch_setting_finish)
                content = getStringRes(R.string.punch_setting_finish_ask)
                positive(action = FinishConfirmCallback(this, this@PunchSettingActivity))
            }

            askDialog.show(it, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Created through ViewModelProvider with this activity as owner, so the helper callbacks and
     * this screen share one PunchViewModel.
     */
    internal val punchViewModel by lazy {
        ViewModelProvider(this)[PunchViewModel::class.java]
    }

    /**
     * Runs only when the SpaceActivity has an id and the coterie is already in CoterieStore;
     * otherwise buildItems is never called from here. It fetches the punch and applies it to the
     * fields. Then, on the io scheduler, it checks the punch_setting and create_daka permissions,
     * passing the area only for open-area coteries, and builds the list on the main thread.
     */
    private fun loadPunchSetting(spaceActivity: SpaceActivity) {
        spaceActivity.id?.let { id ->
            LogUtils.putPreference(this, activityIdKey, id)
            val coterieDetailResponse = CoterieStore.getCoterie(identifier)
            coterieDetailResponse?.let { coterie ->
                SpaceActivityRequest.getPunch(identifier, spaceActivity.id)
                    .compose(schedulerTransformer())
                    .compose(errorTransformer(identifier, true))
                    .doOnNext {
                        // The fields must be filled before the permission step, because the
                        // subscriber's buildItems reads them and status.
                        applyPunchSetting(it)
                    }
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMap { CoterieRequests.checkPermissions(identifier,
                                            if(coterie.isOpenArea) spaceActivity.area else null,
                                            arrayOf(Permissions.fromKey("punch_setting"), Permissions.create_daka.name)).compose(
                                                errorTransformer(identifier)) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The finish/restart menu appears only for users holding
                        // punch_card_finished.
                        setMenuEnabled(it.permissions.contains(Permissions.punch_card_finished.name))
                        // Entries are editable only when the user may create punches and the punch
                        // is still running. For example, a running punch viewed without
                        // create_daka is shown read-only.
                        buildItems(it.permissions.contains(Permissions.create_daka.name) && status)
                    }, {
                        // Only a no_permission server error is handled. With a detail payload a
                        // NoPermissionRunnable runs on the main handler after 200 ms; otherwise a
                        // PunchErrorEvent with the message is posted. This subscriber does nothing
                        // for other errors.
                        if (it is ServerThrowable && it.response.error.code == "no_permission") {
                            it.response.error.message_detail?.let { data ->
                                AppEvents.mainHandler().postDelayed(NoPermissionRunnable(data), 200L)
                            } ?: EventBus.getDefault().post(PunchErrorEvent(it.response.error.message))

                            // finish() also posts a FinishPunchEvent here, with a null topic.
                            finish()
                        }
                    }).bindLife(this)
            }
        }
    }

    /**
     * Copies the server model into the fields that buildItems renders, then derives the note-rule
     * text. For instance, noteRuleWord "50" with image, audio and video all "0" yields only the
     * must_text_format text filled with 50. If all four are "0" the text stays empty and
     * requiredNote is forced to "0", so an empty rule is never shown as required.
     */
    private fun applyPunchSetting(punchRequestModel: PunchRequestModel) {
        LogUtils.log("getPunchSetting success !")
        LogUtils.log(punchRequestModel.toString())

        title = punchRequestModel.title
        punchRequestModel.description?.let {
            description = it
        }

        expiryType = punchRequestModel.expiryType
        punchRequestModel.expiryEnd?.let {
            // expiryEnd is kept in the display form returned by formatDate.
            expiryEnd = formatDate(it)
        }

        dakaTimeType = punchRequestModel.dakaTimeType
        punchRequestModel.dayStart?.let {
            dayStart = it
        }

        punchRequestModel.dayEnd?.let {
            dayEnd = it
        }

        allowFill = punchRequestModel.allowFill
        punchRequestModel.fillType?.let {
            fillType = it
        }

        allowMulti = punchRequestModel.allowMulti

        requiredNote = punchRequestModel.requiredNote
        noteRuleWord = punchRequestModel.noteRuleWord
        noteRuleImage = punchRequestModel.noteRuleImage
        noteRuleAudio = punchRequestModel.noteRuleAudio
        noteRuleVideo = punchRequestModel.noteRuleVideo

        autoTopic = punchRequestModel.autoTopic

        ownerJoin = punchRequestModel.ownerJoin

        if (noteRuleWord != "0") {
            val wordCount = String.format(getStringRes(R.string.must_text_format), noteRuleWord)
            noteRuleBuilder.append(wordCount)
        }

        if (noteRuleImage != "0") {
            val imageCount = getStringRes(R.string.must_pic)
            noteRuleBuilder.append(imageCount)
        }

        if (noteRuleAudio != "0") {
            val audioCount = getStringRes(R.string.must_audio)
            noteRuleBuilder.append(audioCount)
        }

        if (noteRuleVideo != "0") {
            val videoCount = getStringRes(R.string.must_video)
            noteRuleBuilder.append(videoCount)
        }

        if (noteRuleBuilder.isEmpty()) {
            requiredNote = "0"
        }

        notice = punchRequestModel.notice
        punchRequestModel.noticeTime?.let {
            noticeTime = it
        }
        // Any non-zero status counts as running.
        status = punchRequestModel.status != 0
        defaultRule = punchRequestModel.defaultRule

        showInHome = punchRequestModel.showInHome
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_setting)


        // initToolbar uses the synthetic toolbar views, so the layout must be set first.
        initToolbar()

        // Uses admin_rank when the SpaceActivity has an area and admin_rank2 otherwise. It must be
        // assigned before buildItems first runs, because rankText is lateinit.
        rankText = spaceActivity?.area?.let { getStringRes(R.string.admin_rank) }
            ?: getStringRes(R.string.admin_rank2)
        // Skipped when no SpaceActivity came with the intent.
        spaceActivity?.let { loadPunchSetting(it) }

        adapter.e()

        adapter.a(
            RegisterItem(
                R.layout.layout_punch_height_title, PunchHeightTitleHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_setting_title, SettingTitleViewHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )

        // The title and description entries share this holder, so the click handler tells them
        // apart by position.
        adapter.a(
            RegisterItem(
                R.layout.layout_punch_height_normal, PunchDescriptionViewHolder::class.java,
                object : com.werb.library.action.MoreClickListener() {
                    override fun onItemClick(view: View, position: Int) {

                        // Editing is refused with a toast while the coterie's space is blocked.
                        CoterieStore.getCoterie(identifier)?.let {
                            it.space?.let {
                                if (it.blocked) {
                                    ToastUtils.show(this@PunchSettingActivity, getStringRes(R.string.try_after_unblocked))
                                    return
                                }
                            }
                        }

                        //打卡名称
                        val activeTitleIndex = findIndexWithTitle(this@PunchSettingActivity.adapter, getStringRes(R.string.active_title)) + 1

                        // buildItems builds the title entry immediately after the active_title
                        // header, hence the +1 in the index above. Any other entry of this type
                        // opens the description editor with the current text.
                        if(position == activeTitleIndex){
                            PunchNameActivity.startActivity(this@PunchSettingActivity, identifier, title)
                        }else {
                            PunchDescriptionActivity.start(
                                this@PunchSettingActivity,
                                identifier,
                                description
                            )
                        }
                    }
                }
            )
        )

        adapter.a(DescNoLimitViewHolder::class.java)
        // The activity id falls back to an empty string when the SpaceActivity or its id is
        // missing.
        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_setting_right_title_no_elipsize2, SettingItemHolder::class.java,
                injectValueMap = mapOf("activityId" to (spaceActivity?.id ?: ""),
                    "fm" to this.supportFragmentManager, "identifier" to identifier)
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_punch_notice_switch, PunchSettingViewHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_setting_switch, SettingSwitchHolder::class.java,
                injectValueMap = mapOf("identifier" to identifier)
            )
        )
        adapter.a(recyclerView)
    }

    /**
     * Rebuilds every entry from the fields in a fixed order; the title lookups in the event
     * handlers and the +1 after the active_title header depend on that order. The status parameter
     * only decides whether entries are editable, while the status field decides which rule section
     * is built, so a read-only list of a running punch still shows the reminder section. It is
     * called after loading, after finishing and after restarting.
     */
    internal fun buildItems(status: Boolean) {
        adapter.c()

        adapter.b(
            PunchHeightItemTitle(
                title = getStringRes(R.string.active_info),
                color = getColorRes(R.color.colorSettingText),
                size = 13f,
                height = 60
            )
        )
        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))
        adapter.b(SettingItemTitle(getStringRes(R.string.active_title), getColorRes(R.color.colorTitleTextLevel1), 17f))
        // An editable list gets a SettingItemNormal for the title; an ended or read-only one gets
        // a DescNoLimit.
        if (status) adapter.b(SettingItemNormal(title, isEnabled = status)) else adapter.b(DescNoLimit(title))
        adapter.b(SettingItemTitle(getStringRes(R.string.active_introduce), getColorRes(R.color.colorTitleTextLevel1), 17f))
        if (status) adapter.b(SettingItemNormal(description, isEnabled = status)) else adapter.b(DescNoLimit(description))

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))
        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))

        // Uses the field, not the parameter: the reminder section appears whenever the punch is
        // running.
        if (this.status) {
            adapter.b(
                PunchHeightItemTitle(
                    title = getStringRes(R.string.notice_rule),
                    color = getColorRes(R.color.colorSettingText),
                    size = 13f
                )
            )

            adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))

            // The reminder switch is on only when notice is exactly "1"; a null notice counts as
            // off.
            adapter.b(SettingPunchItemSwitch(
                title = getStringRes(R.string.punch_notice),
                notice = notice == "1",
                time = noticeTime
            ))

            adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))

            val punchNoticeText = getString(R.string.punch_notice_text)

            adapter.b(SettingItemTitle(punchNoticeText, getColorRes(R.color.colorAssistText), 14f))

            adapter.b(
                PunchHeightItemTitle(
                    title = getStringRes(R.string.punch_rule),
                    color = getColorRes(R.color.colorSettingText),
                    size = 13f,
                    height = 60
                )
            )

        } else {

            when {
                // Anyone who is not a plain member sees the finished-rule header, including users
                // whose coterie or role is unknown.
                CoterieStore.getCoterie(identifier)?.me?.role != UserRole.member ->
                    adapter.b(
                        PunchHeightItemTitle(
                            title = getStringRes(R.string.punch_rule_finish),
                            color = getColorRes(R.color.colorSettingText),
                            size = 13f,
                            height = 60
                        )
                    )
                else -> adapter.b(
                    PunchHeightItemTitle(
                        title = getStringRes(R.string.punch_rule),
                        color = getColorRes(R.color.colorSettingText),
                        size = 13f,
                        height = 60
                    )
                )
            }
        }

        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))

        // "0" shows long_active; any other type shows the formatted expiryEnd.
        if (expiryType == "0")
            adapter.b(
                SettingItemRight(
                    getStringRes(R.string.activity_duration),
                    getStringRes(R.string.long_active),
                    status
                )
            )
        else
            adapter.b(
                SettingItemRight(
                    getStringRes(R.string.activity_duration),
                    expiryEnd,
                    status
                )
            )

        // Example: dayStart 08:00 and dayEnd 22:00 give 08:00-22:00.
        if (dakaTimeType == "0")
            adapter.b(
                SettingItemRight(
                    getStringRes(R.string.punch_time),
                    "$dayStart-$dayEnd",
                    status
                )
            )
        else
            adapter.b(
                SettingItemRight(
                    getStringRes(R.string.punch_time),
                    getStringRes(R.string.all_day_any_time),
                    status
                )
            )

        if (allowFill == "1") {
            // The count shown is fillType with its first five characters dropped, or six for
            // Month. With allowFill "1" and a fillType that matches none of the three forms, no
            // replenish entry is built.
            if (fillType.contains("Week")) adapter.b(
                SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    String.format(getStringRes(R.string.times_week), fillType.substring(5)), status
                )
            )
            else if (fillType.contains("Month")) adapter.b(
                SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    String.format(getStringRes(R.string.times_month), fillType.substring(6)), status
                )
            ) else if (fillType == "-1") adapter.b(
                SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    getStringRes(R.string.no_limit),
                    status
                )
            )
        } else {
            adapter.b(
                SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    getStringRes(R.string.not_allow),
                    status
                )
            )
        }

        // The multi-punch switch is on only for "1".
        adapter.b(SettingItemSwitch(getStringRes(R.string.allow_punch_times), allowMulti == "1", status))

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))
        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))

        // Shows the text collected in applyPunchSetting when notes are required, otherwise
        // select_choice.
        if (requiredNote == "1") adapter.b(
            SettingItemRight(
                getStringRes(R.string.punch_note_must),
                noteRuleBuilder.toString(),
                status
            )
        )
        else adapter.b(
            SettingItemRight(
                getStringRes(R.string.punch_note_must),
                getStringRes(R.string.select_choice),
                status
            )
        )

        // A value other than "0", "1" or "2" builds no send-to-topic entry.
        when (autoTopic) {
            "0" -> adapter.b(
                SettingItemRight(
                    getStringRes(R.string.punch_note_send_to_topic),
                    getStringRes(R.string.no_send_to_topic),
                    status
                )
            )
            "1" -> adapter.b(
                SettingItemRight(
                    getStringRes(R.string.punch_note_send_to_topic),
                    getStringRes(R.string.all_send_to_topic),
                    status
                )
            )
            "2" -> adapter.b(
                SettingItemRight(
                    getStringRes(R.string.punch_note_send_to_topic),
                    getStringRes(R.string.some_send_to_topic),
                    status
                )
            )
        }

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))
        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))

        // Only "0" means the owner is excluded; any other value shows as joined.
        if (ownerJoin == "0") adapter.b(
            SettingItemRight(
                rankText,
                getStringRes(R.string.admin_rank_not), status)
        )
        else adapter.b(
            SettingItemRight(
                rankText,
                getStringRes(R.string.admin_rank_join), status)
        )

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))
        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))
        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))

        // Passes true instead of status, so the score-rule entry keeps that flag even after the
        // punch ends.
        adapter.b(SettingItemRight(
            getStringRes(R.string.punch_score_rule),
            getStringRes(if (defaultRule == 1) R.string.default_score_rule else R.string.custom_score_rule), true))

        // The show-in-home switch exists only for open-area coteries.
        if(CoterieStore.getCoterie(identifier)?.isOpenArea == true){
            adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))
            adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))

            adapter.b(SettingItemSwitch(
                getStringRes(R.string.allow_show_punch_at_home),
                showInHome, status
            ))
        }

        adapter.b(Division(getColorRes(R.color.colorWindowBg), dp2px(10f)))
        adapter.b(Line(dp2px(1f), 0, getColorRes(R.color.colorLineBg)))

        // 提示信息
        if (CoterieStore.getCoterie(identifier)?.me?.role != UserRole.member) {

            // Non-members, and users whose role is unknown, see both hints; they are only ever
            // made visible here.
            info1.toVisible(true)
            info2.toVisible(true)

            // The computer-edit address from AppEnvironment is substituted into the hint string.
            info1.text =
                    String.format(getStringRes(R.string.use_computer_to_edit), AppEnvironment.AgreementUrls.computerEditUrl)
        }
    }

    private fun initToolbar() {

        midTitle.text = getStringRes(R.string.punch_setting)

        toolbar.navigationIcon = getDrawableRes(R.drawable.svg_back_dark)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Passing false does nothing here; loadPunchSetting adds the menu later if the permission
        // allows.
        setMenuEnabled(false)
    }

    /**
     * Only true has an effect: it adds the more menu, and tapping it opens showListDialog.
     */
    private fun setMenuEnabled(enable: Boolean) {
        if (enable) {
            toolbar.inflateMenu(R.menu.toolbar_more_dark)

            toolbar.setOnMenuItemClickListener {
                showListDialog()
                true
            }
        }
    }

    /**
     * Every close posts a FinishPunchEvent, including back navigation and permission failures.
     * finishTopic is non-null only after FinishConfirmCallback has stored the topic returned by
     * fetchTopic.
     */
    override fun finish() {
        super.finish()
        EventBus.getDefault().post(FinishPunchEvent(identifier, finishTopic))
        // Reverses the transition set in startActivity.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * 修改打卡名称
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun titleTextEvent(event: TitleTextEvent) {
        Log.d("MyEventBus", "${javaClass.name} TitleTextEvent $event")

        LogUtils.log("event.title = ${event.title}")

        title = event.title
        // Targets the entry just after the active_title header. Non-members or users with an
        // unknown role get a SettingItemNormal, and members get a DescNoLimit.
        val activeTitleIndex = findIndexWithTitle(adapter, getStringRes(R.string.active_title)) + 1

        if (CoterieStore.getCoterie(identifier)?.me?.role != UserRole.member)
            adapter.b(activeTitleIndex, SettingItemNormal(title))
        else adapter.b(activeTitleIndex, DescNoLimit(title))
    }

    /**
     * 修改打卡内容
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDescEvent(event: PunchDescEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchDescEvent $event")

        LogUtils.log(event.desc)

        // Looked up before description is reassigned, because the entry still carries the old
        // text; after the assignment that text could no longer be found.
        val index = findIndexWithTitle(adapter, description)

        description = event.desc
        adapter.b(
            index,
            SettingItemNormal(event.desc, color = getColorRes(R.color.colorTitleTextLevel1))
        )
    }

    /**
     * 修改打卡截止时间
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchDeadlineEvent(event: PunchDeadlineEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchDeadlineEvent $event")
        expiryEnd = event.deadline
        // An empty deadline gives type "0" and long_active; any non-empty deadline gives "1" and
        // is shown as it arrives.
        expiryType = if (event.deadline == "") "0" else "1"

        val index = findIndexWithTitle(adapter, getStringRes(R.string.activity_duration))

        if (expiryType == "0") adapter.b(
            index, SettingItemRight(
                getStringRes(R.string.activity_duration),
                getStringRes(R.string.long_active)
            )
        )
        else adapter.b(
            index, SettingItemRight(
                getStringRes(R.string.activity_duration), expiryEnd
            )
        )

        LogUtils.log("punchDeadline = ${event.deadline}")
        LogUtils.log("expiryType = $expiryType")
    }

    /**
     * 修改打卡时间段
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchTimeParaEvent(event: PunchTimeEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchTimeParaEvent $event")

        LogUtils.log("event.start : event.end = ${event.start} : ${event.end}")

        dayStart = event.start
        dayEnd = event.end
        // Both ends must be non-empty for a window. For example, start 08:00 with an empty end
        // gives "1", which is shown as all day.
        dakaTimeType = if (event.start != "" && event.end != "") "0" else "1"

        val index = findIndexWithTitle(adapter, getStringRes(R.string.punch_time))

        if (dakaTimeType == "0") adapter.b(
            index, SettingItemRight(
                getStringRes(R.string.punch_time), "$dayStart-$dayEnd"
            )
        )
        else {
            adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.punch_time), getStringRes(R.string.all_day_any_time)
                )
            )
        }
    }

    /**
     * 修改补打卡限制
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun fillTypeEvent(event: FillTypeEvent) {
        Log.d("MyEventBus", "${javaClass.name} FillTypeEvent $event")

        LogUtils.log("fillType = ${event.fillType} allowFill = ${event.allowFill}")

        allowFill = event.allowFill
        fillType = event.fillType
        // Unlike the other handlers, this one also saves the new limit to the server when a
        // SpaceActivity exists, with an empty callback.
        spaceActivity?.let { punchViewModel.setAllowFill(identifier, it.id, allowFill, fillType) {} }

        val index = findIndexWithTitle(adapter, getStringRes(R.string.allow_replenish_punch))

        // Uses the same formatting as buildItems: fillType minus five leading characters for Week,
        // minus six for Month, and "-1" as no limit.
        if (allowFill == "1") {
            if (fillType.contains("Week")) adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    String.format(getStringRes(R.string.times_week), fillType.substring(5))
                )
            )
            else if (fillType.contains("Month")) adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    String.format(getStringRes(R.string.times_month), fillType.substring(6))
                )
            ) else if (fillType == "-1") adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    getStringRes(R.string.no_limit)
                )
            )
        } else {
            adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.allow_replenish_punch),
                    getStringRes(R.string.not_allow)
                )
            )
        }
    }

    /**
     * 是否允许一天多次打卡
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun allowMultiEvent(event: AllowMultiEvent) {
        Log.d("MyEventBus", "${javaClass.name} AllowMultiEvent $event")
        LogUtils.log("allowMulti = ${event.allowMulti}")

        // Only the field changes; no entry is handed to the adapter here.
        allowMulti = event.allowMulti
    }

    /**
     * 修改必须填写笔记
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRuleEvent(event: NoteRuleEvent) {
        Log.d("MyEventBus", "${javaClass.name} NoteRuleEvent $event")

        requiredNote = event.requiredNote

        noteRuleWord = event.word
        noteRuleImage = event.image
        noteRuleAudio = event.audio
        noteRuleVideo = event.video

        LogUtils.log(
            "noteRuleWord = $noteRuleWord " +
                    "noteRuleImage = $noteRuleImage " +
                    "noteRuleAudio = $noteRuleAudio " +
                    "noteRuleVideo = $noteRuleVideo"
        )

        val mustBuilder = StringBuilder()

        if (event.word != "0") {
            val wordCount = String.format(getStringRes(R.string.must_text_format), event.word)
            mustBuilder.append(wordCount)
        }

        if (event.image != "0") {
            val imageCount = getStringRes(R.string.must_pic)
            mustBuilder.append(imageCount)
        }

        if (event.audio != "0") {
            val audioCount = getStringRes(R.string.must_audio)
            mustBuilder.append(audioCount)
        }

        if (event.video != "0") {
            val videoCount = getStringRes(R.string.must_video)
            mustBuilder.append(videoCount)
        }

        // With all four rules at "0" the requirement is dropped, as in applyPunchSetting.
        if (mustBuilder.isEmpty()) requiredNote = "0"

        val index = findIndexWithTitle(adapter, getStringRes(R.string.punch_note_must))

        if (requiredNote == "1") adapter.b(
            index, SettingItemRight(
                getStringRes(R.string.punch_note_must),
                mustBuilder.toString()
            )
        )
        else adapter.b(
            index, SettingItemRight(
                getStringRes(R.string.punch_note_must),
                getStringRes(R.string.select_choice)
            )
        )
    }

    /**
     * 是否转为话题
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun autoTopicEvent(event: AutoTopicEvent) {
        Log.d("MyEventBus", "${javaClass.name} AutoTopicEvent $event")
        LogUtils.log("autoTopic = ${event.autoTopic}")

        autoTopic = event.autoTopic

        // Uses the same mapping as buildItems: "0" none, "1" all, "2" some. For other values no
        // entry is handed over.
        val index = findIndexWithTitle(adapter, getStringRes(R.string.punch_note_send_to_topic))

        when (autoTopic) {
            "0" -> adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.punch_note_send_to_topic),
                    getStringRes(R.string.no_send_to_topic)
                )
            )
            "1" -> adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.punch_note_send_to_topic),
                    getStringRes(R.string.all_send_to_topic)
                )
            )
            "2" -> adapter.b(
                index, SettingItemRight(
                    getStringRes(R.string.punch_note_send_to_topic),
                    getStringRes(R.string.some_send_to_topic)
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun adminJoinPunchRankEvent(event: AdminJoinEvent) {
        Log.d("MyEventBus", "${javaClass.name} AdminJoinPunchRankEvent $event")
        LogUtils.log("ownerJoin = ${event.ownerJoin}")

        ownerJoin = event.ownerJoin

        // Found by rankText, which onCreate set to admin_rank or admin_rank2.
        val index = findIndexWithTitle(adapter, rankText)
        if (ownerJoin == "0") adapter.b(
            index, SettingItemRight(
                rankText,
                getStringRes(R.string.admin_rank_not))
        )
        else adapter.b(
            index, SettingItemRight(
                rankText,
                getStringRes(R.string.admin_rank_join))
        )
    }

    companion object {
        /**
         * Private and reached through the getters below. activityIdKey names both the preference
         * written in loadPunchSetting and the value punchTypeKey returns.
         */
        private var activityIdKey = "activityId"
        private var spaceActivityKey = "spaceActivity"
        private var topicKey = "topic"

        fun getActivityIdKey() = activityIdKey

        fun getSpaceActivityKey() = spaceActivityKey

        fun getTopicKey() = topicKey

        /** The tracking event of starting a new punch. */
        val eventKey = "originate_punch"

        /** The preference naming the punch whose rule the description screen saves (set on loading it). */
        fun punchTypeKey() = activityIdKey

        /**
         * Opens this screen for a punch. The topic extra is added only when a topic is given, and
         * it later becomes restartPunchTopic.
         */
        fun startActivity(
            activity: Activity,
            identifier: String,
            spaceActivity: SpaceActivity,
            topic: Topic? = null
        ) {
            val intent = Intent(activity, PunchSettingActivity::class.java)
                .putExtra(IntentKeys.identifier, identifier)
                .putExtra(getSpaceActivityKey(), spaceActivity)
            topic?.let {
                intent.putExtra(getTopicKey(), it)
            }
            activity.startActivity(intent)
            // Paired with the reverse transition in finish().
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

    }
}
