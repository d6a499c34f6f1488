/*
 * Lets the user pick a coterie member to mention and hands the choice back to the caller through
 * setResult, with a UserInfo stored under IntentKeys.ID_COTERIE. The companion start helpers pack
 * the coterie, the mode and the conversation into the intent. onCreate reads them, may show an
 * "all" row, registers the adapter's view holders and then loads the first page of members. Both
 * search text changes and footer clicks go through createSearchTransformer, which picks either a
 * member-list request or a keyword search. Results are appended as role-grouped lists with section
 * titles when keyWord is empty, and as plain lists otherwise; keyWord, pageIndex and hasMore are
 * shared by all these paths.
 */
package com.renrorel.coterie.ui.common

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.extension.colorOf as colorCompat
import com.renrorel.coterie.extension.dpToPx as dip2Px
import com.renrorel.coterie.extension.placeholder
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.textChanges as searchTextWatcher
import com.renrorel.coterie.extension.stringOf as stringCompat
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.MemberSortTitle
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.network.handleResponse
import com.renrorel.coterie.network.ioToMainThread
import com.renrorel.coterie.network.req.SearchRequest
import com.renrorel.coterie.network.req.UserRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.audio.FloatAudioUtils
import com.renrorel.coterie.utils.show
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.card.MemberSortTitleViewHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.renrorel.coterie.widget.card.UserCardViewHolder
import com.renrorel.coterie.widget.glide.GlideApp
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coterie_user_at_list.*
import java.io.Serializable

class AtUserActivity : AppBaseActivity() {

    private val adapter = com.werb.library.MoreAdapter()
    /**
     * Holds the trimmed current search text; when it is empty, results go to appendSortedMembers,
     * and any other value sends them to appendFilteredMembers.
     */
    private var keyWord = ""
    private var coterie: Coterie? = null //当前圈子对象
    /**
     * A scratch list that is rebuilt for each page in appendSortedMembers and then passed to the
     * adapter in one call; it is cleared first so rows from an earlier page are never added twice.
     */
    private val items = mutableListOf<Any>()
    /**
     * Read lazily from the "tid" extra, and null when no conversation was passed; in that case
     * isSupportedChat is false and the paged request variants are used.
     */
    private val conversation by lazy {
        intent?.getSerializableExtra("tid") as? ViewConversation
    }
    //MARK:生命周期
    override fun usesColoredStatusBar() = false

