/*
 * Shows a coterie's co-admins and lets the user add or remove them, keyed by the coterie
 * identifier taken from the launching intent. onCreate registers three row holders, each given
 * that identifier, and then calls loadAdmins to fetch the "admins" members. Tapping the add row
 * opens UserSelectActivity with the current UserInfo rows, and the reply reaches onActivityResult,
 * which calls addCoAdmins and reloads the list. Tapping a member row asks for confirmation before
 * removeCoAdmin sends the cancel request. Launcher.start opens the screen with a slide-in
 * animation, and finish plays the matching slide-out.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dimenOf as dimenPx
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.AdminViewHolder
import com.renrorel.coterie.widget.card.CoAdminMemberViewHolder
import com.renrorel.coterie.widget.card.CoAdminViewHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_co_admin.*

class CoterieCoAdminActivity : AppBaseActivity() {

    // Lazy so the intent is read only after the activity exists; it becomes an empty string when
    // the extra is absent, and every request and row holder uses this value.
    private val identifier by lazy {
        this.intent?.getStringExtra(IntentKeys.identifierKey).orEmpty()
    }

    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    private val adapter = com.werb.library.MoreAdapter()

    // A nested class holding the activity so it can call the private removeCoAdmin from a click.
    private val removeListener = RemoveCoAdminListener(this)

    // Gathers every UserInfo row already in the list so the selection screen receives the current
    // co-admins.
    private val userSelectListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val users = ArrayList<UserInfo>()
            adapter.a().forEach {
                if (it is UserInfo) {
                    users.add(it)
                }
            }
            UserSelectActivity.start(
                this@CoterieCoAdminActivity,
                identifier,
                users,
                UserSelectActivity.typeCoAdmin
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_co_admin)
        // Despite its name, this only sets the title and the back icon, and makes navigation
        // clicks finish the screen.
        clearFloatAudio()
        adapter.apply {
            e()
            // Member rows get the remove listener and the add row gets the selection listener;
            // AdminViewHolder gets no listener, and each holder receives the identifier under the
            // key "identifier".
            a(CoAdminMemberViewHolder::class.java, removeListener, mapOf("identifier" to identifier))
            a(AdminViewHolder::class.java, injectValueMap = mapOf("identifier" to identifier))
            a(CoAdminViewHolder::class.java, userSelectListener, mapOf("identifier" to identifier))
            a(recyclerView)
        }

        loadAdmins()
    }

    private fun clearFloatAudio() {
        midTitle.text = stringOf(R.string.setting_co_owner)
        toolbar.navigationIcon = drawableOf(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            this@CoterieCoAdminActivity.finish()
        }
    }

    private fun loadAdmins() {
        adapter.c()
        // The failure callback is empty, so a failed load shows nothing and is not retried.
        coterieViewModel.getGroupMembers(identifier, pageIndex, "admins", success = {
            if (it.members.isNotEmpty()) {
                // With more than one member, the members sit between a grey 30dp divider and a
                // transparent bottom spacer; for example, 3 admins produce divider, 3 members,
                // spacer, then the permission row that both branches append.
                if (it.members.count() > 1) {
                    adapter.b(
                        Division(colorOf(R.color.colorWindowGreyBg), size = dpToPx(30f))
                    )
                    adapter.b(it.members)
                    adapter.b(Division(Color.TRANSPARENT, dimenPx(R.dimen.dimen_100), false))
                } else {
                    adapter.b(1 as Any)
                }
                adapter.b(
                    SettingItemNormal("user_permission")
                )
            }
        }, failed = {})
    }

    private fun removeCoAdmin(info: UserInfo) {
        showLoading(true, true)
        // Loading is hidden when the request fails or succeeds.
        coterieViewModel.cancelCoAdmin(identifier, info.id!!, failed = { showLoading(false) }) {
            showLoading(false)
            ToastUtils.show(this, stringOf(R.string.space_info_succeed))
            adapter.c(info)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three checks must hold, so a cancelled selection or a different request code changes
        // nothing.
        if (resultCode == Activity.RESULT_OK &&
            requestCode == RequestCodes.USER_SELECT && data != null
        ) {
            // Expects the extra stored under AppConfig.rolePermissionCustomUser to hold a list of
            // UserInfo.
            val coAdmins = data.getSerializableExtra(AppConfig.rolePermissionCustomUser)
            addCoAdmins(coAdmins as List<UserInfo>)
        }
    }

    private fun addCoAdmins(coAdmins: List<UserInfo>) {
        showLoading(true)
        val memberIds = ArrayList<String>()
        // Users without an id are dropped, so 3 selected users with one null id send 2 ids.
        coAdmins.forEach {
            it.id?.let { id ->
                memberIds.add(id)
            }
        }
        // The complete callback hides loading on either outcome; only success shows the toast and
        // reloads the list.
        coteOperationViewModel.addCoAdmins(identifier, memberIds, success = {
            ToastUtils.show(this, stringOf(R.string.space_info_succeed))
            loadAdmins()
        }, complete = {
            showLoading(false)
        })
    }

    // Back navigation also ends here, so the exit animation always follows leaving the screen.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    private class RemoveCoAdminListener(private val activity: CoterieCoAdminActivity) : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Relies on the tapped row's view tag being the member's UserInfo.
            val info = view.tag as UserInfo
            val dialog = AskDialog.newInstance()
            dialog.content(activity.stringOf(R.string.remove_coadmin_ask))
            // Removal runs only from the positive button.
            dialog.positive(activity.stringOf(R.string.yes)) {
                activity.removeCoAdmin(info)
            }
            dialog.negative(activity.stringOf(R.string.no))
            dialog.show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    companion object Launcher {

        /**
         * Takes an Activity rather than a Context because overridePendingTransition is needed
         * right after startActivity.
         */
        fun start(context: Activity, identifier: String) {
            val intent = Intent(context, CoterieCoAdminActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
