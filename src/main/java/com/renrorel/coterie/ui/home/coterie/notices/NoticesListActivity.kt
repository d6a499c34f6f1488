/*
 * Shows the pinned notices of one space, taken from the space's detail. Launcher.start puts the
 * space identifier and an optional title in the intent. onCreate sets up the toolbar, the title
 * and pull to refresh, registers TopicCardHolder rows that carry the identifier, and then calls
 * loadNotices. loadNotices asks CoterieViewModel.enterCoterie for the detail. The first load and
 * every pull to refresh share that callback, which stops the spinner and puts the detail's
 * notice_topics into the list.
 */
package com.renrorel.coterie.ui.home.coterie.notices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.base.BaseTopicActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.TopicCardHolder

/**
 * The notices (pinned topics) of a space as topic cards. A notice taken off in this list leaves
 * it (TopicFeedHelper removes it while this screen is open).
 */
class NoticesListActivity : BaseTopicActivity() {

    /**
     * A missing extra gives an empty identifier rather than null, so every later use gets a
     * String.
     */
    private val identifier by lazy { intent.getStringExtra(IntentKeys.identifier).orEmpty() }

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so it outlives configuration
     * changes of the screen.
     */
    private val coterieViewModel by lazy { ViewModelProvider(this).get(CoterieViewModel::class.java) }

    /**
     * This must first be read after setContentView, because findViewById finds nothing before the
     * layout is set.
     */
    private val refresh by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh) }

    companion object Launcher {
        /**
         * The title may be null; onCreate then falls back to the notices string.
         */
        fun start(activity: Activity, identifier: String, title: String?) {
            activity.startActivity(
                Intent(activity, NoticesListActivity::class.java)
                    .putExtra(IntentKeys.identifier, identifier)
                    .putExtra("title", title)
            )
            // This is called right after startActivity so the new screen slides in from the right
            // while this one moves left.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun getRecyclerView(): RecyclerView = findViewById(R.id.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_favorite)
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = drawableOf(R.drawable.svg_back)
            setNavigationOnClickListener { finish() }
        }
        // A null, empty or blank title falls back to the notices string; for example, a title of "
        // " shows the default.
        findViewById<TextView>(R.id.midTitle).text =
            intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: stringOf(R.string.notices)
        refresh.setColorSchemeColors(colorOf(R.color.colorAccent))
        // A pull runs the same load as the first one, and the callback turns the spinner off.
        refresh.setOnRefreshListener { loadNotices() }

        adapter.e()
        // Each notice row uses TopicCardHolder, and the space identifier is handed to it in a map.
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_view_coterie_feed, TopicCardHolder::class.java, null,
            mapOf("identifier" to identifier)))
        adapter.a(getRecyclerView())
        // This is the first load; the list stays empty until the callback runs.
        loadNotices()
    }

    /** The notices come with the space's detail. */
    private fun loadNotices() {
        // The refresh spinner is turned off only inside this callback.
        coterieViewModel.enterCoterie(identifier) { detail ->
            refresh.isRefreshing = false
            adapter.c()
            // orEmpty turns a null notice_topics into an empty list.
            adapter.b(detail.notice_topics.orEmpty())
        }
    }
}
