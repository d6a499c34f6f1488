/*
 * Binds one label row in the coterie group label settings: it sets the title and owner-permission
 * text, then picks the icon, arrow, title colour and enabled state by label kind, and last
 * switches between normal and drag-mode controls. A short delayed post rechecks the laid-out title
 * and trims the permission text when the title is ellipsized. A click goes through openEditor,
 * which opens the add-top-label screen or the role screen, passing the injected identifier.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.truncate as ellipsize
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as textOf
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.model.LabelItem
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.ui.editor.label.AddTopLabelActivity
import com.renrorel.coterie.ui.home.coterie.setting.LabelRoleActivity
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.utils.RequestCodes
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_setting_label.*

/**
 * 圈子小组标签设置的 Item
 */
@com.werb.library.link.LayoutID(R.layout.item_setting_label)
class LabelSettingHolder(containerView: View) : c_2<LabelItem>(containerView) {

    private val context = containerView.context

    // Filled through the Inject annotation under the key "identifier", and forwarded to both
    // editor screens.
    @com.werb.library.inject.Inject("identifier")
    private val identifier: String = ""

    override fun a(data: LabelItem, payloads: List<Any>) {

        title.text = data.label.name
        permission.text = context.textOf(LabelPermissions.ownerTextRes(data.label.owner))

        // Once the title is laid out, shorten the permission text when the title is ellipsized
        title.postDelayed({
            // Before the first layout, title.layout is null, which counts as no ellipsis, so the
            // full permission text is kept.
            val count = title.layout?.getEllipsisCount(0) ?: 0
            if (count > 0) {
                // Worked example: 2 ellipsized characters give 12 - 2 = 10 for ellipsize; 5 give
                // 7, which is raised to the floor of 9.
                val last = 12 - count
                permission.text = context.textOf(LabelPermissions.ownerTextRes(data.label.owner)).ellipsize(if (last < 9) 9 else last)
                title.requestLayout()
            } else {
                permission.text = context.textOf(LabelPermissions.ownerTextRes(data.label.owner))
                title.requestLayout()
            }
        }, 10L)

        // The whole and digest rows differ only in their icon: both are disabled, show no arrow
        // and hide the permission text.
        if (data.label.type_name == LabelType.whole.name) {
            a().isEnabled = false
            icon.setImageDrawable(context.drawableOf(R.drawable.svg_label_all))
            right.setImageDrawable(null)
            title.setTextColor(context.colorOf(R.color.colorTitleTextLevel2))
            permission.setVisible(visible = false)
        } else if (data.label.type_name == LabelType.digest.name) {
            a().isEnabled = false
            icon.setImageDrawable(context.drawableOf(R.drawable.svg_label_jing))
            right.setImageDrawable(null)
            title.setTextColor(context.colorOf(R.color.colorTitleTextLevel2))
            permission.setVisible(visible = false)
        } else if (data.label.name == context.textOf(R.string.add_top_label) && data.isTopLabel()) {
            // The row is clickable only while top labels are open and the list is not in drag
            // mode.
            a().isEnabled = data.isOpenTopLabel() && !data.isDraggable()
            val tintDrawable = context.drawableOf(R.drawable.svg_add_top_label)
            data.topLabelColor()?.let {
                DrawableCompat.setTint(tintDrawable, it)
            }
            icon.setImageDrawable(tintDrawable)
            right.setImageDrawable(null)
            title.setTextColor(data.labelColor())
            permission.setVisible(visible = false)
        } else {
            a().isEnabled = data.isOpenTopLabel() && !data.isDraggable()
            title.setTextColor(context.colorOf(R.color.colorTitleTextLevel2))
            icon.setImageDrawable(context.drawableOf(R.drawable.svg_label_normal))
            // The right arrow appears only when top labels are open.
            right.setImageDrawable(if (data.isOpenTopLabel()) context.drawableOf(R.drawable.svg_right_arrow2) else null)
            permission.setVisible(visible = true)
        }

        // This block runs after the kind-based branch and overrides its visibility choices. In
        // drag mode only non-fixed labels get edit and delete controls.
        if (data.isDraggable()) {
            drag.visibility = View.VISIBLE
            space.visibility = View.GONE
            right.visibility = View.GONE
            permission.setVisible(visible = false)
            if (data.label.type_name == LabelType.whole.name || data.label.type_name == LabelType.digest.name) {
                edit.visibility = View.GONE
                delete.visibility = View.GONE
            } else {
                edit.visibility = View.VISIBLE
                delete.visibility = View.VISIBLE
            }
        } else {
            drag.visibility = View.GONE
            edit.visibility = View.GONE
            delete.visibility = View.GONE
            space.visibility = View.VISIBLE
            right.visibility = View.VISIBLE
            // Outside drag mode, the permission visibility set by the kind-based branch is kept.
            permission.setVisible(visible = permission.visibility == View.VISIBLE)
        }

        // Set on every bind, so the drag handle's tag always refers to the holder currently bound
        // to this row.
        drag.tag = this
        this.a(drag)
        this.b(edit)
        this.b(delete)

        a().setOnClickListener { openEditor(data) }
    }

    fun setElevated(isElevated: Boolean) {
        // translationZ exists only from Lollipop on, so on older versions this call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isElevated) {
                a().translationZ = 3.0f
            } else {
                a().translationZ = 0.0f
            }
        }
    }

    private fun openEditor(entity: LabelItem) {
        if (entity.label.name == context.textOf(R.string.add_top_label) && entity.isTopLabel()) {
                // Both launches cast context to Activity, so the holder's view must be inflated
                // with an Activity context.
                AddTopLabelActivity.start(context as Activity, identifier, RequestCodes.addTopLabel())
        } else {
            LabelRoleActivity.launch(context as Activity, entity.label, identifier)
        }
    }

}
