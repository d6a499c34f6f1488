/*
 * A dialog fragment with one text field: a tap on send passes the typed text to onSend and closes
 * the dialog. Callers set the callback, identifier and emoji flag before showing it, because
 * onViewCreated reads showEmoji once when the view is built.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.R

/** The input of the live chat: the text typed is handed to the send callback and the dialog closes. */
class SendLiveMessageDialog : DialogFragment() {
    /**
     * When unset, a send tap only closes the dialog.
     */
    private var onSend: ((String) -> Unit)? = null
    private var identifier = ""
    private var showEmoji = false

    companion object {
        /**
         * Returns a new dialog on each call, unlike instance, which is a single dialog created on
         * first use.
         */
        fun newInstance() = SendLiveMessageDialog()

        /** An instance to read the dialog's class (its tag) from. */
        val instance by lazy { SendLiveMessageDialog() }
    }

    fun setOnSend(listener: (String) -> Unit) {
        onSend = listener
    }

    fun setIdentifier(identifier: String) {
        this.identifier = identifier
    }

    fun setShowEmoji(show: Boolean) {
        showEmoji = show
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_send_live_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val input = view.findViewById<EditText>(R.id.etLiveMessage)
        // GONE rather than INVISIBLE, so a hidden emoji button takes no room in the layout.
        view.findViewById<View>(R.id.tvLiveEmoji).visibility = if (showEmoji) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tvLiveSend).setOnClickListener {
            val text = input.text.toString()
            // Blank input leaves the dialog open and calls nothing.
            if (text.isBlank()) return@setOnClickListener
            onSend?.invoke(text)
            // Closes even after the host's state is saved, where a plain dismiss would throw.
            dismissAllowingStateLoss()
        }
    }
}
