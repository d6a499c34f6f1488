package com.renrorel.coterie.utils

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonSyntaxException
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.replaceIdentifier
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Error
import com.renrorel.coterie.model.ErrorInfo
import com.renrorel.coterie.R
import com.renrorel.coterie.widget.dialog.AskDialog

/**
 * Shows a server error to the user: [error] is the server's error body ({"error": {"code",
 * "message"}}) or a plain message. The message, with the space's role names put in when
 * [identifier] is given, goes in a dialog on the top screen, or in a toast when there is none;
 * [onError] then gets the parsed error, to act on its code.
 */
object DialogUtils {

    fun parseError(error: String?): Error {
        val parsed = try {
            error?.takeIf { it.trimStart().startsWith("{") }?.let { AppConfig.gson.fromJson(it, Error::class.java) }
        } catch (e: JsonSyntaxException) {
            null
        }
        return parsed?.takeIf { it.error != null } ?: Error(ErrorInfo(message = error ?: ""))
    }

    fun showError(context: Context?, error: String?, onError: ((Error) -> Unit)? = null, identifier: String? = null) {
        val parsed = parseError(error)
        val message = parsed.error.message.let { if (identifier == null) it else replaceIdentifier(it, identifier) }
        if (message.isNotEmpty()) {
            val activity = (context as? FragmentActivity) ?: MyApp.instance.topActivity.get() as? FragmentActivity
            if (activity != null && !activity.isFinishing && !activity.supportFragmentManager.isStateSaved) {
                AskDialog.newInstance().content(message).positive(stringOf(R.string.ok))
                    .show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
            } else {
                ToastUtils.show(message)
            }
        }
        onError?.invoke(parsed)
    }

    fun show(context: Context?, error: String?, onError: ((Error) -> Unit)? = null, identifier: String? = null) =
        showError(context, error, onError, identifier)

    fun showDialog(context: Context?, error: String?, onError: ((Error) -> Unit)? = null, identifier: String? = null) =
        showError(context, error, onError, identifier)

    fun showMessageDialog(context: Context?, error: String?) = showError(context, error)
}

/** The receiver form of [DialogUtils.showError]; showDialog, showErrorDialog, showErrorMessage are it too. */
fun Context?.showError(error: String?, onError: ((Error) -> Unit)? = null, identifier: String? = null) =
    DialogUtils.showError(this, error, onError, identifier)
