/*
 * Renders a topic detail as a vertical list inside a height-capped container and shows an overlay
 * when that cap is reached. Each bind flattens the topic's items into one list of content items,
 * with Division spacers between them sized by the item before. List entries are split into
 * ListItem rows, and a dimen_10 spacer opens and closes the list. The adapter is created lazily
 * and then reused for every later bind.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as contextColor
import com.renrorel.coterie.extension.dimenOf as contextDimen
import com.renrorel.coterie.extension.registerDetail
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.TopicDetail
import com.renrorel.coterie.model.TopicList
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.widget.MaxHeightRelativeLayout
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.layout_view_topic_detail_preview_body.view.*

/**
 * 内容预览
 */
@com.werb.library.link.LayoutID(R.layout.layout_view_topic_detail_preview_body)
class TopicDetailPreviewHolder(containerView: View) :
    MoreViewHolder<TopicDetail>(containerView) {

    // Set by injection under the key identifier. The adapter's detail map copies its value when
    // the adapter is first built, so later changes do not reach it.
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""
        private set

    private val context = containerView.context

    // Lazy, so identifier is read when the adapter is first used rather than when the holder is
    // constructed.
    private val adapter by lazy {
        MoreAdapter().apply {
            registerDetail(mutableMapOf("identifier" to identifier))
            a(RegisterItem(R.layout.layout_division, DivisionViewHolder::class.java))
            a(containerView.recyclerBody)
        }
    }

    init {

        with(containerView.recyclerBody) {

            // Nested scrolling is off, so this inner list does not take part in nested scrolling
            // with its parents.
            isNestedScrollingEnabled = false

            layoutManager = LinearLayoutManager(this@TopicDetailPreviewHolder.context)
        }
    }

    override fun bindData(data: TopicDetail, payloads: List<Any>) {

        with(adapter) {

            c()

            buildItems(data).forEach {

                if (it is AttachmentVideo) {
                    it.showLayer(false)
                }
                b(it)
            }
        }

        // The listener is replaced on each bind, so only the latest binding reacts to the height
        // cap.
        containerView.rlContentShow.setOnMaxHeightListener(object :
            MaxHeightRelativeLayout.MaxHeightListener {
            override fun onMaxHeightReached(isReached: Boolean) {

                // Posting to the main handler runs the visibility change on the main thread, after
                // the callback returns rather than inside it.
                MyApp.mainHandler.post {


                    if (isReached) {
                        containerView.ivLayer?.visibility = View.VISIBLE
                    } else {
                        containerView.ivLayer?.visibility = View.GONE
                    }

                }
            }
        })

    }

    /**
     * 构建数据
     */
    private fun buildItems(detail: TopicDetail): MutableList<Any> {

        return mutableListOf<Any>().apply {

            // Leading spacer, matched by the closing one added after the loop.
            add(
                Division(
                    contextColor(context, R.color.colorWindowBg),
                    contextDimen(context, R.dimen.dimen_10),
                    false
                )
            )

            // The loop keeps index i because the spacer choice looks back at items[i - 1]. A null
            // entry is skipped for display but still counts as the previous item for the next one.
            for (i in 0 until detail.items.size()) {

                val item = detail.items[i]

                item ?: continue

                // The first item gets no spacer of its own, because the leading spacer already
                // comes before it. Spacers are always added before an item, never after it.
                if (i > 0) {

                    when (item) {

                        // 1. 文本类型
                        is TopicText -> {
                            // Text of any type other than P, H1, H2 or QUOTE gets no spacer at
                            // all.
                            when (item.textType) {

                                TextType.P, TextType.H1, TextType.H2, TextType.QUOTE -> {
                                    // The spacer height follows the previous item: dimen_14 after
                                    // P or QUOTE text, dimen_8 after H1 or H2, dimen_12 after an
                                    // attachment, and dimen_14 after anything else, null included.
                                    // For example, a paragraph that follows an H1 gets dimen_8.
                                    // Text of another type before it adds no spacer.
                                    when (detail.items[i - 1]) {

                                        is TopicText -> {
                                            when ((detail.items[i - 1] as TopicText).textType) {
                                                TextType.P, TextType.QUOTE -> {

                                                    add(
                                                        Division(
                                                            contextColor(context, R.color.colorWindowBg),
                                                            contextDimen(context, R.dimen.dimen_14),
                                                            false
                                                        )
                                                    )
                                                }
                                                TextType.H1, TextType.H2 -> {
                                                    add(
                                                        Division(
                                                            contextColor(context, R.color.colorWindowBg),
                                                            contextDimen(context, R.dimen.dimen_8),
                                                            false
                                                        )
                                                    )
                                                }
                                                else -> {
                                                }
                                            }
                                        }

                                        is AttachmentImage, is AttachmentFile, is AttachmentVideo, is AttachmentAudio -> {
                                            add(
                                                Division(
                                                    contextColor(context, R.color.colorWindowBg),
                                                    contextDimen(context, R.dimen.dimen_12),
                                                    false
                                                )
                                            )
                                        }

                                        else -> {
                                            add(
                                                Division(
                                                    contextColor(context, R.color.colorWindowBg),
                                                    contextDimen(context, R.dimen.dimen_14),
                                                    false
                                                )
                                            )
                                        }
                                    }
                                }

                                else -> {
                                }
                            }
                        }

                        is AttachmentImage, is AttachmentFile, is AttachmentVideo, is AttachmentAudio -> {
                            // An attachment gets dimen_12 whatever comes before it.
                            add(
                                Division(
                                    contextColor(context, R.color.colorWindowBg),
                                    contextDimen(context, R.dimen.dimen_12),
                                    false
                                )
                            )
                        }

                        else -> {
                            // Any other item type gets dimen_14, whatever comes before it.
                            add(
                                Division(
                                    contextColor(context, R.color.colorWindowBg),
                                    contextDimen(context, R.dimen.dimen_14),
                                    false
                                )
                            )
                        }
                    }


                }


                // A list is split into one ListItem per element, each carrying its index and the
                // list's type. dimen_8 spacers go between elements but not before the first, so
                // three elements give ListItem, spacer, ListItem, spacer, ListItem.
                if (item is TopicList) {

                    item.items.forEachIndexed { index, any ->
                            if (index > 0) {
                                add(
                                    Division(
                                        contextColor(context, R.color.colorWindowBg),
                                        contextDimen(context, R.dimen.dimen_8),
                                        false
                                    )
                                )
                            }
                            add(
                                ListItem(
                                    index,
                                    any,
                                    item.listType
                                )
                            )
                        }
                } else {

                    // Every other item is added as it is, after any spacer chosen above.
                    add(item)
                }
            }

            // The closing spacer is added even when the topic has no items, so an empty topic
            // still gives two spacers.
            add(
                Division(
                    contextColor(context, R.color.colorWindowBg),
                    contextDimen(context, R.dimen.dimen_10),
                    false
                )
            )
        }
    }
}
