/*
 * Shows a searchable, sortable, paged list of the members in one activity's punch calendar within
 * a coterie, and opens the calendar of a tapped member. onCreate checks the intent extras,
 * registers the row holders and calls reload, which resets paging and calls loadPage. Each
 * response becomes an optional sort header plus member rows. The sort popup, the search key and
 * clearing the search text all restart paging, while onFooterClick asks for the next page.
 * sortType, searchKeyword, pageIndex and loadMoreEnabled are shared by all these paths.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore as CoterieCache
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.SubjectMode
import com.renrorel.coterie.model.SubjectSort
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.store.AccountStore as UserStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils as KeyboardUtil
import com.renrorel.coterie.utils.IntentKeys.Keys
import com.renrorel.coterie.utils.CoterieTextUtils as StringUtil
import com.renrorel.coterie.widget.card.SubjectRank
import com.renrorel.coterie.widget.card.UserHolder
import com.renrorel.coterie.widget.card.UserPunchCalendarRankHolder
import com.renrorel.coterie.widget.punch.CustomPopWindow
import com.renrorel.coterie.widget.punch.PopListAdapter as PopAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_punch_user_calendar_list.*

class PunchUserCalendarListActivity : AppBaseActivity() {
    lateinit var popWindow: CustomPopWindow
    // Sort order sent with each fetch. 0 sorts by punch days and shows each member's check-in
    // count; any other value puts join time in the header. It is set from the index clicked in the
    // sort popup.
    private var sortType = 0
    private var spaceActivity: SpaceActivity? = null
    // Falls back to an empty string when the extra is missing, which makes onCreate close the
    // screen at once.
    private val identifier by lazy { this.intent?.getStringExtra(Keys.identifierKey) ?: "" }
    // Typing only records the text here; a fetch happens on the search key or when the box is
    // emptied.
    private var searchKeyword = ""
    private val adapter = com.werb.library.MoreAdapter()

    // Holds the rows built from the latest response only, because each fetch callback clears it
    // first.
    private var items: MutableList<Any> = mutableListOf()
    // Header tint: the coterie's theme color when the coterie is cached, else the app accent
    // color.
    private val color by lazy { CoterieCache.getCoterie(identifier)?.space?.theme_color?.color() ?: colorOf(MyApp.instance, R.color.colorAccent) }
    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spaceActivity = intent.getSerializableExtra("spaceActivity") as? SpaceActivity
        // Both extras are required; without them the screen closes before any layout is set, so no
        // view is touched.
        if (identifier.isEmpty() || null == spaceActivity) {
            finish()
            return
        }
        setContentView(R.layout.activity_punch_user_calendar_list)
        midTitle.text = stringOf(this, R.string.punch_calendar_other_user)
        setupToolbar()
        recyclerView.addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes touches while a load runs, which blocks scrolling during
        // loading.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
        adapter.e()
        adapter.a(RegisterItem(R.layout.layout_view_user_punch_calendar_rank, UserPunchCalendarRankHolder::class.java, rankItemListener))
        adapter.a(RegisterItem(R.layout.layout_user, UserHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, type: Int) {
                val userInfo = view.tag as UserInfo
                val coterie = CoterieCache.getCoterie(identifier)
                if (coterie?.me == null && userInfo.no == UserStore.user?.no) {
                    // 用户未加入圈子且点击的是自己时，返回上一页
                    setResult(123)
                    finish()
                } else {
                    // Other members, and the current user once joined, open that member's
                    // calendar; spaceActivity is non-null here because onCreate returned
                    // otherwise.
                    PunchCalendarActivity.start(this@PunchUserCalendarListActivity, identifier, spaceActivity!!, userInfo)
                }
            }
        }, mapOf("identifier" to identifier)))
        adapter.a(recyclerView)
        // The first child of the content frame is measured against the visible window frame on
        // every layout pass.
        val viewTreeObserver = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        viewTreeObserver.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 键盘弹出时才显示光标
                val r = Rect()
                viewTreeObserver.getWindowVisibleDisplayFrame(r)
                // This is the height hidden by the keyboard. For example, a 2000 px root with a
                // 1200 px visible frame leaves 800 px, which is above the 100dp threshold, so the
                // cursor shows; with the keyboard down the gap is near zero.
                val rootInvisibleHeight = viewTreeObserver.rootView.height - (r.bottom - r.top)
                searchEdit.isCursorVisible = rootInvisibleHeight > dpToPx(this@PunchUserCalendarListActivity, 100f)
            }
        })
        // Pull-to-refresh is turned off, so only loadPage drives the spinner.
        refresh.isEnabled = false
        reload()
    }

    // Resets to page 1 and fetches with the current searchKeyword, so a sort change keeps any
    // active filter.
    private fun reload() {
        adapter.c()
        this.pageIndex = 1
        this.loadMoreEnabled = true
        loadPage(true, searchKeyword)
    }

    private fun setupToolbar() {
        toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { _ -> finish() }
        // Refresh color and search listeners are set only when the coterie is cached; otherwise
        // the search box gets no listeners.
        CoterieCache.getCoterie(identifier)?.space?.let { space ->
            space.theme_color?.let { refresh.setColorSchemeColors(it.color()) }
            searchEdit.isCursorVisible = false
            searchEdit.addTextChangedListener(searchWatcher)
            searchEdit.setOnEditorActionListener(editorActionListener)
            recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
        }
    }

    // A footer tap fetches the next page, using pageIndex as the previous response left it.
    override fun onFooterClick() {
        hasMore = true
        loadPage(false, searchKeyword)
    }

    // isFirstRefresh shows the spinner and forces adapter.d before rows are added. nickname
    // filters the members; empty or null means no filter.
    private fun loadPage(isFirstRefresh: Boolean, nickname: String?) {
        if (isFirstRefresh && !refresh.isRefreshing) {
            refresh.isRefreshing = true
        }

        punchViewModel.fetchPuncherCalendarUsers(identifier, spaceActivity!!.id, sortType, pageIndex, nickname) {
            // The server's more flag decides whether further pages may be requested.
            this.loadMoreEnabled = it.meta.more
            items.clear()
            if (isFirstRefresh || this.pageIndex == 1) {
                adapter.d()
            }

            val members: MutableList<Any> = mutableListOf()

            // Entries without a member are skipped. dakaCount is copied onto the member so the row
            // can show it when sorting by punch days.
            for (item in it.list) {
                if (null != item.member) {
                    item.member?.check_in_days = item.dakaCount
                    item.member?.showCheckInDays = sortType == 0
                    members.add(item.member!!)
                }
            }
            // The sort header is added only on the first page and only when that page has members,
            // so an empty first page shows no header.
            if (this.pageIndex == 1) {
                if (members.isNotEmpty()) {
                    val rank = SubjectRank(stringOf(MyApp.instance, R.string.member_list), color,
                            if (this.sortType == 0) SubjectSort.punch_day else SubjectSort.join_time,
                            SubjectMode.calendarlist)
                    items.add(rank)
                }
            }
            if (members.isNotEmpty()) {
                items.addAll(members)
            }

            // Advanced on every response, even an empty one, so the next footer tap asks for the
            // following page. For example, after reload the first response moves it from 1 to 2.
            this.pageIndex += 1
            this.adapter.b(items)
            // An empty list shows the search empty state only when a keyword was searched; an
            // unfiltered empty list stays blank.
            if (this.adapter.itemCount == 0) {
                if (!nickname.isNullOrBlank()) {
                    this.adapter.b(Empty(R.drawable.icon_empty_search, stringOf(this, R.string.empty_search)))
                }
            }
            // After a later page arrives, the list scrolls down 60dp to reveal the new rows.
            if (!isFirstRefresh && this.items.isNotEmpty()) {
                recyclerView.smoothScrollBy(0, dpToPx(this, 60f))
            }
            refresh.isRefreshing = false
            this.hasMore = false
        }
    }

    private val searchWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Non-empty text only stores the keyword and resets paging; clearing the box reloads
            // the unfiltered list at once.
            if (s.isNotEmpty()) {
                this@PunchUserCalendarListActivity.loadMoreEnabled = true
                this@PunchUserCalendarListActivity.pageIndex = 1
                searchKeyword = s.toString()
            } else {
                searchKeyword = ""
                reload()
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    private val rankItemListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, type: Int) {
            // The popup opens only for taps on the sort header layout in calendar list mode, and
            // it starts with the current sortType selected.
            if (view.id == R.id.comment_rank_layout) {
                val holder = view.tag
                if (holder is SubjectRank) {
                    if (holder.subjectMode == SubjectMode.calendarlist) {
                        this@PunchUserCalendarListActivity.popWindow = CustomPopWindow.showDefault(
                                this@PunchUserCalendarListActivity, this@PunchUserCalendarListActivity.findViewById<LinearLayout>(R.id.comment_rank_layout),
                                R.array.punch_sort2, this@PunchUserCalendarListActivity.sortType, intArrayOf(), intArrayOf(), false,
                                object : PopAdapter.OnItemClickListener {
                                    override fun onItemClick(view: View, position: Int) {
                                        // Picking a position changes sortType and reloads from
                                        // page 1 with the same keyword.
                                        this@PunchUserCalendarListActivity.sortType = position
                                        reload()
                                        this@PunchUserCalendarListActivity.popWindow.dismiss()
                                    }
                                })
                    }
                }
            }
        }
    }

    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // 搜索等操作
                KeyboardUtil.hideKeyboard(this@PunchUserCalendarListActivity)
                searchEdit.clearFocus()
                // Leading newlines are trimmed. A blank keyword returns false, which leaves the
                // current list as it is and reports the action as not handled.
                val keyword = StringUtil.trimLeadingNewlinesAndChar(searchKeyword, "\n")
                if (TextUtils.isEmpty(keyword)) return false
                adapter.c()
                this@PunchUserCalendarListActivity.pageIndex = 1
                this@PunchUserCalendarListActivity.loadMoreEnabled = true
                // Same reset as reload, but the fetch uses the trimmed keyword instead of the raw
                // searchKeyword.
                this@PunchUserCalendarListActivity.items.clear()
                this@PunchUserCalendarListActivity.loadPage(true, keyword)
                return true
            }
            return false
        }
    }

    override fun finish() {
        super.finish()
        // Every close, including the early one in onCreate, plays the slide-back animation that
        // pairs with the one in start.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity?) {
            val intent = Intent(activity, PunchUserCalendarListActivity::class.java)
            intent.putExtra(Keys.identifierKey, identifier)
            intent.putExtra("spaceActivity", spaceActivity)
            // Starts with request code 122; the caller receives result 123 when the current user,
            // not yet joined, taps their own row.
            activity.startActivityForResult(intent, 122)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
