/*
 * Binds the search row: it fills in a non-empty keyword, turns each text change into an EventBus
 * post, and shows the cursor only while the soft keyboard appears to be open. The disposable and
 * the saved root and listener let each call replace what the previous call set up. The k_ override
 * disposes the current subscription after calling super.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.fragment.app.FragmentActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.textChanges as textChangeObservable
import com.renrorel.coterie.model.EmptyPlaceholder
import com.renrorel.coterie.network.RequestHelper
import com.werb.library.c_2
import com.werb.library.link.LayoutID
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus

@LayoutID(R.layout.search_view_holder)
class SearchViewHolder2(containerView: View) : c_2<EmptyPlaceholder>(containerView) {

    private val context: Context = containerView.context
    /**
     * Construction throws ClassCastException unless the view's context is a FragmentActivity.
     */
    private val activity = containerView.context as FragmentActivity

    private var disposable: Disposable? = null

    private var layoutRoot: View? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun a(data: EmptyPlaceholder, payloads: List<Any>) {
        if (data
                .keyword.isNotEmpty()) {
            itemView.findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).setText(data
                .keyword)
        }
        itemView.findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).setCursorVisible(false)
        // Drops the previous call's subscription; onSubscribe then stores the new one, so at most
        // one stays active.
        disposable?.dispose()
        itemView.findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).textChangeObservable().subscribe(object : Observer<String> {
            override fun onComplete() {

            }

            override fun onSubscribe(d: Disposable) {
                RequestHelper.bindToLifecycle(d, activity)
                disposable = d
            }

            // Non-empty text posts SearchKeyword with that text; empty text posts CardPlaceholder
            // instead.
            override fun onNext(t: String) {
                if (t.isNotEmpty()) {
                    EventBus.getDefault().post(SearchKeyword(t))
                } else {
                    EventBus.getDefault().post(CardPlaceholder())
                }
            }

            override fun onError(e: Throwable) {

            }
        })

        val rootView
                : View = ((context as Activity).findViewById<View>(
            android.R.id.content) as ViewGroup)
            .getChildAt(0)
        // Removes the listener added by the previous call from its root, so repeated calls do not
        // stack listeners.
        layoutListener?.let { layoutRoot?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        // Show the cursor only while the soft keyboard takes up part of the window.
        val listener = object : ViewTreeObserver
        .OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                rootView.getWindowVisibleDisplayFrame(r)

                // The root's full height minus the visible frame's height estimates the keyboard.
                // For example, 2000 px minus 1200 px gives 800, which is above 100 dp at density 3
                // (300 px), so the cursor shows.
                val heightDiff = (rootView.rootView.height - r.height())

                itemView.findViewById<EmojiAppCompatEditText>(ViewIds.searchEdit).setCursorVisible(
                    heightDiff > context.dpToPx(100F))
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        layoutRoot = rootView
        layoutListener = listener

    }

    override fun k_() {
        super.k_()
        disposable?.dispose()
    }
}
