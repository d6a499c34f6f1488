/*
 * Shows the space info screen, where an agreement checkbox must be ticked before the next button
 * works. The checked field and the views are kept in step only through updateCheckState. Going
 * next starts CreateSpaceNameActivity for a result under RequestCodes.code24. onActivityResult
 * then passes an OK result back to this screen's own caller and closes.
 */
package com.renrorel.coterie.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getCompatColor
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_create_space_info.*

class CreateSpaceInfoActivity : AppBaseActivity() {

    // Holds the current checkbox state. It starts true, and onCreate sets it true again through
    // updateCheckState.
    private var checked = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_info)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        check.setOnClickListener {
            if (checked) {
                // 点击时正色选中状态则修改为非选中状态
                updateCheckState(false)
            } else {
                updateCheckState(true)
            }
        }
        // 默认选中
        updateCheckState(true)
        // Uses RequestCodes.code24 so onActivityResult can recognise the reply. It forwards the
        // launching intent's inviteCode, which may be null.
        goNext.setOnClickListener {
            CreateSpaceNameActivity.start(this, "", RequestCodes.code24, intent.getStringExtra("inviteCode"))
        }
        admin_agreement.setOnClickListener {
            BrowserActivity.start(this, AppEnvironment.AgreementUrls.adminAgreementUrl)
        }
    }

    // Sets the checkbox look, goNext's enabled state and its colours together. This keeps the next
    // button usable only while the box is ticked.
    private fun updateCheckState(next: Boolean) {
        if (next) {
            // 修改为选中态
            info_check_bg.setBackgroundResource(R.drawable.default_create_info_selected_button)
            info_check.visibility = View.VISIBLE
            goNext.setBackgroundResource(R.drawable.default_round_corner_bg_red)
            goNext.isEnabled = true
            goNext.setTextColor(getCompatColor(R.color.color_FFFFFF))
            checked = true
        } else {
            // 修改为非选中态
            info_check_bg.setBackgroundResource(R.drawable.default_create_info_select_button)
            info_check.visibility = View.GONE
            goNext.setBackgroundResource(R.drawable.default_round_corner_bg_f4f4f4)
            goNext.isEnabled = false
            goNext.setTextColor(getCompatColor(R.color.colorAssistText))
            checked = false
        }
    }

    companion object {

        /**
         * A requestCode of -1 means a plain start, and any other value starts for a result. With a
         * null activity nothing is started.
         */
        fun start(activity: Activity?, requestCode: Int = -1, inviteCode: String? = null) {
            val intent = Intent(activity, CreateSpaceInfoActivity::class.java).apply {
                putExtra("inviteCode", inviteCode)
            }
            if (requestCode == -1) {
                activity?.startActivity(intent)
            } else {
                activity?.startActivityForResult(intent, requestCode)
            }
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK reply to code24 closes this screen with OK. Any other result leaves it open.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.code24) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // This slides the screen out to the right, matching the animation in start().
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
