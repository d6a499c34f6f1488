package com.renrorel.coterie.widget.card

import android.text.TextWatcher

/**
 * A title with an input on its right; the watcher hears the typed text.
 */
class RightEdit(val title: String, val text: String, val hint: String, val textChangeListener: TextWatcher)
