/*
 * Binds a search-box row: it puts a stored keyword into the edit field, passes every text change
 * to a callback field, and shows the cursor only while the soft keyboard is up. Each bind first
 * disposes the previous text-change subscription and removes the previous global-layout listener,
 * both kept in fields, so a rebound holder does not stack subscribers or listeners. Keyboard
 * detection runs on every layout pass of the activity's root view.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.textChanges
import com.renrorel.coterie.model.EmptyPlaceholder
import com.renrorel.coterie.network.RequestHelper
import com.werb.library.c_2
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.search_live_view_holder.view.*

@com.werb.library.link.LayoutID(R.layout.search_live_view_holder)
class SearchViewHolder(containerView: View) : c_2<EmptyPlaceholder>(containerView) {

    // Gets each new text of the search field; while it is null, changes are received but dropped.
    @com.werb.library.inject.Inject("textChange")
    var textChangeListener: ((String) -> Unit)? = null
    private val context = containerView.context
    // The cast throws if the view's context is not a FragmentActivity, for example a wrapped
    // context.
    private val activity = containerView.context as FragmentActivity
    // Kept so the next bind can dispose it before subscribing again; without this every rebind
    // would add a subscriber and the callback would fire once per bind.
    private var textChangeDisposable: Disposable? = null
    // Kept so the next bind can remove it from the root view's observer before adding a new one.
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun a(data: EmptyPlaceholder, payloads: List<Any>) {

        // An empty keyword leaves whatever text the field already holds.
        if (data.keyword.isNotEmpty()) {
            containerView.searchEdit.setText(data.keyword)
        }


        // Starts hidden; only the layout listener below turns the cursor on.
        containerView.searchEdit.isCursorVisible = false

        textChangeDisposable?.dispose()
        containerView.searchEdit.textChanges().subscribe(object : Observer<String> {
            override fun onSubscribe(d: Disposable) {
                textChangeDisposable = d
                // The subscription is also handed to RequestHelper along with the activity.
                RequestHelper.bindToLifecycle(d, activity)
            }

            override fun onNext(t: String) {
                textChangeListener?.invoke(t)
            }

            override fun onError(e: Throwable) {

            }

            override fun onComplete() {
            }
        })

        // The first child of the content frame; its observer gets the keyboard listener.
        val rootView = (context as Activity).findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

        layoutListener?.let { rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(

                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val r = Rect()
                        rootView.getWindowVisibleDisplayFrame(r)
                        // Height of the whole view hierarchy; for example 2000 px minus a visible
                        // frame 1200 px tall gives 800 px, which exceeds 100dp at density 3 (300
                        // px), so the cursor shows.
                        val screenHeight = rootView.rootView.height

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        val keypadHeight = screenHeight - r.height()

                        // the keypad counts as shown once it covers more than 100dp
                        containerView.searchEdit.isCursorVisible = keypadHeight > context.dp2px(100f)
                    }
                }.also { layoutListener = it }
        )
    }
}
