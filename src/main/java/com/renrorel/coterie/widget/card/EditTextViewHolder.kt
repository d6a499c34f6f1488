/*
 * Binds an ItemEdit to a single edit text, setting its enabled state and hint, and posts the
 * field's full text as a TitleTextEvent on EventBus after each change.
 */
package com.renrorel.coterie.widget.card

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.ItemEdit
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.TitleTextEvent
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus

class EditTextViewHolder(containerView: View) : c_2<ItemEdit>(containerView) {
    /**
     * Holds the watcher added on the last bind so the next bind can remove it; without this, a
     * reused holder would stack watchers and post one event per old watcher.
     */
    private var textWatcher: TextWatcher? = null

    override fun a(data: ItemEdit, payloads: List<Any>) {
        (a(ViewIds.id.editText) as AppCompatEditText).isEnabled = data.isEnable
        (a(ViewIds.id.editText) as AppCompatEditText).hint = data.hint
        textWatcher?.let { (a(ViewIds.id.editText) as AppCompatEditText).removeTextChangedListener(it) }
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the text from the field itself rather than from the Editable parameter.
                EventBus.getDefault().post(TitleTextEvent((a(ViewIds.id.editText) as AppCompatEditText).text.toString()))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }
        (a(ViewIds.id.editText) as AppCompatEditText).addTextChangedListener(textWatcher)
        (a(ViewIds.id.editText) as AppCompatEditText).setOnClickListener(NoOpClickListener)
    }
}
