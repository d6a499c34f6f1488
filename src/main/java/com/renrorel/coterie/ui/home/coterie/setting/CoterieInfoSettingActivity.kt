/*
 * Shows the settings screen for one space as a list of rows built from the cached coterie that
 * CoterieStore holds for the identifier passed in the launch intent. onCreate sets up the toolbar
 * through onPageFinished, registers five item layouts with the adapter, each given the identifier,
 * and then builds the rows through onPageStarted. Which rows appear depends on the user's role,
 * LogUtils.isLoggedIn() and the space's flags. Two EventBus handlers on the main thread react to
 * later changes: one rewrites the open-goods status row and the other rebuilds the toolbar and the
 * whole list.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dimenOf
import com.renrorel.coterie.extension.dpToPx as dpOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingHeader
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.SettingTip
import com.renrorel.coterie.widget.card.CoterieHeaderViewHolder
import com.renrorel.coterie.widget.card.CoterieSettingViewHolder
import com.renrorel.coterie.widget.card.SettingItemHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import com.renrorel.coterie.widget.card.TipViewHolder
import com.renrorel.coterie.ui.home.ToggleState
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_coterie_info.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CoterieInfoSettingActivity : AppBaseActivity() {

    companion object {

        /**
         * Puts the identifier into the intent and opens the screen with a slide-in animation. The
         * matching slide-out is applied in the finish override below.
         */
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, CoterieInfoSettingActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Reads the extra on first access and falls back to an empty string when it is missing. The
     * identifier property delegates to this Lazy.
     */
    private val identifierLazy = lazy { intent.getStringExtra(IntentKeys.identifier) ?: "" }
    private val identifier by identifierLazy

    private val adapter = MoreAdapter()

    /**
     * The synthetic toolbar and recyclerView references only resolve after setContentView, so the
     * toolbar setup and the adapter calls must come after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_info)
        onPageFinished()
        adapter.run {
            e()
            a(TipViewHolder::class.java)
            // Every registration below passes the same map, with the identifier under the
            // "identifier" key, so each holder type can tell which space it belongs to.
            a(RegisterItem(R.layout.layout_coterie_setting_header, CoterieHeaderViewHolder::class.java, null, mapOf("identifier" to identifier)))
            a(RegisterItem(R.layout.layout_coterie_setting_normal, CoterieSettingViewHolder::class.java, null, mapOf("identifier" to identifier)))
            a(RegisterItem(R.layout.layout_coterie_setting_right_title, SettingItemHolder::class.java, null, mapOf("identifier" to identifier)))
            a(RegisterItem(R.layout.layout_coterie_setting_switch, SettingSwitchHolder::class.java, null, mapOf("identifier" to identifier)))
            a(RegisterItem(R.layout.layout_coterie_setting_title, SettingTitleViewHolder::class.java, null, mapOf("identifier" to identifier)))
            a(recyclerView)
        }
        onPageStarted()
    }

    /**
     * If the store has no entry for identifier, or the entry has no space, nothing after the first
     * adapter call runs.
     */
    private fun onPageStarted() {

        adapter.c()
        CoterieStore.getCoterie(identifier)?.let { response ->

            response.space?.let { space ->

                adapter.b(SettingHeader(space))

                // This is a strict inequality, so a null me also gets the tip. For example, a
                // logged-out viewer with me == null sees it, and only a member does not.
                if (response.me?.role != UserRole.member) {
                    adapter.b(SettingTip(stringOf(R.string.tip_info)))
                }

                adapter.b(Line(2, dpOf(0F)))

                adapter.b(Division(colorOf(R.color.colorWindowBg), dpOf(10F)))

                // The section title depends on login state: the home string when logged out and
                // join_space when logged in.
                if (!LogUtils.isLoggedIn()) {
                    adapter.b(SettingItemTitle(getString(R.string.home),
                        colorOf(R.color.colorSettingText), 13F
                    ))
                }else{
                    adapter.b(SettingItemTitle(getString(R.string.join_space),
                        colorOf(R.color.colorSettingText), 13F
                    ))
                }


                // Double negation equals the plain call, so this row is added only when logged in.
                if (!!LogUtils.isLoggedIn()){
                    adapter.b(SettingItemNormal(getString(R.string.setting_join_way)))
                }


                // Both branches pass space.preview; only the label changes with login state.
                if (!LogUtils.isLoggedIn()){
                    adapter.b(SettingItemNormal(getString(R.string.watch_space_not_login), preview = space.preview))

                }else{
                    //预览空间
                    adapter.b(SettingItemNormal(getString(R.string.watch_space_preview), preview = space.preview))
                }

                // The third argument is true only for an admin, and logged-out users get no search
                // row.
                if (!!LogUtils.isLoggedIn()){
                    adapter.b(
                        SettingItemSwitch(getString(R.string.search_space), space.search,
                            response.me?.role == UserRole.admin
                        )
                    )

                }


                adapter.b(Line(2, dpOf(10F)))
                adapter.b(SettingItemTitle(getString(R.string.space_fun),
                    colorOf(R.color.colorSettingText), 13F
                ))

                // A blocked space always reports the chat switch as off. For example, blocked =
                // true and chatroom = true gives false, and chatroom is only read when the space
                // is not blocked.
                if (space.blocked) {
                    adapter.b(SettingItemSwitch(getString(R.string.all_user_im), false, response.me?.role == UserRole.admin))

                } else {
                    adapter.b(SettingItemSwitch(getString(R.string.all_user_im), space.chatroom,
                            response.me?.role == UserRole.admin))

                }

                // Editable only when the role is admin, like the other switches here.
                response.space?.let {
                    adapter.b(SettingItemSwitch(getString(R.string.topic_share_permission),
                            it.topic_share, response.me?.role == UserRole.admin))
                }

                // The status is read from a fresh store lookup, not from response. A null lookup
                // or a null flag shows not_open_yet.
                if ((response.me?.role ?: null) == UserRole.admin) {

                    adapter.b(SettingItemRight(getString(R.string.open_goods_item),
                                stringOf(
                                    if (CoterieStore.getCoterie(identifier)?.open_good_things == true)
                                        R.string.already_open
                                    else R.string.not_open_yet
                                )
                            )
                    )
                }

                // The top label row appears only when isOpenArea() is false.
                if (response.isOpenArea().not()) {
                    adapter.b(SettingItemNormal(getString(R.string.top_label)))
                }

                // The user management section, with its separator, title and three rows, is built
                // only for admins.
                if (response.me?.role == UserRole.admin){
                    adapter.b(Line(2, dpOf(10F)))
                    adapter.b(SettingItemTitle(getString(R.string.manage_user), resources.getColor(R.color.colorSettingText), 13F))
                    adapter.b(SettingItemNormal(getString(R.string.setting_co_owner)))
                    adapter.b(SettingItemNormal(getString(R.string.setting_co_admin_permission)))
                    adapter.b(SettingItemNormal(getString(R.string.setting_member_permission)))
                }

                // Unlike the earlier division, its height comes from a dimension resource and it
                // takes a third argument of false.
                adapter.b(Division(colorOf(R.color.colorWindowBg), dimenOf(R.dimen.dimen_5), false))
            }
        }
    }

    /**
     * Navigation goes through finish(), so the override's exit animation also runs on toolbar
     * back.
     */
    private fun onPageFinished() {

        toolbar.setNavigationIcon(drawableOf(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener { finish() }

        midTitle.text = stringOf(R.string.space_setting)

        midSubTitle.text = stringOf(R.string.only_co_and_admin_can_set)

        midSubTitle.setVisible(true)

    }


    /**
     * This looks up the row by its localized title and, only when the index is above zero, builds
     * a new status row from event.isOpen() and passes it to the adapter with that index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openGoodsThings(event: ToggleState) {
        val index = findIndexWithTitle(adapter, getString(R.string.open_goods_item))
        if (index > 0) {
            adapter.b(index, SettingItemRight(getString(R.string.open_goods_item), stringOf(
                    if (event.isOpen())
                        R.string.already_open
                    else R.string.not_open_yet)))
        }
    }

    /**
     * The event is logged but not compared with identifier; the toolbar setup and the full row
     * rebuild run for every event received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", "${javaClass.name} SpaceUpdateEvent $event")
        onPageFinished()
        onPageStarted()
    }

    /**
     * Calling the animation after super.finish() applies the slide-out on every exit path.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
                R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }
}
