/*
 * Settings screen that picks how much of a coterie's space can be previewed, using the stored
 * values "null", "top10" and "all". onCreate sets up the toolbar and adapter, then reads the
 * coterie from CoterieStore and checks the option that matches its space preview. A tap checks
 * that option, maps its title to a value and sends it through updateSpaceBinding. The listener
 * unchecks the other options at once, and the stored coterie and feed cache are updated only in
 * the view model's callback.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.CheckWitSubTitle
import com.renrorel.coterie.widget.card.CheckWithSubTitleHolder
import kotlinx.android.synthetic.main.activity_setting_join_preview.*

class SettingJoinPreviewActivity : AppBaseActivity() {

    // Opens the screen for one coterie identifier with a slide-in-from-right transition; finish()
    // plays the reverse.
    companion object {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, SettingJoinPreviewActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    // Empty string when the extra is missing; it is used both for the CoterieStore lookup and for
    // the update call.
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.identifier) ?: ""
    }

    private val adapter = com.werb.library.MoreAdapter()
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {

            // The view tag must be the row's CheckWitSubTitle, otherwise the cast throws; the row
            // is checked before the server update and whatever its outcome.
            val checkTitle = view.tag as CheckWitSubTitle
            checkTitle.check = true
            val title = checkTitle.title
            // Options are matched by their localized title; a title that matches none of the three
            // sends no update.
            if (title == getStringRes(this@SettingJoinPreviewActivity, R.string.cant_preview)) {
                setPreview("null")
            } else if (title == getStringRes(this@SettingJoinPreviewActivity, R.string.can_preview_10)) {
                setPreview("top10")
            } else if (title == getStringRes(this@SettingJoinPreviewActivity, R.string.can_preview_all)) {
                setPreview("all")
            }

            // uncheck every other option
            adapter.a().filterIsInstance<CheckWitSubTitle>().filter { it.title != title }
                .forEach { it.check = false }
            // Redraws every row so the single checked option shows.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_join_preview)
        onPageFinished()
        // The holder, the click listener and a map with only the identifier go to the adapter
        // before recyclerView is handed over.
        adapter.apply {
            e()
            a(
                CheckWithSubTitleHolder::class.java,
                itemClickListener,
                mapOf("identifier" to identifier)
            )
            a(recyclerView)
        }
        val bean = CoterieStore.getCoterie(identifier)
        // A missing coterie, space or preview falls back to "null", which checks the cant_preview
        // option.
        buildItems(bean?.space?.preview ?: "null")
    }

    // The two permissive options also carry a description line; for example, a preview of "top10"
    // checks only the second option.
    private fun buildItems(preview: String) {
        adapter.b(Line(dpToPx(this, 1f), 0, getColorRes(this, R.color.colorLineBg)))
        adapter.b(Division(getColorRes(this, R.color.colorWindowBg), dpToPx(this, 10f)))
        adapter.b(CheckWitSubTitle(getStringRes(this, R.string.cant_preview), null, preview == "null"))
        adapter.b(
            CheckWitSubTitle(
                getStringRes(this, R.string.can_preview_10),
                getStringRes(this, R.string.can_preview_10_desc),
                preview == "top10"
            )
        )
        adapter.b(
            CheckWitSubTitle(
                getStringRes(this, R.string.can_preview_all),
                getStringRes(this, R.string.can_preview_all_desc),
                preview == "all"
            )
        )
        adapter.b(Division(getColorRes(this, R.color.colorWindowBg), dpToPx(this, 10f)))
        adapter.b(Line(dpToPx(this, 1f), 0, getColorRes(this, R.color.colorLineBg)))

    }

    private fun onPageFinished() {
        // The title depends on login state: the not-logged-in text is shown when LogUtils reports
        // no login.
        midTitle.text = getStringRes(
            this,
            if (!LogUtils.isLoggedIn()) R.string.watch_space_not_login else R.string.watch_space_preview
        )
        toolbar.apply {
            navigationIcon = getDrawableRes(this@SettingJoinPreviewActivity, R.drawable.svg_back_dark)
        }.setNavigationOnClickListener {
            finish()
        }

    }

    // The type string goes out as spaceBindName.
    private fun setPreview(type: String) {
        coterieOperationViewModel.updateSpaceBinding(
            identifier = identifier,
            spaceBindName = type
        ) { _ ->
            CoterieStore.getCoterie(identifier)?.apply {
                space?.run {
                    this.preview = type
                    // The whole coterie, with its changed preview, is cached under this screen's
                    // identifier.
                    FeedCache.saveCoterieCache(this@SettingJoinPreviewActivity.identifier, this@apply)
                }
            }
        }
    }

    // Mirrors the start() transition so the screen slides out to the right.
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
