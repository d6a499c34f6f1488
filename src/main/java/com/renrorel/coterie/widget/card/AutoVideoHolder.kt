/*
 * Shows one video attachment in a list as a 16:9 player whose width depends on the hosting
 * activity. Each bind stores the item as the current one, sizes the frame and configures the
 * player. When the item has no address and auto loading is on, it resolves a play address. It
 * first checks a JSON list of addresses kept in preferences, each stored with its video id and an
 * expiry time. Otherwise it asks the activity-scoped AttachmentViewModel and saves the answer back
 * to preferences.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NavigationHostWithSpinActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.VideoURLCache
import com.renrorel.coterie.network.viewmodel.AttachmentViewModel
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.utils.LogUtils
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_feed_auto_video.*

@com.werb.library.link.LayoutID(R.layout.layout_feed_auto_video)
class AutoVideoHolder(containerView: View) : c_2<AttachmentVideo>(containerView) {

    // Filled through the Inject annotation under the key identifier, and used both for the log
    // line and for the player's progress colour.
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""

    private val context = containerView.context

    // The video this holder shows now: a play address that arrives after a rebind is only cached.
    private var boundVideo: AttachmentVideo? = null

    // Frame width in pixels depends on the host: full screen width for some activities, minus a
    // side margin for others, and minus 40dp for any host not listed. For example, on a 1080px
    // screen where 16dp is 48px, CoterieInfoDetailActivity gives 1032px.
    private val width = when (context) {
        is NewCoteriePreviewActivity -> context.screenWidth - context.dpToPx(6f)
        is CoterieInfoDetailActivity -> context.screenWidth - context.dpToPx(16f)
        is CoterieDetailActivity -> context.screenWidth
        is DailySubjectActivity -> context.screenWidth
        is MemberDetailActivity -> context.screenWidth - context.dpToPx(16f)
        is NavigationHostActivity -> context.screenWidth
        is NavigationHostWithSpinActivity -> context.screenWidth
        else -> context.screenWidth - context.dpToPx(40f)
    }

    init {
        // player frame keeps a 16:9 aspect ratio
        containerView.layoutParams.apply {
            this.width = this@AutoVideoHolder.width
            // Integer division truncates before multiplying, so a width of 1080 gives 1080 / 16 =
            // 67, times 9 = 603px rather than 607.5.
            height = this@AutoVideoHolder.width / 16 * 9
        }
    }

    // The item is stored before anything else, so network callbacks started by earlier binds can
    // tell whether the holder still shows their video.
    override fun a(data: AttachmentVideo, payloads: List<Any>) {
        LogUtils.log(TAG, "identifier=$identifier")
        boundVideo = data

        // Full-width items keep the height set in init, take 20dp padding on each side and use the
        // window background colour.
        if (data.isFullWidth) {
            containerView.layoutParams.apply {
                width = this@AutoVideoHolder.width
            }

            containerView.setPadding(containerView.context.dpToPx(20f), 0, containerView.context.dpToPx(20f), 0)
            containerView.setBackgroundColor(MyApp.instance.colorOf(R.color.colorWindowBg))
        } else {
            // Other items are narrowed to screen width minus 40dp only in these two hosts. Inside
            // apply, width is the layout params field just assigned, so height follows it at 16:9.
            if (context is DailySubjectActivity || context is NewCoteriePreviewActivity) {
                containerView.layoutParams.apply {
                    width = context.screenWidth - context.dpToPx(40f)
                    height = width / 16 * 9
                }
            }
        }
        video_player.setProgressColor(identifier)
        video_player.bindAttachmentVideo(data)

        // These player settings are re-applied on every bind, and the play position is taken from
        // the item.
        video_player.titleTextView.visibility = View.GONE
        video_player.backButton.visibility = View.GONE
        video_player.setPlayTag(TAG)
        video_player.setPlayPosition(data.playPosition)

        video_player.setReleaseWhenLossAudio(false)
        video_player.setAutoFullWithSize(false)
        video_player.setIsTouchWiget(false)

        // A missing autoLoad counts as true, and resolution runs only when the item has no address
        // yet.
        val autoLoad = data.autoLoad ?: true
        if (!data.hasUrl && autoLoad) resolveVideoUrl(data)
    }

    // The ViewModel is created on first use, so binds that never resolve an address never look it
    // up. The cast fails if the host is not an AppCompatActivity.
    private val attachmentViewModel: AttachmentViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(AttachmentViewModel::class.java)
    }

    // play addresses are cached in preferences until their timeout passes
    private fun resolveVideoUrl(video: AttachmentVideo) {
        var videoURLCaches = mutableListOf<VideoURLCache>()
        val gson = Gson()
        // The whole cache list is read on every call. An empty stored string leaves the list
        // empty, which leads straight to a network request.
        val listString = LogUtils.getPreference(context, VIDEO_URL_CACHES, "")
        if (listString.isNotEmpty()) videoURLCaches = gson.fromJson(listString, VideoUrlCacheListToken().type)
        if (videoURLCaches.size == 0) {
            attachmentViewModel.loadPlayAddress(video.id) { response ->
                LogUtils.log("size == 0 getVideoUrl success !!")
                // The response timeOut is taken as seconds, so 3600 gives an expiry one hour from
                // now in milliseconds. Only the first play_info address is used, and nothing is
                // cached when that list is empty or the address is null.
                val timeOut: Long = System.currentTimeMillis() + response.timeOut * 1000
                response.playInfoList?.play_info?.takeUnless { it.isNullOrEmpty() }?.also {
                    val url = it[0].play_url
                    url?.also {
                        videoURLCaches.add(VideoURLCache(video.id, url, timeOut))
                        val cachesJsonStr: String = gson.toJson(videoURLCaches)
                        LogUtils.putPreference(context, VIDEO_URL_CACHES, cachesJsonStr)
                        if (video === boundVideo) setUpPlayer(url)
                    }
                }
            }
        } else {
            // Only the first entry with a matching id counts. A live entry plays at once, an
            // expired one is removed and refetched, and the method returns in both cases.
            for (i in videoURLCaches.indices) {
                if (videoURLCaches[i].id == video.id) {
                    if (videoURLCaches[i].timeOut - System.currentTimeMillis() > 0) {
                        LogUtils.log("has cache and getVideoUrl from local cache success !!")
                        setUpPlayer(videoURLCaches[i].url)
                    } else {
                        videoURLCaches.remove(videoURLCaches[i])
                        attachmentViewModel.loadPlayAddress(video.id) { response ->
                            LogUtils.log("has cache and getVideoUrl from internet success !!")
                            val timeOut: Long = System.currentTimeMillis() + response.timeOut * 1000
                            response.playInfoList?.play_info?.takeUnless { it.isNullOrEmpty() }?.also {
                                val url = it[0].play_url
                                url?.also {
                                    videoURLCaches.add(VideoURLCache(video.id, url, timeOut))
                                    val cachesJsonStr: String = gson.toJson(videoURLCaches)
                                    LogUtils.putPreference(context, VIDEO_URL_CACHES, cachesJsonStr)
                                    if (video === boundVideo) setUpPlayer(url)
                                }
                            }
                        }
                    }
                    return
                }
            }

            // No entry matched this id, so the address is fetched and appended to the existing
            // list. This branch also writes the address onto the item.
            attachmentViewModel.loadPlayAddress(video.id) { response ->
                LogUtils.log("no cache getVideoUrl from internet success !!")
                val timeOut: Long = System.currentTimeMillis() + response.timeOut * 1000
                response.playInfoList?.play_info?.takeUnless { it.isNullOrEmpty() }?.also {
                    val url = it[0].play_url
                    url?.also {
                        videoURLCaches.add(VideoURLCache(video.id, url, timeOut))
                        val cachesJsonStr: String = gson.toJson(videoURLCaches)
                        LogUtils.putPreference(context, VIDEO_URL_CACHES, cachesJsonStr)

                        video.url = url
                        if (video === boundVideo) setUpPlayer(url)
                    }
                }
            }
        }
    }

    // Reached either directly from a live cache entry or from a network callback that has passed
    // the bound-item check.
    private fun setUpPlayer(url: String) {
        video_player.setVideoUrl(url)
        video_player.setUp(url, true, null, null, "")
    }

    companion object {
        /**
         * Preference key for one JSON list shared by every holder, so each resolution reads and
         * rewrites the same list.
         */
        const val VIDEO_URL_CACHES = "videoURLCaches"
        const val TAG = "AutoVideoHolder"
    }
}
