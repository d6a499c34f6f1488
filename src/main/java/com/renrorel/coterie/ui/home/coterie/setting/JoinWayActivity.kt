/*
 * Lets a coterie admin make one coterie paid and set its fee amount, validity type, 72-hour
 * allowance and join mode; the coterie is found in CoterieStore by the identifier from the
 * launching intent. onCreate copies the cached values into fields, and populateSettingItems builds
 * a fixed-order list of rows whose positions 1, 2, 3 and 7 other methods address by index. Row
 * views report edits back through EventBus events, which update the fields and set changed. A
 * result from the join-mode picker updates the join mode. Saving calls joinWithPayment; its
 * callback writes the values back into the cached coterie and posts change events, and the join
 * mode it sends is read from the auditCache preference.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.dimenOf as getDimenRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Question
import com.renrorel.coterie.model.SettingItemEdit
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.feed.CoterieChangeEvent
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.isValidAmount
import com.renrorel.coterie.widget.card.SettingItemEditViewHolder
import com.renrorel.coterie.widget.card.SettingItemHolder
import com.renrorel.coterie.widget.card.SettingSwitchViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import org.greenrobot.eventbus.ThreadMode
import java.util.Calendar
import java.util.TimeZone

/**
 * Screen state lives in the fields below and is mirrored into row items; the cached coterie is
 * only updated after a save or a join-mode result.
 */
class JoinWayActivity : AppBaseActivity() {

    /**
     * True while the rows accept edits; the midDesc button then acts as save rather than edit.
     */
    private var editable: Boolean = false

    /**
     * Set by every event handler and by a join-mode activity result; while saved is false, it
     * makes back and toolbar navigation ask before discarding.
     */
    private var changed = false

    /**
     * Set only in the joinWithPayment callback; after that, leaving no longer prompts.
     */
    private var saved = false

    private val viewModel by lazy {
        ViewModelProvider(this)[CoterieOperationViewModel::class.java]
    }

    private val adapter: MoreAdapter = MoreAdapter()

    /**
     * Falls back to an empty string when the extra is missing, so CoterieStore lookups then use
     * that key.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.identifierKey) ?: ""
    }

    /**
     * True when the cached space kind equals KindMode.pay; the fee fields below are copied from
     * the cache only in that case.
     */
    private var isPaid = false
    var costAmount: String? = null
        private set
    /**
     * Holds a JoinMode name; setOrUpdateJoinWay overwrites it from the auditCache preference
     * before sending.
     */
    var joinMode: String = JoinMode.free.name
        private set
    private var joinModeText: String = ""
    var allowWithin72Hours = true
        private set
    /**
     * Either empty or the fee's durationType; the values compared elsewhere are "period" and
     * "deadline". While it is empty, the submit button stays disabled.
     */
    var costDurationType: String = ""
        private set
    /**
     * Label for the validity row: a please-choose prompt, the period label, or a start-end date
     * range.
     */
    private var validityText: String = ""
    private var questionText: String = ""

