/*
 * Binds a SettingHeader to a card that shows the coterie's name and icon, and sets a description
 * based on the current user's role in the coterie that CoterieStore returns for identifier. A
 * click opens CoterieInfoDetailActivity for data.coterie.identifier, unless the store reports the
 * space as blocked, in which case a toast is shown instead. The injected identifier is used only
 * for store lookups, while navigation uses the id carried by the bound data.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.SettingHeader
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.glide.GlideDefaults
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class CoterieHeaderViewHolder(containerView: View) :
    c_2<SettingHeader>(
        containerView
    ) {
    /**
     * This key is used for every CoterieStore lookup here; it is marked for injection and cannot
     * be assigned from outside this class.
     */
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""
        private set

    override fun a(data: SettingHeader, payloads: List<Any>) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).text = data.coterie.name
        GlideLoader.with(containerView.findViewById<AppCompatImageView>(R.id.icon))
            .load(data.coterie.icon?.url ?: "")
            .apply(GlideDefaults.options())
            .transform(com.werb.a.b(0.3f, colorOf(R.color.colorAssistText)))
            .into(containerView.findViewById<AppCompatImageView>(R.id.icon))

        // The description is left untouched while the current user's info is unknown
        val me = CoterieStore.getCoterie(identifier)?.me
        if (me != null) {
            // Plain members get the view-only description; any other role gets the editable one.
            if (me.role == UserRole.member) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.desc).text =
                    stringOf(R.string.watch_name_icon_bg_desc_color)
            } else {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.desc).text =
                    stringOf(R.string.update_name_icon_bg_desc_color)
            }
        }

        containerView.setOnClickListener {
            // The blocked flag is read at click time rather than at bind time, so a block that
            // happens after binding still stops navigation.
            val blocked = CoterieStore.getCoterie(identifier)?.space?.blocked
            // Comparing with true treats a missing coterie or space, which gives null, as not
            // blocked.
            if (blocked == true) {
                ToastUtils.show(stringOf(R.string.try_after_unblocked))
                return@setOnClickListener
            }
            // This cast throws ClassCastException if the view was inflated with a context that is
            // not an Activity.
            val activity = containerView.context as Activity
            CoterieInfoDetailActivity.start(activity, data.coterie.identifier)
        }
    }
}