    override fun isLightStatusBar() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_user_at_list)

        replaceStatusBarPaddingHeight(layout)

        // A missing or wrong-typed coterie extra shows an error toast and closes the activity
        // before any view is wired, so the code below runs only with coterie set.
        val extra = intent.getSerializableExtra(IntentKeys.ID_COTERIE)
        if (extra !is Coterie) {
            toast(stringCompat(R.string.error_state))
            finish()
            return
        }
        this.coterie = extra

        onPageStarted()

        // The "all" row appears only when the caller started the screen with the CODE_AT_ALL mode;
        // in every other mode it stays hidden.
        if (intent.getIntExtra(IntentKeys.ID_TYPE, -1) == RequestCodes.CODE_AT_ALL) {
            atAllLayout.visibility = View.VISIBLE
            val themeColor = coterie?.theme_color?.color()
                    ?: colorCompat(R.color.black_text_0)
            val borderTransformation = com.werb.a.c(2.0f, themeColor, 2.0f, colorCompat(R.color.colorCardBgLevel1))
            GlideApp.with(avatar)
                    .load(
                        coterie
                            ?.icon
                            ?.url
                            ?.let { "$it${CoterieTextUtils.buildOssSizeSuffix(avatar)}" }
                    )
                    .thumbnail(placeholder(borderTransformation))
                    .transform(borderTransformation)
                    .into(avatar)

            name.text = stringCompat(R.string.all)

            atAllLayout.setOnClickListener {
                // The role is looked up in CoterieStore at click time, not taken from the passed
                // coterie; an unknown coterie or a missing role gives null, and then the click
                // does nothing.
                val role = CoterieStore.getCoterie(coterie?.identifier ?: "")?.me?.role
                when (role) {
                    null -> {
                    }
                    UserRole.admin, UserRole.co_admin -> {
                       Intent().apply {
                            // Picking "all" returns a UserInfo whose id is AtType.ALL.name, so the
                            // caller gets the same extra type as when a single member is picked.
                            putExtra(IntentKeys.ID_COTERIE, UserInfo().apply { id = AtType.ALL.name;nickname = stringCompat(R.string.all) } as Serializable)
                            setResult(Activity.RESULT_OK, this)
                            finish()
                        }
                    }
                    else -> {
                        show(stringCompat(R.string.all_waring))
                    }
                }
            }

        } else {
            atAllLayout.visibility = View.GONE
        }

        adapter.e()

        val identifier = coterie?.identifier ?: ""
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_setting_title, SettingTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))

        adapter.a(MemberSortTitleViewHolder::class.java)

        val userClickListener = object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // Only UserInfo rows return a result; clicks on title or empty-state rows do
                // nothing.
                val obj = adapter.a()[position]
                if (obj is UserInfo) {
                    Intent().apply {
                        putExtra(IntentKeys.ID_COTERIE, obj as Serializable)
                        setResult(Activity.RESULT_OK, this)
                        finish()
                    }
                }
            }
        }
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_user, UserCardViewHolder::class.java, userClickListener, mapOf("identifier" to (coterie?.identifier ?: ""))))

        adapter.a(recyclerView)

        // Pull-to-refresh is turned off, so the refresh view only shows the loading spinner that
        // the requests toggle.
        refresh.isEnabled = false

        val view = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Treats a gap of more than 100 dp between the root height and the visible frame as an
        // open keyboard; for example, a 2000 px root with a 1200 px visible frame gives 800 px,
        // which is above 300 px at density 3.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            view.getWindowVisibleDisplayFrame(r)
            val screenHeight = view.rootView.height
            val heightDiff = screenHeight - r.height()
            // the cursor is shown only while the soft keyboard is open
            searchEdit.isCursorVisible = heightDiff > dip2Px(100f)
        }

        onPageFinished()

        // This call starts the first member request, so it must come after the adapter and the
        // refresh view are set up.
        clearFloatAudio()
    }

    private fun onPageStarted() {
        coterie?.let { current ->
            current.theme_color?.color()?.apply {
                refresh.setColorSchemeColors(this)
            }

            clear.setOnClickListener {
                if (!searchEdit.text.isNullOrEmpty()) {
                    searchEdit.setText("")
                }
            }
        }

        cancel.setOnClickListener {
            finish()
        }
    }


    private fun onPageFinished() {
        searchEdit.isCursorVisible = false

        recyclerView.addOnScrollListener(loadMoreListener)

        // Returning isRefreshing consumes touches while a request is running, so the list can't be
        // scrolled or tapped until the response arrives.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }

        bind(searchEdit.searchTextWatcher()
                .doOnNext {
                    adapter.c()
                    hasMore = true
                    // Each text change restarts paging at page 1 with hasMore set again, so the
                    // next response is handled as a fresh first page.
                    pageIndex = 1
                    clear.visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
                }
                .compose(createSearchTransformer())
                .subscribe({
                    when {
                        keyWord.isEmpty() -> appendSortedMembers(it)
                        else -> appendFilteredMembers(it)
                    }
                }, {}), this
        )
    }

    private fun clearFloatAudio() {
        coterie?.identifier?.let { identifier ->
            bind(
                    when {
                        // In private, vip and public chats the whole member list is fetched
                        // without paging; in every other case page pageIndex is fetched with 100
                        // per page.
                        isSupportedChat(conversation) -> UserRequest.getAllUsers(identifier, tid = conversation?.id)
                        else -> UserRequest.getAllUsers(identifier, pageIndex, perPage = "100", tid = conversation?.id)
                    }
                    .compose(ioToMainThread())
                    .doOnSubscribe { refresh.isRefreshing = true }
                    .doFinally { refresh.isRefreshing = false }
                    .compose(handleResponse(identifier))
                    .subscribe({
                        appendSortedMembers(it)
                    }, {}), this
            )
        }
    }

    /**
     * Requests run on the io scheduler and results come back on the main thread. keyWord is set
     * on the main thread before the request, and switchMap drops the results of earlier keys.
     */
    private fun createSearchTransformer(): ObservableTransformer<String, AllUserResponse> = ObservableTransformer { upstream ->
        upstream.subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext { keyWord = CoterieTextUtils.trimLeadingNewlinesAndChar(it, "\n") }
                .observeOn(Schedulers.io())
                .switchMap { key ->
                    val trimmedKey = CoterieTextUtils.trimLeadingNewlinesAndChar(key, "\n")

                    // An empty key lists the members. A non-empty key still fetches the full list
                    // in supported chats, where appendFilteredMembers filters it locally;
                    // elsewhere it runs a server search with the trimmed key.
                    when {
                        key.isEmpty() -> coterie?.identifier?.let {
                            if (isSupportedChat(conversation)) {
                                UserRequest.getAllUsers(it, tid = conversation?.id)
                            } else
                                UserRequest.getAllUsers(it, pageIndex, perPage = "100", tid = conversation?.id)
                        }

                        else -> coterie?.identifier?.let {
                            when {
                                (isSupportedChat(conversation)) ->
                                    UserRequest.getAllUsers(it, tid = conversation?.id)
                                else -> SearchRequest.searchAllUsers(it, pageIndex.toString(), "100", trimmedKey, conversation?.id)
                            }
                        }
                    }
                }
                .compose(handleResponse())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Reruns the current keyWord through the same transformer, which reads the pageIndex already
     * advanced by the last append; isLoading stays true until that stream ends.
     */
    override fun onFooterClick() {
        isLoading = true

        bind(
                Observable.just(keyWord)
                .compose(createSearchTransformer())
                .doFinally {
                    isLoading = false
                }
               .subscribe({
                    when {
                        keyWord.isEmpty() -> appendSortedMembers(it)
                        else -> appendFilteredMembers(it)
                    }
                }, {}), this
        )

    }

    /**
     * Only these three chat_type values count; a null conversation gives false.
     */
    private fun isSupportedChat(conversation: ViewConversation?) = conversation?.chat_type == "private"
            || conversation?.chat_type == "vip"
            || conversation?.chat_type == "public"

    private fun AtUserActivity.appendFilteredMembers(it: AllUserResponse?) {
        val usersResponse = (it ?: return)
        // pageIndex advances for every non-null response, before filtering, and hasMore follows
        // the server's meta.more flag.
        pageIndex += 1
        hasMore = usersResponse.meta.more
        if (isSupportedChat(conversation)) {
            // The local filter is a case-sensitive substring match, and members with a null
            // nickname are dropped.
            adapter.b(usersResponse.members.filter { it.nickname?.contains(keyWord) == true })
        } else {
            adapter.b(usersResponse.members)
        }
        // The empty-search placeholder is added only when the adapter holds no rows at all after
        // this append.
        if (adapter.itemCount == 0) {
            adapter.b(Empty(R.drawable.icon_empty_search, stringCompat(R.string.empty_search)))
        }
    }

    private fun AtUserActivity.appendSortedMembers(it: AllUserResponse?) {
        val usersResponse = (it ?: return)
        // A null response returns early, leaving the adapter and pageIndex unchanged.
        hasMore = usersResponse.meta.more


        items.clear()

        if(pageIndex == 1) {
            adapter.d()
        }

        // The admin section title leads only the first non-empty batch, when the adapter still has
        // no rows.
        if (adapter.itemCount == 0 && usersResponse.members.isNotEmpty()) {
            items.add(0, MemberSortTitle(stringCompat(R.string.admin_and_co_admin)))
        }

        appendMemberGroups(usersResponse)

        adapter.b(items)

        pageIndex += 1
    }

    /**
     * Builds items from one page by role, so that a "member" title sits between non-members and
     * members both within a page and across page boundaries.
     */
    private fun appendMemberGroups(usersResponse: AllUserResponse) {
        if (usersResponse.members.isEmpty()) {
            return
        }
        val first = usersResponse.members.first()
        val last = usersResponse.members.last()
        // A single member on the first page is added without any member title.
        if (pageIndex == 1 && first == last && usersResponse.members.size == 1) {
            items.addAll(usersResponse.members)
        } else if (first.role != last.role) {
            // With a page such as [admin, co_admin, member, member], the two non-members come
            // first, then the member title, then the two members.
            if (last.role == UserRole.member) {
                items.addAll(usersResponse.members.filter { it.role != UserRole.member }.toMutableList())
                items.add(items.size, MemberSortTitle(stringCompat(R.string.member)))
                items.addAll(usersResponse.members.filter { it.role == UserRole.member }.toMutableList())
            } else {
                // Mixed roles whose last entry is not a member are added in server order, with no
                // title.
                items.addAll(usersResponse.members)
            }
        } else if (first.role == last.role && first.role == UserRole.member) {
            // A page of members gets the member title at its head only when the adapter's last row
            // is a non-member UserInfo, that is, when the previous page ended before the member
            // section started.
            if (adapter.itemCount > 0) {
                val lastItem = adapter.a(adapter.itemCount - 1)
                if (lastItem is UserInfo && lastItem.role != UserRole.member) {
                    items.add(0, MemberSortTitle(stringCompat(R.string.member)))
                }
            }
            items.addAll(usersResponse.members)
        } else {
            // The remaining uniform pages, such as all admins, are added unchanged.
            items.addAll(usersResponse.members)
        }
    }

    /**
     * Every finish, including the ones that return a result, plays the slide-out animation that
     * matches the one start uses.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once the screen is destroyed, the floating audio is attached back through the
        // application.
        FloatAudioUtils.attachToActivity(application)
    }

    companion object {
        fun start(activity: Activity, requestCode: Int, coterie: Coterie? = null, mode: Int = RequestCodes.CODE_AT_DEFAULT, conversation: ViewConversation? = null){
            val intent = Intent(activity, AtUserActivity::class.java).attachTo(coterie, mode, conversation)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }

        fun startFromFragment(fragment: Fragment, requestCode: Int, coterie: Coterie? = null, mode: Int = RequestCodes.CODE_AT_DEFAULT, conversation: ViewConversation? = null) {
            fragment.activity?.apply {
                val intent = Intent(this, AtUserActivity::class.java).attachTo(coterie, mode, conversation)
                startActivityFromFragment(fragment, intent, requestCode)
                overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }

        /**
         * The coterie is stored only when it is non-null, so a null coterie makes onCreate toast
         * and close; the mode is always stored, and "tid" may hold null.
         */
        private fun Intent.attachTo(coterie: Coterie? = null, mode: Int, conversation: ViewConversation?): Intent {
            if (coterie != null) {
                this.putExtra(IntentKeys.ID_COTERIE, coterie as Serializable)
            }
            this.putExtra(IntentKeys.ID_TYPE, mode)
            this.putExtra("tid", conversation as Serializable?)

            return this
        }
    }
}
