package com.renrorel.coterie.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/** Shown, or taken out of the layout (GONE). */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

var View.visible: Boolean
    @JvmName("isVisibleProperty") get() = visibility == View.VISIBLE
    @JvmName("setVisibleProperty") set(value) = setVisible(value)

/** Shown for true, GONE for false, as its callers use it (`hasRule.setGone(!read)`). */
fun View.setGone(visible: Boolean) = setVisible(visible)

/** The text of a text field, as a String. */
fun TextView.textOf(): String = text?.toString() ?: ""

fun EditText.moveCursorToEnd() = setSelection(text?.length ?: 0)

@JvmName("moveCursorToEndOf")
fun moveCursorToEnd(editText: EditText) = editText.moveCursorToEnd()

/** The text as typed, each change once. */
fun TextView.textChanges(): Observable<String> = Observable.create { emitter ->
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            emitter.onNext(s?.toString() ?: "")
        }
    }
    addTextChangedListener(watcher)
    emitter.setCancellable { removeTextChangedListener(watcher) }
}

/** Clicks on the view, a second click within [windowMillis] dropped. */
fun View.notDoubleClick(windowMillis: Long = 500): Observable<View> = Observable.create<View> { emitter ->
    setOnClickListener { emitter.onNext(it) }
    emitter.setCancellable { setOnClickListener(null) }
}.throttleFirst(windowMillis, TimeUnit.MILLISECONDS)

private var lastClickTime = 0L

/** False for a click that follows the one before within half a second. */
fun View?.isValidClick(windowMillis: Long = 500): Boolean {
    val now = System.currentTimeMillis()
    if (now - lastClickTime < windowMillis) return false
    lastClickTime = now
    return true
}

fun isValidClick(view: View?): Boolean = view.isValidClick()

/** The part of the view on screen, in window coordinates. */
fun View.getVisibleRect(): Rect = Rect().also { getGlobalVisibleRect(it) }

/** The activity behind a context, through any wrappers. */
fun Context?.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

fun View.setEnabledWithAlpha(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.4f
}

/** Runs [js] (a "javascript:" url) in the page, on the view's own thread. */
fun WebView.loadJs(js: String) {
    post { evaluateJavascript(js, null) }
}

/** After the text was replaced: the cursor goes back to the end of the text. */
fun EditText.refresh() = setSelection(text.length)

/** Shows or takes out a view that may be missing. */
@JvmName("setVisibleOf")
fun setVisible(view: View?, visible: Boolean) {
    view?.setVisible(visible)
}
