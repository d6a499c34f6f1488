package com.renrorel.coterie.widget.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils

/**
 * Sends the user to the computer manager for a setting the app does not change: the [title], the
 * [content] (a default line when unset) and the manager's address, which "copy link" copies.
 */
class GoPCManagerDialog : DialogFragment() {

    @set:JvmName("assignTitle")
    var title: CharSequence? = null
    var content: CharSequence? = null

    fun setTitle(title: CharSequence?) {
        this.title = title
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val url = AppEnvironment.computerEditUrl()
        val message = "${content ?: getString(R.string.go_pc_manager_to_modify_setting)}\n$url"
        return AlertDialog.Builder(context)
            .setTitle(title ?: getString(R.string.dialog_go_pc_manager))
            .setMessage(message)
            .setPositiveButton(R.string.copy_link) { _, _ ->
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(url, url))
                ToastUtils.show(getString(R.string.copy_success))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        fun newInstance() = GoPCManagerDialog()
    }
}
