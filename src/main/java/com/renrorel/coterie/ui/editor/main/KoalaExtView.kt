package com.renrorel.coterie.ui.editor.main

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.renrorel.coterie.model.Topic

/**
 * The block above a punch editor's paragraphs: the theme's title to edit (setExtData), or the
 * note being scored with its stars (bindTopic). Its listener is told whenever its content
 * changes, so the screen can check again whether it may publish.
 */
class KoalaExtView(context: Context) : LinearLayout(context), KBaseView {

    /** The same change under the names the screens use. */
    interface Listeners { interface ExtViewCallback { fun onEditorIdle() } }
    interface EditorCallbacks { interface SizeListener { fun onHeightChanged(height: Double) } }
    interface Callbacks { interface OnExtChangedListener { fun onChanged() } }

    val titleView = EditText(context).apply { background = null }
    val topicView = TextView(context).apply { setPadding(24, 24, 24, 24) }
    val ratingBar = RatingBar(context).apply { stepSize = 0.5f }
    private var listener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        titleView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                listener?.invoke()
            }
        })
        ratingBar.setOnRatingBarChangeListener { _, _, _ -> listener?.invoke() }
    }

    /** A theme: its title, editable; [focusListener] follows the title's focus. */
    fun showTitle(title: String?, callback: Listeners.ExtViewCallback, focusListener: View.OnFocusChangeListener?) {
        removeAllViews()
        listener = { callback.onEditorIdle() }
        titleView.setText(title)
        titleView.onFocusChangeListener = focusListener
        addView(titleView)
    }

    /** A note to score: its title opens it, the stars give the score. */
    fun showTopic(topic: Topic?, open: View.OnClickListener?, sizeListener: EditorCallbacks.SizeListener) {
        removeAllViews()
        listener = { sizeListener.onHeightChanged(height.toDouble()) }
        topicView.text = topic?.title ?: topic?.excerpt
        topicView.setOnClickListener(open)
        addView(topicView)
        addView(ratingBar)
    }

    val title: String get() = titleView.text?.toString().orEmpty()

    /** The stars given, "0" for none. */
    val score: String get() = ratingBar.rating.toString().removeSuffix(".0")

    override fun html(): String = ""
}
