package com.renrorel.coterie.api.persistence

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.vo.UpdateNotice
import com.renrorel.coterie.network.service.DownloadApi
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.utils.ToastUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * Fetches a new version's apk (UpdateNotice.url) into AppStorage.apkDir() as quanzi_id_<id>.apk,
 * the name CheckNewVersionViewModel looks for, and hands it to the system installer.
 */
object DownloadService : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val downloadApi: DownloadApi by instance()

    fun download(notice: UpdateNotice) {
        val id = notice.id ?: return
        val url = notice.url ?: return
        val apk = File(AppStorage.apkDir(), "quanzi_id_$id.apk")
        GlobalScope.launch(Dispatchers.IO) {
            // Written under another name first, so a broken download never passes for the apk.
            val part = File(apk.path + ".part")
            val saved = try {
                downloadApi.downloadFile(url).execute().body()?.byteStream()?.use { input ->
                    part.outputStream().use { input.copyTo(it) }
                } != null && part.renameTo(apk)
            } catch (e: IOException) {
                false
            }
            withContext(Dispatchers.Main) {
                if (saved) install(apk) else ToastUtils.show(MyApp.instance, stringOf(R.string.network_error))
            }
        }
    }

    fun install(apk: File) {
        // From Android 7.0 the installer gets the apk through the app's FileProvider; before it, it reads only file://.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(MyApp.instance, "com.renrorel.coterie", apk) else Uri.fromFile(apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        MyApp.instance.startActivity(intent)
    }
}
