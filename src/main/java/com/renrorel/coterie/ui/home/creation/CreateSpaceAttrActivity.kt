/*
 * Shows three space-type rows (free, paid, private), each built from a shared row layout holding
 * an icon and a description. onCreate sets the layout and wires the back icon. It also inflates a
 * "next" menu whose clicks go to MenuItemClickListener. It then calls bindViews, which finds each
 * row's inner views and fills in its drawable and text. Initially only the privacy row gets a
 * "select" drawable; the other two get "unselect" ones.
 */
package com.renrorel.coterie.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.ui.base.AppBaseActivity
import kotlinx.android.synthetic.main.activity_create_space_attr.*

class CreateSpaceAttrActivity: AppBaseActivity() {

    // These lateinit views are assigned in bindViews, which must run after setContentView; reading
    // any of them earlier throws UninitializedPropertyAccessException.
    private lateinit var freeIcon: AppCompatImageView
    private lateinit var payIcon: AppCompatImageView
    private lateinit var privacyIcon: AppCompatImageView
    private lateinit var freeDesc: AppCompatTextView
    private lateinit var payDesc: AppCompatTextView
    private lateinit var privacyDesc: AppCompatTextView

    private var spaceType = "free"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_attr)
        toolbar.navigationIcon = getDrawableRes(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.inflateMenu(R.menu.toolbar_next)
        // The shared listener reports every menu click as handled, without doing anything else.
        toolbar.setOnMenuItemClickListener(MenuItemClickListener)

        bindViews()
    }


    private fun bindViews() {
        // All rows reuse the ids icon and descText, so each lookup starts from its own row's
        // LinearLayout. A search across the whole activity would return only the first match.
        freeIcon = findViewById<LinearLayout>(R.id.free).findViewById(R.id.icon)
        payIcon = findViewById<LinearLayout>(R.id.pay).findViewById(R.id.icon)
        privacyIcon = findViewById<LinearLayout>(R.id.privacy).findViewById(R.id.icon)
        freeDesc = findViewById<LinearLayout>(R.id.free).findViewById(R.id.descText)
        payDesc = findViewById<LinearLayout>(R.id.pay).findViewById(R.id.descText)
        privacyDesc = findViewById<LinearLayout>(R.id.privacy).findViewById(R.id.descText)


        freeIcon.background = getDrawableRes(R.drawable.svg_free_space_unselect2)
        payIcon.background = getDrawableRes(R.drawable.svg_pay_space_unselect)
        privacyIcon.background = getDrawableRes(R.drawable.svg_privacy_space_select)

        freeDesc.text = getStringRes(R.string.space_free)
        payDesc.text = getStringRes(R.string.space_payment)
        privacyDesc.text = getStringRes(R.string.space_permission)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        /**
         * Starts the screen without a request code. The enter animation mirrors the one that
         * finish plays on exit.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, CreateSpaceAttrActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

}