    companion object {

        /**
         * Compared with requestCode in onActivityResult to recognise the join-mode result.
         */
        private var JOIN_REQUEST_CODE: Int = 123

        fun getJoinRequestCode(): Int {
            return JOIN_REQUEST_CODE
        }

        /**
         * With isJoinType true, the screen is launched for a result, and the extra makes onCreate
         * set RESULT_OK at once; otherwise it is started plainly. Either way, the slide-in
         * animation is the one finish plays in reverse.
         */
        fun start(activity: Activity, identifier: String, isJoinType: Boolean = false) {
            val intent = Intent(activity, JoinWayActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            if (isJoinType) {
                intent.putExtra("is_join_type", isJoinType)
                activity.startActivityForResult(intent, JoinTypeActivity.getRequestCode())
            } else activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_way)
        // space is the cached coterie wrapper; when it is null the fields keep their defaults and
        // the join-mode label falls to the no-check text.
        val space = CoterieStore.getCoterie(identifier)
        joinModeText = when (space?.space?.new_join_mode) {
            JoinMode.free.name -> {
                getString(R.string.no_check)
            }
            JoinMode.permission.name -> {
                getString(R.string.check)
            }
            JoinMode.question.name -> {
                getString(R.string.check_with_question)
            }
            JoinMode.nobody.name -> {
                getString(R.string.new_cant_join)
            }
            else -> {
                getString(R.string.no_check)
            }
        }
        // Clears any duration choice left in the costDurationCache preference by an earlier visit.
        LogUtils.putPreference(
            this@JoinWayActivity,
            AppConfig.costDurationCache,
            ""
        )

        isPaid = CoterieStore.getCoterie(identifier)?.space?.kind == KindMode.pay.name

        CoterieStore.getCoterie(identifier)?.space?.membership_fee?.amount?.let {
            if (isPaid) costAmount = it
        }

        CoterieStore.getCoterie(identifier)?.space?.membership_fee?.durationType?.let {
            if (isPaid) costDurationType = it
        }

        CoterieStore.getCoterie(identifier)?.space?.membership_fee?.let {
            if (isPaid) allowWithin72Hours = it.allowWithin72Hours
        }

        // Example: for a paid space with durationType "deadline", the two timestamps are formatted
        // by DateUtils and joined as "start-end". With no fee object, the default date text is
        // used; for a free space, the prompt is shown.
        validityText = if (isPaid) {
            val loopUnit =
                CoterieStore.getCoterie(identifier)?.space?.membership_fee?.durationType
            if (TextUtils.isEmpty(loopUnit)) {
                getStringRes(this, R.string.please_choice)
            } else if (loopUnit == "period") {
                getStringRes(this, R.string.cost_duration)
            } else {
                CoterieStore.getCoterie(identifier)?.space?.membership_fee?.let {
                    DateUtils.formatTimestamp(it.startTime) + "-" + DateUtils.formatTimestamp(
                        it.endTime
                    )
                } ?: DateUtils.getDefaultDate()
            }
        } else getStringRes(this, R.string.please_choice)

        // Seeds auditCache with the current mode, so setOrUpdateJoinWay sends it unchanged unless
        // a later step rewrites the preference.
        CoterieStore.getCoterie(identifier)?.space?.new_join_mode?.let {
            joinMode = it
            LogUtils.putPreference(
                this@JoinWayActivity,
                AppConfig.auditCache,
                it
            )
        }

        setupToolbar()

        // The midDesc text acts as edit/save. In edit mode, a free space is asked to confirm
        // turning paid and a paid one to confirm saving. Otherwise it enters edit mode and
        // re-checks whether saving may be enabled.
        findViewById<EmojiAppCompatTextView>(R.id.midDesc).setOnClickListener {
            if (editable) {
                if (space?.space?.kind == KindMode.free.name) {
                    showChangePayDialog()
                } else {
                    showSaveDialog()
                }
            } else {
                LogUtils.prepareEdit(this)
                updateEditState(true)
                updateSubmitButton()
            }
        }

        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_setting_edit, SettingItemEditViewHolder::class.java))
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_right_title_no_elipsize,
                SettingItemHolder::class.java,
                null,
                mapOf("identifier" to (space?.space?.identifier ?: ""))
            )
        )
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_switch,
                SettingSwitchViewHolder::class.java,
                null,
                mapOf("identifier" to (space?.space?.identifier ?: ""))
            )
        )

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        adapter.a(recyclerView)

        populateSettingItems()

        // Gives a caller waiting for a result RESULT_OK no matter how the screen is later closed.
        if (intent.getBooleanExtra("is_join_type", false)) {
            setResult(RESULT_OK)
        }
    }

    /**
     * Rewrites fields of the existing row items in place instead of rebuilding the list. The
     * indices 1, 2, 3 and 7 follow the order of items passed in populateSettingItems, so inserting
     * an item before them there breaks these casts.
     */
    private fun updateEditState(editable: Boolean) {
        this.editable = editable

        (adapter.a()[1] as SettingItemEdit).apply {
            title = getString(R.string.setting_join_cost)
            content = costAmount
            enable = this@JoinWayActivity.editable
        }

        (adapter.a()[2] as SettingItemRight).apply {
            title = getString(R.string.setting_validity)
            desc = validityText
            enable = this@JoinWayActivity.editable
        }

        (adapter.a()[3] as SettingItemSwitch).apply {
            title = getString(R.string.setting_allow_72_hour)
            check = allowWithin72Hours
            enable = this@JoinWayActivity.editable
        }

        (adapter.a()[7] as SettingItemRight).apply {
            title = getString(R.string.setting_join_way)
            desc = joinModeText
            enable = this@JoinWayActivity.editable
        }

        // Needed because the row items were mutated directly; without it the views would keep
        // showing the old values.
        adapter.notifyDataSetChanged()

        findViewById<EmojiAppCompatTextView>(R.id.midDesc).text = getStringRes(
            this,
            if (this.editable) R.string.photo_save else R.string.edit
        )
    }

    /**
     * Example: costAmount "10" with costDurationType "" leaves the button dimmed to 0.6 and
     * disabled. Once both are set and costAmount passes isValidAmount, full alpha and the enabled
     * state return.
     */
    private fun updateSubmitButton() {

        if (costAmount.isNullOrEmpty() || !costAmount!!.isValidAmount() || costDurationType.isEmpty()) {
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).alpha = 0.6.toFloat()
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).isEnabled = false
        } else {
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).alpha = 1.0.toFloat()
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).isEnabled = true
        }
    }

    /**
     * Shown when leaving with unsaved changes. Discarding drops the cached question unless the
     * cached mode is question, writes the cached mode back to auditCache, clears
     * costDurationCache, then closes.
     */
    private fun showQuitDialog() {
        val fragmentManager = supportFragmentManager
        val dialog = AskDialog.newInstance().apply {
            title(getStringRes(this@JoinWayActivity, R.string.reject_all_change))
            positive(getStringRes(this@JoinWayActivity, R.string.remove)) {
                val coterie = CoterieStore.getCoterie(identifier)
                coterie?.space?.apply {
                    new_join_mode?.let {
                        if (it != JoinMode.question.name) question = null
                        LogUtils.putPreference(
                            this@JoinWayActivity,
                            AppConfig.auditCache,
                            it
                        )
                        LogUtils.putPreference(
                            this@JoinWayActivity,
                            AppConfig.costDurationCache,
                            ""
                        )
                    }
                }
                finish()
            }
        }

        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Confirms saving an already-paid setup; the dialog is dismissed before the request is sent.
     */
    private fun showSaveDialog() {
        val fragmentManager = supportFragmentManager
        val dialog = AskDialog.newInstance().apply {
            title(getStringRes(this@JoinWayActivity, R.string.save_all_change))
            positive {
                LogUtils.dismissDialog(this)
                setOrUpdateJoinWay()
            }
        }

        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Confirms converting a free space to paid; the OK text takes the space theme color, or
     * colorAccent when none is cached.
     */
    private fun showChangePayDialog() {
        val fragmentManager = supportFragmentManager
        val dialog = AskDialog.newInstance().apply {
            title(getStringRes(this@JoinWayActivity, R.string.confirm_to_pay))
            content(getStringRes(this@JoinWayActivity, R.string.confirm_to_pay_text))
            setContentGravity(Gravity.START)
            setOkTextColor(CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: getColorRes(this@JoinWayActivity, R.color.colorAccent))
            positive {
                setOrUpdateJoinWay()
            }
        }

        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Sends the edited values, then in the callback copies them into the cached coterie so other
     * screens read the new state through CoterieStore.
     */
    private fun setOrUpdateJoinWay() {
        // the fourth row holds the 72-hour switch
        val holder = findViewById<RecyclerView>(R.id.recyclerView)
            .getChildViewHolder(findViewById<RecyclerView>(R.id.recyclerView).getChildAt(3)) as SettingSwitchViewHolder

        // A stored value other than these four leaves joinMode as it was; "free" is used when
        // nothing was stored.
        when (LogUtils.getPreference(
            this@JoinWayActivity,
            AppConfig.auditCache,
            "free"
        )) {
            "question" -> {
                joinMode = JoinMode.question.name
            }
            "permission" -> {
                joinMode = JoinMode.permission.name
            }
            "nobody" -> {
                joinMode = JoinMode.nobody.name
            }
            "free" -> {
                joinMode = JoinMode.free.name
            }
        }

        val coterie = CoterieStore.getCoterie(identifier)
        // The 72-hour flag is sent from the switch view's checked state as "1" or "0". The cached
        // fee below instead uses the allowWithin72Hours field updated by UpdateSwitchStatusEvent.
        viewModel.joinWithPayment(
            identifier,
            joinMode,
            costAmount,
            costDurationType,
            if (holder.itemView.findViewById<SwitchCompat>(R.id.switchTab).isChecked) "1" else "0",
            coterie?.space?.question?.content
        ) {
            coterie?.space?.apply {
                // Marks the space paid. An existing fee object is updated; otherwise a new Fee is
                // created with the same four values.
                kind = KindMode.pay.name
                membership_fee?.apply {
                    amount = costAmount
                    durationType = costDurationType
                    // hours mirrors the flag: 72 when allowed, 0 otherwise.
                    hours = if (this@JoinWayActivity.allowWithin72Hours) 72 else 0
                    allowWithin72Hours = this@JoinWayActivity.allowWithin72Hours
                } ?: run {
                    membership_fee = Coterie.Companion.Fee().apply {
                        amount = costAmount
                        durationType = costDurationType
                        hours = if (this@JoinWayActivity.allowWithin72Hours) 72 else 0
                        allowWithin72Hours = this@JoinWayActivity.allowWithin72Hours
                    }
                }
                new_join_mode = joinMode
                // CoterieChangeEvent carries the updated space; ChangeToPayCoterieEvent carries
                // only the identifier.
                org.greenrobot.eventbus.EventBus.getDefault().post(CoterieChangeEvent(this))
                org.greenrobot.eventbus.EventBus.getDefault().post(
                    ChangeToPayCoterieEvent(this@JoinWayActivity.identifier)
                )
            }
            saved = true
            // A cached question is kept only for the question mode.
            if (coterie?.space?.new_join_mode != JoinMode.question.name)
                coterie?.space?.question = null
            coterie?.space?.membership_fee?.let {
                // A deadline fee with no dates gets a one-year window. Start is now; end is one
                // year later minus 86,400,000 ms (one day), so a window starting on a given day
                // ends the day before its anniversary.
                if (it.durationType == "deadline" && it.startTime == 0L && it.endTime == 0L) {
                    val calendar = Calendar.getInstance(TimeZone.getDefault())
                    it.startTime = calendar.timeInMillis
                    val calendar2 = Calendar.getInstance(TimeZone.getDefault())
                    calendar2.add(Calendar.YEAR, 1)
                    it.endTime = (calendar2.timeInMillis - 1000 * 60 * 60 * 24)
                }
            }

            // Returns the rows to read-only and the button to the edit label.
            updateEditState(false)
        }
    }

    /**
     * Builds the rows and decides whether they open editable. Item order sets the indices used
     * elsewhere: 0 divider, 1 cost edit, 2 validity, 3 72-hour switch, 4 divider, 5 line, 6
     * divider, 7 join way, 8 divider.
     */
    private fun populateSettingItems() {
        adapter.c()

        // Without a cached space, no row items are built.
        val coterie = CoterieStore.getCoterie(identifier)?.space ?: return

        // Starts editable; a complete paid fee switches the rows to read-only below.
        editable = true
        findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
            getStringRes(this, R.string.photo_save)

        coterie.membership_fee?.let {

            val cost = it.amount
            val duration = it.durationType
            // Example: a paid space with amount "10" and durationType "period" opens read-only
            // with the edit label. A missing amount or duration keeps it editable.
            if (cost.isNullOrEmpty() || duration.isNullOrEmpty() || !isPaid) {
                editable = true
                findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
                    getStringRes(this, R.string.photo_save)
            } else {
                editable = false
                findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
                    getStringRes(this, R.string.edit)
            }
        }

        // Runs before the role and blocked checks, so the disabled state they set is not
        // overridden.
        updateSubmitButton()

        // Non-admins get read-only rows and a disabled button, whatever the fee state.
        if (CoterieStore.getCoterie(identifier)?.me?.role != UserRole.admin) {
            editable = false
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
                getStringRes(this, R.string.edit)
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).alpha = 0.6.toFloat()
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).isEnabled = false
        }

        // A blocked space is locked the same way, even for admins.
        if (CoterieStore.getCoterie(identifier)?.space?.blocked == true) {
            editable = false
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
                getStringRes(this, R.string.edit)
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).alpha = 0.6.toFloat()
            findViewById<EmojiAppCompatTextView>(R.id.midDesc).isEnabled = false
        }

        adapter.b(
            Division(
                getColorRes(this, R.color.colorWindowGreyBg),
                getDimenRes(this, R.dimen.dimen_30),
                false
            )
        )

        // Each row item takes the editable value decided above.
        adapter.b(
            SettingItemEdit(
                getString(R.string.setting_join_cost),
                costAmount,
                editable
            )
        )

        adapter.b(
            SettingItemRight(
                getStringRes(this, R.string.setting_validity),
                validityText,
                editable
            )
        )

        adapter.b(
            SettingItemSwitch(
                getString(R.string.setting_allow_72_hour),
                allowWithin72Hours,
                editable
            )
        )

        adapter.b(
            Division(
                getColorRes(this, R.color.colorWindowBg),
                getDimenRes(this, R.dimen.dimen_10),
                false
            )
        )

        adapter.b(
            Line(
                1,
                0,
                getColorRes(this, R.color.colorLineBg)
            )
        )

        adapter.b(
            Division(
                getColorRes(this, R.color.colorWindowBg),
                getDimenRes(this, R.dimen.dimen_10),
                false
            )
        )

        adapter.b(
            SettingItemRight(
                getStringRes(this, R.string.setting_join_way),
                joinModeText,
                editable
            )
        )

        adapter.b(
            Division(
                getColorRes(this, R.color.colorWindowBg),
                getDimenRes(this, R.dimen.dimen_10),
                false
            )
        )
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = getDrawableRes(
            this,
            R.drawable.svg_back_dark
        )
        // With unsaved changes, the discard dialog is shown; otherwise the screen closes.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            if (changed && !saved) {
                showQuitDialog()
            } else {
                finish()
            }
        }
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text =
            getStringRes(this, R.string.setting_join_way)
        // Initial label only; populateSettingItems later sets save or edit.
        findViewById<EmojiAppCompatTextView>(R.id.midDesc).text =
            getStringRes(this, R.string.edit)
    }

    /**
     * Handles the join-mode picker result. A missing mode extra keeps the current mode, and a
     * missing question keeps the previous text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == JOIN_REQUEST_CODE) {
            if (data != null) {
                joinMode = data.getStringExtra("mode") ?: joinMode
                val question = data.getStringExtra("question")
                if (question != null) questionText = question
                changed = true

                // The cached space gets a Question from questionText here even for modes other
                // than question; showQuitDialog and the save callback clear it for those modes.
                CoterieStore.getCoterie(identifier)?.space?.apply {
                    this.question = Question(questionText)
                }

                // Each branch passes position 7 a new join-way item with the mode's label and
                // enabled true, and stores the same label in joinModeText for updateEditState. An
                // unrecognised mode does neither.
                if (joinMode == JoinMode.free.name) {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this, R.string.setting_join_way),
                            getString(R.string.no_check),
                            true
                        )
                    )
                    joinModeText = getString(R.string.no_check)
                } else if (joinMode == JoinMode.permission.name) {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this, R.string.setting_join_way),
                            getString(R.string.check),
                            true
                        )
                    )
                    joinModeText = getString(R.string.check)
                } else if (joinMode == JoinMode.question.name) {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this, R.string.setting_join_way),
                            getString(R.string.check_with_question),
                            true
                        )
                    )
                    joinModeText = getString(R.string.check_with_question)
                } else if (joinMode == JoinMode.nobody.name) {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this, R.string.setting_join_way),
                            getString(R.string.new_cant_join),
                            true
                        )
                    )
                    joinModeText = getString(R.string.new_cant_join)
                }

                LogUtils.log("joinMode = ${joinMode}")
                LogUtils.log("questionTxt = ${questionText}")
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun updateSwitchStatusEvent(event: UpdateSwitchStatusEvent) {
        Log.d("MyEventBus", "${javaClass.name} UpdateSwitchStatusEvent $event")
        changed = true
        allowWithin72Hours = event.check
        LogUtils.log("allow72 = ${allowWithin72Hours}")
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun costDurationTypeEvent(event: CostDurationTypeEvent) {
        Log.d("MyEventBus", "${javaClass.name} CostDurationTypeEvent $event")
        changed = true
        costDurationType = event.durationType

        validityText = if (event.durationType == "period") getStringRes(this, R.string.cost_duration)
        else {
            CoterieStore.getCoterie(identifier)?.space?.membership_fee?.let {
                DateUtils.formatTimestamp(it.startTime) + "-" + DateUtils.formatTimestamp(it.endTime)
            } ?: DateUtils.getDefaultDate()
        }

        adapter.b(
            2,
            SettingItemRight(
                getStringRes(this, R.string.setting_validity),
                validityText,
                editable
            )
        )

        updateSubmitButton()
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: SpaceUpdateEvent) {
        Log.d("MyEventBus", "${javaClass.name} SpaceUpdateEvent $event")
        changed = true
        CoterieStore.getCoterie(identifier)?.space?.apply {
            new_join_mode?.let {
                joinMode = it
            }
            when (new_join_mode) {
                JoinMode.free.name -> {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this@JoinWayActivity, R.string.setting_join_way),
                            getString(R.string.no_check),
                            true
                        )
                    )
                    joinModeText = getString(R.string.no_check)
                }
                JoinMode.permission.name -> {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this@JoinWayActivity, R.string.setting_join_way),
                            getString(R.string.check),
                            true
                        )
                    )
                    joinModeText = getString(R.string.check)
                }
                JoinMode.question.name -> {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this@JoinWayActivity, R.string.setting_join_way),
                            getString(R.string.check_with_question),
                            true
                        )
                    )
                    joinModeText = getString(R.string.check_with_question)
                }
                JoinMode.nobody.name -> {
                    adapter.b(
                        7,
                        SettingItemRight(
                            getStringRes(this@JoinWayActivity, R.string.setting_join_way),
                            getString(R.string.new_cant_join),
                            true
                        )
                    )
                    joinModeText = getString(R.string.new_cant_join)
                }
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun updateAmountEvent(event: UpdateAmountEvent) {
        Log.d("MyEventBus", "${javaClass.name} UpdateAmountEvent $event")
        changed = true
        if (event.amount.isValidAmount()) costAmount = event.amount
        else if(event.amount.isNotEmpty()) ToastUtils.show(this, getStringRes(this, R.string.warning_pay_money))

        updateSubmitButton()
    }

    override fun usesColoredStatusBar() = false

    /**
     * Plays the reverse of the entry animation on every close, including closes from the dialogs.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * Same guard as the toolbar's back arrow, so both exits prompt for unsaved changes.
     */
    override fun onBackPressed() {
        if (changed && !saved) {
            showQuitDialog()
        } else {
            super.onBackPressed()
        }
    }
}
