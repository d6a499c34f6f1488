/*
 * Shows a SettingTip's text. A click opens a GoPCManagerDialog with a fixed title and content,
 * tagged "dialog".
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.widget.dialog.GoPCManagerDialog
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_setting_tip)
class TipViewHolder(containerView: View) :
    c_2<SettingTip>(containerView) {

    override fun a(data: SettingTip, payloads: List<Any>) {
        (a(R.id.tipInfo) as AppCompatTextView).text = data.text

        a().setOnClickListener {
            (a().context as? FragmentActivity)?.supportFragmentManager?.also {
                GoPCManagerDialog.newInstance().apply {
                    title = getStringRes(R.string.dialog_go_pc_manager)
                    content = getStringRes(R.string.go_pc_manager_to_modify_setting)
                }.show(it, "dialog")
            }
        }

    }
}
