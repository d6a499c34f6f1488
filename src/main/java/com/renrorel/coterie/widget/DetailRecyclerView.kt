/*
 * A RecyclerView that builds its own MoreAdapter when it is constructed, with e() called on it. It
 * registers the adapter through registerDetail with an identifier map and then passes itself to
 * the adapter's a call.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.extension.registerDetail
import com.werb.library.MoreAdapter

class DetailRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    val detailAdapter = MoreAdapter().apply {
        e()
    }

    init {
        detailAdapter.registerDetail(
            mapOf(
                "identifier" to ""
            )
        )
        detailAdapter.a(this)
    }
}
