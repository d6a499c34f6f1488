/*
 * Extension helpers over MoreAdapter that search the items returned by a(), keep header items in a
 * fixed type order, and register the view holders of a topic detail list. findIndexWithTitle and
 * hasTitle look items up by a key chosen per type. addFirstItem asks getHisPosition where a header
 * type belongs, then calls a or b depending on whether that type is already present, and
 * removeDatas removes items by their found index. registerDetail reads an identifier from the
 * inject map and captures it in click listeners, which look the space up in CoterieStore at click
 * time.
 */
package com.renrorel.coterie.extension

import android.app.Activity
import android.text.SpannableString
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.SettingPermissionGroup
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.LabelItem
import com.renrorel.coterie.model.ListGuideItem
import com.renrorel.coterie.model.MemberSortTitle
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.model.SettingItemHeightDesc
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.model.SettingItemUser
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.UploadProgress
import com.renrorel.coterie.model.vo.ChildSpace
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.AttachmentFileViewHolder
import com.renrorel.coterie.widget.card.AutoVideoHolder
import com.renrorel.coterie.widget.card.GroupsDivide
import com.renrorel.coterie.widget.card.LinkCardViewHolder
import com.renrorel.coterie.widget.card.PlaceholderHolder
import com.renrorel.coterie.widget.card.RightEdit
import com.renrorel.coterie.widget.card.Select
import com.renrorel.coterie.widget.card.SettingTitleData
import com.renrorel.coterie.widget.card.TextAndAvatar
import com.renrorel.coterie.widget.card.TitleAndSubTitle
import com.renrorel.coterie.widget.card.TopicAudioHolder
import com.renrorel.coterie.widget.card.TopicImageHolder
import com.renrorel.coterie.widget.card.TopicListHolder
import com.renrorel.coterie.widget.card.TopicTextViewHolder
import com.renrorel.coterie.widget.card.TopicTitleHolder
import com.renrorel.coterie.widget.card.TopicVoteViewHolder
import com.werb.library.MoreAdapter
import com.renrorel.coterie.extension.stringOf as getString

@JvmName("findIndexWithTitleOf")
fun findIndexWithTitle(adapter: MoreAdapter, target: String): Int = adapter.findIndexWithTitle(target)

/**
 * Returns the index of the first item whose key for its type equals target, or -1. The key is
 * title for most types, but label.id for LabelItem, action for SettingItemHeightDesc,
 * permissionName for SettingPermissionGroup, text for TextAndAvatar, and the value itself for
 * String; items of any other type never match. For example, with a GroupsDivide titled A followed
 * by the string B, target B returns 1.
 */
fun MoreAdapter.findIndexWithTitle(target: String): Int {
    a().forEachIndexed { index, any ->
        when (any) {
            is SettingItemRight -> {
                if (any.title == target) {
                    return index
                }
            }
            is SettingItemTitle -> {
                if (any.title == target) {
                    return index
                }
            }
            is SettingItemNormal -> {
                if (any.title == target) return index
            }
            is MemberSortTitle -> {
                if (any.title == target) return index
            }
            is LabelItem -> {
                if (any.label.id == target) return index
            }
            is SettingItemHeightDesc -> {
                if (any.action == target) return index
            }
            is SettingItemUser -> {
                if (any.title == target) return index
            }
            is SettingItemSwitch -> {
                if (any.title == target) return index
            }
            is SettingPermissionGroup -> {
                if (any.permissionName == target) return index
            }
            is SettingTitleData -> {
                if (any.title == target) return index
            }
            is RightEdit -> {
                if (any.title == target) return index
            }
            is GroupsDivide -> {
                if (any.title == target) return index
            }
            is TextAndAvatar -> {
                if (any.text == target) return index
            }
            is TitleAndSubTitle -> {
                if (any.title == target) return index
            }
            is Select -> {
                if (any.title == target) return index

            }
            is String -> {
                if (any == target) return index
            }
        }
    }
    return -1
}

/**
 * Only MemberSortTitle items are checked here, so an item that findIndexWithTitle would match by
 * title, such as a SettingItemNormal, still gives false.
 */
fun MoreAdapter.hasTitle(str: String): Boolean {
    a().firstOrNull {
        it is MemberSortTitle && it.title == str
    } ?: return false
    return true
}

/**
 * This wrapper has the same JVM signature clash as findIndexWithTitleOf and resolves it with a
 * different name.
 */
@JvmName("hasTitleIn")
fun hasTitle(adapter: MoreAdapter, str: String): Boolean = adapter.hasTitle(str)

/**
 * Inserts or updates one header item at the slot getHisPosition computes. For the listed header
 * types, a is called when no item of that type exists yet and b when one does, so at most one of
 * each is expected. Any other type, including ListGuideItem, always goes through a.
 */
