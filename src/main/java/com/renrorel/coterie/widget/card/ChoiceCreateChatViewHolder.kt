/*
 * Binds a ChoiceCreateChatType item to its card. The item's type picks the title and description
 * strings for a private or public chat. canCreate then chooses between that type's "create now"
 * label, accent color and background, or a grey no-permission look that both types share. Any
 * other type skips the text and background setup but still sets the enabled flag and passes the
 * view to b.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.extension.colorOf as colorRes
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_create_chat_type)
class ChoiceCreateChatViewHolder(containerView: View): c_2<ChoiceCreateChatType>(containerView) {
    /**
     * Each matched branch writes all four views: title, desc, create and bg. Any type other than
     * PRIVATE or PUBLIC writes none of them, so those views keep whatever they already showed.
     */
    override fun a(data: ChoiceCreateChatType, payloads: List<Any>) {
        when(data.type) {
            ChoiceCreateChatType.Companion.ChoiceType.PRIVATE -> {
                a().findViewById<AppCompatTextView>(R.id.title).text = stringRes(R.string.private_chat)
                a().findViewById<AppCompatTextView>(R.id.desc).text = stringRes(R.string.private_chat_desc)
                // Enabled private cards use color_EFB937 and the private background. Disabled ones
                // use color_C0C0C0 and the disable drawable, which is the same as the disabled
                // public branch.
                if (data.canCreate) {
                    a().findViewById<AppCompatTextView>(R.id.create).text = stringRes(R.string.create_now)
                    a().findViewById<AppCompatTextView>(R.id.create).setTextColor(colorRes(R.color.color_EFB937))
                    a().findViewById<AppCompatImageView>(R.id.bg).setBackgroundResource(R.drawable.choice_create_chat_private)
                } else {
                    a().findViewById<AppCompatTextView>(R.id.create).text = stringRes(R.string.current_not_permission)
                    a().findViewById<AppCompatTextView>(R.id.create).setTextColor(colorRes(R.color.color_C0C0C0))
                    a().findViewById<AppCompatImageView>(R.id.bg).setBackgroundResource(R.drawable.choice_create_chat_disable)
                }
            }
            ChoiceCreateChatType.Companion.ChoiceType.PUBLIC -> {
                a().findViewById<AppCompatTextView>(R.id.title).text = stringRes(R.string.public_chat)
                a().findViewById<AppCompatTextView>(R.id.desc).text = stringRes(R.string.public_chat_desc)
                // Enabled public cards use color_44CDA0 and the public background. Only the
                // enabled state differs from the private branch.
                if (data.canCreate) {
                    a().findViewById<AppCompatTextView>(R.id.create).text = stringRes(R.string.create_now)
                    a().findViewById<AppCompatTextView>(R.id.create).setTextColor(colorRes(R.color.color_44CDA0))
                    a().findViewById<AppCompatImageView>(R.id.bg).setBackgroundResource(R.drawable.choice_create_chat_public)
                } else {
                    a().findViewById<AppCompatTextView>(R.id.create).text = stringRes(R.string.current_not_permission)
                    a().findViewById<AppCompatTextView>(R.id.create).setTextColor(colorRes(R.color.color_C0C0C0))
                    a().findViewById<AppCompatImageView>(R.id.bg).setBackgroundResource(R.drawable.choice_create_chat_disable)
                }
            }
            else -> { }
        }
        // This runs after the when for every type, so the enabled flag always matches canCreate.
        // For example, PUBLIC with canCreate=false gives the grey no-permission card and a view
        // with isEnabled false.
        a().isEnabled = data.canCreate
        b(a())
    }
}
