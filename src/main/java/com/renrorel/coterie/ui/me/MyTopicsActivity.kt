/*
 * Shows a user's posts, or with the favorite flag their liked and favorite lists, in a tabbed
 * ViewPager under a collapsing app bar with a user info header. onCreate sizes the status bar
 * spacers, caches the stored account user, themes the views in setupViews and then calls
 * refreshPage. refreshPage draws the cached user and asks UserViewModel for fresh data, and the
 * success callback picks one of three tab layouts from the favorite flag and the check-in count.
 * An EventBus handler reloads the user and rewrites the two tab titles, while the app bar offset
 * listener fades the toolbar and title in. Results from ParseVideoViewModel open the full-screen
 * video player.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.replaceStatusBarHeight
import com.renrorel.coterie.extension.setVisible as setVisibleIf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.withAlpha
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.CommonHelper
import com.renrorel.coterie.ui.common.FragmentTabAdapter
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.VpSwipeRefreshLayout
import com.renrorel.coterie.widget.loading.LoadingRegistry
import com.renrorel.coterie.widget.card.UserInfoViewHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 用户的动态（包含打卡）
 */
class MyTopicsActivity : AppBaseActivity(), AppBarLayout.OnOffsetChangedListener {

    override fun usesColoredStatusBar(): Boolean = false

    override fun isLightStatusBar(): Boolean = true

    /**
     * Created once for the activity and reused on every refresh, so each rebuilt adapter gets this
     * same instance with freshly set arguments.
     */
    private val userTopicFragment by lazy { UserTopicFragment() }

    private val userPunchFragment by lazy { UserPunchFragment() }

    /**
     * Starts as the stored account user and is replaced by each successful loadUserInfo reply;
     * this is the value serialized into the topic and punch fragments' arguments.
     */
    private var userInfo: UserInfo? = null

