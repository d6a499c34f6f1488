/*
 * Base class for list screens whose MoreAdapter holds topic cards. Each @Subscribe method runs on
 * the main thread, logs the event, and hands it to an adapter extension that updates the matching
 * rows. Audio events go to detail or feed rows depending on whether the screen is the
 * DailySubjectActivity. Subclasses provide the RecyclerView and override reloadTopics for paging;
 * a footer tap calls reloadTopics. The delete path is the only one that touches the RecyclerView
 * directly.
 */
package com.renrorel.coterie.ui.base

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.extension.addNoteRemark
import com.renrorel.coterie.extension.busComment
import com.renrorel.coterie.extension.busFavorite
import com.renrorel.coterie.extension.busLike
import com.renrorel.coterie.extension.busRead
import com.renrorel.coterie.extension.busRemark
import com.renrorel.coterie.extension.busShare
import com.renrorel.coterie.extension.deleteTopic
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.detailAudioSpeed
import com.renrorel.coterie.extension.feedAudio
import com.renrorel.coterie.extension.feedAudioSpeed
import com.renrorel.coterie.extension.replaceTopic
import com.renrorel.coterie.extension.updateNoteRemark
import com.renrorel.coterie.extension.updateTopic
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.model.event.FinishPunchScoreEvent
import com.renrorel.coterie.model.event.PunchScoreType
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.werb.library.MoreAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A screen whose list shows topic cards: the cards follow the topic, audio and punch events of
 * the bus, and the next page comes from reloadTopics.
 */
abstract class BaseTopicActivity : AppBaseActivity() {

    /**
     * Every handler below writes to this adapter, so it has to be the adapter the subclass's
     * RecyclerView shows for the updates to be seen.
     */
    val adapter = MoreAdapter()

    /**
     * Called only on the delete path, to refresh item decorations.
     */
    abstract fun getRecyclerView(): RecyclerView

    /** Loads the next page; scrolling to the end or tapping the footer asks for it. */
    open fun reloadTopics() {}

    /**
     * reloadTopics does nothing by default, so the footer has no effect unless the subclass
     * overrides it.
     */
    override fun onFooterClick() {
        reloadTopics()
    }

    // the daily subject shows its topics as detail rows, the other lists as feed cards
    private val detailRows get() = this is DailySubjectActivity

    /**
     * Runs on the main thread because the handler changes adapter rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioState2Event(event: AudioStateEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $event")
        // Same event, different row type: detail rows on the daily subject, feed cards elsewhere.
        if (detailRows) adapter.detailAudio(event) else adapter.feedAudio(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $event")
        // Speed changes are routed the same way as audio state.
        if (detailRows) adapter.detailAudioSpeed(event) else adapter.feedAudioSpeed(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchScoreEvent(event: FinishPunchScoreEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchScoreEvent $event")
        // Only ADD and UPDATE change a note remark; any other type is ignored.
        when (event.type) {
            PunchScoreType.ADD -> adapter.addNoteRemark(event.remark, event.remarkText)
            PunchScoreType.UPDATE -> adapter.updateNoteRemark(event.remark, event.remarkText)
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchNoteEvent(event: FinishPunchNoteEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchNoteEvent $event")
        // Swaps in the whole topic from the event.
        adapter.replaceTopic(event.topic)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperationEvent(event: TopicOperationEvent) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        when (event.operation) {
            // Decorations are invalidated in a posted runnable, so they are recomputed after the
            // row removal rather than during it.
            TopicOperation.DELETE -> adapter.deleteTopic(event.topic) {
                getRecyclerView().post { getRecyclerView().invalidateItemDecorations() }
            }
            // Each case passes a different Topic extension to updateTopic, and paired operations
            // such as LIKE and UN_LIKE share one, so the extension decides what changes, not the
            // operation.
            TopicOperation.SHARE -> adapter.updateTopic(event.topic, Topic::busShare)
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopic(event.topic, Topic::busFavorite)
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT ->
                adapter.updateTopic(event.topic, Topic::busComment)
            TopicOperation.READ -> adapter.updateTopic(event.topic, Topic::busRead)
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopic(event.topic, Topic::busRemark)
            // Notice and highlight changes pass no extension and rely on updateTopic's default.
            TopicOperation.SET_AREA_NOTICE, TopicOperation.CANCEL_AREA_NOTICE, TopicOperation.SET_NOTICE,
            TopicOperation.CANCEL_NOTICE, TopicOperation.NOTE_HIGHLIGHT, TopicOperation.NOTE_UN_HIGHLIGHT ->
                adapter.updateTopic(event.topic)
            else -> {
            }
        }
    }
}
