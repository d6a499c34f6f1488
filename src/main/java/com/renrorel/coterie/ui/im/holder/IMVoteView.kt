/*
 * Shows a vote card: a layout inflated into this view holds a title, a tip line and a body that
 * gets one IMBarView per option. Every constructor inflates the same layout and applies the same
 * rounded background, so findViewById in setData finds the title, body and tip views whichever
 * constructor was used. setData can be called more than once on the same view.
 */
package com.renrorel.coterie.ui.im.holder

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as cornerRadius
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.im.presentation.model.VoteMessage

class IMVoteView : LinearLayout {
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.layout_im_vote_view, this)
        background = context.roundedBackground(cornerRadius(4f), dpToPx(1f), colorOf(R.color.color_F2F3F5), colorOf(R.color.color_FDFDFD))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_im_vote_view, this)
        background = context.roundedBackground(cornerRadius(4f), dpToPx(1f), colorOf(R.color.color_F2F3F5), colorOf(R.color.color_FDFDFD))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.layout_im_vote_view, this)
        background = context.roundedBackground(cornerRadius(4f), dpToPx(1f), colorOf(R.color.color_F2F3F5), colorOf(R.color.color_FDFDFD))
    }

    fun setData(vote: VoteMessage) {
        findViewById<AppCompatTextView>(ViewIds.title).text = vote.title
        // One params object is shared by all bars: each fills the width and sits 6dp below the
        // view before it. The bar's height still ends up 24dp because IMBarView fixes it in
        // onMeasure.
        val params = ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = dpToPx(6f)
        // Clearing the body first stops bars from piling up when the view is bound again. An empty
        // options list leaves the body empty.
        findViewById<LinearLayout>(ViewIds.body).removeAllViews()
        findViewById<AppCompatTextView>(ViewIds.xPeople).text = vote.tipMessage
        // Bars are added in the order of vote.options.
        vote.options.forEach {
            val voteBarView = IMBarView(context)
            voteBarView.setOption(it)
            // generateViewId gives each bar its own id, so no two bars share one.
            voteBarView.id = View.generateViewId()
            findViewById<LinearLayout>(ViewIds.body).addView(voteBarView, params)
        }
    }
}
