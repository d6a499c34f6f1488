package com.renrorel.coterie.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.renrorel.coterie.MyApp
import java.io.File

/**
 * Shares go to the system share sheet: the WeChat, QQ and Weibo apps get the text or image when
 * they are installed, else the user picks an app.
 */
internal object SystemShare {

    const val WECHAT = "com.tencent.mm"
    const val QQ = "com.tencent.mobileqq"
    const val WEIBO = "com.sina.weibo"

    fun isInstalled(pkg: String): Boolean = try {
        MyApp.instance.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: Exception) {
        false
    }

    fun text(pkg: String, text: String, context: Context? = null) =
        send(pkg, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), context)

    fun image(pkg: String, path: String, text: String = "", context: Context? = null) {
        // A local file goes through the app's FileProvider: Android 7.0 and later refuse a file:// address.
        val uri = if (path.startsWith("http")) Uri.parse(path) else FileProvider.getUriForFile(MyApp.instance, "com.renrorel.coterie", File(path))
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
        send(pkg, intent, context)
    }

    fun open(pkg: String, context: Context? = null) {
        val ctx = context ?: MyApp.instance
        ctx.packageManager.getLaunchIntentForPackage(pkg)?.let { start(ctx, it) }
    }

    private fun send(pkg: String, intent: Intent, context: Context?) {
        val ctx = context ?: MyApp.instance
        val target = if (isInstalled(pkg)) intent.setPackage(pkg) else Intent.createChooser(intent, null)
        start(ctx, target)
    }

    private fun start(ctx: Context, intent: Intent) {
        if (ctx !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
