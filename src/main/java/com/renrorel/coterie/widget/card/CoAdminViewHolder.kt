/*
 * Fetches the coterie for the injected identifier from CoterieStore and, when its space defines a
 * theme color, tints a rounded background with it for the set_co_admin text and uses the same
 * color for the co_admin_info text. Tapping co_admin_info opens SettingPermissionActivity for that
 * identifier with "co_admin".
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.home.coterie.setting.SettingPermissionActivity
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_add_co_admin)
class CoAdminViewHolder(containerView: View): c_2<SettingItemNormal>(containerView) {

    @com.werb.library.inject.Inject("identifier")
    val identifier: String = ""
    private val context = containerView.context
    /**
     * Created once per instance and reused on every bind; SRC_IN keeps the drawable's shape but
     * paints it in the theme color.
     */
    private var background = drawableOf(context, R.drawable.widget_round_corner_bg)

    override fun a(data: SettingItemNormal, payloads: List<Any>) {
        val response = CoterieStore.getCoterie(identifier)
        val color = response?.space?.theme_color?.color()
        // With no theme color, both texts keep the look from the layout or from an earlier bind.
        if (color != null) {
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            a().findViewById<AppCompatTextView>(ViewIds.set_co_admin).background = background
            a().findViewById<AppCompatTextView>(ViewIds.co_admin_info).setTextColor(color)
            b(a().findViewById<AppCompatTextView>(ViewIds.set_co_admin))
        }

        a().findViewById<AppCompatTextView>(ViewIds.co_admin_info).setOnClickListener {
            // The cast throws if the view was inflated with a context that is not an Activity.
            SettingPermissionActivity.start(context as Activity, identifier, "co_admin")
        }

        b(a().findViewById<AppCompatTextView>(ViewIds.set_co_admin))
    }

}
