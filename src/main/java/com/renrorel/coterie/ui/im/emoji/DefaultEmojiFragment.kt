/*
 * Builds one emoji page in code, without a layout file. The page is a five-column RecyclerView
 * grid, and each cell is a centred TextView that shows one string from the list given to
 * setEmojis. Tapping a cell passes its position and string to the listener.
 */
package com.renrorel.coterie.ui.im.emoji

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** One page of the emoji panel (WidgetEmoji): a grid of emojis; a tap hands the emoji on. */
class DefaultEmojiFragment : Fragment() {

    companion object {
        /**
         * With five columns, a full page of twenty emojis fills four rows.
         */
        const val PAGE_SIZE = 20
        private const val COLUMNS = 5
    }

    interface Callbacks {
        interface OnEmojiClickListener {
            fun onEmojiClick(position: Int, value: String)
        }
    }

    private var emojis: List<String> = emptyList()
    /**
     * With no listener set, taps on a cell do nothing.
     */
    private var listener: Callbacks.OnEmojiClickListener? = null

    /**
     * The adapter reads this field directly and is not notified when it changes, so the list
     * should be set before the page's view is created.
     */
    fun setEmojis(emojis: List<String>) {
        this.emojis = emojis
    }

    fun setOnEmojiClickListener(listener: Callbacks.OnEmojiClickListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = GridLayoutManager(context, COLUMNS)
            adapter = EmojiAdapter()
        }

    private inner class EmojiAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = emojis.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                gravity = Gravity.CENTER
                textSize = 24f
                setPadding(0, 12, 0, 12)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = emojis[position]
            // The position captured at bind is the one reported, together with the string at that
            // index.
            holder.itemView.setOnClickListener { listener?.onEmojiClick(position, emojis[position]) }
        }
    }
}
