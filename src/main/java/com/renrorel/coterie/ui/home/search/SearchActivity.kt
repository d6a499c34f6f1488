/*
 * Opens a slide-in screen where the keyboard's search action sends the trimmed text as a space
 * search through SearchRequest, with RequestHelper's schedulers and error handling composed onto
 * the stream. The response's spaces are given to the adapter, which was set up in onCreate with
 * the card layout and the RecyclerView. The error callback of the subscription is empty, and the
 * subscription is passed to disposeOnDestroy with this activity.
 */
package com.renrorel.coterie.ui.home.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.disposeOnDestroy
import com.renrorel.coterie.network.req.SearchRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.widget.card.CoterieCardHolder
import com.werb.library.MoreAdapter

/** Searches the spaces by name; each result is a space card that opens the space. */
class SearchActivity : AppBaseActivity() {

    companion object {
        /**
         * The transition is set right after startActivity so that it applies to this screen's
         * entry: it slides in from the right while the caller moves half out to the left.
         */
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, SearchActivity::class.java))
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    private val adapter = MoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = drawableOf(R.drawable.svg_back)
            setNavigationOnClickListener { finish() }
        }
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_view_search_coterie, CoterieCardHolder::class.java))
        adapter.a(findViewById<RecyclerView>(R.id.recyclerView))
        val edit = findViewById<EditText>(R.id.searchEdit)
        // Returning false for any other action leaves that key to the default editor handling.
        // Only IME_ACTION_SEARCH is consumed here.
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            search(edit.text.toString().trim())
            true
        }
    }

    private fun search(key: String) {
        // The text is trimmed before this call, so input of only spaces also ends here and sends
        // no request.
        if (key.isEmpty()) return
        SearchRequest.searchSpaces(key, "1")
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleErrors<SpaceListResponse>(""))
            .subscribe({
                adapter.c()
                adapter.b(it.spaces)
            }, {})
            .disposeOnDestroy(this)
    }
}
