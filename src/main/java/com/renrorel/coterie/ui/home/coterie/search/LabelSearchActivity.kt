/*
 * Shows label search results for one coterie and queries the server again as the user types, pulls
 * to refresh or taps the footer. It starts from the labels and keyword passed in the launching
 * intent. Text changes and pull-to-refresh go through clearFloatAudio, which resets paging for
 * non-empty text and then calls SearchRequest.searchLabels on the io scheduler. Footer taps use
 * createRefreshTransformer, which keeps the current page. Both paths hand results back on the main
 * thread to applyResponse. keyWord and pageIndex are shared by all three paths: each request
 * stores the trimmed text in keyWord, and applyResponse advances pageIndex after each non-empty
 * page.
 */
package com.renrorel.coterie.ui.home.coterie.search

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.textChanges as searchTextWatcher
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.textOf as textString
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.network.autoDispose
import com.renrorel.coterie.network.networkTransformer
import com.renrorel.coterie.network.req.SearchRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.LabelTitleViewHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.werb.library.link.RegisterItem
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

class LabelSearchActivity : AppBaseActivity() {

    /**
     * Coterie key from the intent, read lazily because the intent is only available after the
     * activity is created. It is passed to both view holders, to CoterieStore lookups and to the
     * topic screen.
     */
    private val identifier by lazy { intent.getStringExtra(IntentKeys.IDENTIFIER) }

    /**
     * Last searched text after trimming; pull-to-refresh and footer loads reuse it so they repeat
     * the same query.
     */
    private var keyWord = ""

    private val adapter = com.werb.library.MoreAdapter()

    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Relies on the label view holder keeping its Label in the view's tag; a tag of any
            // other type makes this cast throw ClassCastException.
            val label = view.tag as Label
            // The partition id is null when the label has no partition.
            NormalLabelTopicActivity.start(
                this@LabelSearchActivity,
                label,
                identifier,
                label.partition?.id
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_label_search)

        val layout = findViewById<LinearLayout>(ViewIds.layout)
        replaceStatusBarPaddingHeight(layout)

        adapter.e()

