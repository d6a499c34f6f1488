/*
 * Shows the space description screen and moves the user forward to CreateSpaceAttrActivity. The
 * toolbar's back icon closes the screen, and any click on its inflated menu goes forward. On
 * closing, the screen slides out to the right.
 */
package com.renrorel.coterie.ui.home.creation

import android.os.Bundle
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.ui.base.AppBaseActivity
import kotlinx.android.synthetic.main.activity_create_space_desc.*

class CreateSpaceDescActivity : AppBaseActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_desc)
        toolbar.navigationIcon = getCompatDrawable(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.toolbar_next)
        // Every menu item leads to the same next step, and returning true marks the click as
        // handled.
        toolbar.setOnMenuItemClickListener {
            CreateSpaceAttrActivity.start(this)
            true
        }
    }

    override fun finish() {
        super.finish()
        // This runs after super.finish() so that these animations replace the default closing
        // transition.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
