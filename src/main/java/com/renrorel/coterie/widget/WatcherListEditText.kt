package com.renrorel.coterie.widget

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An input that keeps the text watchers it is given in a list, so a list row bound again can drop
 * the watchers of its earlier binds (refreshCount) before it adds its own.
 */
class WatcherListEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr) {

    private var watchers: MutableList<TextWatcher>? = null

    override fun addTextChangedListener(watcher: TextWatcher) {
        (watchers ?: mutableListOf<TextWatcher>().also { watchers = it }).add(watcher)
        super.addTextChangedListener(watcher)
    }

    override fun removeTextChangedListener(watcher: TextWatcher) {
        watchers?.remove(watcher)
        super.removeTextChangedListener(watcher)
    }

    /** Removes every watcher added so far; the list starts again from none. */
    fun refreshCount() {
        watchers?.toList()?.forEach { removeTextChangedListener(it) }
    }
}
