/*
 * Lists the admins of one partition. start() passes the identifier and partition id as intent
 * extras. onCreate sets up the toolbar, registers the row types, attaches the adapter to the
 * recycler view and adds a title row. It then builds the ViewModel, requests the current page and
 * appends each posted page below the title. The inherited paging fields pageIndex, loadMoreEnabled
 * and hasMore are updated from each result, and onFooterClick advances pageIndex and requests
 * again.
 */
package com.renrorel.coterie.ui.home.coterie.area.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceIdentifier as withIdentifier
import com.renrorel.coterie.model.MemberSortTitle
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.MemberSortTitleViewHolder
import com.renrorel.coterie.widget.card.UserCardViewHolder
import com.werb.library.link.RegisterItem

class AreaManagerListActivity : AppBaseActivity() {


    private lateinit var viewModel: AreaManagerViewModel
    private val adapter = com.werb.library.MoreAdapter()
    /**
     * Lazy because the activity's intent is not yet attached when field initializers run; start()
     * must have put this extra.
     */
    private val identifier by lazy {
        intent.getStringExtra(IntentKeys.Keys.identifier)
    }

    private val coterie by lazy {
        CoterieStore.getCoterie(identifier)
    }

    private val partId by lazy {
        intent.getStringExtra("partition_id")
    }

    companion object {
        fun start(activity: BaseActivity, identifier: String, partition: String) {
            val intent = Intent(activity, AreaManagerListActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifier, identifier)
            intent.putExtra("partition_id", partition)
            activity.startActivity(intent)
            // Called right after startActivity so it animates this transition; finish() plays the
            // reverse pair.
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_area_manager_list)
        // Must run before initViewModel so the adapter is registered, attached and already holds
        // the title row when the first page of admins arrives.
        clearFloatAudio()
        initViewModel()
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(
            this,
            AreaManagerViewModel.AreaManagerViewModelFactory()
        )
            .get(AreaManagerViewModel::class.java)
        viewModel.loadAdmins(identifier, partId, this.pageIndex)
        // Each result overwrites pageIndex with the page number the repository posted back and
        // takes loadMoreEnabled from its more flag.
        viewModel.getAdmins().observe(this, Observer {
            this.pageIndex = it.page
            this.loadMoreEnabled = it.more
            adapter.b(it.items)
            // Cleared once items are appended, ending the load that onFooterClick started by
            // setting it true.
            hasMore = false
        })
    }

    private fun clearFloatAudio() {

        findViewById<Toolbar>(ViewIds.id.toolbar).navigationIcon =
            getDrawableRes(this, R.drawable.svg_back_dark)

        findViewById<EmojiAppCompatTextView>(ViewIds.id.midTitle).text =
            getStringRes(this, R.string.area_manager)
                .withIdentifier(identifier)

        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        adapter.a(MemberSortTitleViewHolder::class.java)

        // Clicking a user row reads the UserInfo from the clicked view's tag, so each card must
        // store its user there; the identifier also travels with this registration.
        adapter.a(RegisterItem(
            R.layout.layout_user, UserCardViewHolder::class.java,
            object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    val userInfo = view.tag as UserInfo
                    ProfileActivity.start(this@AreaManagerListActivity, identifier, userInfo)
                }
            },
            mapOf("identifier" to identifier)
        ))

        adapter.a(findViewById<RecyclerView>(ViewIds.id.recyclerView))

        findViewById<RecyclerView>(ViewIds.id.recyclerView).addOnScrollListener(loadMoreListener)

        adapter.b(MemberSortTitle(getStringRes(this, R.string.area_manager).withIdentifier(identifier)))

    }

    /**
     * The order matters: hasMore is set first, then the page is advanced, so with pageIndex 1 the
     * request asks for page 2.
     */
    override fun onFooterClick() {
        hasMore = true
        pageIndex += 1
        viewModel.loadAdmins(identifier, partId, this.pageIndex)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

}
