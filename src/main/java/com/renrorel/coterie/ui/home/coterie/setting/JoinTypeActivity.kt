/*
 * Shows and edits how people join one coterie, found in CoterieStore by the identifier passed in
 * the intent. onCreate tints the check marks with the space's theme colour, wires the free,
 * payment and permission rows, fills the description from the space's new_join_mode, and locks the
 * rows for non-admins or blocked spaces. Each step reads the coterie from the store again rather
 * than keeping a copy. Later, activity results and EventBus events either refresh that description
 * or close the screen, and every close runs through the overridden finish.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.PermissionListResponse
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.proxy.showBindWechatDialog
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_join_type.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

class JoinTypeActivity : AppBaseActivity() {

    /**
     * Falls back to an empty string when the extra is missing, and that value is still passed to
     * every CoterieStore.getCoterie call below.
     */
    private val identifier by lazy { intent?.getStringExtra(IntentKeys.Keys.identifierKey) ?: "" }

    companion object {
        /**
         * Holds 124. onActivityResult compares incoming request codes against this value, and
         * getRequestCode exposes it outside the class.
         */
        private var requestCode: Int = 124

        fun getRequestCode(): Int {
            return requestCode
        }

        /**
         * The optional response is stored as a Serializable under "permissionList", and null is
         * allowed. The screen is opened with startActivity and a slide-in animation, and finish
         * plays the matching slide-out.
         */
        fun start(activity: Activity, identifier: String, response: PermissionListResponse? = null) {
            val intent = Intent(activity, JoinTypeActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra("permissionList", response as Serializable?)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_type)

        initToolbar()

        val coterie = CoterieStore.getCoterie(identifier)
        val theme = coterie?.space?.theme_color
        // Uses colorAccent whenever the coterie or its theme_color is missing. Otherwise it uses
        // the colour derived from the theme.
        var colorFilter = if (coterie == null || theme == null) {
            getColorCompat(R.color.colorAccent)
        } else {
            theme.color()
        }

        checkMarkFree.setColorFilter(colorFilter)
        checkMarkPay.setColorFilter(colorFilter)

        linear_free.setVisible(false)
        linear_payment.setVisible(false)
        textDes.setVisible(false)

        // Choosing free only flips the check marks and writes KindMode.free into the kind field of
        // the cached space. No request is sent from here.
        linear_free.setOnClickListener {
            checkMarkPay.visibility = View.INVISIBLE
            checkMarkFree.visibility = View.VISIBLE
            val space = CoterieStore.getCoterie(identifier)
            space?.space?.kind = KindMode.free.name
        }
        // The check marks flip before the login check runs. If there is no user or login_methods
        // is null, nothing else happens. Otherwise the click either shows the bind dialog or opens
        // JoinWayActivity with true.
        linear_payment.setOnClickListener {
            checkMarkPay.visibility = View.VISIBLE
            checkMarkFree.visibility = View.INVISIBLE
            val user = AccountStore.user
            val loginMethods = user?.login_methods
            if (loginMethods != null) {
                // Without a WeChat login method the binding flow is shown instead
                if (!loginMethods.contains("wechat")) {
                    showBindWechatDialog(isPayment = true)
                } else {
                    JoinWayActivity.start(this, identifier, true)
                }
            }

        }
        linear_permission.setOnClickListener {
            CoterieJoinAuditActivity.start(this, identifier)
        }

        // Maps the four JoinMode names to description strings. Any other value, or a null one,
        // leaves descText as the layout set it. spaceUpdateEvent repeats this same mapping.
        val coterieDes = CoterieStore.getCoterie(identifier)
        if (coterieDes?.space?.new_join_mode != null) {
            if (coterieDes.space?.new_join_mode == JoinMode.free.name) {
                descText.text = getStringCompat(R.string.no_check)
            } else if (coterieDes.space?.new_join_mode == JoinMode.permission.name) {
                descText.text = getStringCompat(R.string.check)
            } else if (coterieDes.space?.new_join_mode == JoinMode.question.name) {
                descText.text = getStringCompat(R.string.check_with_question)
            } else if (coterieDes.space?.new_join_mode == JoinMode.nobody.name) {
                descText.text = getStringCompat(R.string.new_cant_join)
            }
        }
        // A missing coterie or member gives a null role, and null is also not admin, so the rows
        // are locked in that case too.
        val role = CoterieStore.getCoterie(identifier)?.me?.role
        if (role != UserRole.admin) {
            linear_free.isEnabled = false
            linear_payment.isEnabled = false
            linear_permission.isEnabled = false
            permission_right.visibility = View.INVISIBLE
            payment_right.visibility = View.INVISIBLE
        }

        // A blocked space disables all three rows even for admins. The arrow icons stay visible in
        // that case, because only the role check above hides them.
        val blockedSpace = CoterieStore.getCoterie(identifier)?.space
        val disableJoinType = blockedSpace != null && blockedSpace.blocked

        if (disableJoinType) {
            linear_free.isEnabled = false
            linear_payment.isEnabled = false
            linear_permission.isEnabled = false
        }

    }

    /**
     * Results that are not RESULT_OK are ignored. For RequestCodes.code20, OK is passed back to
     * the caller and the screen closes. For this class's own request code, the marks return to the
     * free state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.code20) {
                setResult(Activity.RESULT_OK)
                finish()
            }
            if (requestCode == JoinTypeActivity.requestCode) {
                checkMarkPay.visibility = View.INVISIBLE
                checkMarkFree.visibility = View.VISIBLE
            }
        }
    }

    private fun initToolbar() {
        toolbar
            .apply {
                navigationIcon = getDrawableCompat(R.drawable.svg_back_dark)
                setNavigationOnClickListener {
                    finish()
                }
            }

        midTitle.text = getStringCompat(R.string.setting_join_way)
    }

    /**
     * Runs on the main thread and simply closes the screen, through the overridden finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeToPayCoterieEvent(event: ChangeToPayCoterieEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} ChangeToPayCoterieEvent $event")
        LogUtils.log("ChangeToPayCoterieEvent and finish JoinType Activity")
        finish()
    }

    /**
     * Re-reads the coterie from the store and refreshes descText with the same mapping used in
     * onCreate. Each branch writes back the join mode it just matched, so the stored value stays
     * the same.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", "${this.javaClass.name} SpaceUpdateEvent $event")
        val coterieDes = CoterieStore.getCoterie(identifier)
        if (coterieDes?.space?.new_join_mode != null) {
            if (coterieDes.space?.new_join_mode == JoinMode.free.name) {
                descText.text = getStringCompat(R.string.no_check)
                coterieDes.space?.new_join_mode = JoinMode.free.name
            } else if (coterieDes.space?.new_join_mode == JoinMode.permission.name) {
                descText.text = getStringCompat(R.string.check)
                coterieDes.space?.new_join_mode = JoinMode.permission.name
            } else if (coterieDes.space?.new_join_mode == JoinMode.question.name) {
                descText.text = getStringCompat(R.string.check_with_question)
                coterieDes.space?.new_join_mode = JoinMode.question.name
            } else if (coterieDes.space?.new_join_mode == JoinMode.nobody.name) {
                descText.text = getStringCompat(R.string.new_cant_join)
                coterieDes.space?.new_join_mode = JoinMode.nobody.name
            }
        }
    }

    /**
     * Every exit path uses this override, including the toolbar back button, the result handler
     * and ChangeToPayCoterieEvent, so the slide-right animation plays on each close.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

}
