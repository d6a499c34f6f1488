/*
 * Binds one list entry: shows a numbered or bullet marker according to the list type, then renders
 * the content as rich text. The text is tinted with the theme element color of the coterie found
 * by the injected identifier.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Color
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.ListType
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_view_topic_list.*

@com.werb.library.link.LayoutID(R.layout.layout_view_topic_list)
class TopicListHolder(containerView: View)  : c_2<ListItem>(containerView) {

    @com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    private val pop: CopyPopupWindow by lazy {
        CopyPopupWindow(containerView.context)
    }
    override fun a(data: ListItem, payloads: List<Any>) {
        val listType = data.type
        when (listType) {
            ListType.OL -> {
                olIndex.visibility = View.VISIBLE
                ulIndex.visibility = View.GONE
                // index is zero-based, so index 0 shows "1. ".
                olIndex.text = "${data.index + 1}. "
            }
            ListType.UL -> {
                ulIndex.visibility = View.VISIBLE
                olIndex.visibility = View.GONE
            }
            else -> { }
        }

        // If the coterie, its space, theme or element color is missing, the content text is not
        // set and keeps whatever the reused view held.
        CoterieStore.getCoterie(identifier)?.space?.let { space ->
            space.theme_color?.element_color?.let { elementColor ->
                val res = RichTextBuilder.buildRichText(
                    space.identifier, data.content, Color.parseColor("#$elementColor"))
                content.text = res
            }
        }
    }

}