    /**
     * Scoped to this activity, so refreshPage and the event handler share one ViewModel instance.
     */
    private val userViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_topic)

        // 根据状态栏的高度重新设置空白栏的高度
        val statusBar1 = findViewById<View>(ViewIds.statusBar1)
        replaceStatusBarHeight(statusBar1)
        val statusBar2 = findViewById<View>(ViewIds.statusBar2)
        replaceStatusBarHeight(statusBar2)

        // The cached account lets the header render at once, before the network reply arrives.
        userInfo = AccountStore.user

        setupViews()

        // Pull-to-refresh runs the same path as the first load.
        findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setOnRefreshListener {
            refreshPage()
        }

        refreshPage()

        val parseViewModel = ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        // Any non-null status is treated as a failed parse and shown as a toast. The value is then
        // reset to null, so a later re-observe does not replay the toast, and the null guard skips
        // that reset.
        parseViewModel.parseStatus.observe(this, Observer<String?> { status ->
            if (status == null) return@Observer
            ToastUtils.show(this.stringOf(R.string.video_play_failed))
            parseViewModel.parseStatus.value = null
        })
        parseViewModel.parseResult.observe(this,
            Observer<Pair<String, ParseHtmlVideoResponse>?> {
                if (it == null) return@Observer
                val url = it.first
                val parseResult = it.second
                // Only cover, url and duration are copied from the parse response into a new
                // AttachmentVideo.
                val attachmentVideo = AttachmentVideo()
                attachmentVideo.cover = parseResult.cover
                attachmentVideo.url = parseResult.url
                attachmentVideo.duration = parseResult.duration
                // The original url from the pair goes along with the parsed playback url, and a
                // null parsed url is passed as an empty string.
                VideoFullActivity.start(this, url, parseResult.url ?: "", VideoFullActivity.FEED_SOURCE,
                    attachmentVideo)
                // Cleared after use so the player does not reopen when the observer fires again.
                parseViewModel.parseResult.value = null
            })
    }

    /**
     * Resets the paging fields to page 1 with load-more off and redraws the header from the cached
     * user, skipping that step when there is none. bindUserInfo then fetches fresh data and
     * rebuilds the tabs.
     */
    private fun refreshPage() {
        loadMoreEnabled = false
        pageIndex = 1
        userInfo?.let { userInfo ->
            findViewById<View>(ViewIds.meTopicUserInfoLayout).also {
                UserInfoViewHolder(it).a(userInfo, emptyList())
            }
        }
        bindUserInfo()
    }

    override fun finish() {
        super.finish()
        // The exit animation is set after super.finish and pairs with the enter transition in
        // Launcher.start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right)
    }

    private fun setupViews() {

        findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setProgressViewEndTarget(false, 400)

        // The coterie is looked up by the identifier extra, which is an empty string when absent.
        // When no coterie or theme color is found, the accent color is used for the spinner and
        // the tab highlight.
        val coterie = CoterieStore.getCoterie(identifier)
        val themeColor = coterie?.space?.theme_color

        if (themeColor != null) {
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(
                themeColor.color())

            findViewById<SlidingTabLayout>(ViewIds.tabLayout).setTextSelectColor(themeColor.color())
            findViewById<SlidingTabLayout>(ViewIds.tabLayout).setIndicatorColor(
                themeColor.color())
        } else {
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(
                colorOf(R.color.colorAccent))

            findViewById<SlidingTabLayout>(ViewIds.tabLayout).setTextSelectColor(colorOf(
                R.color.colorAccent))
            findViewById<SlidingTabLayout>(ViewIds.tabLayout).setIndicatorColor(colorOf(
                R.color.colorAccent))
        }

        findViewById<AppCompatImageView>(ViewIds.ivBack).background = drawableOf(
            R.drawable.svg_back_dark)
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener {
            finish()
        }


        // Favorites mode changes the title and hides the user header below, but both load paths
        // still bind the header.
        if (isMyFavorite) {
            findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = stringOf(
                R.string.me_like_and_favorite)
        } else {
            findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = stringOf(R.string.me_post)
        }

        setVisibleIf(findViewById<View>(ViewIds.meTopicUserInfoLayout), !isMyFavorite)

        // Registers this activity so onOffsetChanged can drive the toolbar fade and the refresh
        // toggle.
        findViewById<AppBarLayout>(ViewIds.appBarLayout).addOnOffsetChangedListener(this)
    }

    /**
     * On success this stops the spinner, stores the user, redraws the header and rebuilds the
     * pager in one of three layouts. On failure it only stops the spinner, so the header and tabs
     * keep their earlier content.
     */
    private fun bindUserInfo() {
        userViewModel.loadUserInfo({
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false

            userInfo = it
            findViewById<View>(ViewIds.meTopicUserInfoLayout).also { header ->
                UserInfoViewHolder(header).a(it, emptyList())
            }
            if (isMyFavorite) {

                // The selected tab is read before the adapter is replaced and then set again, so a
                // refresh keeps the user on the same page.
                val currentTab = findViewById<SlidingTabLayout>(ViewIds.tabLayout).currentTab

                // Favorites mode always has two fixed tabs, liked then favorite, whose titles
                // carry no counts.
                val titles = mutableListOf(stringOf(R.string.my_liked), stringOf(R.string.my_favorite))
                findViewById<ViewPager>(ViewIds.viewPager).adapter = FragmentTabAdapter(
                    fragments = mutableListOf(userLikeFragment, userFavoriteFragment),
                    titles = titles,
                    fm = supportFragmentManager)

                findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(
                    findViewById<ViewPager>(ViewIds.viewPager))

                findViewById<ViewPager>(ViewIds.viewPager).currentItem = currentTab

            } else if (it.check_in_notes_count > 0) {
                // 如果有打卡文章
                val currentTab = findViewById<SlidingTabLayout>(ViewIds.tabLayout).currentTab

                // The trailing space separates the label from the count, and the span loop below
                // finds it with indexOf.
                val topicTitle = stringOf(R.string.topic) + " "
                val punchTitle = stringOf(R.string.editor_punch_note) + " "

                val titles = mutableListOf(topicTitle + it.topics_count, punchTitle + it.check_in_notes_count)
                findViewById<ViewPager>(ViewIds.viewPager).adapter = FragmentTabAdapter(
                    fragments = mutableListOf(userTopicFragment.apply {
                        arguments = Bundle().apply {
                            putSerializable(IntentKeys.Keys.USER_INFO_KEY, userInfo)
                        }
                    }, userPunchFragment.apply {
                        arguments = Bundle().apply {
                            putSerializable(IntentKeys.Keys.USER_INFO_KEY, userInfo)
                        }
                    }),
                    titles = titles,
                    fm = supportFragmentManager)

                findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(
                    findViewById<ViewPager>(ViewIds.viewPager))

                // For a title like "Topics 12", indexOf(" ") is 6, so the span covers indices 7 to
                // 9 and only the count is drawn at 12 dp, converted to pixels by dpToPx.
                for (i in titles.indices) {
                    findViewById<SlidingTabLayout>(ViewIds.tabLayout).a(i).apply {
                        val tempTitle = titles[i]
                        val spanTitle = SpannableString(tempTitle)
                        val absoluteSizeSpan = AbsoluteSizeSpan(dpToPx(12f))
                        spanTitle.setSpan(
                            absoluteSizeSpan,
                            spanTitle.indexOf(" ") + 1,
                            tempTitle.length,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        text = spanTitle
                    }
                }

                // Restores the tab captured before the adapter swap.
                findViewById<ViewPager>(ViewIds.viewPager).currentItem = currentTab

            } else {
                // 如果没有打卡文章
                findViewById<SlidingTabLayout>(ViewIds.tabLayout).visibility = View.GONE
                // A single page with the tab strip hidden, so its one empty title is never shown.
                findViewById<ViewPager>(ViewIds.viewPager).adapter = FragmentTabAdapter(
                    fragments = mutableListOf(userTopicFragment.apply {
                        arguments = Bundle().apply {
                            putSerializable(IntentKeys.Keys.USER_INFO_KEY, userInfo)
                        }
                    }), titles = mutableListOf(""), fm = supportFragmentManager)
            }
        }, {
            userInfo?.exited_ts = 1.0
            // The spinner is stopped on failure as well as on success.
            findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
        })
    }

    /**
     * Reloads the user on the main thread when a CommonHelper event arrives. Unlike bindUserInfo,
     * it leaves the refresh spinner and the pager adapter alone and only updates the header and
     * the tab titles.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bannedEvent(event: CommonHelper) {
        Log.d("MyEventBus", "" + javaClass.name + " TopicOperation2Event " + event)
        userViewModel.loadUserInfo({

            userInfo = it
            findViewById<View>(ViewIds.meTopicUserInfoLayout).also { header ->
                UserInfoViewHolder(header).a(it, emptyList())
            }

            // Only the two-tab topic layout shows counts, so only then are the titles rebuilt with
            // the new numbers.
            if (!isMyFavorite && findViewById<SlidingTabLayout>(ViewIds.tabLayout).tabCount == 2) {
                // The titles are built the same way as in bindUserInfo, label plus space plus
                // count.
                val topicTitle = stringOf(R.string.topic) + " "
                val punchTitle = stringOf(R.string.editor_punch_note) + " "

                val titles = mutableListOf(topicTitle + it.topics_count, punchTitle + it.check_in_notes_count)
                // setViewPager is called again before the titles are restyled, in the same order
                // as in bindUserInfo.
                findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(
                    findViewById<ViewPager>(ViewIds.viewPager))

                // Same span as in bindUserInfo: only the text after the first space is drawn at 12
                // dp.
                for (i in titles.indices) {
                    findViewById<SlidingTabLayout>(ViewIds.tabLayout).a(i).apply {
                        val tempTitle = titles[i]
                        val spanTitle = SpannableString(tempTitle)
                        val absoluteSizeSpan = AbsoluteSizeSpan(dpToPx(12f))
                        spanTitle.setSpan(
                            absoluteSizeSpan,
                            spanTitle.indexOf(" ") + 1,
                            tempTitle.length,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        text = spanTitle
                    }
                }
            }
        }, { userInfo?.exited_ts = 1.0 })
    }

    override fun onPause() {
        super.onPause()
        // Sets the "html_loading" entry in LoadingRegistry to 0 each time the screen leaves the
        // foreground.
        LoadingRegistry.LoadingState.setState("html_loading", 0)
    }

    override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
        Log.d("aaa", "verticalOffset=" + verticalOffset)
        // verticalOffset is 0 when the bar is fully expanded and grows negative as it collapses,
        // so its absolute value over totalScrollRange gives the collapsed fraction.
        var offset = kotlin.math.abs(verticalOffset)
        layout?.apply {
            // For example, with a scroll range of 300 and an offset of -150, percent is 0.5, the
            // toolbar alpha is 127 and the title alpha is 0.5.
            val percent = offset.toFloat() / totalScrollRange
            this@MyTopicsActivity.findViewById<Toolbar>(ViewIds.toolbar).setBackgroundColor(
                withAlpha(colorOf(R.color.colorToolBarBg), (255 * percent).toInt()))
            this@MyTopicsActivity.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).alpha = percent
            // Pull-to-refresh is enabled only when the bar is fully expanded, so the pull gesture
            // does not compete with collapsing the app bar.
            this@MyTopicsActivity.findViewById<VpSwipeRefreshLayout>(ViewIds.refresh).isEnabled = verticalOffset == 0
        }
    }

    /**
     * Read from the intent once; a missing extra gives an empty string.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    /**
     * Defaults to false when the extra is missing.
     */
    private val isMyFavorite: Boolean by lazy {
        intent?.getBooleanExtra("isMyFavorite", false) ?: false
    }

    /**
     * The like and favorite fragments receive the identifier as a plain string argument, not the
     * user info.
     */
    private val userFavoriteFragment: UserFavoriteFragment by lazy {
        UserFavoriteFragment().also {
            it.arguments = Bundle().apply {
                putString("identifier", identifier)
            }
        }
    }

    private val userLikeFragment: UserLikeFragment by lazy {
        UserLikeFragment().also {
            it.arguments = Bundle().apply {
                putString("identifier", identifier)
            }
        }
    }

    /**
     * A null activity makes start do nothing. The identifier extra is added only when it is
     * non-null, while isMyFavorite is always put. The enter transition pairs with the exit
     * animation set in finish.
     */
    companion object Launcher {
        fun start(
            activity: Activity?,
            identifier: String? = null,
            isMyFavorite: Boolean = false
        ) {
            activity ?: return
            val intent = Intent(activity, MyTopicsActivity::class.java)
            if (identifier != null) {
                intent.putExtra("identifier", identifier)
            }
            intent.putExtra("isMyFavorite", isMyFavorite)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }
}
