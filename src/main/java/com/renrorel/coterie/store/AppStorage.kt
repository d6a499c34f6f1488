package com.renrorel.coterie.store

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import java.io.File

/**
 * The app's folders on the device: the root (external files folder when there is one) and one
 * sub-folder per kind of file. Each folder is made when asked for.
 */
object AppStorage {

    /** The root folder, as a path. */
    fun directory(): String = (MyApp.instance.getExternalFilesDir(null) ?: MyApp.instance.filesDir).also { it.mkdirs() }.absolutePath

    fun imageDir(): String = sub("image").absolutePath

    fun mediaDir(): String = sub("media").absolutePath

    /** Audio attachments downloaded or recorded. */
    fun audioDir(attachment: AttachmentAudio? = null): File = sub("audio")

    /** Files downloaded from file attachments. */
    fun dirFor(attachment: AttachmentFile): File = sub("file")

    /** Installers of app updates. */
    fun apkDir(): File = sub("apk")

    private fun sub(name: String): File = File(directory(), name).also { it.mkdirs() }
}
