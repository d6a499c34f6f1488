/*
 * Hooks an item touch listener onto a RecyclerView and copies the plain text of the row under a
 * long press. The row's adapter position indexes items. TopicText and ListItem give their HTML,
 * and its text with the markup removed goes to the clipboard, labelled with identifier, followed
 * by a toast. Nothing is copied until show has been called; calling it again moves the listener
 * from the old list to the new one.
 */
package com.renrorel.coterie.widget.selectable

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.utils.ToastUtils

/**
 * Lets the text of a topic's detail list be copied: after [show], a long press on a paragraph or
 * list row puts its plain text on the clipboard.
 */
class SelectCoverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var list: RecyclerView? = null
    private var items: List<Any> = emptyList()
    private var identifier: String = ""

    private val copyOnLongPress = object : RecyclerView.SimpleOnItemTouchListener() {
        private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                val rv = list ?: return
                val row = rv.findChildViewUnder(e.x, e.y) ?: return
                // The adapter position is looked up in items, so items must follow the adapter's
                // row order. A position out of range, NO_POSITION (-1) included, gives null and
                // copies nothing, as does any other item type.
                val html = when (val item = items.getOrNull(rv.getChildAdapterPosition(row))) {
                    is TopicText -> item.text
                    is ListItem -> item.content
                    else -> return
                }
                // fromHtml drops the tags, so an item holding only markup or whitespace ends empty
                // and copies nothing.
                val text = Html.fromHtml(html).toString().trim()
                if (text.isEmpty()) return
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(identifier, text))
                ToastUtils.show(context, context.getString(R.string.copy_success))
            }
        })

        // Every event goes to the detector, but returning false never intercepts, so the list
        // still scrolls and its rows keep their own clicks.
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            detector.onTouchEvent(e)
            return false
        }
    }

    /** Follows [list], whose rows show [items], for the space [identifier]. */
    fun show(list: RecyclerView, items: List<Any>, identifier: String) {
        // Removing the listener from the previous list first keeps it off two lists at once, and
        // from being added twice to the same list.
        this.list?.removeOnItemTouchListener(copyOnLongPress)
        this.list = list
        this.items = items
        this.identifier = identifier
        list.addOnItemTouchListener(copyOnLongPress)
    }
}
