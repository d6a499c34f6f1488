package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.extension.saveToSdcard as saveTo
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.captureBitmap as toBitmap
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent
import com.renrorel.coterie.ui.home.coterie.punch.widget.CalendarManager
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.card.PunchCalendarInfoViewHolder
import com.renrorel.coterie.widget.card.PunchCalendarViewHolder
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.werb.library.MoreAdapter
import com.werb.library.MultiTypeAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_punch_calendar.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

/**
 * The punch calendar of one member in one punch activity: the member's summary, the month grid
 * with the punched days, and the notes of the selected day. Opens on today (or the time passed
 * in) for oneself and on today for another member.
 */
class PunchCalendarActivity : AppBaseActivity() {

    internal val identifier by lazy { intent?.getStringExtra(IntentKeys.Keys.identifierKey) ?: "" }

    internal val spaceActivity by lazy { intent?.getSerializableExtra(spaceActivityKey) as? SpaceActivity }

    /** The member whose calendar is shown: the one passed in, else the signed-in user. */
    val currentUser: UserInfo? by lazy { (intent?.getSerializableExtra(userKey) as? UserInfo) ?: AccountStore.user }

    val self: Boolean get() = currentUser?.id != null && currentUser?.id == AccountStore.user?.id

    val userId: String get() = currentUser?.id ?: ""

    /** Whether the notes show the mark-and-highlight hint; set before the calendar loads. */
    var showMarkHint = false

    private val adapter = MultiTypeAdapter()

    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }

    /** The month (yyyy-MM) of the calendar data shown. */
    private var calendarMonth = ""

    fun adapter() = adapter

    fun identifierOf() = identifier

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_calendar)
        val activity = spaceActivity ?: return finish()
        CalendarManager.getInstance().clear()
        midTitle.text = activity.title ?: stringOf(R.string.punch_calendar_get_all)
        allPunches.setOnClickListener { PunchUserCalendarListActivity.start(this, identifier, activity) }
        adapter.a(RegisterItem(R.layout.layout_view_punch_calendar_info, PunchCalendarInfoViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                if (view.id == R.id.calendarInfoBack) PunchUserCalendarListActivity.start(this@PunchCalendarActivity, identifier, activity)
            }
        }, mapOf("identifier" to identifier)))
        adapter.a(RegisterItem(R.layout.layout_view_punch_calendar, PunchCalendarViewHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(TopicCardHolder::class.java, null, mapOf("identifier" to identifier))
        adapter.a(EmptyViewHolder::class.java)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.a(recyclerView)
        refresh.setOnRefreshListener { loadCalendar(CalendarManager.getInstance().getSelectDay(), true) }
        punchViewModel.fetchPunchCalendarInfo(identifier, activity.id, userId, InitInfoAction(this, intent?.getStringExtra(timeKey))) {
            refresh.isRefreshing = false
            if (adapter.itemCount == 0) adapter.addItem(Empty(R.drawable.icon_empty_topic, stringOf(R.string.empty_topic)))
        }
    }

    /** Loads the month of selectedTime (today when null), then the notes of that day. */
    fun loadCalendar(selectedTime: String?, refresh: Boolean) {
        val activity = spaceActivity ?: return
        val time = selectedTime ?: CoterieTextUtils.formatCurrentDate()
        // A refresh opens the month on the day asked for, not on the day kept from before.
        if (refresh) CalendarManager.getInstance().clear()
        punchViewModel.fetchPunchCalendar(identifier, time, activity.id, userId) { response ->
            this.refresh.isRefreshing = false
            calendarMonth = time.take(7)
            val index = adapter.items().indexOfFirst { it is PunchCalendarResponse }
            if (index >= 0) {
                adapter.replaceData(index, response)
            } else {
                adapter.loadData(adapter.items().indexOfFirst { it is PunchCalendarInfoResponse } + 1, response)
            }
            loadNotes(time)
        }
    }

    private fun loadNotes(date: String) {
        val activity = spaceActivity ?: return
        punchViewModel.fetchSubjectNotes(identifier, activity.id, userId, date, false, null, 1,
            { showNotes(it.topics) }, { showNotes(listOf()) })
    }

    private fun showNotes(topics: List<Topic>) {
        adapter.removeAllData(adapter.items().indexOfFirst { it is PunchCalendarResponse } + 1)
        if (topics.isEmpty()) {
            adapter.addItem(Empty(R.drawable.icon_empty_topic, stringOf(R.string.empty_topic)))
        } else {
            topics.forEach { it.showMarkPopHint = showMarkHint && !AccountStore.isShownMarkPopHint }
            adapter.addItems(topics)
        }
    }

    /** Opens the share page of a new punch note with the calendar's picture at time (a file path). */
    fun shareTopic(topic: Topic, time: String) {
        PunchNoteShareActivity.start(this, topic, spaceActivity, time)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun datePickedEvent(event: DatePickedEvent) {
        // The calendar row posts this while the list lays it out: the list changes after that pass.
        recyclerView.post { if (event.time.take(7) != calendarMonth) loadCalendar(event.time, false) else loadNotes(event.time) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchSucceedEvent) {
        if (event.identifier == identifier) loadCalendar(CalendarManager.getInstance().getSelectDay(), false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperationEvent2(event: TopicOperationEvent) {
        val index = adapter.items().indexOfFirst { it is Topic && it.id == event.topic.id }
        if (index < 0) return
        if (event.operation == TopicOperation.DELETE) adapter.removeData(index) else adapter.replaceData(index, event.topic)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The member list answers 123 when a visitor picked themself: the calendar closes.
        if (requestCode == 122 && resultCode == 123) finish()
        if (requestCode == RequestCodes.punchEditor && resultCode == Activity.RESULT_OK) {
            // the editor told the calendar and home of the note (PunchSucceedEvent): the picture to share
            val topic = data?.getSerializableExtra(IntentKeys.TOPIC) as? Topic ?: return
            val imagePath = AppStorage.imageDir() + "/" + UUID.randomUUID() + ".1"
            recyclerView.toBitmap()?.saveTo(imagePath, ShareTopicFileCallback(topic, imagePath, this))
        }
    }

    override fun onDestroy() {
        CalendarManager.getInstance().clear()
        super.onDestroy()
    }

    companion object {
        private const val spaceActivityKey = "spaceActivity"
        private const val userKey = "userInfo"
        private const val timeKey = "time"

        /** Opens the calendar of user (oneself when null) at time (yyyy-MM-dd, today when null). */
        /** Opens the calendar of the check-in a calendar answer is about; nothing without one. */
        fun launch(activity: Activity, identifier: String, calendar: PunchCalendarResponse, user: UserInfo? = null, time: String? = null) {
            calendar.space?.let { launch(activity, identifier, it, user, time) }
        }

        fun launch(activity: Activity, identifier: String, spaceActivity: SpaceActivity, user: UserInfo? = null, time: String? = null) {
            val intent = Intent(activity, PunchCalendarActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra(spaceActivityKey, spaceActivity)
            user?.let { intent.putExtra(userKey, it) }
            time?.let { intent.putExtra(timeKey, it) }
            activity.startActivity(intent)
        }

        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity, user: UserInfo? = null) =
            launch(activity, identifier, spaceActivity, user)
    }
}

/** The items of the list, in order. */
internal fun MoreAdapter.items(): List<Any> = a()
