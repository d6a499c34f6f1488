/*
 * Runs a live search screen for one coterie. Text typed into searchEdit flows through
 * createSearchTransformer, which resets paging, drops empty input and, depending on type, calls
 * one of two SearchRequest methods. handleResponse then lays out the labels and topics that come
 * back in a multi-type list. Pull-to-refresh replays the last keyWord through the same pipeline,
 * and footer clicks send it through createMoreTransformer to fetch the next page of topics. These
 * paths share keyWord, pageIndex, labels and type, and identifier must be read from the intent in
 * onCreate before any RegisterItem or request uses it.
 */
package com.renrorel.coterie.ui.home.coterie.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.api.response.CoterieSearchResponse
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dimenOf
import com.renrorel.coterie.extension.textOf as inputText
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.textChanges as searchTextWatcher
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.loadingTransformer
import com.renrorel.coterie.network.req.SearchRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.widget.card.CoterieSettingViewHolder
import com.renrorel.coterie.widget.card.LabelTitleViewHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.renrorel.coterie.widget.card.TopicViewHolder
import com.werb.library.link.RegisterItem

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_coterie_search.*

class CoterieSearchActivity : AppBaseActivity() {

    companion object {

        /**
         * Callers pass one of these three values as type. topicType and pinnedLabelType send
         * searches to the paged, filtered request, and any other value goes to searchCoteries. The
         * private setters keep the values fixed from outside the companion.
         */
        var labelType = "topic_label"
            private set
        var pinnedLabelType = "topic_pinned_label"
            private set
        var topicType = "topic"
            private set


        /**
         * @param labelId 单个标签筛选
         */
        fun start(
            activity: Activity,
            type: String,
            identifier: String,
            extraId: String? = null,
            labelId: String? = null
        ) {
            // labelId and extraId may be null. onCreate reads all four extras back under these
            // same keys.
            val intent = Intent(activity, CoterieSearchActivity::class.java).apply {
                putExtra("type", type)
                putExtra("labelId", labelId)
                putExtra(Param.IDENTIFIER, identifier)
                putExtra(Param.EXTRA_ID, extraId)
            }

            activity.startActivity(intent)
            // The slide-up entry animation pairs with the slide-down exit set in finish.
            activity.overridePendingTransition(
                R.anim.activity_anim_bottom_to_top,
                R.anim.activity_anim_not_change
            )
        }
    }


    // Holds the last non-empty query, untrimmed. It is set inside the request stage, so refresh,
    // footer loads and LabelSearchActivity all reuse it.
    private var labelId: String? = null
    private lateinit var identifier: String
    private var extraId: String? = null
    private var keyWord = ""
    private val adapter = com.werb.library.MoreAdapter()
    // Holds the full label list of the latest response, not just the up to three shown, so the
    // "more" row can pass all of them on.
    private var labels = arrayListOf<Label>()
    // Overwritten from the intent in onCreate; this default applies only before that.
    private var type = labelType
    private val labelClickListener = LabelClickListener()
    private val moreClickListener = MoreClickListener()

