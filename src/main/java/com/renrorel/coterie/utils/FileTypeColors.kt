package com.renrorel.coterie.utils

import androidx.annotation.ColorRes
import com.renrorel.coterie.R

/** The colour a file icon takes by its type label (FileData.getFileType: "PDF", "DOCX", "?"...). */
object FileTypeColors {

    val instance: FileTypeColors get() = this

    /** Sent with ImageUtils' plain requests, so the file host knows the app. */
    const val headerName = "User-Agent"
    const val headerValue = "coterie-android"

    @ColorRes
    fun colorFor(type: String?): Int {
        val t = type?.lowercase() ?: ""
        return when {
            t.contains("pdf") -> R.color.colorError
            t.contains("doc") || t.contains("txt") -> R.color.colorPartitionAdmin
            t.contains("xls") || t.contains("csv") -> R.color.color_297A61
            t.contains("ppt") || t.contains("key") -> R.color.color_D68C13
            t.contains("zip") || t.contains("rar") || t.contains("7z") -> R.color.color_714429
            else -> R.color.color_9CA8AB
        }
    }

    @ColorRes
    fun colorRes(type: String?): Int = colorFor(type)

    @ColorRes
    fun getColorRes(type: String?): Int = colorFor(type)
}
