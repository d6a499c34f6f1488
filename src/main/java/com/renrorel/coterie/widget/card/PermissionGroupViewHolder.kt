/*
 * Binds a SettingPermissionGroup to a row, showing its permission name as the title and, as the
 * description, the name of the first accredit option whose value equals the group's accredit
 * value.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.SettingPermissionGroup
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_coterie_setting_right_title_no_elipsize)
class PermissionGroupViewHolder(containerView: View): c_2<SettingPermissionGroup>(containerView) {

    override fun a(data: SettingPermissionGroup, payloads: List<Any>) {
        a().findViewById<EmojiAppCompatTextView>(R.id.titleText).text = data.permissionName
        // When no option matches, the description is set to empty text, so it does not keep a
        // value from an earlier bind.
        a().findViewById<EmojiAppCompatTextView>(R.id.descText).text = data.accreditOptions.firstOrNull {
            it.value == data.accredit
        }?.name ?: ""
        a().tag = data
        b(a())
    }
}