    inner class LabelClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Relies on the clicked view's tag carrying the Label. A label without a partition
            // passes a null partition id.
            val label = view.tag as Label
            val partition = label.partition
            NormalLabelTopicActivity.start(this@CoterieSearchActivity, label, identifier, partition?.id)
        }
    }

    inner class MoreClickListener : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Passes the whole stored label list and the current keyWord to the label search
            // screen.
            LabelSearchActivity.start(this@CoterieSearchActivity, labels, keyWord, identifier)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_search)

        replaceStatusBarPaddingHeight(this, layout)
        // identifier is lateinit, so this assignment must come before the RegisterItem maps and
        // every request below read it.
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        extraId = intent.getStringExtra(Param.EXTRA_ID)
        type = intent.getStringExtra("type")
        labelId = intent.getStringExtra("labelId")
        // Each RegisterItem below pairs a layout with a view holder, an optional click listener
        // and a map carrying identifier. Only the label and "more" rows get listeners, matching
        // LabelClickListener and MoreClickListener.
        adapter.e()
        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_search_title, SettingTitleViewHolder::class.java, null, mapOf(
                    "identifier" to identifier
                )
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_label_search,
                LabelTitleViewHolder::class.java,
                labelClickListener,
                mapOf(
                    "identifier" to identifier
                )
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_search_more,
                CoterieSettingViewHolder::class.java,
                moreClickListener,
                mapOf(
                    "identifier" to identifier
                )
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_search,
                TopicViewHolder::class.java,
                null,
                mapOf(
                    "identifier" to identifier
                )
            )
        )
        adapter.a(recyclerView)

        clearFloatAudio()

        setupSearchInput()

        // Focusing the box and forcing the soft keyboard lets typing start at once. If the service
        // is not an InputMethodManager, the as? cast yields null and the call is skipped.
        searchEdit.requestFocus()
        val inputMethodManager: InputMethodManager? =
            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED)
    }

    private fun clearFloatAudio() {

        // The refresh colors and listener are set only when the stored coterie has a theme color;
        // otherwise pull-to-refresh gets no handler here.
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.let {
            refresh.setColorSchemeColors(it.color())
            refresh.setOnRefreshListener {
                // Refresh replays keyWord through the search pipeline, so pageIndex resets to 1.
                // If keyWord is still empty the filter drops it, and doAfterTerminate still stops
                // the spinner because just completes.
                bindLifecycle(
                    Observable.just(keyWord)
                        .compose(createSearchTransformer())
                        .doAfterTerminate {
                            refresh.isRefreshing = false
                        }
                        .subscribe(this::handleResponse, ErrorIgnorer), this
                )
            }
        }
        cancel.setOnClickListener {
            finish()
        }
        // Clearing the box emits empty text, which only hides clearLayout. The filter stops it
        // there, so the list keeps the last results.
        clearLayout.setOnClickListener {
            if (searchEdit.inputText().isNotEmpty()) searchEdit.setText("")
        }
        // The hint follows the same type split as the request choice in createSearchTransformer.
        if (type == topicType || type == pinnedLabelType)
            searchEdit.hint = stringOf(R.string.search_topic)
        else searchEdit.hint = stringOf(R.string.search_topic_and_label)
    }

    private fun setupSearchInput() {
        recyclerView.addOnScrollListener(loadMoreListener)

        // Swallow touches on the list while a refresh is running
        recyclerView.setOnTouchListener { _, _ ->
            refresh.isRefreshing
        }
        // Failed requests never reach ErrorIgnorer here, because each one is replaced by an empty
        // stream inside the transformer, so this subscription keeps serving later keystrokes.
        bindLifecycle(
            searchEdit.searchTextWatcher().compose(createSearchTransformer())
                .subscribe(
                    this::handleResponse,
                    ErrorIgnorer
                ), this
        )
    }

    private fun handleResponse(response: CoterieSearchResponse) {
        adapter.c()
        renderSearchResult(response)
    }

    private fun renderSearchResult(response: CoterieSearchResponse?) {
        response?.apply {
            if (labels.isNotEmpty()) {
                this@CoterieSearchActivity.labels = labels
                if (pageIndex == 1) adapter.b(
                    SettingItemTitle(
                        stringOf(R.string.label), colorOf(
                            R.color.colorAssistText
                        ), 13f
                    )
                )
                // For example, five labels show indices 0, 1 and 2 followed by a "look more" row,
                // while three or fewer are all shown with no such row. Each label gets key set to
                // keyWord first.
                if (labels.size > 3) {
                    for (i in 0..2) {
                        labels[i].apply {
                            key = keyWord
                            adapter.b(this)
                        }
                    }
                    adapter.b(SettingItemNormal(stringOf(R.string.look_more_label)))
                } else
                    for (label in labels) {
                        label.apply {
                            key = keyWord
                            adapter.b(this)
                        }
                    }
            }
            // meta.topics_more decides whether further pages may be requested, even when this page
            // has no topics.
            loadMoreEnabled = meta.topics_more
            if (topics.isNotEmpty()) {
                // The divider Line goes between the two sections only when both labels and topics
                // are present.
                if (labels.isNotEmpty()) adapter.b(Line(1, dimenOf(0f)))
                if (pageIndex == 1) {
                    adapter.b(
                        SettingItemTitle(
                            stringOf(R.string.topic), colorOf(
                                R.color.colorAssistText
                            ), 13f
                        )
                    )
                }
                for (topic in topics) {
                    adapter.b(topic)
                }
                // After a first page with topics, pageIndex moves from 1 to 2, so the next footer
                // load asks for page 2. An empty topic list leaves it unchanged.
                pageIndex++
            }
        }
        // Reached with zero items when the response is null or has neither labels nor topics, and
        // shows the empty-search placeholder.
        if (adapter.itemCount == 0) {
            adapter.b(Empty(R.drawable.icon_empty_search, stringOf(R.string.empty_search)))
        }
    }

    private fun createSearchTransformer(): ObservableTransformer<String, CoterieSearchResponse> {
        // doOnNext stays on the main thread because it changes clearLayout. The request stage
        // moves to io, and results return to the main thread for rendering.
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // Any new non-empty text restarts paging at page 1 and re-enables loading more
                    // before the request is built.
                    if (it.isNotEmpty()) {
                        loadMoreEnabled = true
                        pageIndex = 1
                        clearLayout.visibility = View.VISIBLE
                    } else clearLayout.visibility = View.GONE
                }
                .filter(NonEmptyFilter)
                .observeOn(Schedulers.io())
                .switchMap {
                    // switchMap drops the in-flight request when newer text arrives, so stale
                    // results are not rendered. Leading newlines are trimmed only from the text
                    // sent, while keyWord keeps the raw text.
                    keyWord = it
                    // Only topicType and pinnedLabelType send pageIndex, type and labelId. Other
                    // types search with identifier, the text and extraId alone.
                    if (type == topicType || type == pinnedLabelType)
                        SearchRequest.searchCoterieWithFilters(
                            identifier,
                            CoterieTextUtils.trimLeadingNewlinesAndChar(it, "\n"),
                            pageIndex,
                            type,
                            labelId,
                            extraId
                        ).compose(loadingTransformer<CoterieSearchResponse>()).onErrorResumeNext(Observable.empty())
                    else
                        SearchRequest.searchCoteries(
                            identifier,
                            CoterieTextUtils.trimLeadingNewlinesAndChar(it, "\n"),
                            extraId
                        ).compose(loadingTransformer<CoterieSearchResponse>()).onErrorResumeNext(Observable.empty())
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    // Unlike the search pipeline, this one always uses the filtered paged request and never resets
    // pageIndex. It also does not turn errors into an empty stream, so a failure reaches
    // ErrorIgnorer2.
    private fun createMoreTransformer(): ObservableTransformer<String, CoterieSearchResponse> {
        return ObservableTransformer { upstream ->
            upstream
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(NonEmptyFilter2)
                .observeOn(Schedulers.io())
                .flatMap {
                    // flatMap over a single just(keyWord) produces exactly one request for the
                    // current page.
                    keyWord = it
                    SearchRequest.searchCoterieWithFilters(
                        identifier,
                        CoterieTextUtils.trimLeadingNewlinesAndChar(it, "\n"),
                        pageIndex,
                        type,
                        labelId,
                        extraId
                    )
                }
                .compose(loadingTransformer())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    // Unlike handleResponse, nothing runs before rendering, and no titles, labels or divider are
    // added; only this page's topics are handed over.
    private fun renderMoreResult(response: CoterieSearchResponse?) {
        response?.apply {
            loadMoreEnabled = meta.topics_more
            if (topics.isNotEmpty()) {
                pageIndex++
                adapter.b(topics)
            }
        }
        if (adapter.itemCount == 0)
            adapter.b(Empty(R.drawable.icon_empty_search, stringOf(R.string.empty_search)))
    }

    // Overriding finish applies the slide-down exit on every close, including the cancel button.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }


    // Swallows errors that reach the typing and refresh subscriptions.
    object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(error: Throwable?) {}
    }


    // On API 23 and above, the light status bar flag gives dark icons. LAYOUT_FULLSCREEN lets the
    // layout draw under the status bar, and color 0 makes the bar transparent. Below Lollipop
    // nothing changes.
    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var flag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                else View.SYSTEM_UI_FLAG_VISIBLE
            flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility = flag
            window.statusBarColor = 0
        }
    }

    // Empty text never reaches the request stage, so a cleared box makes no search.
    object NonEmptyFilter : Predicate<String> {
        override fun test(t: String): Boolean {
            return t.isNotEmpty()
        }
    }

    object ErrorIgnorer2 : Consumer<Throwable> {
        override fun accept(error: Throwable?) {}
    }

    // hasMore is true while this page load is in flight and is reset after it completes or fails.
    override fun onFooterClick() {
        hasMore = true

        bindLifecycle(
            Observable.just(keyWord).compose(createMoreTransformer())
                .doAfterTerminate {
                    hasMore = false
                }
                .subscribe(this::handleMoreResponse, ErrorIgnorer2), this
        )
    }

    // Applies the same rule as NonEmptyFilter to footer loads, so an empty keyWord makes no
    // request.
    object NonEmptyFilter2 : Predicate<String> {
        override fun test(t: String): Boolean {
            return t.isNotEmpty()
        }
    }

    private fun handleMoreResponse(response: CoterieSearchResponse) {
        renderMoreResult(response)
    }

    override fun usesColoredStatusBar(): Boolean = false
}
