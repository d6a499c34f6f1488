/*
 * Shows a topic, subject, member entry or raw body as a flat list of rows, with spacer rows
 * between the content pieces. Each show method gathers the attachments into a map keyed by
 * position, has DraftManager parse the body against them, and runs the parsed detail through
 * buildItems. It then sets the audio and video rows up for this screen and passes every row to
 * adapter.b. bindAdapter must run first, because every show method reads the lateinit adapter. The
 * touch overrides let a caller-supplied listener force interception, and interceptLocked stops
 * children from turning interception off.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dimenOf as dimen
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicDetail
import com.renrorel.coterie.model.TopicList
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.model.TopicTitle
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.ui.editor.DraftManager
import com.renrorel.coterie.ui.editor.DraftManager.Params
import com.renrorel.coterie.utils.LogUtils.log as logD
import com.renrorel.coterie.widget.card.TopicVote
import com.renrorel.coterie.widget.selectable.SelectCoverView
import com.renrorel.utils.viewScope
import com.werb.library.MoreAdapter

import java.util.TreeMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TopicDetailRecyclerView
@JvmOverloads constructor(context: Context,
                          attrs: AttributeSet? = null,
                          defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {

    // Because the builder lives in the companion, lastPosition is shared by every instance and
    // holds the result of whichever buildItems call ran last.
    companion object DetailItemBuilder {
        /** The payload of a subject row whose text or member count changed. */
        const val PAYLOAD_SUBJECT = "subject"

        /**
         * Holds the number of rows returned by the most recent buildItems call, including its
         * spacer rows.
         */
        var lastPosition: Int = 0
            private set

        /**
         * Example with default flags and items [H1 "Intro", P "a", image, P "b"]: Division 10, H1,
         * Division 8, P, Division 12, image, Division 12, P, Division 6, so 9 rows and
         * lastPosition = 9.
         */
        fun buildItems(data: TopicDetail, subject: Subject? = null, isTopicContent: Boolean = true,
                       lastDivision: Boolean = true): List<Any> {
            val result = ArrayList<Any>()

            // A subject gets a 13 spacer followed by its title as an H1 row; a null title shows as
            // empty text.
            subject?.let {
                result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_13), false))
                result.add(TopicText(it.subjectTitle.orEmpty(), TextType.H1, false))
            }

            if (isTopicContent) {
                result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_10), false))
            }

            // A null entry adds no row, but the item after it still reads that null as its
            // predecessor.
            for (index in data.items.indices) {
                val item = data.items[index] ?: continue
                if (index > 0) {
                    // This is the raw previous entry, so it may be null or the empty first text
                    // that the code below drops.
                    val copyItem = data.items[index - 1]
                    when (item) {
                        is TopicText -> {
                            when (item.textType) {
                                // A text of any type not listed here gets no leading spacer.
                                TextType.P,
                                TextType.H1,
                                TextType.H2,
                                TextType.QUOTE -> {
                                    if (copyItem is TopicText) {
                                        // before is text
                                        when (copyItem.textType) {
                                            TextType.H1, TextType.H2 -> {
                                                // After a blank heading, paragraph or quote, no gap
                                                // is added. After text types not named here, no gap
                                                // is added either.
                                                if (!copyItem.text.isBlank())
                                                    result.add(Division(MyApp.instance.color(R.color.colorWindowBg),
                                                            MyApp.instance.dimen(R.dimen.dimen_8), false))
                                            }
                                            TextType.QUOTE, TextType.P -> {
                                                if (!copyItem.text.isBlank())
                                                    result.add(Division(MyApp.instance.color(R.color.colorWindowBg),
                                                            MyApp.instance.dimen(R.dimen.dimen_14), false))
                                            }
                                        }
                                    } else if (copyItem is AttachmentImage ||
                                            copyItem is AttachmentFile ||
                                            copyItem is AttachmentVideo ||
                                            copyItem is AttachmentAudio) {
                                        // Text right after an attachment gets the same 12 gap that
                                        // attachments themselves get.
                                        result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_12), false))
                                    } else {
                                        // This branch covers a null predecessor and a TopicList
                                        // predecessor, which get the 14 gap.
                                        result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_14), false))
                                    }
                                }
                            }
                        }

                        is AttachmentImage,
                        is AttachmentFile,
                        is AttachmentVideo,
                        is AttachmentAudio -> {
                            // An attachment always gets 12 before it, whatever came before.
                            result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_12), false))
                        }
                        else -> {
                            // TopicList and any other non-text kind land here. The gap goes before
                            // the list's first ListItem.
                            result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_14), false))
                        }
                    }
                }

                when (item) {
                    is TopicList -> {
                        // A list becomes one ListItem per entry, keeping its index and listType,
                        // with an 8 spacer between entries but none before the first.
                        item.items.forEachIndexed { subIndex, _ ->
                            if (subIndex > 0)
                                result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_8), false))
                            result.add(ListItem(subIndex, item.items[subIndex], item.listType))
                        }
                    }
                    else -> {
                        // first item
                        if (index == 0 && item is TopicText) {
                            if (item.text.isNotEmpty()) {
                                result.add(item)
                            }
                        } else {
                            result.add(item)
                        }
                    }
                }
            }

            logD("lastDivision = $lastDivision")
            // Lets callers that add more rows after the content leave out the closing 6 spacer.
            if (lastDivision) {
                result.add(Division(MyApp.instance.color(R.color.colorWindowBg), MyApp.instance.dimen(R.dimen.dimen_6), false))
            }

            lastPosition = result.size
            return result
        }
    }

    private lateinit var adapter: MoreAdapter

    // The lookup runs once, on the first read, and the result is kept. A null found then, for
    // example before the view has a grandparent, stays null.
    private val selectView: SelectCoverView? by lazy {
        (parent?.parent as? ConstraintLayout)?.findViewById<SelectCoverView>(R.id.selectCover)
    }

    // Asked on every intercept event. A true result makes this view take the gesture.
    private var interceptTouchListener: ((MotionEvent?) -> Boolean)? = null

    // When true, requestDisallowInterceptTouchEvent always passes false up, so children cannot
    // stop interception.
    private var interceptLocked = false

    // Must be called before any show method; otherwise reading the lateinit adapter throws
    // UninitializedPropertyAccessException.
    fun bindAdapter(adapter: MoreAdapter, interceptLocked: Boolean = false) {
        this.interceptLocked = interceptLocked
        adapter.a(this)
        this.adapter = adapter
    }

    fun setOnInterceptTouchListener(l: (ev: MotionEvent?) -> Boolean) {
        interceptTouchListener = l
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // With no listener set, this behaves as a plain RecyclerView. A false from the listener
        // also falls back to the default decision.
        val b = interceptTouchListener?.invoke(e) ?: return super.onInterceptTouchEvent(e)
        return if (b) {
            true
        } else {
            super.onInterceptTouchEvent(e)
        }
    }

    // Does nothing if vip is null. Its attachment handling follows the same steps as showBody.
    fun showVipDetail(memberDetailResponse: VipDetail, coterie: Coterie) {
        val typeImageKeys = arrayListOf<String>()
        // String keys sort as text, so "10" comes before "2". The putAll calls run in the order
        // images, files, audios, videos, so a later kind overwrites a same-key entry from an
        // earlier one.
        val images = TreeMap<String, Any>()
        memberDetailResponse.vip?.attachments?.run {
            typeImageKeys.clear()
            typeImageKeys.addAll(this.allImages)
            // Images with a zero or negative size are left out. An entry whose key is not a number
            // is still added, but its position is not set.
            this.images?.filter { it.value.width > 0 && it.value.height > 0 }?.let { filtered ->
                filtered.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                        it.value.isSingle = this.allSize == 1
                        // Every image gets the same list instance, not its own copy.
                        it.value.imageKeys = typeImageKeys
                    }
                }
                images.putAll(filtered)
            }

            this.files?.let { files ->
                files.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                        it.value.isSingle = this.allSize == 1
                    }
                }
                images.putAll(files)
            }

            this.audios?.let { audios ->
                audios.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                    }
                }
                images.putAll(audios)
            }

            // Videos are filtered by size like images, but get no isSingle or key list.
            this.videos?.filter { it.value.width > 0 && it.value.height > 0 }?.let { filtered ->
                filtered.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                    }
                }
                images.putAll(filtered)
            }
        }

        memberDetailResponse.vip?.let {
            DraftManager.parse(Params(it.body, images, typeImageKeys)).run {
                // With the default flags, the rows open with a 10 spacer and close with a 6
                // spacer.
                DetailItemBuilder.buildItems(this).forEach {
                    if (it is AttachmentAudio) {
                        it.coterie = coterie
                        it.coverUrl = coterie.icon?.url
                    }
                    if (it is AttachmentVideo) {
                        it.editable = false
                    }
                    this@TopicDetailRecyclerView.adapter.b(it)
                }
            }
        }
    }

    fun showSubject(subject: Subject, spaceActivity: SpaceActivity, coterie: Coterie) {
        // The subject object itself is passed to the adapter before any of its content rows.
        adapter.b(subject)
        // Uses the stored coterie's preview flag, or false when the store has no coterie with that
        // identifier.
        subject.subjectAttachments?.isPreview(CoterieStore.getCoterie(coterie.identifier)?.isPreView
                ?: false)
        DraftManager.parse(Params(subject.subjectText,
                subject.attachmentsDetailList,
                subject.subjectAttachments?.allImages ?: arrayListOf()).also {
            it.setSubject(subject)
        }).run {
            // Passing the subject adds the 13 spacer and the title row before the 10 spacer and
            // the body.
            DetailItemBuilder.buildItems(this, subject).forEach {
                if (it is AttachmentAudio) {
                    it.coterie = coterie
                    it.spaceActivity = spaceActivity
                    it.coverUrl = coterie.icon?.url
                    it.floatAudioType = AttachmentAudio.FloatAudioType.SUBJECT
                }
                if (it is AttachmentVideo) {
                    it.editable = false
                }
                this@TopicDetailRecyclerView.adapter.b(it)
            }
        }

        viewScope(this).launch {
            // Waits 200 ms before the cover view gets the adapter's rows; showTopic calls it right
            // away.
            delay(200)
            selectView?.run {
                show(this@TopicDetailRecyclerView, this@TopicDetailRecyclerView.adapter.a(), coterie.identifier)
            }
        }
    }

    /**
     * lastDivision 是否需要底部间隔
     */
    fun showTopic(topic: Topic, coterie: Coterie, isTopicContent: Boolean = true, lastDivision: Boolean = true,
                  isPreView: Boolean? = null) {

        // An explicit isPreView wins, then the stored coterie's flag, then false.
        topic.attachments?.isPreview(isPreView ?: CoterieStore.getCoterie(coterie.identifier)?.isPreView ?: false)
        topic.run {
            if (!title.isNullOrEmpty()) {
                // The title row is added only for a non-empty title, before the parsed body.
                adapter.b(TopicTitle(this.title))
            }

            DraftManager.parse(Params(this.body,
                    this.attachmentsDetailList,
                    this.imagesList).also {
                // The vote is attached to the parse parameters, not added as a row here.
                it.vote = TopicVote(this, coterie.identifier)
            }).run {
                DetailItemBuilder.buildItems(this, null, isTopicContent, lastDivision).forEach {
                    if (it is AttachmentAudio) {
                        it.topicId = topic.id
                        it.coterie = coterie
                        // The author's avatar is the cover, with the coterie icon used when there
                        // is no avatar.
                        it.coverUrl = topic.author?.avatar?.url ?: coterie.icon?.url
                        // Example: a blank type gives DESC, the check-in note type gives NOTE, and
                        // every other type gives DETAIL.
                        it.floatAudioType = when {
                            topic.type.isBlank() -> AttachmentAudio.FloatAudioType.DESC
                            topic.type == TopicType.CHECK_IN_NOTE.type -> AttachmentAudio.FloatAudioType.NOTE

                            else -> AttachmentAudio.FloatAudioType.DETAIL
                        }
                    }
                    if (it is AttachmentVideo) {
                        it.editable = false
                    }
                    this@TopicDetailRecyclerView.adapter.b(it)
                }
            }
        }

        selectView?.run {
            show(this@TopicDetailRecyclerView, this@TopicDetailRecyclerView.adapter.a(), coterie.identifier)
        }
    }

    // A null att gives an empty map and key list, so the body is parsed with no attachments.
    fun showBody(coterie: Coterie, body: String, att: Att?) {
        val typeImageKeys = arrayListOf<String>()
        val images = TreeMap<String, Any>()
        if (att != null) {
            typeImageKeys.clear()
            typeImageKeys.addAll(att.allImages)
            att.images?.filter { it.value.width > 0 && it.value.height > 0 }?.let { filtered ->
                filtered.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                        it.value.isSingle = att.allSize == 1
                        it.value.imageKeys = typeImageKeys
                    }
                }
                images.putAll(filtered)
            }

            att.files?.let { files ->
                files.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                        it.value.isSingle = att.allSize == 1
                    }
                }
                images.putAll(files)
            }

            att.audios?.let { audios ->
                audios.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                    }
                }
                images.putAll(audios)
            }

            att.videos?.filter { it.value.width > 0 && it.value.height > 0 }?.let { filtered ->
                filtered.forEach {
                    it.key.toIntOrNull()?.let { position ->
                        it.value.position = position
                    }
                }
                images.putAll(filtered)
            }
        }
        DraftManager.parse(Params(body, images, typeImageKeys)).run {
            DetailItemBuilder.buildItems(this).forEach {
                if (it is AttachmentAudio) {
                    it.coterie = coterie
                    it.coverUrl = coterie.icon?.url
                }
                if (it is AttachmentVideo) {
                    it.editable = false
                }
                this@TopicDetailRecyclerView.adapter.b(it)
            }
        }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Example: with interceptLocked true, a child asking to disallow sends false, so this view
        // can still intercept a drag.
        super.requestDisallowInterceptTouchEvent(!interceptLocked && disallowIntercept)
    }
}
