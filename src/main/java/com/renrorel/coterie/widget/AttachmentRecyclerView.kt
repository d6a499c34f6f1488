/*
 * Shows a topic's attachments in a three-column grid and opens the matching preview when an image
 * or file is tapped. bind stores the identifier and topic that the click listeners read later. It
 * attaches the adapter cached for that identifier and hands it the new list, or hides the view
 * when the list is empty. While the space for the current identifier is blocked, taps show a toast
 * instead. For a favorited topic, a file tap first enters the space through the activity's
 * CoterieViewModel and opens the file preview from its callback.
 */
package com.renrorel.coterie.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.common.photopicker.adapter.GridSpacingDecoration as SpaceItemDecoration
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils.promptJoin as openSpaceEntry
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.card.AttachmentFileViewHolder
import com.renrorel.coterie.widget.card.AttachmentMoreViewHolder
import com.renrorel.coterie.widget.card.AttachmentVideoViewHolder
import com.renrorel.coterie.widget.card.AutoVideoHolder
import com.renrorel.coterie.widget.card.FileAttachmentHolder
import com.renrorel.coterie.widget.card.ImageAttachmentHolder
import com.renrorel.coterie.widget.diff.AttachmentDiffCallback
import com.werb.library.MoreAdapter
import com.werb.library.d.d
import com.werb.library.link.RegisterItem

