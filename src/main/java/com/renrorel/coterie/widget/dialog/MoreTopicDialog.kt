/*
 * Builds and runs a popup of actions for one topic, with a left panel of menu entries and a right
 * panel for editing the topic's labels. initPopup inflates the popup and wires the two horizontal
 * menu lists. It then has TopicMenuLoader ask the server which permissions the user holds. The
 * loader turns those permissions, the user's role and the topic's state into two lists of display
 * strings and hands itself to an observer through LiveData. A click is routed by comparing the
 * entry's text with localized strings; most actions send a request and, on success, change the
 * Topic in place and post a TopicOperationEvent on EventBus. Label state lives in companion-object
 * lists shared by every instance, and per-instance snapshots are copied back whenever the popup is
 * dismissed or the label panel is left.
 */
package com.renrorel.coterie.widget.dialog

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.EmptyResultSetException
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.extension.busHighLight
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.network.bindLife
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.transform
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.network.req.TopicReq
import com.renrorel.coterie.network.viewmodel.LabelViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.network.viewmodel.TopicViewModel
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.EditorPNScoreActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.home.coterie.TopicEvent
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.LabelConfig
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.SettingTitleData
import com.werb.library.MoreAdapter
import com.werb.library.c_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import com.renrorel.coterie.R
import com.renrorel.coterie.widget.dialog.AddLabelAction as EssenceCallback
import com.renrorel.coterie.widget.dialog.DeleteTopicAction as DeleteNoteCallback
import com.renrorel.coterie.widget.dialog.FavoriteAction as FavoriteCallback
import com.renrorel.coterie.widget.dialog.LabelPopupObserver as MenuObserver
import com.renrorel.coterie.widget.dialog.RemoveLabelAction as EssenceCancelCallback
import com.renrorel.coterie.widget.dialog.ReportMenuClickListener as ReportMenuListener
import com.renrorel.coterie.widget.dialog.TopicClickAction as TopicCallback
import com.renrorel.coterie.widget.dialog.UnFavoriteAction as UnfavoriteCallback

/**
 * The context is cast to AppCompatActivity, Activity, AppBaseActivity, FragmentActivity and
 * BaseActivity on different paths. It must therefore be an activity that satisfies every one of
 * these casts, or the path that needs the missing type throws ClassCastException.
 */
