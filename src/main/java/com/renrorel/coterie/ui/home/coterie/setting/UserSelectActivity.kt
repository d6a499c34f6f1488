/*
 * Lets the user pick members of the space named by the intent's identifier, in one of four modes
 * taken from the companion constants. typeAdmin picks one member to take over the space, typeNone
 * picks one member and returns it, and typeRole and typeCoAdmin pick many members and return them
 * as a list. Members load page by page from CoterieViewModel, as the full list or as a keyword
 * search, and applyUserList marks rows that are already chosen before they are shown. Multi-pick
 * state lives in selectedUsers and preselectedUsers, mirrored by the usersLayout chips and the
 * midDesc submit button; single-pick state lives in selectedUser.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.TransferSpaceRequest
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setEnabledWithAlpha
import com.renrorel.coterie.extension.withAlpha
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.MemberViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_coterie_user_co_list.*
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class UserSelectActivity : AppBaseActivity() {
    private val coteOperationViewModel by lazy { ViewModelProvider(this)[CoterieOperationViewModel::class.java] }
    private val coterieViewModel by lazy { ViewModelProvider(this)[CoterieViewModel::class.java] }


    /**
     * Falls back to an empty id when the extra is missing, so CoterieStore lookups below then
     * return null.
     */
    private val identifier: String by lazy { intent?.getStringExtra(IntentKeys.IDENTIFIER) ?: "" }
    private val adapter: MoreAdapter = MoreAdapter()
    /**
     * Members picked in multi-pick modes; at most 50 are allowed, and each is mirrored as a chip
     * in usersLayout.
     */
    private val selectedUsers = arrayListOf<UserInfo>()
    /**
     * Members passed in by the caller through ROLE_PERMISSION_MEMBERS; they are matched by id
     * against each loaded page.
     */
    private val preselectedUsers = arrayListOf<UserInfo>()
    private var userSelectType = typeRole
    private var searchKeyword = ""
    /**
     * The pending choice in typeAdmin and typeNone modes; submit reads it, and any deselect clears
     * it.
     */
    private var selectedUser: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_coterie_user_co_list)
        // The mode is read before setupViews because the title text depends on it.
        userSelectType = intent.getStringExtra(Config.USER_SELECT_TYPE)
        // The caller stores a List<UserInfo> as a Serializable, so the unchecked cast restores it;
        // a missing extra leaves preselectedUsers empty.
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra(Config.ROLE_PERMISSION_MEMBERS) as List<UserInfo>?)?.let { preselectedUsers.addAll(it) }
        setupViews()
        // recyclerView
        adapter.e()
        // Every member row gets itemClickListener, plus the space identifier under the key
        // "identifier".
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_user_select,
                MemberViewHolder::class.java,
                itemClickListener,
                mapOf("identifier" to identifier)
            )
        )
        adapter.a(recyclerView)
        loadUsers()
        // Pull-to-refresh is turned off; refresh only serves as a loading spinner through
        // isRefreshing.
        refresh.isEnabled = false
    }


    /// 加载用户
    private fun loadUsers() {
        // Resets paging so the full member list starts again from page 1; called at start and when
        // the search text is cleared.
        hasMore = true
        pageIndex = 1
        adapter.c()
        fetchAllUsers()
    }


    /// 初始化views
    private fun setupViews() {
        leftDesc.text = getStringRes(context = this, resId = R.string.cancel)
        leftDesc.setEnabledWithAlpha(true)
        leftDesc.setOnClickListener { finish() }
        // With no cached coterie, or no space on it, this returns here, so none of the listeners
        // below are attached.
        val space = CoterieStore.getCoterie(identifier)?.space ?: return
        space.theme_color?.let { themeColor ->
            val color = themeColor.color()
            midDesc.text = getStringRes(context = this, resId = R.string.select_user_add)
            // typeNone is the empty string, so an empty mode extra also shows the guest title.
            if (userSelectType == typeAdmin) {
                midTitle.text = getStringRes(context = this, resId = R.string.transfer_space)
            } else if (userSelectType == typeNone) {
                midTitle.text = getStringRes(context = this, resId = R.string.live_choose_guest)
            } else if (userSelectType == typeCoAdmin) {
                midTitle.text = getStringRes(context = this, resId = R.string.setting_co_owner)
            } else {
                midTitle.text = getStringRes(context = this, resId = R.string.select_user)
            }
            // The button text gets alpha 256 * 0.4 = 102.4, truncated to 102 (about 40%), and the
            // button stays disabled until something is chosen.
            midDesc.setTextColor(getColorRes(context = this, resId = R.color.colorToolBarText).withAlpha(alpha = (256 * 0.4).toInt()))
            midDesc.isEnabled = false
            refresh.setColorSchemeColors(color)
        }
        // Returning true consumes touches, so the list cannot be scrolled or tapped while a page
        // is loading.
        recyclerView.setOnTouchListener { _, _ -> refresh.isRefreshing }
        recyclerView.addOnScrollListener(loadMoreListener)
        midDesc.setOnClickListener { submit() }
        searchEdit.addTextChangedListener(textWatcher)
        searchEdit.setOnEditorActionListener(editorActionListener)
        // A tapped chip looks for the matching row by id so that row can be redrawn as unselected;
        // if the user is not in the current list, as after a search, only the lists and chips are
        // updated.
        usersLayout.setOnUserClickListener(View.OnClickListener { view ->
            val user = view.tag as UserInfo
            for (e in adapter.a()) {
                if (e !is UserInfo) {
                    continue
                }
                if (e.id == user.id) {
                    deselectUser(e, adapter.a().indexOf(e))
                    return@OnClickListener
                }
            }
            deselectUser(user, null)
        })
    }

    /**
     * With an index, marks the row selected and records it; with a null index, as from
     * applyUserList, it only passes the user to adapter.b and returns before touching
     * selectedUsers.
     */
    private fun selectUser(user: UserInfo, index: Int?) {
        if (index != null) {
            user.userSelect = true
            adapter.notifyItemChanged(index, user.userSelect)
        } else {
            adapter.b(user)
        }
        // Users with canRemove false, such as the owner, stay marked but never enter
        // selectedUsers.
        if (!user.canRemove || index == null) {
            return
        }
        // Drops earlier entries with the same id first, so re-picking a user never leaves
        // duplicates.
        selectedUsers.filter { it.id == user.id }.forEach {
            selectedUsers.remove(it)
        }
        addSelectedUser(user = user)
    }

    private fun addSelectedUser(user: UserInfo) {
        // The chip check keeps selectedUsers and usersLayout in step; the button still refreshes
        // its count, so three picks show the counted text formatted with 3.
        if (!usersLayout.containsUser(user)) {
            selectedUsers.add(user)
            usersLayout.addUser(user)
        }
        midDesc.text = String.format(getStringRes(context = this, resId = R.string.select_user_add_num), selectedUsers.size)
        midDesc.setTextColor(getColorRes(context = this, resId = R.color.color_FFFFFF))
        if (!midDesc.isEnabled) {
            midDesc.isEnabled = true
        }
        if (bottomSelect.visibility == View.GONE) {
            bottomSelect.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the user by id from both selectedUsers and preselectedUsers together with their
     * chips, so a preselected member stays removed when later pages load.
     */
    private fun deselectUser(user: UserInfo, index: Int?) {
        user.userSelect = false
        if (index != null) {
            adapter.notifyItemChanged(index, user.userSelect)
        }
        selectedUsers.filter { it.id == user.id }.forEach {
            selectedUsers.indexOf(it).let { remove ->
                usersLayout.removeUser(it)
                selectedUsers.removeAt(remove)
            }
        }
        preselectedUsers.filter { it.id == user.id }.forEach {
            preselectedUsers.indexOf(it).let { remove ->
                usersLayout.removeUser(it)
                preselectedUsers.removeAt(remove)
            }
        }
        // Once nothing is chosen, the button reverts to its disabled placeholder and the chip bar
        // is hidden again.
        if (selectedUsers.isEmpty()) {
            midDesc.text = getStringRes(context = this, resId = R.string.select_user_add)
            midDesc.setTextColor(getColorRes(context = this, resId = R.color.color_64ffffff))
            midDesc.isEnabled = false
            bottomSelect.visibility = View.GONE
        } else {
            midDesc.text = String.format(getStringRes(context = this, resId = R.string.select_user_add_num), selectedUsers.size)
            midDesc.setTextColor(getColorRes(context = this, resId = R.color.color_FFFFFF))
            midDesc.isEnabled = true
        }
        selectedUser = null
    }

    /**
     * Marks only the row whose id matches, so earlier single picks lose their flag; the whole list
     * is redrawn because the previous row's position is not tracked.
     */
    private fun selectSingleUser(user: UserInfo) {
        user.userSelect = false
        for (e in adapter.a().filterIsInstance<UserInfo>()) {
            e.userSelect = e.id == user.id
        }
        adapter.notifyDataSetChanged()
        selectedUser = user
        midDesc.text = getStringRes(context = this, resId = R.string.select_user_sure)
        midDesc.setTextColor(getColorRes(context = this, resId = R.color.color_FFFFFF))
        if (!midDesc.isEnabled) {
            midDesc.isEnabled = true
        }
    }

    /**
     * Every edit clears the shown rows. Non-empty text only stores the keyword and resets paging,
     * and the search runs from the keyboard's search action. Empty text reloads the full list.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            adapter.c()
            if (s.isNotEmpty()) {
                hasMore = true
                pageIndex = 1
                searchKeyword = s.toString()
            } else {
                searchKeyword = ""
                loadUsers()
            }
        }
    }

    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val userClick = view.tag as UserInfo
            val e = adapter.a(position) as UserInfo
            // The tag holds the row's bound user, so a second tap on a selected row deselects it.
            if (userClick.userSelect) {
                deselectUser(e, position)
                return
            }
            // at most 50 users can be picked
            if (selectedUsers.size >= 50) {
                ToastUtils.show(this@UserSelectActivity, getStringRes(context = this@UserSelectActivity, resId = R.string.select_user_add_max))
                return
            }
            // Single-pick modes keep one pending user instead of building a list.
            if (userSelectType == typeAdmin || userSelectType == typeNone) {
                selectSingleUser(userClick)
            } else {
                selectUser(e, position)
            }
        }
    }

    /// 获取所有用户
    private fun fetchAllUsers() {
        // The spinner is only switched on if it is off, so a load-more that starts while a load is
        // running does not toggle it again.
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        coterieViewModel.getGroupMembers(
            identifier,
            pageIndex,
            role = "",
            success = {
                this.hasMore = it.meta.more
                this.pageIndex += 1
                if (userSelectType == typeCoAdmin) {
                    // In co-admin mode only plain members are offered, so existing admins cannot
                    // be chosen again.
                    applyUserList(it.members.filter { it.role == UserRole.member })
                } else {
                    applyUserList(it.members)
                }
                refresh.isRefreshing = false
                this.isLoading = false
            },
            failed = {
                refresh.isRefreshing = false
                this.isLoading = false
            }
        )
    }

    /// 搜索用户
    private fun searchUser(keyword: String) {
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        // The empty third argument matches the empty role used for the full list.
        coterieViewModel.searchUsers(
            identifier,
            pageIndex,
            "",
            keyword
        ) {
            if (it != null) {
                this.hasMore = it.meta.more
                this.pageIndex += 1
                if (userSelectType == typeCoAdmin) {
                    applyUserList(it.members.filter { it.role == UserRole.member })
                } else {
                    applyUserList(it.members)
                }
                // Shows the empty-search placeholder when a search page leaves the list with no
                // rows.
                if (adapter.itemCount == 0) {
                    adapter.b(Empty(R.drawable.icon_empty_search, getStringRes(context = this, resId = R.string.empty_search)))
                }
            } else {
                // A null result is treated as a failed page and the page counter is moved back by
                // one.
                this.pageIndex -= 1
            }
            refresh.isRefreshing = false
            this.isLoading = false
        }
    }

    /// 标记已选用户后加入列表
    private fun applyUserList(userList: List<UserInfo>) {
        // Without a cached coterie or its admin, the whole page is dropped and no rows are added.
        val model = CoterieStore.getCoterie(identifier) ?: return
        val owner = model.space?.admin ?: return
        for (e in userList) {
            preselectedUsers.filter { it.id == e.id }.forEach {
                e.userSelect = true
                // Preselected co-admins are flagged but made unremovable instead of being added as
                // chips; in typeNone a preselected match is only flagged, and in other modes
                // preselected admins are not added.
                if (userSelectType == typeCoAdmin) {
                    e.canRemove = false
                } else if (userSelectType != typeNone && it.role != UserRole.admin) {
                    addSelectedUser(user = e)
                }
            }
            // Selections made before a new page or search arrived are restored by id, so the same
            // member shows as picked on every page.
            selectedUsers.filter { it.id == e.id }.forEach {
                e.userSelect = true
            }
            selectedUser?.let {
                if (it.id == e.id) {
                    e.userSelect = true
                }
            }
            // Outside typeNone the owner is always shown as picked and unremovable; e.g. in
            // typeRole with preselected member A and owner O, A becomes a chip while O is only
            // flagged.
            if (userSelectType != typeNone) {
                if (e.id == owner.id) {
                    e.userSelect = true
                    e.canRemove = false
                }
            }
            selectUser(user = e, index = null)
        }
    }

    /**
     * The result depends on the mode: typeAdmin asks for confirmation and then transfers
     * ownership, typeNone returns selectedUser under USER_SELECT, and the list modes return
     * selectedUsers under ROLE_PERMISSION_CUSTOM_USER.
     */
    private fun submit() {
        if (userSelectType == typeAdmin) {
            val user = selectedUser ?: return
            val currentId = user.id
            val ownerId = CoterieStore.getCoterie(identifier)?.space?.admin?.id
            // Transferring the space to its current owner is refused with a toast.
            if (currentId == ownerId) {
                ToastUtils.show(this@UserSelectActivity, getStringRes(context = this@UserSelectActivity, resId = R.string.transfer_space_error))
                return
            }
            val dialog = AskDialog.newInstance()
            dialog.content(String.format(getStringRes(context = this@UserSelectActivity, resId = R.string.transfer_space_info), user.nickname))
            dialog.positive { transferSpace() }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else if (userSelectType == typeNone) {
            val user = selectedUser ?: return
            setResult(Activity.RESULT_OK, Intent().putExtra(Config.USER_SELECT, user as Serializable))
            finish()
        } else {
            // An empty multi-pick still returns a one-item list holding the owner, if the owner is
            // known.
            if (selectedUsers.isEmpty()) {
                CoterieStore.getCoterie(identifier)?.space?.admin?.let {
                    selectedUsers.add(it)
                }
            }
            setResult(Activity.RESULT_OK, Intent().putExtra(Config.ROLE_PERMISSION_CUSTOM_USER, selectedUsers as Serializable))
            finish()
        }
    }

    /**
     * Only the keyboard's search action runs a search; returning false for other actions lets the
     * system handle them.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return@OnEditorActionListener false
        }
        LogUtils.hideKeyboard(this@UserSelectActivity)
        searchEdit.clearFocus()
        // Leading newlines are trimmed, and a keyword that is then empty runs no request.
        val keyword = CoterieTextUtils.trimLeadingNewlinesAndChar(originString = searchKeyword, beTrim = "\n")
        if (TextUtils.isEmpty(keyword)) {
            return@OnEditorActionListener false
        }
        // Each new search starts from page 1; rows were already cleared by the text watcher.
        this@UserSelectActivity.pageIndex = 1
        this@UserSelectActivity.searchUser(keyword = keyword)
        true
    }

    /**
     * Plays the reverse of the slide animation used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    /**
     * Back goes through confirmExit so unsaved picks can be kept.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    /// 转移私域
    private fun transferSpace() {
        // Does nothing when no user is pending or the user has no id; the loading overlay is
        // hidden on completion whether or not the transfer succeeded.
        selectedUser?.id?.let {
            showLoading(true)
            TransferSpaceRequest(identifier).AddParam("member_id", it)
            coteOperationViewModel.transferOwnership(
                identifier,
                it,
                success = {
                    reloadSpace(identifier)
                },
                complete = {
                    showLoading(false)
                }
            )
        }
    }

    /**
     * Enters the space again so its data reflects the new owner, then posts SettingEvent for other
     * screens before closing.
     */
    private fun reloadSpace(spaceId: String) {
        coterieViewModel.enterRoom(spaceId, block = {
            EventBus.getDefault().post(SettingEvent())
            finish()
        })
    }

    /**
     * Only asks for confirmation when multi-pick choices exist; single-pick choices are dropped
     * without asking.
     */
    private fun confirmExit() {
        if (selectedUsers.isNotEmpty()) {
            val dialog = AskDialog.newInstance()
            dialog.content(getStringRes(context = this, resId = R.string.exit_edit))
            dialog.positive(getStringRes(context = this, resId = R.string.exit)) {
                finish()
            }
            dialog.negative(getStringRes(context = this, resId = R.string.re_edit))
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }

    /**
     * Loads the next page from whichever source the list came from: the full list when no keyword
     * is stored, otherwise the search.
     */
    override fun onFooterClick() {
        isLoading = true
        if (searchKeyword.isBlank()) {
            fetchAllUsers()
        } else {
            searchUser(searchKeyword)
        }
    }

    /**
     * The mode strings are passed to start as type; typeNone is the empty string, so a missing or
     * empty type gives single-pick behaviour.
     */
    companion object Launcher {
        val typeCoAdmin: String = "user_co_admin"
        val typeRole: String = "user_role"
        val typeAdmin: String = "user_admin"
        val typeNone: String = ""

        /**
         * Callers receive the result in onActivityResult under RequestCodes.USER_SELECT; the list
         * is sent only when given, and becomes preselectedUsers.
         */
        fun start(activity: Activity, identifier: String, list: List<UserInfo>? = null, type: String) {
            val intent = Intent(activity, UserSelectActivity::class.java)
            list?.let { intent.putExtra(Config.ROLE_PERMISSION_MEMBERS, it as Serializable) }
            intent.putExtra(Config.USER_SELECT_TYPE, type)
            intent.putExtra(IntentKeys.IDENTIFIER, identifier)
            activity.startActivityForResult(intent, RequestCodes.USER_SELECT)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }

    }
}
