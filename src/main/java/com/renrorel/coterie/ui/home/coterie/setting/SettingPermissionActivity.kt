/*
 * Shows the permission groups of one coterie role and lets the user open any group to edit it. The
 * launching intent supplies the identifier, role code and optional partition ID. onCreate sets up
 * the toolbar, requests the role's permissions and lays out rows from the response. The stored
 * response is the shared state: an update event replaces one group in it, and renderPermissions
 * rebuilds the rows from it.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.PermissionsResponse
import com.renrorel.coterie.api.response.SettingPermissionGroup
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.network.ioToMain
import com.renrorel.coterie.network.loadingTransformer
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.widget.card.PermissionGroupViewHolder
import com.renrorel.coterie.widget.card.SettingTitleViewHolder
import kotlinx.android.synthetic.main.activity_member_role.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingPermissionActivity : AppBaseActivity() {

    /**
     * Assigned only when the permissions request succeeds. The event handler below reads and
     * changes it.
     */
    private lateinit var permissionResponse: PermissionsResponse
    private val adapter = com.werb.library.MoreAdapter()

    /**
     * Becomes an empty string when the extra is missing, so the request and the row registration
     * always get a non-null value.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra("identifier") ?: ""
    }

    /**
     * Stays null when the launcher passed no partition. It is passed to the permissions request
     * unchanged.
     */
    val partitionID: String? by lazy {
        intent?.getStringExtra("partition_id")
    }

    private val coterie: Coterie? by lazy {
        CoterieStore.getCoterie(identifier)?.space
    }

    /**
     * Chooses both the role whose permissions are fetched and the toolbar title. A missing extra
     * gives an empty string.
     */
    private val roleCode: String by lazy {
        intent?.getStringExtra("role_code") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_role)

        adapter.e()
        adapter.a(
            com.werb.library.link.RegisterItem(
                R.layout.layout_coterie_setting_title,
                SettingTitleViewHolder::class.java,
                null,
                mapOf("identifier" to identifier)
            )
        )

        // Each group row carries its SettingPermissionGroup in the view tag. A click opens
        // PermissionSetActivity for that group with this screen's identifier.
        adapter.register(PermissionGroupViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                (view.tag as SettingPermissionGroup).let {
                    PermissionSetActivity.start(this@SettingPermissionActivity, identifier, it)
                }
            }
        })

        adapter.a(recyclerView)

        clearFloatAudio()
        // Work runs through ioToMain, which shows in its name the move from IO to main, and
        // through loadingTransformer keyed by identifier. The subscription is handed to bindTo
        // with this activity. On failure no rows are added and the response is never stored.
        CoterieRequests.getPermissionsByRole(identifier, roleCode, partitionID)
            .ioToMain()
            .compose(loadingTransformer(identifier))
            .subscribe(
                {
                    this.permissionResponse = it
                    renderPermissions(it)
                },
                // errors are ignored
                {}
            ).bindTo(this)

    }

    /**
     * Plays the exit animation that pairs with the entry animation set in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    private fun clearFloatAudio() {
        toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)
        // Any role other than "member" gets the co-admin title, and an empty code does too.
        midTitle.text = when (roleCode) {
            "member" -> stringOf(this, R.string.setting_member_permission)
            "co_admin" -> stringOf(this, R.string.setting_co_admin_permission)
            else -> stringOf(this, R.string.setting_co_admin_permission)
        }
        toolbar.setNavigationOnClickListener { finish() }
    }

    /**
     * Row order is a 30dp grey gap, a 1dp line and a 10dp gap, then the groups in response order.
     * Closing spacing and a footer line come last.
     */
    private fun renderPermissions(response: PermissionsResponse) {

        adapter.c()
        adapter.b(Division(colorOf(this, R.color.colorWindowGreyBg), dpToPx(this, 30f)))
        adapter.b(Line(dpToPx(this, 1f), 0, colorOf(this, R.color.colorLineBg)))
        adapter.b(Division(colorOf(this, R.color.colorWindowBg), dpToPx(this, 10f)))

        // Say the function types are A, A, B. The separator (a 10dp gap, a 1dp line, a 10dp gap)
        // is added once, before the third group. An empty list adds only the leading and closing
        // rows.
        for (i in 0 until response.permissions.size) {
            // a separator goes between groups of different function types
            if (i > 0 &&
                response.permissions[i].functionType != response.permissions[i - 1].functionType
            ) {
                adapter.b(Division(colorOf(this, R.color.colorWindowBg), dpToPx(this, 10f)))
                adapter.b(Line(dpToPx(this, 1f), 0, colorOf(this, R.color.colorLineBg)))
                adapter.b(Division(colorOf(this, R.color.colorWindowBg), dpToPx(this, 10f)))
            }

            adapter.b(response.permissions[i])
        }

        // These rows close the group section before the grey gap and the footer.
        adapter.b(Division(colorOf(this, R.color.colorWindowBg), dpToPx(this, 10f)))
        adapter.b(Line(dpToPx(this, 1f), 0, colorOf(this, R.color.colorLineBg)))

        adapter.b(Division(colorOf(this, R.color.colorWindowGreyBg), dpToPx(this, 10f)))

        // The string resource is used as a format pattern with the computer edit URL as its only
        // argument.
        adapter.b(
            SettingItemTitle(
                String.format(
                    stringOf(this, R.string.use_computer_to_edit),
                    AppEnvironment.computerEditUrl()
                ), colorOf(this, R.color.colorContentText), 14f
            )
        )
    }


    /**
     * Runs on the main thread. Finds the stored group whose permissionId matches the event and
     * puts the event object in its place. It then renders every row again, so a change made on the
     * edit screen shows up here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spacePermissionUpdateEvent(event: SettingPermissionGroup) {
        val permissionIds =
            permissionResponse.permissions.map {
                it.permissionId
            }
        val index = permissionIds.indexOf(event.permissionId)
        permissionResponse.permissions[index] = event
        renderPermissions(permissionResponse)
    }

    companion object {

        /**
         * partition_id defaults to null. The entry animation set here pairs with the exit
         * animation in finish.
         */
        fun start(activity: Activity, identifier: String, roleCode: String, partition_id: String? = null) {
            val intent = Intent(activity, SettingPermissionActivity::class.java)
            intent.putExtra("identifier", identifier)
            intent.putExtra("partition_id", partition_id)
            intent.putExtra("role_code", roleCode)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
