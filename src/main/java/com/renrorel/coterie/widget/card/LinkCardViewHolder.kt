/*
 * Shows a parsed link either as a link card or as an HTML video view, chosen by whether the link
 * carries a data type. Both views get the enabled flag first. Only the chosen view is made visible
 * and bound with the identifier and the link. The card's color comes from the theme color of the
 * coterie stored under identifier, falling back to the app's colorAccent.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.editor.HtmlVideoView
import com.renrorel.coterie.widget.LinkCardView
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_topic_link_card)
class LinkCardViewHolder(
    containerView: View
) : c_2<ParsedLink>(containerView) {

    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    @com.werb.library.inject.Inject("enable")
    private var enabled = true

    override fun a(data: ParsedLink, payloads: List<Any>) {
        val linkCard = a().findViewById<LinkCardView>(ViewIds.linkCard)
        linkCard.isEnabled = enabled

        val htmlVideoView = a().findViewById<HtmlVideoView>(ViewIds.htmlVideoView)
        htmlVideoView.isEnabled = enabled

        // A null or empty dataType means a plain link, so "" shows the card and any non-empty
        // value switches to the video view. Both visibilities are set on every call so neither
        // view keeps the state of an earlier call.
        if (data.dataType.isNullOrEmpty()) {
            linkCard.setVisible(true)
            htmlVideoView.setVisible(false)
            linkCard.bindLink(
                identifier,
                data,
                CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: colorOf(
                    MyApp.instance,
                    R.color.colorAccent
                )
            )
        } else {
            linkCard.setVisible(false)
            htmlVideoView.setVisible(true)
            // The video view is given null for the color, unlike the card.
            htmlVideoView.bindLink(identifier, data, null)
        }
    }
}
