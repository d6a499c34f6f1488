/*
 * Shows one video attachment as a square thumbnail cell and, when tapped, opens it in
 * VideoFullActivity with a playable URL. Binding picks a placeholder or the resized cover image,
 * toggles the play icon and sets or clears the tap handler that leads into loadVideoUrl. Play URLs
 * are cached per video id as a JSON list of VideoURLCache in a string preference, which is read on
 * each tap and rewritten after each fetch through the activity-scoped AttachmentViewModel. The
 * context must be an AppCompatActivity, because both the view model lookup and the player launch
 * cast it.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.VideoURLCache
import com.renrorel.coterie.network.viewmodel.AttachmentViewModel
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils.getPreference as loadString
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.LogUtils.putPreference as saveString
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.inject.Inject
import com.werb.library.c_2

class AttachmentVideoViewHolder(containerView: View) : c_2<AttachmentVideo>(containerView) {

    private val context: Context = containerView.context
    /**
     * Declared above init so it already has a value when the init block sizes the cell, since
     * property initializers and init blocks run in source order.
     */
    private val contentWidth = screenWidth(context) - dpToPx(context, 40f)

    @Inject("identifier")
    var identifier: String = ""
    set(value) {
        field = value
    }

    init {
        // Three cells with two 8dp gaps share the content width, which is the screen minus 40dp.
        // For example, if the screen is 1080px and dpToPx gives 120 for 40dp and 24 for 8dp,
        // contentWidth is 960 and each cell is (960 - 48) / 3 = 304px square.
        val itemWH = (contentWidth - dpToPx(context, 8f) * 2) / 3
        containerView.layoutParams.apply {
            width = itemWH
            height = itemWH
        }
    }

    /**
     * Resolved lazily on the first tap; a ViewModelProvider scoped to the activity gives every
     * holder in it the same instance.
     */
    private val attachmentViewModel: AttachmentViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(AttachmentViewModel::class.java)
    }

    /**
     * A null canPlay counts as playable. The click listener is set or cleared on every bind, so a
     * recycled holder never keeps the listener of an earlier item.
     */
    override fun a(data: AttachmentVideo, payloads: List<Any>) {
        log("CoterieFeedVideoHolder", "bindData identifier=$identifier")
        val canPlay = data.canPlay ?: true
        if (canPlay.not()) {
            containerView.findViewById<AppCompatImageView>(ViewIds.play).setVisible(false)
            GlideLoader.load(containerView.findViewById<AppCompatImageView>(ViewIds.image))
                    .load(AppEnvironment.AgreementUrls.placeholderUrl())
                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2f))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions())
                    .thumbnail(0.3f).dontAnimate()
                    .into(containerView.findViewById<AppCompatImageView>(ViewIds.image))
        } else {
            containerView.findViewById<AppCompatImageView>(ViewIds.play).setVisible(true)
            // The resize suffix is built from the cell's pixel width set in init and from the
            // video's own width and height.
            GlideLoader.load(containerView.findViewById<AppCompatImageView>(ViewIds.image))
                    .load(data.imageUrl + CoterieTextUtils.instance.buildOssResizeParam(containerView.layoutParams.width, data.width, data.height))
                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2f))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions())
                    .thumbnail(0.3f).dontAnimate()
                    .into(containerView.findViewById<AppCompatImageView>(ViewIds.image))
        }
        if (canPlay && !data.disabled) {
            containerView.findViewById<AppCompatImageView>(ViewIds.image).setOnClickListener { loadVideoUrl(data) }
        } else {
            containerView.findViewById<AppCompatImageView>(ViewIds.image).setOnClickListener(null)
        }
    }

    /**
     * Takes one of three paths: an empty cache fetches, a matching id reuses its URL while fresh
     * enough or else refetches, and no match fetches. Each fetch callback acts only if the
     * response has a first play_url, then appends it with its expiry, writes the whole list back
     * under the same key and launches the player; without a play_url nothing opens.
     */
    private fun loadVideoUrl(video: AttachmentVideo) {
        var videoURLCaches = mutableListOf<VideoURLCache>()
        val gson = Gson()
        val cacheListString = loadString(context, "videoURLCaches", "")
        if (!cacheListString.isNullOrEmpty()) {
            // Gson needs the TypeToken subclass to rebuild the generic element type of the list.
            videoURLCaches = gson.fromJson(cacheListString, VideoUrlCacheListType().type)
        }
        if (videoURLCaches.size == 0) {
            attachmentViewModel.loadPlayAddress(video.id) { playAddressResponse ->
                log("size == 0 getVideoUrl success !!")
                // timeOut arrives in seconds and becomes an absolute expiry in epoch milliseconds;
                // a timeOut of 3600 stores now plus 3,600,000 ms.
                val timeOut = System.currentTimeMillis() + (playAddressResponse.timeOut * 1000)
                playAddressResponse.playInfoList?.play_info?.firstOrNull()?.play_url?.let {
                    videoURLCaches.add(VideoURLCache(video.id, it, timeOut))
                    saveString(context, "videoURLCaches", gson.toJson(videoURLCaches))
                    VideoFullActivity.start(context as Activity, identifier, it, VideoFullActivity.FEED_SOURCE, video)
                }
            }
        } else {
            for (index in 0 until videoURLCaches.size) {
                if (videoURLCaches[index].id == video.id) {
                    // reuse the cached url only while more than 59m50s of it remain valid
                    if (videoURLCaches[index].timeOut - System.currentTimeMillis() > (60 * 60 * 1000) - 10000) {
                        log("has cache and getVideoUrl from local cache success !!")
                        VideoFullActivity.start(context as Activity, identifier, videoURLCaches[index].url,
                                VideoFullActivity.FEED_SOURCE, video)
                    } else {
                        // The stale entry is dropped first, so the fetched URL replaces it instead
                        // of sitting beside it.
                        videoURLCaches.remove(videoURLCaches[index])
                        attachmentViewModel.loadPlayAddress(video.id) { playAddressResponse ->
                            log("has cache and getVideoUrl from internet success !!")
                            val timeOut = System.currentTimeMillis() + (playAddressResponse.timeOut * 1000)
                            playAddressResponse.playInfoList?.play_info?.firstOrNull()?.play_url?.let {
                                videoURLCaches.add(VideoURLCache(video.id, it, timeOut))
                                saveString(context, "videoURLCaches", gson.toJson(videoURLCaches))
                                VideoFullActivity.start(context as Activity, identifier, it, VideoFullActivity.FEED_SOURCE, video)
                            }
                        }
                    }
                    // Returning keeps a matched id from also reaching the no-match fetch below,
                    // and ends the loop right after remove changed the list.
                    return
                }
            }
            // Reached only when the cache holds entries but none has this id.
            attachmentViewModel.loadPlayAddress(video.id) { playAddressResponse ->
                log("no cache getVideoUrl from internet success !!")
                val timeOut = System.currentTimeMillis() + (playAddressResponse.timeOut * 1000)
                playAddressResponse.playInfoList?.play_info?.firstOrNull()?.play_url?.let {
                    videoURLCaches.add(VideoURLCache(video.id, it, timeOut))
                    saveString(context, "videoURLCaches", gson.toJson(videoURLCaches))
                    VideoFullActivity.start(context as Activity, identifier, it, VideoFullActivity.FEED_SOURCE, video)
                }
            }
        }
    }
}
