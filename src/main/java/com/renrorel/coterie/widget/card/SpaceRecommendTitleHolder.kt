/*
 * Shows the refresh row only when the title data is exactly "recommendSpace" and passes that row
 * to b. For any other title, the row is hidden and its click listener is removed.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.setVisible
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_space_recommend_title)
class SpaceRecommendTitleHolder(containerView: View) : c_2<String>(containerView){


    override fun a(data: String, payloads: List<Any>) {
        // The match is exact and case-sensitive.
        if(data == "recommendSpace"){
            containerView.findViewById<LinearLayout>(ViewIds.spaceRefresh).setVisible(true)
            b(containerView.findViewById<LinearLayout>(ViewIds.spaceRefresh))
        }else {
            // Clearing the listener stops a hidden row from keeping a handler set by an earlier
            // bind.
            containerView.findViewById<LinearLayout>(ViewIds.spaceRefresh).setVisible(false)
            containerView.findViewById<LinearLayout>(ViewIds.spaceRefresh).setOnClickListener(null)
        }

    }
}
