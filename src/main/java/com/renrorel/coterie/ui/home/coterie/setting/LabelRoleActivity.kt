/*
 * Lets a user choose which role owns a label in a coterie: anyone, admin, co-admin, area manager,
 * or a hand-picked member list. The screen is launched with the label and the coterie identifier
 * as extras, reads the label's current owner and marks it with a check icon through applyRole.
 * Tapping a row updates the check marks at once and calls saveMembers, which sends the choice
 * through LabelRequests for open areas or through LabelViewModel otherwise. On success commitRole
 * writes the role back into the label and posts an IdentifierLabel event on EventBus. Custom
 * members come from UserSelectActivity and are shown as a short name summary.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.request.AreaOwnerPinnedLabel
import com.renrorel.coterie.extension.drawableOf as getDrawableById
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Role
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.autoDispose
import com.renrorel.coterie.network.handleError
import com.renrorel.coterie.network.schedule
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.network.viewmodel.LabelViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class LabelRoleActivity : AppBaseActivity() {

    /**
     * Null when the store has no entry for identifier; initViews then sets nothing up, so no row
     * gets a click listener.
     */
    private val coterie: Coterie? by lazy { CoterieStore.getCoterie(identifier)?.space }

    /**
     * Cast without a check; launch stores the Label under this same key, and any other caller must
     * do the same.
     */
    private val label: Label by lazy { intent.getSerializableExtra("label") as Label }

    /**
     * Key used for the store lookups below and for the IdentifierLabel event that commitRole
     * posts.
     */
    private val identifier: String by lazy { intent?.getStringExtra(IntentKeys.identifierKey) ?: "" }

    /**
     * Chooses the server path in saveMembers and loadMembers and whether the area manager row is
     * shown; false when no coterie is stored.
     */
    private val isArea: Boolean by lazy { CoterieStore.getCoterie(identifier)?.isOpenArea ?: false }

    private val labelViewModel: LabelViewModel by lazy {
        ViewModelProvider(this).get(LabelViewModel::class.java)
    }

    /**
     * Current selection; starts as anyone and is replaced by the label's owner in initViews when
     * that owner is non-null.
     */
    private var role: Role = Role.anyone
    /**
     * Members picked for the custom role, filled from the picker result or by loadMembers. It is
     * kept across role switches, so the custom row can be chosen again without reopening the
     * picker.
     */
    private val selectedUsers = ArrayList<UserInfo>()

    companion object Launcher {
        // Passes the label as Serializable under the key that the label property reads back, and
        // plays a slide-in animation that finish reverses.
        fun launch(activity: Activity, label: Label, identifier: String) {
            val intent = Intent(activity, LabelRoleActivity::class.java)
            intent.putExtra("label", label as Serializable)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_label_role)
        initViews()
    }

    private fun initViews() {

        // One drawable instance shared by all five check views below, so tinting it once colors
        // every check mark.
        val checkIc = getDrawableById(this, R.drawable.svg_check)
        findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = getStringById(this, R.string.label_role_manage)

        // Everything below, including every click listener, runs only when the coterie is found in
        // the store.
        coterie?.let {

            // The area manager option is only shown when areas are enabled
            findViewById<LinearLayout>(ViewIds.areaManager).setVisible(isArea)

            // Icons are tinted and the toolbar back button is wired only when the coterie has a
            // theme color.
            it.theme_color?.let { color ->
                val cusIc = getDrawableById(this, R.drawable.svg_role_custom)
                cusIc.setColorFilter(color.color(), PorterDuff.Mode.SRC_IN)
                findViewById<AppCompatImageView>(ViewIds.customIcon).background = cusIc
                val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
                toolbar.setNavigationIcon(getDrawableById(this, R.drawable.svg_back_dark))
                toolbar.setNavigationOnClickListener { finish() }

                checkIc.setColorFilter(color.color(), PorterDuff.Mode.SRC_IN)
                findViewById<AppCompatImageView>(ViewIds.allSelect).background = checkIc
                findViewById<AppCompatImageView>(ViewIds.adminSelect).background = checkIc
                findViewById<AppCompatImageView>(ViewIds.coAdminSelect).background = checkIc
                findViewById<AppCompatImageView>(ViewIds.customSelect).background = checkIc
                findViewById<AppCompatImageView>(ViewIds.areaManagerSelect).background = checkIc
            }


            // Shows the label name with a leading hash and selects its stored owner, keeping
            // anyone when the owner is null.
            label?.let { unwrapLabel ->
                findViewById<EmojiAppCompatTextView>(ViewIds.midSubTitle).text =
                    "#${unwrapLabel.name}"
                role = unwrapLabel.owner ?: role

                applyRole(role)

                // Each fixed-role row marks itself at once and then saves; saveMembers gets no
                // member list for these roles.
                findViewById<LinearLayout>(ViewIds.all).setOnClickListener {
                    applyRole(Role.anyone)
                    saveMembers()
                }

                findViewById<LinearLayout>(ViewIds.admin).setOnClickListener {
                    applyRole(Role.admin)
                    saveMembers()
                }
                findViewById<LinearLayout>(ViewIds.coAdmin).setOnClickListener {
                    applyRole(Role.co_admin)
                    saveMembers()
                }
                findViewById<LinearLayout>(ViewIds.areaManager).setOnClickListener {
                    applyRole(Role.partition_admin)
                    saveMembers()
                }
                // With members already chosen, choosing custom again saves them again. With none,
                // the picker opens and the choice comes back through onActivityResult.
                findViewById<LinearLayout>(ViewIds.custom).setOnClickListener {
                    if (selectedUsers.isNotEmpty()) {
                        applyRole(Role.members)
                        saveMembers(selectedUsers)
                        return@setOnClickListener
                    }
                    UserSelectActivity.start(
                        this,
                        identifier,
                        type = UserSelectActivity.typeRole
                    )
                }

                // The custom icon reopens the picker seeded with the current selection and does
                // nothing while the selection is empty.
                findViewById<AppCompatImageView>(ViewIds.customIcon).setOnClickListener {
                    if (selectedUsers.isNotEmpty()) {
                        UserSelectActivity.start(
                            this,
                            identifier,
                            selectedUsers,
                            type = UserSelectActivity.typeRole
                        )
                    }
                }
            }

        }
    }

    /**
     * Shows the check mark for newRole and hides the other four; a null role is ignored. role is
     * assigned before the when, so a role with no branch changes the saved value without touching
     * the marks.
     */
    private fun applyRole(newRole: Role?) {
        newRole?.let {
            role = newRole
            when (it) {
                Role.anyone -> {
                    findViewById<AppCompatImageView>(ViewIds.allSelect).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(ViewIds.adminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.coAdminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.customSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.areaManagerSelect).visibility =
                        View.INVISIBLE

                    // If members were picked, the custom icon stays visible after leaving the
                    // custom role, so that list can still be edited.
                    if (selectedUsers.isEmpty()) {
                        findViewById<AppCompatImageView>(ViewIds.customIcon).visibility =
                            View.INVISIBLE
                    }
                }
                Role.admin -> {
                    findViewById<AppCompatImageView>(ViewIds.adminSelect).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(ViewIds.allSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.coAdminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.customSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.areaManagerSelect).visibility =
                        View.INVISIBLE
                    if (selectedUsers.isEmpty()) {
                        findViewById<AppCompatImageView>(ViewIds.customIcon).visibility =
                            View.INVISIBLE
                    }
                }
                Role.co_admin -> {
                    findViewById<AppCompatImageView>(ViewIds.coAdminSelect).visibility =
                        View.VISIBLE
                    findViewById<AppCompatImageView>(ViewIds.allSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.adminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.customSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.areaManagerSelect).visibility =
                        View.INVISIBLE
                    if (selectedUsers.isEmpty()) {
                        findViewById<AppCompatImageView>(ViewIds.customIcon).visibility =
                            View.INVISIBLE
                    }
                }
                Role.members -> {
                    findViewById<AppCompatImageView>(ViewIds.customSelect).visibility =
                        View.VISIBLE
                    findViewById<AppCompatImageView>(ViewIds.allSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.adminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.coAdminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.areaManagerSelect).visibility =
                        View.INVISIBLE
                    // With no members cached they are fetched from the server, and loadMembers
                    // shows the summary once they arrive.
                    if (selectedUsers.isEmpty()) {
                        label?.let { unwrapLabel ->
                            loadMembers(unwrapLabel)
                        }
                    } else {
                        showMemberSummary(selectedUsers)
                    }
                    findViewById<AppCompatImageView>(ViewIds.customIcon).visibility = View.VISIBLE
                }

                Role.partition_admin -> {
                    findViewById<AppCompatImageView>(ViewIds.adminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.allSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.coAdminSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.customSelect).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatImageView>(ViewIds.areaManagerSelect).visibility =
                        View.VISIBLE
                    if (selectedUsers.isEmpty()) {
                        findViewById<AppCompatImageView>(ViewIds.customIcon).visibility =
                            View.INVISIBLE
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Needs the coterie identifier; without it nothing is sent. Open areas send role plus the ids
     * in selectedUsers, which hold the same users as toSave whenever toSave is given. Other
     * coteries send role.name and toSave, which is null for fixed roles. Both paths call
     * commitRole on success, and the area path drops errors after handleError has seen them.
     */
    private fun saveMembers(toSave: List<UserInfo>? = null) {

        coterie?.identifier?.let { unwrapId ->
            label?.let { unwrapLabel ->
                if (isArea) {
                    LabelReq.updateOwnerPinnedLabel(
                        unwrapId,
                        unwrapLabel.id,
                        AreaOwnerPinnedLabel(
                            role,
                            selectedUsers.map { user -> user.id }
                        )
                    )
                        .compose(applySchedulers())
                        .compose(handleError(unwrapId))
                        .subscribe({
                            commitRole()
                        }, {
                        }).autoDispose(this)
                } else {
                    labelViewModel.updateTopLabelRole(unwrapId, unwrapLabel.id, role.name, toSave) {
                        showLoading(false)
                        commitRole()
                    }
                }
            }
        }

    }

    /**
     * Runs after a successful save. It redraws the marks, stores the role on the label object, and
     * posts IdentifierLabel so other screens holding this label can update.
     */
    private fun commitRole() {
        applyRole(role)
        label?.owner = role
        EventBus.getDefault().post(IdentifierLabel(identifier, label))
    }

    /**
     * Shows an ellipsis placeholder while loading. The selection is replaced only when the server
     * returns at least one member, so an empty reply leaves the placeholder in place.
     */
    private fun loadMembers(label: Label) {
        coterie?.identifier?.let { unwrapId ->
            findViewById<AppCompatTextView>(ViewIds.fee).text = "..."
            if (isArea) {
                LabelReq.getPinnedLabelMembers(unwrapId, label.id)
                    .schedule()
                    .compose(handleError())
                    .subscribe({
                        if (it.members.isNotEmpty()) {
                            selectedUsers.clear()
                            selectedUsers.addAll(it.members)
                            showMemberSummary(selectedUsers)
                        }
                    }, {
                    })
                    .autoDispose(this)
            } else {
                labelViewModel.getTopLabelMembers(unwrapId, label.id) {
                    if (it.members.isNotEmpty()) {
                        selectedUsers.clear()
                        selectedUsers.addAll(it.members)
                        showMemberSummary(selectedUsers)
                    }
                }
            }


        }
    }

    /**
     * Builds the text for the custom row, and every caller passes a non-empty list. Example: three
     * users a, b and c give more_people formatted with a, b and 3. Two users give two_people with
     * both names, and one user gives that nickname alone.
     */
    private fun showMemberSummary(users: List<UserInfo>) {
        val summaryText = when (users.size) {
            0, 1 -> {
                users[0].nickname
            }
            2 -> {
                getStringById(MyApp.instance, R.string.two_people)
                    .format(users[0].nickname, users[1].nickname)
            }
            else -> {
                getStringById(MyApp.instance, R.string.more_people).format(
                    users[0].nickname,
                    users[1].nickname,
                    users.size
                )
            }
        }

        findViewById<AppCompatTextView>(ViewIds.fee).text = summaryText
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful picker result that carries data is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.USER_SELECT && data != null) {
            // The check marks are not redrawn here; commitRole does that once the save succeeds.
            role = Role.members
            // Unchecked cast of the picker's extra to a list of UserInfo.
            val users = data.getSerializableExtra(AppConfig.rolePermissionCustomUser) as List<UserInfo>
            selectedUsers.clear()
            selectedUsers.addAll(users)
            saveMembers(users)
        }
    }

    /**
     * Plays the reverse of the launch animation; the toolbar back button also ends up here.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