class AttachmentRecyclerView : BlackRecyclerView {
    /**
     * Set by bind. The click listeners and the adapter cache key on it, so it must be set before
     * mAdapter is read.
     */
    private var identifier = ""
    /**
     * Set by bind. It supplies the full image map for previews and the favorite flag for file
     * taps.
     */
    private var topic: Topic? = null
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    private val imageClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // A blocked space stops the preview and shows a toast instead.
            if (CoterieStore.getCoterie(identifier)?.space?.blocked == true) {
                context.showToast(context.getResString(R.string.try_after_unblocked))
                return
            }
            // A missing image map or tag ends the tap silently, so the holder must put the width
            // and data tags on the clicked view.
            val allImages = topic?.attachments?.images ?: return
            val width = view.getTag(R.id.image_width) as? Int ?: return
            val data = view.getTag(R.id.image_data) as? AttachmentImage ?: return
            val imgZipList = ArrayList<PhotoPreViewBean>()
            // Image keys are numeric strings sorted by number, so keys "2" and "10" come out as 2,
            // 10 rather than 10, 2. A key that is not a number throws in the comparator.
            allImages.toSortedMap(ImageIndexComparator<String>()).values.forEach {
                imgZipList.add(
                    PhotoPreViewBean(
                        url = it.url,
                        width = it.width,
                        height = it.height
                    )
                )
            }
            // The preview opens at the tapped image's url. A positive width adds a resize
            // parameter built from that width and the image's original size; zero or less passes
            // no suffix.
            PhotoPreviewActivity.start(
                context as Activity,
                imgZipList,
                data.url,
                suffix = if (width <= 0)
                    null
                else CoterieTextUtils.instance.buildOssResizeParam(
                    width,
                    data.originalWidth,
                    data.originalHeight
                )
            )
        }
    }

    private val fileClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The holder must tag the clicked view with its AttachmentFile; any other tag makes
            // this cast throw.
            val data = view.tag as AttachmentFile

            if (CoterieStore.getCoterie(identifier)?.space?.blocked == true) {
                context.showToast(context.getResString(R.string.try_after_unblocked))
                return
            }
            // For a favorited topic, the file opens only after the space has been entered;
            // otherwise the preview opens at once.
            if (topic?.favorite == true) {
                spaceEnter(identifier, file = data)
                return
            }
            FilePreviewActivity.start(context as Activity, data, identifier)
        }
    }

    /**
     * Two-column spacing. bind removes it on every call but only adds the three-column one.
     */
    private val twoItem: SpaceItemDecoration by lazy {
        val marginTop = context.dpToPx(6f)
        return@lazy SpaceItemDecoration(marginTop, 2)
    }

    private val threeItem: SpaceItemDecoration by lazy {
        val marginTop = context.dpToPx(6f)
        return@lazy SpaceItemDecoration(marginTop, 3)
    }

    /**
     * Holds one adapter per identifier for the life of this view, because each adapter carries its
     * identifier in the holders' extra maps.
     */
    private val adapters = HashMap<String, MoreAdapter>()

    /**
     * The identifier maps reach a holder only when it is made, so each identifier gets an adapter
     * of its own, built on its first bind.
     */
    private val mAdapter: MoreAdapter get() = adapters.getOrPut(identifier) {
        MoreAdapter().apply {
            a(
                RegisterItem(
                    R.layout.layout_feed_attachment_image,
                    ImageAttachmentHolder::class.java,
                    imageClickListener
                )
            )
            a(
                RegisterItem(
                    R.layout.layout_feed_attachment_more,
                    AttachmentMoreViewHolder::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )
            // Each file picks its layout: a single file gets the one-file layout and any other
            // gets the grid file cell. Both send taps to fileClickListener.
            a(object : d<AttachmentFile>() {
                override fun a(data: AttachmentFile): RegisterItem {
                    return if (data.isSingle) RegisterItem(
                        R.layout.layout_feed_one_file,
                        AttachmentFileViewHolder::class.java,
                        fileClickListener
                    )
                    else RegisterItem(
                        R.layout.layout_feed_attachment_file,
                        FileAttachmentHolder::class.java,
                        fileClickListener
                    )

                }
            })
            // A video uses the auto-playing holder when isAutoPlay is set and the plain video
            // holder otherwise. Both receive the identifier through their map.
            a(object : d<AttachmentVideo>() {
                override fun a(data: AttachmentVideo): RegisterItem {
                    return if (data.isAutoPlay) RegisterItem(
                        R.layout.layout_feed_auto_video,
                        AutoVideoHolder::class.java,
                        null,
                        mapOf("identifier" to identifier)
                    )
                     else RegisterItem(
                        R.layout.layout_feed_attachment_video,
                        AttachmentVideoViewHolder::class.java,
                        null,
                        mapOf("identifier" to identifier)
                    )
                }
            })
            a(this@AttachmentRecyclerView)
        }
    }

    /**
     * Compares keys by their Int value. Both keys must be non-null numeric Strings, or the cast or
     * toInt throws.
     */
    class ImageIndexComparator<T> : Comparator<T> {
        override fun compare(v1: T?, v2: T?): Int {
            return compareValues((v1 as String).toInt(), (v2 as String).toInt())
        }

    }

    /**
     * Scoped to the hosting activity, so the context must be an AppCompatActivity. It is created
     * on first use.
     */
    private val coterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    fun bind(identifier: String, attachmentsList: List<Any>, topic: Topic?) {
        this.identifier = identifier
        this.topic = topic
        // A bind for another identifier attaches that identifier's adapter.
        if (adapter !== mAdapter) adapter = mAdapter
        // Both decorations are removed first, so repeated binds never stack the same spacing
        // twice.
        removeItemDecoration(twoItem)
        removeItemDecoration(threeItem)
        // An empty list only hides the view; the adapter keeps the list it last had.
        if (attachmentsList.size == 0) visibility = View.GONE
        else {
            visibility = View.VISIBLE
            // Every non-empty bind sets a fresh three-span grid manager.
            layoutManager = GridLayoutManager(context, 3)
            addItemDecoration(threeItem)
            mAdapter.a(0, attachmentsList, AttachmentDiffCallback::class.java)

        }
    }


    /**
     * Enters the space for the identifier and acts in the callback. A given file opens its
     * preview. Without a file, a member opens the topic detail, or the space home when no topic is
     * given, and a non-member is sent to openSpaceEntry. Nothing happens when the result carries
     * no space.
     */
    private fun spaceEnter(
        identifier: String,
        topic: Topic? = null,
        file: AttachmentFile? = null
    ) {
        coterieViewModel.enterCoterie(identifier) {
            if (file != null) {
                FilePreviewActivity.start(context as Activity, file, identifier)
            } else {
                it.space?.let { space ->
                    if (it.me == null) {
                        openSpaceEntry(context, identifier)
                        return@enterCoterie
                    } else {
                        if (topic != null) {
                            CoterieDetailActivity.start(
                                context as Activity,
                                space.identifier,
                                topic.id,
                                from = "from_notify"
                            )
                        } else {
                            NewHomeActivity.start(context as Activity, space, fromNotify = true)
                        }
                    }
                }
            }
        }
    }

}