        val settingTitleData = mapOf(
            "identifier" to identifier
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_search_title,
                SettingTitleViewHolder::class.java,
                null,
                settingTitleData
            )
        )

        val labelData = mapOf(
            "identifier" to identifier
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_coterie_label_search,
                LabelTitleViewHolder::class.java,
                itemClickListener,
                labelData
            )
        )
        adapter.a(findViewById<RecyclerView>(ViewIds.recyclerView))

        // The cast is unchecked, and a missing extra gives null. Labels from the intent arrive
        // already fetched, so pageIndex is advanced past them and the next load asks for the
        // following page.
        val labels = intent.getSerializableExtra("labels") as List<Label>?
        keyWord = intent.getStringExtra("key") ?: ""
        if (labels != null) {
            adapter.b(SettingItemTitle(string(R.string.label), color(R.color.color_858585), 13f))
            adapter.b(labels)
            pageIndex += 1
        }

        onPageStarted()
        onPageFinished()
    }

    private fun onPageStarted() {
        val coterie = CoterieStore.getCoterie(identifier)
        // The refresh colours and the refresh listener are set only when the cached coterie has a
        // space theme colour; otherwise pulling to refresh has no listener attached.
        coterie?.space?.theme_color?.let {
            findViewById<SwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(it.color())
            findViewById<SwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener {
                // Sends the current keyWord through the same pipeline as typing, so a non-empty
                // keyword resets pageIndex to 1 and fetches from the first page again.
                Observable.just(keyWord)
                    .compose(clearFloatAudio())
                    .doAfterTerminate(
                        Action {
                            // Runs after completion or error, so the spinner also stops when an
                            // empty keyword is filtered out and the stream just completes.
                            findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
                        }
                    )
                    .subscribe(

                        Consumer<LabelResponse> {
                            applyResponse(it)
                        },

                        FallbackErrorIgnorer
                    ).autoDispose(this@LabelSearchActivity)
            }
        }

        findViewById<AppCompatImageView>(ViewIds.cancel).setOnClickListener { finish() }
        findViewById<FrameLayout>(ViewIds.clearLayout).setOnClickListener {
            if (findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).textString().isNotEmpty()) {
                findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).setText("")
            }
        }
    }

    private fun onPageFinished() {

        findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(loadMoreListener)
        // Returning true while a refresh is running consumes the touch, so the list cannot be
        // scrolled or tapped during a refresh.
        findViewById<RecyclerView>(ViewIds.recyclerView).setOnTouchListener { _, _ ->
            return@setOnTouchListener findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing
        }
        // A keyword from the intent is put back in the field with the cursor at its end, and the
        // clear button is shown.
        if (keyWord.isNotEmpty()) {
            findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).setText(keyWord)
            findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).setSelection(keyWord.length)
            findViewById<FrameLayout>(ViewIds.clearLayout).visibility = View.VISIBLE
        }

        // Each text change runs the search pipeline; results are applied on the main thread and
        // errors are discarded.
        findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).searchTextWatcher().compose(clearFloatAudio())
            .subscribe(

                Consumer<LabelResponse> {
                    applyResponse(it)
                },

                SearchErrorIgnorer
            ).autoDispose(this)
    }

    /**
     * Main search pipeline. On the main thread, non-empty text turns loadMoreEnabled on, resets
     * pageIndex to 1 and shows the clear button, while empty text hides the button; both branches
     * call adapter.c first. KeywordTextFilter then stops empty text, and the remaining text is
     * trimmed into keyWord and sent to searchLabels on the io scheduler with a page size of 100.
     */
    private fun clearFloatAudio() =
        ObservableTransformer<String, LabelResponse> {
            it.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(

                    Consumer<String> {
                        if (it.isNotEmpty()) {
                            loadMoreEnabled = true
                            pageIndex = 1
                            adapter.c()
                            findViewById<FrameLayout>(ViewIds.clearLayout).visibility =
                                View.VISIBLE
                        } else {
                            adapter.c()
                            findViewById<FrameLayout>(ViewIds.clearLayout).visibility =
                                View.GONE
                        }
                    }
                )
                .filter(KeywordTextFilter)
                .observeOn(Schedulers.io())
                .flatMap(Function<String, Observable<LabelResponse>?> search@{ key ->
                    keyWord = CoterieTextUtils.trimLeadingNewlinesAndChar(key, "\n")
                    // With no cached coterie, or no space identifier, the lambda yields an empty
                    // stream instead of a request.
                    val coterie = CoterieStore.getCoterie(identifier) ?: return@search Observable.empty<LabelResponse>()
                    // A missing space identifier also gives an empty stream, and a failed
                    // searchLabels call is turned into an empty stream here instead of an error.
                    return@search coterie.space?.identifier?.let {
                        SearchRequest.searchLabels(
                            it,
                            pageIndex.toString(),
                            "100",
                            keyWord
                        ).onErrorResumeNext(Observable.empty<LabelResponse>())
                    } ?: Observable.empty<LabelResponse>()
                })
                .compose(networkTransformer())
                .observeOn(AndroidSchedulers.mainThread())
        }

    /**
     * Uses the same request path as clearFloatAudio but has no reset step, so a footer tap fetches
     * the page after the last one applied. searchLabels errors are not turned into an empty stream
     * here, so they reach the subscriber's error consumer.
     */
    private fun createRefreshTransformer() =
        ObservableTransformer<String, LabelResponse> {
            it.subscribeOn(AndroidSchedulers.mainThread())
                .filter(EmptyTextFilter)
                .observeOn(Schedulers.io())
                .flatMap(Function<String, Observable<LabelResponse>?> search@{ key ->
                    keyWord = CoterieTextUtils.trimLeadingNewlinesAndChar(key, "\n")
                    val coterie = CoterieStore.getCoterie(identifier) ?: return@search null
                    return@search coterie.space?.identifier?.let {
                        SearchRequest.searchLabels(
                            it,
                            pageIndex.toString(),
                            "100",
                            keyWord
                        )
                    }
                })
                .compose(networkTransformer())
                .observeOn(AndroidSchedulers.mainThread())
        }

    /**
     * A title row goes in only for a non-empty first page, and loadMoreEnabled follows meta.more.
     * Example: pageIndex 1 with 3 labels passes a title and the labels to adapter.b, and pageIndex
     * moves to 2. A null response, or one with no labels, leaves pageIndex unchanged.
     */
    private fun applyResponse(response: LabelResponse?) {
        response?.let {
            if (pageIndex == 1 && it.labels.isNotEmpty()) {
                adapter.b(SettingItemTitle(string(R.string.label), color(R.color.color_858585), 13f))
            }
            loadMoreEnabled = it.meta.more

            if (it.labels.isNotEmpty()) {
                adapter.b(it.labels)
                pageIndex += 1
            }
        }
        // When the adapter holds zero items, for example after a reset followed by a first page
        // with no labels, an Empty item with the search icon and message is passed in instead.
        if (adapter.getItemCount() == 0) {
            adapter.b(
                Empty(
                    R.drawable.icon_empty_search,
                    string(R.string.empty_search)
                )
            )
        }
    }

    /**
     * The exit animation is set right after super.finish, which is when overridePendingTransition
     * must be called to apply to this transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_not_change,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * From Lollipop the layout draws behind a transparent status bar; from Marshmallow the
     * light-status-bar flag is added as well, which makes the status bar icons dark.
     */
    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * hasMore stays true until the footer load terminates; the request uses the current keyWord
     * and pageIndex.
     */
    override fun onFooterClick() {
        hasMore = true
        Observable.just(keyWord)
            .compose(createRefreshTransformer())
            .doAfterTerminate(

                Action {
                    hasMore = false
                }
            )
            .subscribe(

                Consumer<LabelResponse> {
                    applyResponse(it)
                },

                RefreshErrorIgnorer
            ).autoDispose(this)
    }

    override fun usesColoredStatusBar(): Boolean = false

    /**
     * start stores labels, key and identifier under the keys that onCreate and the identifier
     * property read, then plays the slide-in animation. The labels list must be Serializable at
     * runtime, or the cast throws.
     */
    companion object Launcher {
        fun start(
            activity: Activity,
            labels: List<Label>,
            key: String,
            identifier: String
        ) {
            val intent = Intent(activity, LabelSearchActivity::class.java)
            intent.putExtra("labels", labels as Serializable)
            intent.putExtra("key", key)
            intent.putExtra(IntentKeys.IDENTIFIER, identifier)
            activity.startActivity(intent)

            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_not_change
            )
        }
    }

}
