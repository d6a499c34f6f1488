/*
 * Holds the picker's shared selection and the last media scan. loadImages or loadVideos queries
 * MediaStore on a new thread, newest first, and builds a DirWithMedia. The all-media key is
 * inserted first so it leads the folder list. publish then sets dirWithMedia and posts
 * PickFinishEvent on the main thread. Screens read the selection through the list objects returned
 * here, which reset replaces rather than clears.
 */
package com.renrorel.coterie.ui.common.photopicker.helper

import android.content.ContentResolver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.DirWithMedia
import com.renrorel.coterie.ui.common.photopicker.data.PhotoBean
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent
import java.io.File
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus

/**
 * The open picker's state: the device's media by folder (read from MediaStore) and the selection.
 * A load runs off the main thread and posts PickFinishEvent for the all-media folder when done.
 */
object PickHelper {

    private var selectedPaths = ArrayList<String>()
    private var selectedVideoList = ArrayList<VideoBean>()

    var dirWithMedia: DirWithMedia? = null
        private set

    fun selectedImages(): ArrayList<String> = selectedPaths

    fun selectedVideos(): ArrayList<VideoBean> = selectedVideoList

    fun loadImages(showGif: Boolean, resolver: ContentResolver) {
        // Read on the calling thread; its text is the key of the all-photos folder.
        val all = MyApp.instance.getString(R.string.all_photos)
        thread {
            val media = DirWithMedia(GlobalData.Mode.gallery)
            media.photoMap[all] = ArrayList()
            val cols = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE)
            resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
                while (c.moveToNext()) {
                    val path = c.getString(0) ?: continue
                    // GIFs are skipped, unless showGif is set, by MIME type or by a .gif ending in
                    // any letter case.
                    if (!showGif && (c.getString(1) == "image/gif" || path.endsWith(".gif", true))) continue
                    // Folders are keyed by the parent folder's bare name, so two folders with the
                    // same name merge; a path without a parent goes under "".
                    val dir = File(path).parentFile?.name ?: ""
                    val bean = PhotoBean(path, dir)
                    // The same bean goes into both lists, so its select fields stay in step
                    // between the all folder and its own folder.
                    media.photoMap.getValue(all).add(bean)
                    media.photoMap.getOrPut(dir) { ArrayList() }.add(bean)
                }
            }
            publish(media, all)
        }
    }

    fun loadVideos(resolver: ContentResolver) {
        val all = MyApp.instance.getString(R.string.all_videos)
        thread {
            val media = DirWithMedia(GlobalData.Mode.video)
            media.videoMap[all] = ArrayList()
            val cols = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT)
            resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC")?.use { c ->
                while (c.moveToNext()) {
                    val bean = VideoBean()
                    bean.path = c.getString(0) ?: continue
                    bean.dir = File(bean.path).parentFile?.name ?: ""
                    // MediaStore gives milliseconds: 125700 becomes 125.7 seconds.
                    bean.duration = c.getLong(1) / 1000.0
                    bean.size = c.getLong(2)
                    bean.width = c.getInt(3)
                    bean.height = c.getInt(4)
                    media.videoMap.getValue(all).add(bean)
                    media.videoMap.getOrPut(bean.dir) { ArrayList() }.add(bean)
                }
            }
            publish(media, all)
        }
    }

    private fun publish(media: DirWithMedia, all: String) {
        // Assigning and posting on the main looper keeps dirWithMedia from changing under the UI.
        // The field is set before the event so subscribers can read it. When two loads overlap,
        // the one that publishes last wins.
        Handler(Looper.getMainLooper()).post {
            dirWithMedia = media
            EventBus.getDefault().post(PickFinishEvent(media.mode, all))
        }
    }

    /** Ends a pick: the next picker starts with nothing selected (the lists handed back as the result stay as they are). */
    fun reset() {
        selectedPaths = ArrayList()
        selectedVideoList = ArrayList()
        dirWithMedia = null
    }
}
