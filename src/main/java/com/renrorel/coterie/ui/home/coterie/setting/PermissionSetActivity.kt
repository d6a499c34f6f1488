/*
 * Shows one permission group's accredit options as a checkable list and lets the user pick one and
 * save it. The screen is opened through start(), and lazy properties read the identifier and group
 * back from the intent. The toolbar's right-hand text switches between view and edit modes, and
 * each switch rebuilds the list with the matching editable flag. Leaving edit mode calls save(),
 * which sends an update request only when the choice differs from the group's stored value. The
 * accredit field carries the current choice: onCreate seeds it, taps change it, a failed request
 * resets it, and a completed request writes it back to the group.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.UpdatePermissionBody
import com.renrorel.coterie.api.response.SettingPermissionGroup
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.withLoading
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.CheckWitSubTitle
import com.renrorel.coterie.widget.card.CheckWithSubTitleHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import kotlinx.android.synthetic.main.activity_member_role.*
import org.greenrobot.eventbus.EventBus

class PermissionSetActivity : AppBaseActivity() {

    companion object {
        /**
         * The extra keys must match the ones the lazy properties read. The enter animation here is
         * undone by the reverse pair in finish().
         */
        fun start(activity: Activity, identifier: String, permission: SettingPermissionGroup) {
            val intent = Intent(activity, PermissionSetActivity::class.java)
            intent.putExtra("identifier", identifier)
            intent.putExtra("permission", permission)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * A missing extra becomes an empty string, which is still passed to the adapter registrations
     * and the update body.
     */
    private val identifier by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    private var isEditable = false
    /**
     * Whenever the group or the tapped option gives no value, 1 is used as the fallback.
     */
    private var accredit = 1

    private val coterie by lazy {
        CoterieStore.getCoterie(identifier)?.space
    }

    private val permission by lazy {
        intent?.getSerializableExtra("permission") as? SettingPermissionGroup
    }

    private val adapter = com.werb.library.MoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_role)
        adapter.e()
        adapter.a(CheckWithSubTitleHolder::class.java, itemClickListener,
                mapOf("identifier" to identifier))

        adapter.a(com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_title,
                SettingTitleViewHolder::class.java,
                null,
                mapOf("identifier" to identifier)))
        adapter.a(recyclerView)

        initToolBar()
        // This is seeded before initItems so that the option whose value equals the stored
        // accredit is drawn checked.
        accredit = permission?.accredit ?: 1
        initItems(false)
    }

    // Division, Line and Division come before the first option
    private val optionOffset = 3
    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val item = view.tag as CheckWitSubTitle
            item.check = true

            // For example, a tap at position 3 maps to option index 0, and position 4 maps to
            // index 1.
            accredit = permission?.accreditOptions?.get(position - optionOffset)?.value ?: 1

            // Options are matched by title, so any other option with the same title as the tapped
            // one stays checked.
            adapter.a().filterIsInstance<CheckWitSubTitle>().filter {
                it.title != item.title
            }.forEach {
                it.check = false
            }

            adapter.notifyDataSetChanged()
        }
    }

    private fun initItems(editable: Boolean) {
        with(adapter) {
            c()

            b(Division(color(R.color.colorWindowGreyBg), dp(30f)))

            b(Line(dp(1f), 0, color(R.color.colorLineBg)))
            b(Division(color(R.color.colorWindowBg), dp(10f)))

            // Each option is checked only when its value equals the current accredit, so at most
            // one distinct value shows as selected.
            permission?.accreditOptions?.forEach {
                b(CheckWitSubTitle(it.name.orEmpty(), check = it.value == accredit, editable = editable, disabled = it.disabled))
            }
            b(Division(color(R.color.colorWindowBg), dp(10f)))
            b(Line(dp(1f), 0, color(R.color.colorLineBg)))
            b(Division(color(R.color.colorWindowGreyBg), dp(10f)))
            // The localized text is formatted with the edit URL from AppEnvironment.
            b(SettingItemTitle(String.format(stringRes(this@PermissionSetActivity, R.string.use_computer_to_edit), AppEnvironment.AgreementUrls.editUrl()), sizeSP = 14f, color = color(R.color.colorContentText)))
        }

    }

    private fun initToolBar() {
        with(toolbar) {
            setNavigationIcon(drawable(R.drawable.svg_back_dark))

            // Without a coterie, the toolbar keeps only its back icon, with no title, no finish
            // handler and no edit toggle.
            coterie ?: return

            midTitle.text = permission?.permissionName ?: ""
            toolbar.setNavigationOnClickListener {
                finish()
            }

            midDesc.text = stringRes(this@PermissionSetActivity, R.string.edit)

            midDesc.setOnClickListener {
                // The list is rebuilt as read-only before the save starts, so the chosen option
                // stays shown while the request runs.
                if (isEditable) {
                    midDesc.text = stringRes(this@PermissionSetActivity, R.string.edit)
                    initItems(false)
                    save()
                    isEditable = false
                } else {
                    isEditable = true
                    midDesc.text = stringRes(this@PermissionSetActivity, R.string.photo_save)
                    initItems(true)
                }
            }
        }
    }

    private fun save() {
        val curAccredit = accredit
        // An unchanged choice sends nothing. When the group is null, this check fails, but the let
        // below yields null, so no request is made either.
        if (permission != null && curAccredit == permission?.accredit) {
            return
        }
        permission?.let { UpdatePermissionBody(accredit, it.groupId, identifier, "", it.permissionId) }?.let {
            CoterieRequests
                    .updatePermissions(it)
                    .request()
                    .compose(withLoading(identifier))
                    .subscribe({

                    }, {
                        // The list is rebuilt in read-only mode so the checks again reflect the
                        // restored value.
                        accredit = permission?.accredit ?: 1
                        initItems(false)
                    }, {
                        // The toast, write-back and event run only in the completion callback; the
                        // error callback restores the saved choice.
                        ToastUtils.show(this, stringRes(this, R.string.save_success))
                        // Writing back to the shared group makes the next save compare against the
                        // new value, and the same object is then posted on EventBus.
                        permission?.accredit = accredit
                        EventBus.getDefault().post(permission)

                    })
        }
    }

    /**
     * The reverse transition mirrors the one used in start().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }

}