fun MoreAdapter.addFirstItem(data: Any) {
    // Notices is handled by whether its list is empty. A non-empty list goes through b if a
    // Notices is already present, else through a. An empty list instead calls c on every Notices
    // present, and does nothing if there is none.
    if (data is Notices) {
        val hasCard = a().filterIsInstance<Notices>().isNotEmpty()
        val showCard = data.list.isNotEmpty()
        if (hasCard && showCard) {
            b(getHisPosition(data), data)
        } else if (showCard) {
            a(getHisPosition(data), data)
        } else {
            a().filterIsInstance<Notices>().map {
                c(it)
            }
        }
    } else {
        if (data is PlaceholderHolder) {
            if (a().none { it is PlaceholderHolder }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else if (data is SpannableString) {
            if (a().none { it is SpannableString }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else if (data is UploadProgress) {
            if (a().none { it is UploadProgress }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else if (data is Coterie) {
            if (a().none { it is Coterie }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else if (data is ChildSpace) {
            if (a().none { it is ChildSpace }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else if (data is Public) {
            if (a().none { it is Public }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else if (data is SpaceActivity) {
            if (a().none { it is SpaceActivity }) {
                this.a(getHisPosition(data), data)
            } else {
                this.b(getHisPosition(data), data)
            }
        } else {
            this.a(getHisPosition(data), data)
        }
    }
}

// Header items keep a fixed type order; the position is the number of earlier header types present.
fun MoreAdapter.getHisPosition(type: Any): Int {
    // Each flag scans the full item list, so this makes eight passes. The fixed order is Notices,
    // ListGuideItem, PlaceholderHolder, SpannableString, UploadProgress, Coterie, ChildSpace,
    // Public, SpaceActivity. A type's own flag is never in its sum, so an existing item of that
    // type does not push its own slot down.
    val hasSpaceNotice = a().any { it is Notices }
    val hasGuide = a().any { it is ListGuideItem }
    val hasUploading = a().any { it is PlaceholderHolder }
    val hasRetry = a().any { it is SpannableString }
    val hasUpload = a().any { it is UploadProgress }
    val hasSpace = a().any { it is Coterie }
    val hasChildSpace = a().any { it is ChildSpace }
    val hasActive = a().any { it is Public }
    // Example: with a Notices and a Coterie present, a Public gets 1 + 0 + 0 + 0 + 0 + 1 + 0 = 2.
    // Any unlisted type gets 0, the top of the list.
    return when (type) {
        is Notices -> {
            0
        }
        is ListGuideItem -> {
            hasSpaceNotice.toInt()
        }
        is PlaceholderHolder -> {
            hasSpaceNotice.toInt() + hasGuide.toInt()
        }
        is SpannableString -> {
            hasSpaceNotice.toInt() + hasGuide.toInt() + hasUploading.toInt()
        }
        is UploadProgress -> {
            hasSpaceNotice.toInt() + hasGuide.toInt() + hasUploading.toInt() + hasRetry.toInt()
        }
        is Coterie -> {
            hasSpaceNotice.toInt() + hasGuide.toInt() + hasUploading.toInt() + hasRetry.toInt() + hasUpload.toInt()
        }
        is ChildSpace -> {
            hasSpaceNotice.toInt() + hasGuide.toInt() + hasUploading.toInt() + hasRetry.toInt() + hasUpload.toInt() + hasSpace.toInt()
        }
        is Public -> {
            hasSpaceNotice.toInt() + hasGuide.toInt() + hasUploading.toInt() + hasRetry.toInt() + hasUpload.toInt() + hasSpace.toInt() + hasChildSpace.toInt()
        }
        is SpaceActivity -> {
            hasSpaceNotice.toInt() + hasGuide.toInt() + hasUploading.toInt() + hasRetry.toInt() + hasUpload.toInt() + hasSpace.toInt() + hasChildSpace.toInt() + hasActive.toInt()
        }
        else -> 0
    }
}

/**
 * Turns each presence flag into 1 or 0 so the flags can be summed.
 */
private fun Boolean.toInt(): Int = if (this) 1 else 0

/** The items from [from] up to [to], cut to the list's end. */
fun <T> subList(list: List<T>, from: Int, to: Int): List<T> =
    list.subList(from.coerceAtMost(list.size), to.coerceAtMost(list.size))

/**
 * Only the first six items are searched, so an UploadProgress further down gives -1. The index
 * returned is that of the first item equal to the one found.
 */
fun MoreAdapter.hasUploadProgress(): Int {
    val hasUpload = subList(a(), 0, 6).firstOrNull { it is UploadProgress } ?: return -1

    return a().indexOf(hasUpload)
}

/**
 * Looks for a PlaceholderHolder, not a ListGuideItem, within the first six items, and returns its
 * index or -1.
 */
fun MoreAdapter.hasSettingGuide(): Int {
    val hasGuide = subList(a(), 0, 6).firstOrNull { it is PlaceholderHolder } ?: return -1

    return a().indexOf(hasGuide)

}

/**
 * Each given item that is present is removed by calling b with its first index, and absent items
 * are skipped. The index is looked up again for every item, so earlier removals don't leave stale
 * indices.
 */
fun MoreAdapter.removeDatas(dates: List<Any>) {
    dates.forEach {
        if (a().contains(it)) {
            val index = a().indexOf(it)
            this.b(index)
        }
    }
}

/**
 * This is another JvmName wrapper for the same signature clash.
 */
@JvmName("registerDetailOf")
fun registerDetail(adapter: MoreAdapter, injectValueMap: Map<String, Any>) = adapter.registerDetail(injectValueMap)

/**
 * Registers the detail holders in order. TopicTitleHolder and TopicAudioHolder get no inject map,
 * and only the image and file holders get click listeners. A missing identifier entry becomes an
 * empty string, and the listeners capture it and look the space up in CoterieStore when clicked,
 * not at registration.
 */
fun MoreAdapter.registerDetail(injectValueMap: Map<String, Any>) {
    val identifier = injectValueMap["identifier"]?.toString() ?: ""

    LogUtils.log("registerDetail", "identifier=$identifier")

    a(
        TopicTitleHolder::class.java
    )
    a(
        TopicTextViewHolder::class.java,
        injectValueMap = injectValueMap
    )

    a(
        TopicImageHolder::class.java,
        object : com.werb.library.action.MoreClickListener() {
            // Only clicks on the gif or trueImage views react. A blocked space shows a toast and
            // stops. If CoterieStore has no space for the identifier, the preview still opens.
            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                when (view.id) {
                    R.id.gif, R.id.trueImage -> {
                        val coterie = CoterieStore.getCoterie(identifier)
                        val space = coterie?.space
                        if (space != null) {
                            if (space.blocked) {
                                ToastUtils.show(getString(R.string.try_after_unblocked))
                                return
                            }
                        }
                        // Both tags must have been set on the clicked view with the right types.
                        // If either is missing or of another type, the click is ignored.
                        val imageW = view.getTag(R.id.image_width) as? Int ?: return
                        val imageData = view.getTag(R.id.image_data) as? AttachmentImage ?: return
                        val images = mutableListOf<PhotoPreViewBean>()
                        // The preview gets every AttachmentImage in the adapter, in list order,
                        // and opens at the clicked image's url.
                        this@registerDetail.a().filterIsInstance<AttachmentImage>()
                            .mapTo(images) {
                                PhotoPreViewBean(
                                    url = it.url,
                                    previewUrl = it.previewUrl,
                                    identify = it.identify
                                )
                            }
                        // A width of zero or less sends no resize suffix. Otherwise
                        // buildOssResizeParam gets the view width and the image's own width and
                        // height.
                        val targetImage = if (imageW <= 0) null else CoterieTextUtils.instance.buildOssResizeParam(
                            imageW,
                            imageData.width,
                            imageData.height
                        )
                        // The cast throws if the view's context is not an Activity.
                        PhotoPreviewActivity.start(
                            activity = view.context as Activity,
                            images = images,
                            currentPath = imageData.url,
                            suffix = targetImage
                        )
                    }
                }
            }
        },
        injectValueMap = injectValueMap
    )
    a(
        TopicListHolder::class.java,
        injectValueMap = injectValueMap
    )
    a(
        TopicAudioHolder::class.java
    )
    a(
        LinkCardViewHolder::class.java,
        injectValueMap = injectValueMap
    )
    a(
        AutoVideoHolder::class.java,
        injectValueMap = injectValueMap
    )
    a(
        AttachmentFileViewHolder::class.java,
        object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                // The cast throws if the context is not an AppCompatActivity, and a destroyed
                // activity ends the click.
                val context = view.context as AppCompatActivity
                if (LogUtils.isActivityDestroyed(context)) {
                    return
                }
                // The view tag must be an AttachmentFile or the cast throws. Deleted attachments
                // are ignored.
                val attachment = view.tag as AttachmentFile
                if (!attachment.isDeleted) {
                    // Unlike the image click, a missing space opens nothing here. The preview only
                    // starts for a known, unblocked space, using that space's identifier.
                    val coterie = CoterieStore.getCoterie(identifier)
                    val space = coterie?.space
                    if (space != null) {
                        if (space.blocked) {
                            ToastUtils.show(getString(R.string.try_after_unblocked))
                            return
                        }
                        FilePreviewActivity.start(
                            view.context as Activity,
                            attachment,
                            space.identifier
                        )
                    }
                }
            }
        }
    )
    a(
        TopicVoteViewHolder::class.java,
        injectValueMap = injectValueMap
    )

}
