/*
 * Binds a settings row from a SettingItemHeightDesc: it sets the title, an optional color and text
 * size, and a click handler that picks a screen by comparing data.action with localized strings. A
 * matching action opens either the area list or the punch description editor for identifier. Any
 * other action leaves the click with no effect.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.SettingItemHeightDesc
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.PunchDescriptionActivity
import com.werb.library.c_2

class SettingItemViewHolder2(containerView: View) :
    c_2<SettingItemHeightDesc>(
        containerView
    ) {

    @com.werb.library.inject.Inject("identifier")
    var identifier: String = ""
        private set
    private val context = containerView.context

    override fun a(data: com.renrorel.coterie.model.SettingItemHeightDesc, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.titleText).text = data.title

        containerView.setOnClickListener {
            // The action must equal the string for the current locale exactly; a value from
            // another locale matches neither branch.
            when {
                data.action == stringOf(R.string.choice_area) -> {
                    AreaListActivity.Launcher.start(context as BaseActivity, identifier, Permissions.create_daka.name)
                }

                data.action == stringOf(R.string.add_active_introduce) -> {
                    PunchDescriptionActivity.Launcher.start(
                        context as Activity,
                        identifier,
                        if (data.title != data.action) data.title else ""
                    )
                }
            }
        }

        // A null color or size leaves the view's current styling in place.
        data.color?.run { containerView.findViewById<AppCompatTextView>(R.id.titleText).setTextColor(this) }
        // TextView interprets this float as scaled pixels (sp).
        data.textSize?.run { containerView.findViewById<AppCompatTextView>(R.id.titleText).textSize = this }

    }

}
