/*
 * Shows the user's favorite topics as topic cards in a list with pull-to-refresh and paging hooks.
 * It keeps those cards in step with topic changes that arrive as EventBus events. onCreate
 * registers TopicCardHolder for the feed card layout and calls loadFavorites, and a refresh resets
 * pageIndex to 1 before calling it again. Two ParseVideoViewModel LiveData observers handle video
 * parsing: a failure status shows a toast, and a result opens VideoFullActivity in full screen.
 * Each observer sets its LiveData back to null after handling a value, so the same value is not
 * acted on twice.
 */
package com.renrorel.coterie.ui.me

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.busComment
import com.renrorel.coterie.extension.busLike
import com.renrorel.coterie.extension.busRemark
import com.renrorel.coterie.extension.deleteTopic
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.updateTopic as updateTopicWith
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.ui.base.BaseTopicActivity
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent as TopicOperation2Event
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.TopicCardHolder
import com.renrorel.coterie.widget.loading.LoadingRegistry.LoadingState as StateBus
import kotlinx.android.synthetic.main.activity_my_favorite.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyFavoriteActivity : BaseTopicActivity() {
    /**
     * The view comes from activity_my_favorite, so this only finds it after setContentView has run
     * in onCreate.
     */
    override fun getRecyclerView(): RecyclerView =
        findViewById(R.id.recyclerView)

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_favorite)
        toolbar.navigationIcon = this.resDrawable(R.drawable.svg_back)

        toolbar.setNavigationOnClickListener { finish() }
        midTitle.text = this.resString(R.string.my_favorite)
        refresh.setColorSchemeColors(this.resColor(R.color.colorAccent))

        recyclerView.addOnScrollListener(loadMoreListener)
        // swallow touches while a refresh is running
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }

        adapter.e()
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java))
        adapter.a(recyclerView)
        refresh.setOnRefreshListener {
            pageIndex = 1
            loadFavorites()
        }
        loadFavorites()

        // Because the delegate is local, the ViewModel is fetched once here and shared by both
        // observers below, scoped to this activity.
        val parseViewModel by lazy {
            ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        }
        parseViewModel.parseStatus.observe(this, Observer {
            // Null values are skipped; this includes the null written just below, which notifies
            // this observer again.
            it ?: return@Observer
            ToastUtils.show(resString(R.string.video_play_failed))
            parseViewModel.parseStatus.value = null
        })
        parseViewModel.parseResult.observe(this, Observer {
            it ?: return@Observer
            // The result pairs the media URL with the parsed video details. Duration, cover and
            // size are copied into an AttachmentVideo for the player, and a null cover is not
            // passed on as null.
            val mediaUrl = it.first
            val parse = it.second
            val meta = AttachmentVideo()
            meta.duration = parse.duration
            meta.cover = parse.cover
            meta.size = parse.size
            VideoFullActivity.start(this, mediaUrl, parse.cover ?: "", VideoFullActivity.FEED_SOURCE, meta)
            parseViewModel.parseResult.value = null
        })
    }

    override fun onPause() {
        super.onPause()
        // The html_loading state is set to 0 each time the screen leaves the foreground.
        StateBus.setState("html_loading", 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun reloadTopics() {
        isLoading = true
        loadFavorites()
    }

    private fun loadFavorites() {
    }

    /**
     * Runs on the main thread, so the adapter and RecyclerView can be changed directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperation2Event(event: TopicOperation2Event) {
        Log.d("MyEventBus", "${this::class.java.name} TopicOperation2Event $event")
        when (event.operation) {
            // Unfavoriting or deleting removes the card. Item decorations are invalidated in a
            // posted runnable, so spacing is redrawn on a later main-thread pass for the shifted
            // positions.
            TopicOperation.UN_FAVORITE, TopicOperation.DELETE -> {
                adapter.deleteTopic(event.topic) { recyclerView.post { recyclerView.invalidateItemDecorations() } }
            }

            // Like, comment and remark events each update the matching card in place through
            // updateTopic with the matching Topic function; all other operations are ignored.
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> {
                adapter.updateTopicWith(event.topic, Topic::busLike)
            }

            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> {
                adapter.updateTopicWith(event.topic, Topic::busComment)
            }

            TopicOperation.DELETE_NOTE_REMARK -> {
                adapter.updateTopicWith(event.topic, Topic::busRemark)
            }

            else -> {
            }
        }
    }

}
