/*
 * Receives a share from another app and forwards it. For a guest, onCreate parks a copy of the
 * incoming intent in the companion's pending and finishes; otherwise it asks whether to send to a
 * chat or to a space. forward turns the shared streams into local file paths, sorts them into
 * images and files by MIME type, and starts ShareToXActivity with them and the text. pending lives
 * only in memory; start relaunches it once, clears it and resets the isShare preference.
 */
package com.renrorel.coterie.widget.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import java.io.File
import java.io.IOException

/**
 * Takes what another app shares (ACTION_SEND / ACTION_SEND_MULTIPLE: a text, images or files) and
 * hands it to ShareToXActivity, for a chat or for a space, as the user picks. A guest logs in
 * first: the share waits under AppConfig.isShare, and the login screens take it up again through
 * start / shareAction.
 */
class ShareActivity : AppCompatActivity() {

    companion object {
        private var pending: Intent? = null

        fun start(activity: Activity) {
            // With no share waiting, the call returns without effect.
            val shared = pending ?: return
            // Cleared before the relaunch, so one parked share is sent only once.
            pending = null
            LogUtils.putPreference(activity, AppConfig.isShare, false)
            // Copies the parked intent's action, type and extras and points it at this activity,
            // so it arrives as a fresh share.
            activity.startActivity(Intent(shared).setClass(activity, ShareActivity::class.java))
        }

        fun shareAction(activity: Activity) = start(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (LogUtils.interceptGuest(this)) {
            // A copy is kept because this activity finishes right after.
            pending = Intent(intent)
            LogUtils.putPreference(this, AppConfig.isShare, true)
            finish()
            return
        }
        // Either item forwards the share, and the dismiss listener finishes the activity whether
        // an item was picked or the dialog was cancelled.
        AlertDialog.Builder(this)
            .setTitle(R.string.share)
            .setItems(arrayOf(getString(R.string.share_send_to_chat), getString(R.string.share_send_to_coterie))) { _, which ->
                forward(toChat = which == 0)
            }
            .setOnDismissListener { finish() }
            .show()
    }

    private fun forward(toChat: Boolean) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        // A multiple send carries a list of Uris and a single send at most one; a text-only share
        // ends with an empty list.
        val streams = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        } else {
            listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        val images = ArrayList<String>()
        val files = ArrayList<String>()
        streams.forEach { uri ->
            val path = localPath(uri) ?: return@forEach
            val type = contentResolver.getType(uri) ?: intent.type.orEmpty()
            if (type.startsWith("image/")) images.add(path) else files.add(path)
        }
        // isTextKey depends on whether any Uri came, not on how many were copied; the text is
        // passed either way and may be null.
        startActivity(Intent(this, ShareToXActivity::class.java)
            .putExtra(IntentKeys.toChatKey, toChat)
            .putExtra(IntentKeys.isTextKey, streams.isEmpty())
            .putExtra(IntentKeys.loadTextKey, text)
            .putExtra(IntentKeys.loadImagesKey, images)
            .putExtra(IntentKeys.loadFilesKey, files))
    }

    /** A file path for [uri]; content of another app is copied into the cache first. */
    private fun localPath(uri: Uri): String? = when (uri.scheme) {
        "file" -> uri.path?.takeUnless { isPrivate(it) }
        "content" -> try {
            // The cache file is named by the current time and the Uri's last segment, cut after
            // its last '/'. When the Uri has no last segment, the name ends in file.
            val file = File(cacheDir, "share_${System.currentTimeMillis()}_${uri.lastPathSegment?.substringAfterLast('/') ?: "file"}")
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        } catch (e: IOException) {
            null
        }
        else -> null
    }

    private fun isPrivate(path: String): Boolean = try {
        // True when the canonical path lies inside the app's data directory. Canonical paths
        // resolve '..' and symlinks first, and the trailing separator stops a sibling directory
        // sharing the name prefix from matching. A path that cannot be resolved counts as private.
        File(path).canonicalPath.startsWith(File(applicationInfo.dataDir).canonicalPath + File.separator)
    } catch (e: IOException) {
        true
    }
}