class MoreTopicDialog(
    val context: Context,
    val topic: Topic,
    val identifier: String
) {

    /**
     * These view models are only assigned in initViewModels, which runs at the end of initPopup.
     * Any action that reaches them before initPopup throws UninitializedPropertyAccessException.
     */
    private lateinit var permissionViewModel: PermissionViewModel
    lateinit var punchViewModel: PunchViewModel
    /**
     * This is resolved from the activity's ViewModelStore on first use, in loadLabels or
     * updateTopicLabels, so it is the same instance that other code on that activity gets.
     */
    val labelViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(LabelViewModel::class.java)
    }
    private lateinit var topicOperationViewModel: TopicViewModel
    /**
     * Assigned in initPopup. Almost every click branch calls dialog.dismiss(), so initPopup must
     * have run before the menu can be used.
     */
    lateinit var dialog: PopupWindow
    lateinit var layout: LinearLayout

    lateinit var content: LinearLayout
    private lateinit var leftLayout: LinearLayout
    private lateinit var rightLayout: LinearLayout
    /**
     * The first two adapters are set up in initPopup with MoreTopicItemHolder and the menu click
     * listener, so they carry menu entries rather than labels. Only labelAdapter receives the
     * label rows from buildLabelItems.
     */
    val currentLabelAdapter = MoreAdapter()
    val recommendLabelAdapter = MoreAdapter()
    val labelAdapter = MoreAdapter()

    /**
     * These lists belong to the class, not to an instance. Every MoreTopicDialog reads and writes
     * the same currentLabels and recommendLabels, so their contents are whatever the last instance
     * put there.
     */
    companion object {
        val currentLabels = mutableListOf<Label>()
        val recommendLabels = mutableListOf<Label>()
        /** Pinned labels taken off the topic while the panel is open. */
        val removedPinnedLabels = mutableListOf<Label>()
        var timestamp = 0L
    }

    /**
     * Does nothing when offline. Open-area coteries fetch labels for the topic's partition through
     * LabelReq, and other coteries ask labelViewModel with the arguments 1 and "50". Both success
     * paths end in applyRecommendLabels. On a failed request the recommendations are emptied and
     * the rows are rebuilt. Only current labels are snapshotted then, so a later restore brings
     * back the current labels but no recommendations. setCurrentLabels should run first, since
     * both the filter and the snapshot read currentLabels.
     */
    fun loadLabels(topic: Topic) {
        if (!LogUtils.isNetworkConnected()) return
        val coterie = CoterieStore.getCoterie(identifier)
        if (coterie != null && coterie.isOpenArea) {
            LabelReq.getLabelList(identifier, topic.partition_id).request()
                .compose(transform(identifier))
                .subscribe({
                    applyRecommendLabels(it)
                }, {
                    recommendLabels.clear()
                    buildLabelItems(labelAdapter)
                    currentLabelList.addAll(currentLabels)
                })
                .bindLife(context as AppBaseActivity)
        } else {
            labelViewModel.getTopLabel(identifier, 1, "50") {
                applyRecommendLabels(it)
            }
        }
    }

    /**
     * The response replaces the shared recommendations before any filtering. If the stored coterie
     * has no role or id for the user, the method returns right after that copy. The list then
     * stays unfiltered, no rows are rebuilt and the snapshots are left alone. On the full path the
     * snapshots are appended to, not replaced.
     */
    private fun applyRecommendLabels(labelResponse: LabelResponse) {
        recommendLabels.clear()
        recommendLabels.addAll(labelResponse.labels)

        val role = CoterieStore.getCoterie(identifier)?.me?.role ?: return
        val id = CoterieStore.getCoterie(identifier)?.me?.id ?: return
        filterLabelsByRole(id, role)

        buildLabelItems(labelAdapter)

        currentLabels.forEach {
            currentLabelList.add(it)
        }
        recommendLabels.forEach {
            recommendLabelList.add(it)
        }
    }

    /**
     * Keeps in recommendLabels only the labels this role may add. Example: recommendations A
     * (owner anyone), B (owner admin) and C (owner members, member_ids [u1]), with current labels
     * [A]. An admin keeps [B, C]; a co_admin keeps [C]; member u1 keeps [C], while a member
     * without u1 in C's ids keeps nothing. Any other role leaves the list untouched, current
     * labels included.
     */
    private fun filterLabelsByRole(id: String, role: UserRole) {
        when (role) {
            UserRole.admin -> {
                val filteredList = recommendLabels.filter {
                    !isCurrentLabel(it)
                }
                recommendLabels.clear()
                recommendLabels.addAll(filteredList)
            }
            UserRole.co_admin -> {
                val filteredList = recommendLabels.filter {
                    !isCurrentLabel(it) && it.owner != Role.admin
                }
                recommendLabels.clear()
                recommendLabels.addAll(filteredList)
            }
            UserRole.member -> {
                val filteredList = recommendLabels.filter {
                    // For a members-owned label, member_ids must be non-null, because !! throws
                    // otherwise.
                    !isCurrentLabel(it)
                            && (it.owner == Role.anyone
                            || (it.owner == Role.members && (it.member_ids!!.contains(id))))
                }
                recommendLabels.clear()
                recommendLabels.addAll(filteredList)
            }
            else -> {
            }
        }
    }

    /**
     * Puts the shared lists back to the snapshots taken when labels loaded, which discards any
     * label edits made since. If labels never loaded, for example offline, both snapshots are
     * empty and both shared lists end up empty. The label rows are rebuilt afterwards so they
     * match the restored lists.
     */
    private fun restoreLabels() {
        currentLabels.clear()
        currentLabelList.forEach {
            currentLabels.add(it)
        }
        recommendLabels.clear()
        recommendLabelList.forEach {
            recommendLabels.add(it)
        }
        buildLabelItems(labelAdapter)
    }

    fun initPopup() {
        val inflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The layout is inflated with no parent, so the PopupWindow's own width and height below
        // decide its size.
        layout = inflater.inflate(R.layout.layout_more_topic_dialog, null) as LinearLayout

        dialog = PopupWindow(context)
        dialog.apply {
            // Focusable lets the popup take key and touch focus, including the back key, while it
            // is shown.
            isFocusable = true
            contentView = layout
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // A fully transparent drawable, so only the inflated layout's own backgrounds show.
            setBackgroundDrawable(ColorDrawable(0x0000000))
            animationStyle = R.style.DialogAnimation
            // Every close path runs through here, so abandoned label edits are reverted and the
            // window dimming is undone.
            setOnDismissListener {
                restoreLabels()
                setWindowAlpha(1f)
            }
        }
        val topicRecycleView = layout.findViewById<RecyclerView>(R.id.recyclerView1)
        val topicRecycleView2 = layout.findViewById<RecyclerView>(R.id.recyclerView2)
        val cancel = layout.findViewById<TextView>(R.id.cancel)
        val currentLabelRecycleView = layout.findViewById<RecyclerView>(R.id.labelRecyclerView)
        leftLayout = layout.findViewById(R.id.left)
        rightLayout = layout.findViewById(R.id.rightLayout)
        val back = layout.findViewById<ImageView>(R.id.back)
        val finish = layout.findViewById<TextView>(R.id.finish)
        content = layout.findViewById(R.id.content)
        val line1 = layout.findViewById<View>(R.id.line1)
        // Both menu rows scroll sideways, and the label list stacks vertically.
        topicRecycleView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        topicRecycleView2.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        currentLabelRecycleView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val coterie = CoterieStore.getCoterie(identifier)
        // Treated as not expired when the coterie or the member record is missing.
        val expired = coterie?.me?.expired ?: false
        // Both menu adapters get the same holder type and the same click listener. The loader's
        // observer later decides which strings go to which list.
        currentLabelAdapter.a(MoreTopicItemHolder::class.java, itemClickListener)
        currentLabelAdapter.a(topicRecycleView)
        recommendLabelAdapter.a(MoreTopicItemHolder::class.java, itemClickListener)
        recommendLabelAdapter.a(topicRecycleView2)

        // A new loader is made on each call, so its lists start empty. Its LiveData value is set
        // with postValue, which is delivered on the main thread only after initPopup returns, even
        // on the offline path. The observer is therefore attached in time, and it sees the view
        // models that initViewModels creates below.
        val topicMenuLoader = TopicMenuLoader(context, topic, identifier)
        topicMenuLoader.loadPermissions().observe(
            context as AppCompatActivity,
            MenuObserver(this, topicRecycleView, line1, expired, currentLabelRecycleView, cancel, back, finish)
        )
        initViewModels()
    }

    private fun initViewModels() {
        // The view models are scoped to the activity, so they live as long as the activity and not
        // as long as this popup.
        val factory = PermissionViewModel.Factory()
        permissionViewModel =
            ViewModelProviders.of(context as AppCompatActivity, factory)
                .get(PermissionViewModel::class.java)

        punchViewModel = ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java)
        val topicFactory = TopicViewModel.Factory()
        topicOperationViewModel = ViewModelProviders.of(
            context as AppCompatActivity,
            topicFactory
        ).get(TopicViewModel::class.java)
    }

    /**
     * The cast in the first line smart-casts the val context, which is what lets the second line
     * call window without casting again. A value of 1f, as set on dismiss, makes the window fully
     * opaque again.
     */
    fun setWindowAlpha(alpha: Float) {
        val attributes = (context as Activity).window.attributes
        attributes.alpha = alpha
        context.window.attributes = attributes
    }

    // with the flag set, only report and (un)favorite remain available
    fun shouldShowItem(item: String, enabled: Boolean): Boolean {
        // Matching is done on localized display text, so a disabled item must use exactly the
        // string resources the loader and the click handler use. Example: with the flag set, the
        // delete entry returns false, while report returns true.
        return if (!enabled) {
            true
        } else {
            item == string(context, R.string.report)
                    || item == string(context, R.string.favorite)
                    || item == string(context, R.string.unFavorite)
        }
    }

    /**
     * These snapshots belong to each instance. They are filled in the label-loading paths and
     * copied back by restoreLabels.
     */
    private val currentLabelList: MutableList<Label> = mutableListOf()
    private val recommendLabelList: MutableList<Label> = mutableListOf()

    /**
     * Turns the server's permission names and the locally stored coterie data into two lists of
     * display strings: menuItems for management actions and moreItems for general ones.
     */
    class TopicMenuLoader(
        private val context: Context,
        private val topic: Topic,
        private val identifier: String
    ) {
        // The partition id comes from the topic's embedded partition first, then from
        // partition_id, and is an empty string when both are missing.
        private val partitionId = topic.partition?.id ?: topic.partition_id ?: ""
        private val isOpenArea = topic.isOpenArea

        val menuItems: MutableList<String> = mutableListOf()
        val moreItems: MutableList<String> = mutableListOf()

        // The LiveData's value is the loader itself, so an observer reads menuItems and moreItems
        // from it.
        private val permissionLiveData = MutableLiveData<TopicMenuLoader>()

        // Every outcome, whether offline, success or failure, builds the menus once and posts.
        // Offline and failed requests build with no permissions, so only entries that need no
        // permission can appear.
        fun loadPermissions(): MutableLiveData<TopicMenuLoader> {
            if (!LogUtils.isNetworkConnected()) {
                buildMenuItems(arrayOf())
                permissionLiveData.postValue(this)
                return permissionLiveData
            }
            // The permission scope sent to the server depends on whether the topic is in an open
            // area.
            val type = if (isOpenArea) {
                "area"
            } else {
                "coterie"
            }
            CoterieReq.checkPermissions(identifier, partitionId, Permissions.ofScope(type)).request()
                .compose(transform(identifier, true))
                .subscribe({
                    buildMenuItems(it.permissions.toTypedArray())
                    permissionLiveData.postValue(this)
                }, {
                    buildMenuItems(arrayOf())
                    permissionLiveData.postValue(this)
                })
                .bindLife(context as AppBaseActivity)
            return permissionLiveData
        }

        // Entries are appended in a fixed order, which is the order the lists receive them. Topic
        // and vote posts get pinning, digest, label, edit and partition entries. Check-in notes
        // get remark, highlight, edit-note and label entries. Every type then gets favorite,
        // report and delete. Guest and blocked states overwrite all of this at the end.
        private fun buildMenuItems(permissionList: Array<String>) {
            // 管理菜单
            val userInfo = CoterieStore.getCoterie(identifier)?.me
            val guest = userInfo == null
            val mId = CoterieStore.getCoterie(identifier)?.me?.id
                ?: ""
            val role = CoterieStore.getCoterie(identifier)?.me?.role
            val isBlocked = CoterieStore.getCoterie(identifier)?.space?.blocked ?: false
            if(topic.type == TopicType.TOPIC.type || topic.type == TopicType.VOTE.type) {
                // In an open area a topic is offered a pin at only one level at a time. Example:
                // with both pin permissions, notice=true and partition_notice=false, the topic
                // gets "cancel coterie pin" and no area entry at all. When neither flag is set, it
                // gets both "set" entries.
                if (Permissions.set_partition_notice.name in permissionList && isOpenArea) {
                    if (topic.partition_notice) menuItems.add(string(context, R.string.area_cancel_to_top))
                    else if (!topic.partition_notice && !topic.notice) menuItems.add(string(context, R.string.area_set_to_top))
                }

                if (Permissions.set_notice.name in permissionList && isOpenArea) {
                    if (topic.notice) menuItems.add(string(context, R.string.coterie_cancel_to_top))
                    else if (!topic.notice && !topic.partition_notice) menuItems.add(string(context, R.string.coterie_set_to_top))
                }

                // Outside open areas there is only the coterie-level pin, and it toggles on
                // topic.notice alone.
                if (Permissions.set_notice.name in permissionList && !isOpenArea) {
                    if (topic.notice) menuItems.add(string(context, R.string.cancel_to_notice))
                    else menuItems.add(string(context, R.string.set_to_top))
                }

                // The topic counts as essence when any of its labels has the digest type name.
                if (Permissions.digest.name in permissionList) {
                    val labelTypeName = topic.labels.map { it.type_name }
                    if (labelTypeName.contains(LabelType.digest.name)) {
                        menuItems.add(string(context, R.string.cancel_essence))
                    } else {
                        menuItems.add(string(context, R.string.mark_to_essence))
                    }
                }

                // The label entry appears when the user has the label permission or is the topic's
                // author.
                if (Permissions.change_topic_label.name !in permissionList) {
                    if (topic.author?.id == mId) {
                        menuItems.add(string(context, R.string.update_label))
                    }
                } else {
                    menuItems.add(string(context, R.string.update_label))
                }

                if (topic.author?.id == mId) {
                    menuItems.add(string(context, R.string.edit_post))
                }

                if (Permissions.change_topic_partition.name in permissionList)
                    menuItems.add(string(context, R.string.edit_partition))
            } else if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                // The remark entry becomes its edit form when this user already has a remark on
                // the topic. The star entry toggles on highlighted.
                if (Permissions.remark_and_highlight.name in permissionList) {
                    if (topic.isRemark(mId)) {
                        menuItems.add(string(context, R.string.punch_comment_comment_edit))
                    } else {
                        menuItems.add(string(context, R.string.punch_comment_comment))
                    }
                    if (topic.highlighted) {
                        menuItems.add(string(context, R.string.punch_comment_star_cancel))
                    } else {
                        menuItems.add(string(context, R.string.punch_comment_star))
                    }
                }
                // For check-in notes the author must be non-null here, because !! throws
                // otherwise. The same holds for every topic type at the report check below.
                if (mId == topic.author!!.id) {
                    menuItems.add(string(context, R.string.edit_note))
                }

                // 编辑标签
                if (Permissions.change_topic_label.name !in permissionList) {
                    if (topic.author?.id == mId) {
                        // 如果是自己，可以
                        menuItems.add(string(context, R.string.update_label))
                    }
                } else {
                    menuItems.add(string(context, R.string.update_label))
                }
            }

            // 其他菜单
            if (topic.favorited) {
                moreItems.add(string(context, R.string.unFavorite))
            } else {
                moreItems.add(string(context, R.string.favorite))
            }

            // A favorite or unfavorite entry is always added first. Report is offered only on
            // topics by someone else.
            if (mId != topic.author!!.id) {
                moreItems.add(string(context, R.string.report))
            }
            // Delete is offered to the author, or to a user who holds the delete permission and
            // whose role level is at least the author's. A missing role on either side counts as
            // member. So a user who holds the permission but ranks below the author sees delete
            // only on their own topics.
            if ((Permissions.delete_topic_and_comment.name in permissionList)
                && ((role ?: UserRole.member).level >= (topic.author?.role ?: UserRole.member).level))
            {
                moreItems.add(string(context, R.string.delete))
            } else if (topic.author?.id == mId) {
                moreItems.add(string(context, R.string.delete))
            }

            // A guest, meaning a user with no member record, loses everything built above and gets
            // only favorite and report.
            if (guest) {
                menuItems.clear()
                moreItems.clear()
                moreItems.add(string(context, R.string.favorite))
                moreItems.add(string(context, R.string.report))
            }

            // This runs last, so a blocked space wins even over the guest case and leaves delete
            // as the only entry.
            if (isBlocked) {
                menuItems.clear()
                moreItems.clear()
                moreItems.add(string(context, R.string.delete))
            }
        }
    }

    /**
     * One menu cell. text is both the label and the key the click handler matches on, pixels is
     * the cell width, and enabled decides between running the action and showing a payment toast.
     */
    class MoreTopicItem(val text: String, val pixels: Float, val enabled: Boolean)

    /**
     * The holder stores each MoreTopicItem in the view's tag, and this handler reads it back from
     * there.
     */
    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, pos: Int) {
            val item = view.tag as MoreTopicItem
            // A disabled entry never runs its action. The user gets a toast and the popup closes.
            if (item.enabled) {
                when (item.text) {
                    // The when compares against localized strings and the first equal branch wins,
                    // so two resources with the same text would both run the earlier branch. Plain
                    // and coterie-level pin entries both go to the same coterie notice requests.
                    string(context, R.string.set_to_top) -> {
                        setCoterieNotice(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.cancel_to_notice) -> {
                        cancelCoterieNotice(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.coterie_set_to_top) -> {
                        setCoterieNotice(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.coterie_cancel_to_top) -> {
                        cancelCoterieNotice(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.area_set_to_top) -> {
                        setAreaNotice(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.area_cancel_to_top) -> {
                        cancelAreaNotice(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.mark_to_essence) -> {
                        markEssence(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.cancel_essence) -> {
                        cancelEssence(topic)
                        dialog.dismiss()
                    }
                    // This is the only action that keeps the popup open; it slides to the label
                    // panel.
                    string(context, R.string.update_label) -> {
                        showRightPanelAnimated()
                    }
                    string(context, R.string.edit_post) -> {
                        editPost(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.edit_partition) -> {
                        editPartition(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.favorite) -> {
                        addFavorite(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.unFavorite) -> {
                        removeFavorite(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.report) -> {
                        showReportMenu(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.delete) -> {
                        confirmDeleteTopic(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.punch_comment_comment) -> {
                        // When the user is blocked this returns before dismiss, so the popup stays
                        // open.
                        if (LogUtils.isBlocked(context as AppCompatActivity)) return
                        // 添加点评
                        editPunchScore(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.punch_comment_comment_edit) -> {
                        if (LogUtils.isBlocked(context as AppCompatActivity)) return
                        // 修改点评
                        editPunchComment(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.punch_comment_star) -> {
                        // 点亮
                        highlightNote(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.punch_comment_star_cancel) -> {
                        // 取消点亮
                        unhighlightNote(topic)
                        dialog.dismiss()
                    }
                    string(context, R.string.edit_note) -> {
                        // Permission is checked through the shared permissionViewModel, and the
                        // result goes to callback.
                        topic.checkEditPermission(permissionViewModel, identifier, callback)
                        dialog.dismiss()
                    }
                    else -> {
                    }
                }
            } else {
                // The popup closes after the toast, the same as after a performed action.
                ToastUtils.show(context, string(context, R.string.pay_to_interact))
                dialog.dismiss()
            }
        }
    }

    /**
     * Draws one menu cell: its text, width, icon and a text size that shrinks when the text does
     * not fit.
     */
    @com.werb.library.link.LayoutID(R.layout.widget_more_topic_dialog_item)
    class MoreTopicItemHolder(v: View) : c_2<MoreTopicItem>(v) {

        private val context: Context = v.context
        override fun a(data: MoreTopicItem, payloads: List<Any>) {
            this.itemView.findViewById<AppCompatTextView>(R.id.share_text).text = data.text
            // The tag is what itemClickListener reads back to find the clicked entry.
            this.itemView.tag = data

            val params = itemView.layoutParams
            if (params != null) {
                // The width is applied only when the view already has layout params.
                params.width = data.pixels.toInt()
            }

            val text = this.itemView.findViewById<AppCompatTextView>(R.id.share_text)
            // Ellipsis is known only after the text has been laid out, so the check is posted with
            // a 20 ms delay. If the first line is cut off, the size drops to 11, otherwise it is
            // 12. Float text sizes are in sp.
            this.itemView.findViewById<AppCompatTextView>(R.id.share_text).postDelayed({
                if ((text.layout?.getEllipsisCount(0) ?: 0) > 0) {
                    text.textSize = 11f
                } else {
                    text.textSize = 12f
                }
            }, 20)

            // The icon is chosen by matching display text. Every string the loader can produce has
            // a branch here.
            when(data.text) {
                string(context, R.string.set_to_top) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_set_to_top))
                }
                string(context, R.string.cancel_to_notice) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_set_to_top))
                }
                string(context, R.string.coterie_set_to_top) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_set_to_top))
                }
                string(context, R.string.coterie_cancel_to_top) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_set_to_top))
                }
                string(context, R.string.area_set_to_top) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_area_set_to_top))
                }
                string(context, R.string.area_cancel_to_top) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_area_set_to_top))
                }
                string(context, R.string.mark_to_essence) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_mark_to_essence))
                }
                string(context, R.string.cancel_essence) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_cancel_essence))
                }
                string(context, R.string.update_label) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_update))
                }
                string(context, R.string.edit_post) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_edit))
                }
                string(context, R.string.edit_partition) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_partition_edit))
                }
                string(context, R.string.edit_note) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_edit))
                }
                string(context, R.string.favorite) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_favorite))
                }
                string(context, R.string.unFavorite) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_favorite))
                }
                string(context, R.string.report) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_report))
                }
                string(context, R.string.delete) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_delete))
                }
                string(context, R.string.punch_comment_comment) -> {
                    this.itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_comment))
                }
                string(context, R.string.punch_comment_comment_edit) -> {
                    itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_comment))
                }
                string(context, R.string.punch_comment_star) -> {
                    itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_star))
                }
                string(context, R.string.punch_comment_star_cancel) -> {
                    itemView.findViewById<AppCompatImageView>(R.id.image)
                        .setImageDrawable(drawable(context, R.drawable.svg_more_topic_unstar))
                }
            }
            b(this.itemView)
        }
    }

    /**
     * Hides the menu panel, shows the label panel, and plays the out and in animations on both
     * panels together.
     */
    private fun showRightPanelAnimated() {
        leftLayout.visibility = View.GONE
        rightLayout.visibility = View.VISIBLE

        //当中的动画
        val leftOut = AnimationUtils.loadAnimation(context, R.anim.current_to_left)
        val rightIn = AnimationUtils.loadAnimation(context, R.anim.right_to_current)
        leftLayout.startAnimation(leftOut)
        rightLayout.startAnimation(rightIn)
        content.requestLayout()
    }

    /**
     * Leaving the label panel throws away unsaved label edits, because restoreLabels runs before
     * the panels swap back.
     */
    fun resetLeftPanel() {

        restoreLabels()

        leftLayout.visibility = View.VISIBLE
        rightLayout.visibility = View.GONE
        val leftIn = AnimationUtils.loadAnimation(context, R.anim.left_to_current)
        val rightOut = AnimationUtils.loadAnimation(context, R.anim.current_to_right)
        leftLayout.startAnimation(leftIn)
        rightLayout.startAnimation(rightOut)
        // The panels can differ in height, and the popup is wrap_content, so the content is laid
        // out again.
        rightLayout.invalidate()
        content.requestLayout()
    }

    /**
     * Created during construction and handed to every checkEditPermission call, for both post and
     * note editing.
     */
    val callback: (t: Topic) -> Unit = TopicCallback(this)

    /**
     * Users with no member record in this coterie are sent to the login flow and nothing is
     * requested.
     */
    private fun addFavorite(topic: Topic) {
        val coterio = CoterieStore.getCoterie(identifier)
        if (coterio?.me == null) {
            LogUtils.requireLogin(context, identifier)
            return
        } else {
            topicOperationViewModel.favoriteTopic(
                identifier,
                topic.id,
                FavoriteCallback(identifier, this, topic)
            )
        }
    }

    /**
     * Unlike addFavorite, this sends the request without checking for a member record.
     */
    private fun removeFavorite(topic: Topic) {
        topicOperationViewModel.unfavoriteTopic(
            identifier,
            topic.id,
            UnfavoriteCallback(identifier, this, topic))
    }

    /**
     * Opens the remark editor prefilled with this user's existing remark. It stops silently when
     * the user id, the space or the remark is missing. The remark's content must be non-null,
     * because !! throws otherwise.
     */
    private fun editPunchComment(topic: Topic) {
        val mId = CoterieStore.getCoterie(identifier)?.me?.id ?: return
        val space = CoterieStore.getCoterie(identifier)?.space ?: return
        val currentRemark = topic.getRemarkById(mId) ?: return
        EditorPNScoreActivity.start(
            context as Activity,
            TypeEditorExtModel(
                content = currentRemark.content!!, remarkId = currentRemark.id
            ),
            space, topic
        )
    }

    /**
     * If the coterie has no space, the ?: return inside the argument list leaves before the editor
     * opens and before the hint logic runs.
     */
    private fun editPunchScore(topic: Topic) {
        EditorPNScoreActivity.start(
            context as Activity,
            TypeEditorExtModel(),
            CoterieStore.getCoterie(identifier)?.space ?: return,
            topic
        )

        // The hint flag is recorded on the account before the event is posted.
        if (topic.showMarkPopHint) {
            AccountStore.isShownMarkPopHint = true
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.SHOW_MARK_POP_HINT))
        }
    }

    /**
     * Check-in notes use their own confirmation text. The deletion itself runs only when the
     * positive button is pressed.
     */
    private fun confirmDeleteNote(topic: Topic) {
        val space = CoterieStore.getCoterie(identifier)?.space ?: return
        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager ?: return

        val dialog = AskDialog.newInstance()
        dialog.title(string(R.string.confirm_delete))
        dialog.content(string(R.string.note_delete_desc))
        dialog.positive {
            DeleteNoteCallback(this, space, topic).invoke()
        }
        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * On success the topic's local highlight state is updated for the current user, and an event
     * lets other screens refresh. The request is keyed by the space's identifier.
     */
    private fun highlightNote(topic: Topic) {
        val space = CoterieStore.getCoterie(identifier)?.space ?: return
        punchViewModel.highlightTopic(
            space.identifier,
            topic.id
        ) {
            ToastUtils.show(context, string(context, R.string.operation_succeed))
            CoterieStore.getCoterie(space.identifier)?.me?.let { user ->
                topic.busHighLight(true, user)
            }
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.NOTE_HIGHLIGHT))
        }
    }

    /**
     * This mirrors highlightNote, but the request is keyed by the dialog's identifier.
     */
    private fun unhighlightNote(topic: Topic) {
        punchViewModel.removeHighlight(
            identifier,
            topic.id
        ) {
            ToastUtils.show(context, string(context, R.string.operation_succeed))
            val coterie = CoterieStore.getCoterie(identifier)
            coterie?.me?.let { user ->
                topic.busHighLight(false, user)
            }
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.NOTE_UN_HIGHLIGHT))
        }
    }

    /**
     * Writes into the shared companion list. It should run before loadLabels so that filtering and
     * snapshots see these labels.
     */
    fun setCurrentLabels(topic: Topic) {
        currentLabels.clear()
        currentLabels.addAll(topic.labels)
    }

    /**
     * Compares by id only, so a label object that differs in other fields still counts as current
     * when its id matches.
     */
    private fun isCurrentLabel(bean: Label): Boolean {
        var isCurrent = false
        currentLabels.forEach {
            if (it.id == bean.id) {
                isCurrent = true
            }
        }
        return isCurrent
    }

    /**
     * c() runs first, and then the rows are handed to b in a fixed order: a line, a spacer, the
     * "current" title, a spacer, the current labels with the extra true flag, a spacer, the
     * "recommended" title, a spacer, the recommended labels and a final spacer. Both label blocks
     * are built from the shared companion lists.
     */
    private fun buildLabelItems(labelAdapter: MoreAdapter) {
        labelAdapter.c()
        labelAdapter.b(
            Line(
                1,
                0,
                color(context, R.color.colorLineBg)
            )
        )
        labelAdapter.b(
            Division(
                colorRes(R.color.colorWindowBg),
                dp(context, 14f)
            )
        )

        labelAdapter.b(
            SettingTitleData(
                string(context, R.string.current_label),
                color(context, R.color.colorAssistText),
                13f,
                dp(context, 22F)
            )
        )

        labelAdapter.b(
            Division(
                colorRes(R.color.colorWindowBg),
                dp(context, 2f)
            )
        )

        labelAdapter.b(
            LabelConfig(
                context,
                currentLabels,
                true
            )
        )
        labelAdapter.b(
            Division(
                colorRes(R.color.colorWindowBg),
                dp(context, 14f)
            )
        )
        labelAdapter.b(
            SettingTitleData(
                string(context, R.string.recomment_label),
                color(context, R.color.colorAssistText),
                13f,
                dp(context, 22F)
            )
        )

        labelAdapter.b(
            Division(
                colorRes(R.color.colorWindowBg),
                dp(context, 2f)
            )
        )

        labelAdapter.b(
            LabelConfig(
                context,
                recommendLabels
            )
        )

        labelAdapter.b(
            Division(
                colorRes(R.color.colorWindowBg),
                dp(context, 14f)
            )
        )
    }

    /**
     * Does nothing for a null topic. Only labels whose type is normal are sent. Example: current
     * labels [n1 (normal), d1 (digest)] send ["n1"], yet after success topic.labels becomes [n1,
     * d1].
     */
    fun updateTopicLabels(topic: Topic?) {
        topic ?: return
        val labels = arrayListOf<String>()
        currentLabels.forEach {
            if (it.type_name == LabelType.normal.name) {
                labels.add(it.id)
            }
        }
        labelViewModel.updateLabels(
            identifier,
            topic.id,
            labels
        ) {
            // The topic is updated from currentLabels before dismiss, because the dismiss listener
            // then restores the shared lists from the snapshots.
            topic.labels.clear()
            topic.labels.addAll(currentLabels)
            ToastUtils.show(context, string(context, R.string.update_label_succeed))
            // 发出 Topic 状态更新事件
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.UPDATE_LABEL))
            // Dismissing here triggers restoreLabels and resets the window alpha.
            dialog.dismiss()
        }
    }

    /**
     * The essence actions report their outcome only through the callback objects; this class
     * changes no state for them.
     */
    private fun markEssence(topic: Topic) {
        topicOperationViewModel.setEssence(identifier, topic.id, EssenceCallback(topic))
    }

    private fun cancelEssence(topic: Topic) {
        topicOperationViewModel.cancelEssence(identifier, topic.id, EssenceCancelCallback(topic))
    }

    /**
     * Only the completion handler acts, and the onNext and onError handlers are empty, so a failed
     * request shows nothing. A coterie pin clears the area pin on the topic, which keeps at most
     * one pin level set.
     */
    private fun setCoterieNotice(topic: Topic) {
        TopicReq.coterieSetToTop(identifier, topic.id).request()
            .compose(transform(identifier))
            .subscribe ({
            }, {
            }, {
                ToastUtils.show(context, string(context, R.string.notice_pin_to_top_succeed))
                topic.notice = true
                topic.partition_notice = false
                EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.SET_NOTICE))
            }).bindLife(context as AppBaseActivity)
    }

    /**
     * After success both pin flags are false, whichever of them was set before.
     */
    private fun cancelCoterieNotice(topic: Topic) {
        TopicReq.coterieCancelToTop(identifier, topic.id).request()
            .compose(transform(identifier))
            .subscribe ({
            }, {
            }, {
                ToastUtils.show(context, string(context, R.string.notice_unpin_to_top_succeed))
                topic.notice = false
                topic.partition_notice = false
                EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.CANCEL_NOTICE))
            }).bindLife(context as AppBaseActivity)
    }

    /**
     * An area pin clears the coterie pin, the mirror of setCoterieNotice.
     */
    private fun setAreaNotice(topic: Topic) {
        TopicReq.areaSetToTop(identifier, topic.id).request()
            .compose(transform(identifier, true))
            .subscribe ({
            }, {
            }, {
                ToastUtils.show(context, string(context, R.string.notice_pin_to_top_succeed))
                topic.partition_notice = true
                topic.notice = false
                EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.SET_AREA_NOTICE))
            }).bindLife(context as AppBaseActivity)
    }

    /**
     * As with the coterie cancel, both pin flags end up false.
     */
    private fun cancelAreaNotice(topic: Topic) {
        TopicReq.areaCancelToTop(identifier, topic.id).request()
            .compose(transform(identifier))
            .subscribe ({
            }, {
            }, {
                ToastUtils.show(context, string(context, R.string.notice_unpin_to_top_succeed))
                topic.partition_notice = false
                topic.notice = false
                EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.CANCEL_AREA_NOTICE))
            }).bindLife(context as AppBaseActivity)
    }

    /**
     * Shows six report reasons, then a spacer, a line and a separately coloured cancel entry. Rows
     * are built with MenuViewHolder and the report listener, which also receives the list dialog.
     * Nothing happens if the context has no support fragment manager.
     */
    private fun showReportMenu(topic: Topic) {
        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager ?: return
        val dialog = ListDialog.newInstance()
        val adapter = dialog.adapter
        val reportItemListener = ReportMenuListener(adapter, context as AppCompatActivity, topic.id, null, dialog)
        adapter.a(
            com.werb.library.link.RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, reportItemListener)
        )

        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.report_1)
            )
        )
        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.report_2)
            )
        )
        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.report_3)
            )
        )
        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.report_4)
            )
        )
        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.report_5)
            )
        )
        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.report_6)
            )
        )
        adapter.b(
            Division(
                colorRes(R.color.colorWindowBg),
                dp(MyApp.instance, 10f),
                false
            )
        )
        adapter.b(
            Line(
                1,
                dp(MyApp.instance, 3f)
            )
        )
        adapter.b(
            MenuItem2(
                string(MyApp.instance, R.string.cancel),
                color(MyApp.instance, R.color.color_758C94)
            )
        )
        dialog.show(fragmentManager, ListDialog::class.java.simpleName)
    }

    /**
     * A deleted topic that was pinned at either level also posts a TopicEvent, in addition to the
     * DELETE event.
     */
    private fun deleteTopic(topic: Topic) {
        topicOperationViewModel.deleteTopic(identifier, topic.id) {
            ToastUtils.show(context, string(context, R.string.delete_topic_succeed))
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.DELETE))
            if (topic.notice || topic.partition_notice) {
                EventBus.getDefault().post(TopicEvent(identifier, topic))
            }
        }
    }

    /**
     * Check-in notes go through the note confirmation instead. Other topics are deleted only after
     * the positive button is pressed.
     */
    private fun confirmDeleteTopic(topic: Topic) {
        if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            confirmDeleteNote(topic)
            return
        }
        val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager ?: return
        val dialog = AskDialog.newInstance()
        dialog.title(string(R.string.delete_topic_ask))
        dialog.positive {
            deleteTopic(topic)
        }
        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Looks up a locally stored upload for this coterie on the io scheduler and handles the result
     * on the main thread. An upload in state 0 or 2 blocks editing with a toast. Any other state
     * continues to the permission check.
     */
    private fun editPost(topic: Topic) {
        TopicEditorRepository().getUploadTopic(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // a topic in these upload states cannot be edited yet
                if (it.isUpload == 0 || it.isUpload == 2) {
                    ToastUtils.show(string(context, R.string.is_not_enable_edit_topic))
                } else {
                    topic.checkEditPermission(permissionViewModel, identifier, callback)
                }
            }, {
                // An empty result means there is no stored upload, so editing proceeds. Any other
                // error leaves the user with no feedback.
                if (it is EmptyResultSetException) {
                    topic.checkEditPermission(permissionViewModel, identifier, callback)
                }
            }).bindLife(context as FragmentActivity)
    }

    /**
     * Hands the topic to the area list screen so a new partition can be chosen there.
     */
    private fun editPartition(topic: Topic) {
        AreaListActivity.Launcher.start(
            context as BaseActivity,
            identifier,
            mTopic = topic
        )
    }

}
