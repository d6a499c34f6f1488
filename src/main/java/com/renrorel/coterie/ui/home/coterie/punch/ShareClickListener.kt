/*
 * Handles a click by building a WeChat mini-program share for the current punch topic. It picks
 * the space theme color for dark or light mode and takes the title from the subject, falling back
 * to the activity. It fills a long- or short-title image template URL with that color and title
 * text. Glide loads the URL as a bitmap, and the target callback compresses it on the IO
 * dispatcher. The callback then switches back to the activity lifecycle context to build the
 * check-in link and title and passes them to ShareManager. Both branches build the same link,
 * title and share data; only the template and memory-cache setting differ.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.formatDate as formatCheckInDate
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.extension.isDarkMode
import com.renrorel.coterie.extension.toColorHex
import com.renrorel.coterie.extension.toHtmlText
import com.renrorel.coterie.extension.truncate
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.SharePunch
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.compressBitmap
import com.renrorel.coterie.widget.glide.GlideLoader
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareClickListener(private val activity: PunchNoteShareActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        // With no topic or no space, the click returns without doing anything.
        val topic = activity.topic ?: return
        val space = topic.space ?: return
        // A null theme color, or a null element color for the current mode, falls back to the
        // empty string before toColorHex.
        val color = if (activity.isDarkMode()) {
            space.theme_color?.element_color_dark
        } else {
            space.theme_color?.element_color
        } ?: ""
        val spaceActivity = activity.spaceActivity
        // The subject title wins over the activity title; if both are null the title is empty and
        // takes the short-title branch.
        val activityTitle = spaceActivity?.subject?.subjectTitle ?: spaceActivity?.title ?: ""
        val activityId = spaceActivity?.id
        when {
            // Titles over 10 characters are split across two template slots. For example, a
            // 25-character title puts characters 0–9 in text1 and characters 10–24, passed through
            // truncate(9), in text2.
            activityTitle.length > 10 -> {
                val message1 = activityTitle.substring(0, 10)
                val message2 = activityTitle
                    .substring(10)
                    .truncate(9)
                // The 1-red, text1 and text2 placeholders are swapped in by plain string
                // replacement, with title text first passed through toHtmlText.
                val imageUrl = AppEnvironment.AgreementUrls.longTitleTemplate()
                    .replace("1-red", color.toColorHex())
                    .replace("text1", message1.toHtmlText())
                    .replace("text2", message2.toHtmlText())
                // skipMemoryCache(true) stops Glide from serving this generated bitmap from its
                // memory cache.
                GlideLoader.with(activity)
                    .asBitmap()
                    .load(imageUrl)
                    .skipMemoryCache(true)
                    .into(LongTitleTarget { resource ->
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            // Bitmap compression runs on Dispatchers.IO to keep it off the main
                            // thread.
                            val resourceImg = resource.compressBitmap(120)
                            // The rest of the work runs in the lifecycle scope's context, which
                            // for lifecycleScope uses the main dispatcher.
                            withContext(activity.lifecycleScope.coroutineContext) {
                                // 打卡公告分享小程序链接格式
                                val paramsFormat =
                                    StringBuilder("${space.identifier}&invitation_activity_id=${activityId}")
                                        .append("&check_in_inviter_id=${AccountStore.user?.id}")
                                        .append("&check_in_invitation_date=${System.currentTimeMillis().formatCheckInDate()}")
                                        .append(
                                            if (CoterieStore.getCoterie(space.identifier)?.isOpenArea() == true &&
                                                !activity.topic?.partition_id.isNullOrEmpty()
                                            ) "&partition_id=${activity.topic?.partition_id}" else ""
                                        )
                                        .toString()
                                // checkInUrlFormat gets the query built above. It holds the space
                                // identifier, the activity id, the inviter user id and the current
                                // date, with partition_id added only for open-area coteries whose
                                // topic has a non-empty partition id. A null activity id or user
                                // is written into the string as the text null.
                                val url =
                                    String.format(AppEnvironment.AgreementUrls.checkInUrlFormat(), paramsFormat)
                                // reminder_you_punch is formatted with the user's nickname in this
                                // coterie, passed through truncate(10); a missing coterie or
                                // nickname passes null to String.format.
                                val title = String.format(
                                    activity.getStringById(R.string.reminder_you_punch),
                                    CoterieStore.getCoterie(space.identifier)?.me?.nickname?.truncate(
                                        10
                                    )
                                )
                                val sharePunch = SharePunch(title, resourceImg, url)
                                // The share targets WeChat as a mini-program, and the space
                                // identifier is assigned after construction.
                                val shareData =
                                    ShareData(ShareTo.WECHAT.name, ShareType.MINI_PROGRAM.name, null, sharePunch).apply {
                                        identifier = space.identifier
                                    }
                                // ShareManager receives the activity through a WeakReference, so
                                // it does not hold it strongly.
                                ShareManager(WeakReference(activity)).share(shareData)
                            }
                        }
                    })
            }
            else -> {
                // Titles of 10 characters or fewer, including empty ones, fill only the text1
                // slot.
                val message = activityTitle
                val imageUrl =
                    AppEnvironment.AgreementUrls.shortTitleTemplate()
                        .replace("1-red", color.toColorHex())
                        .replace("text1", message.toHtmlText())
                // Unlike the long-title load, this request may be served from Glide's memory
                // cache.
                GlideLoader.with(activity)
                    .asBitmap()
                    .load(imageUrl)
                    .into(ShortTitleTarget { resource ->
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            // Same off-main-thread compression as the long-title branch.
                            val resourceImg = resource.compressBitmap(120)
                            withContext(activity.lifecycleScope.coroutineContext) {
                                // 分享小程序链接格式
                                val paramsFormat =
                                    StringBuilder("${space.identifier}&invitation_activity_id=${activityId}")
                                        .append("&check_in_inviter_id=${AccountStore.user?.id}")
                                        .append("&check_in_invitation_date=${System.currentTimeMillis().formatCheckInDate()}")
                                        .append(
                                            if (CoterieStore.getCoterie(space.identifier)?.isOpenArea() == true &&
                                                !activity.topic?.partition_id.isNullOrEmpty()
                                            ) "&partition_id=${activity.topic?.partition_id}" else ""
                                        )
                                        .toString()
                                // The link, title and share data below match the long-title branch
                                // exactly.
                                val url =
                                    String.format(AppEnvironment.AgreementUrls.checkInUrlFormat(), paramsFormat)
                                val title = String.format(
                                    activity.getStringById(R.string.reminder_you_punch),
                                    CoterieStore.getCoterie(space.identifier)?.me?.nickname?.truncate(
                                        10
                                    )
                                )
                                val sharePunch = SharePunch(title, resourceImg, url)
                                val shareData =
                                    ShareData(ShareTo.WECHAT.name, ShareType.MINI_PROGRAM.name, null, sharePunch).apply {
                                        identifier = space.identifier
                                    }
                                // Same weakly held activity hand-off to ShareManager.
                                ShareManager(WeakReference(activity)).share(shareData)
                            }
                        }
                    })
            }
        }
    }
}
