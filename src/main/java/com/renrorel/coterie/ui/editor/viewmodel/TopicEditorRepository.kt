/*
 * Wraps the topic editor database's DAO for upload-topic records, topic drafts and punch-note
 * drafts, loads a topic over the network, and turns chat messages into a quoting draft topic.
 * loadTopic and loadDraftNote push their results into the LiveData fields, which view models read
 * by reference. The other DAO methods either return the DAO's Single for the caller to subscribe
 * to or run on the calling thread. buildQuoteDraftTopic first groups consecutive messages by
 * message type. It then writes HTML paragraphs with speaker headers and image attachment tags, and
 * stores the collected images as JSON in the draft's attachments.
 */
package com.renrorel.coterie.ui.editor.viewmodel

import android.text.TextUtils
import android.util.SparseArray

import androidx.lifecycle.MutableLiveData

import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.extension.formatTime
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.errorHandler
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.network.schedulers
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.TopicEditorDatabase
import com.renrorel.coterie.utils.Config

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Single as z

class TopicEditorRepository {

    /**
     * Every method here reaches storage through this instance's topicEditorDao().
     */
    private val topicEditorDb = TopicEditorDatabase.getInstance()

    /**
     * Only loadTopic sets this. Each view model builds its own repository, so each sees a separate
     * LiveData.
     */
    val topicLive = MutableLiveData<Topic>()
    val draftTopicLive = MutableLiveData<DraftTopic>()
    /**
     * Set by loadDraftNote on the main thread.
     */
    val draftNoteLive = MutableLiveData<DraftNote>()

    /**
     * 加载原话题
     *
     * @param identifier     小组ID
     * @param topicID        话题ID
     */
    fun loadTopic(
        identifier: String,
        topicID: String,
        refresh: Boolean,
        forceRefresh: Boolean
    ): Disposable {
        // The third argument is always true. Failures reach an empty error callback, so topicLive
        // keeps its previous value. The caller can dispose the returned subscription.
        return TopicRequest.getTopics(identifier, topicID, true)
            .compose(schedulers())
            .compose(errorHandler(identifier))
            .subscribe(
                {
                    topicLive.value = it
                },
                {
                }
            )
    }

    /**
     * 创建之前需要获取保存的话题的信息
     */
    fun getUploadTopic(groupId: String): z<UploadTopic> {
        // No scheduler is applied, so the subscriber decides which threads the query runs on.
        return topicEditorDb.topicEditorDao().getUploadTopic(groupId)
    }

    fun saveUploadTopic(uploadTopic: UploadTopic) {
        // The insert runs synchronously on the calling thread, as do the other plain DAO writes
        // and deletes here.
        topicEditorDb.topicEditorDao().insertUploadTopic(uploadTopic)
    }

    fun deleteUploadTopic(uploadTopic: UploadTopic) {
        // Only groupId reaches the DAO; the argument's other fields play no part in the delete.
        topicEditorDb.topicEditorDao().deleteUploadTopic(uploadTopic.groupId)
    }

    /**
     * 保存话题草稿
     */
    fun saveDraftTopic(draftTopic: DraftTopic) {
        topicEditorDb.topicEditorDao().insertDraftTopic(draftTopic)
    }

    /**
     * 查询小组的草稿
     */
    fun findDraftTopic(groupId: String): z<DraftTopic> {
        return topicEditorDb.topicEditorDao().findDraftTopic(groupId)
    }

    /**
     * 查询小组的主题草稿
     */
    fun findDraftTopicByGroup(groupId: String): z<DraftTopic> {
        // This makes the same DAO call as findDraftTopic with the same argument.
        return topicEditorDb.topicEditorDao().findDraftTopic(groupId)
    }

    /**
     * 删除话题草稿
     */
    fun deleteDraftTopic(draftTopic: DraftTopic) {
        topicEditorDb.topicEditorDao().deleteDraftTopic(draftTopic.groupId)
    }

    /**
     * 移除草稿
     */
    fun removeDraftTopic(draftTopic: DraftTopic) {
        // This makes the same call as deleteDraftTopic: the delete is keyed only by groupId.
        topicEditorDb.topicEditorDao().deleteDraftTopic(draftTopic.groupId)
    }

    /**
     * 查询手记草稿
     *
     * @param activityId
     * @return z<DraftNote>
     */
    fun findDraftNote(activityId: String): z<DraftNote> {
        return topicEditorDb.topicEditorDao().findDraftNote(activityId)
    }

    /**
     * 在话题页面显示手记的草稿
     *
     * @param activityId
     * @return Disposable
     */
    fun loadDraftNote(activityId: String): Disposable {
        // The query runs on the io scheduler and the result is posted on the main thread. Errors
        // are swallowed, leaving draftNoteLive unchanged.
        return topicEditorDb.topicEditorDao().findDraftNote(activityId)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { draftNoteLive.value = it },
                {
                }
            )
    }

    /**
     * 手记草稿保存
     *
     * @param draftNote
     */
    fun saveDraftNote(draftNote: DraftNote) {
        topicEditorDb.topicEditorDao().insertDraftNote(draftNote)
    }

    /**
     * 删除手记草稿
     *
     * @param draftNote
     */
    fun deleteDraftNote(draftNote: DraftNote) {
        // The delete is keyed by activityId alone.
        topicEditorDb.topicEditorDao().deleteDraftNote(draftNote.activityId)
    }

    fun deleteDraftNoteById(draftNote: String) {
        // The string goes straight to the same DAO delete that deleteDraftNote calls with an
        // activityId.
        topicEditorDb.topicEditorDao().deleteDraftNote(draftNote)
    }

    /** Stores a new punch note draft; the Single gives it back with the id it was stored under. */
    fun insertDraftNote(draftNote: DraftNote): z<DraftNote> =
        z.fromCallable { draftNote.apply { id = topicEditorDb.topicEditorDao().insertDraftNote(this).toInt() } }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())

    /**
     * The update runs lazily on the io scheduler when subscribed and emits the same object. Unlike
     * insertDraftNote, it leaves id unchanged.
     */
    fun updateDraftNote(draftNote: DraftNote): z<DraftNote> =
        z.fromCallable { draftNote.apply { topicEditorDb.topicEditorDao().updateDraftNote(this) } }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())

    /** The id of the punch's stored draft, on the caller's thread. */
    fun queryDraft(activityId: String?): z<Int> = topicEditorDb.topicEditorDao().findDraftNoteId(activityId)

    /**
     * A null activityId is passed to the DAO as is.
     */
    fun deleteDraft(activityId: String?) {
        topicEditorDb.topicEditorDao().deleteDraftNote(activityId)
    }

    /**
     * Builds an unsaved DraftTopic of type "1" for coterie.identifier whose content is HTML
     * quoting messageList. transferFilePath maps an image message's url to a local file; a missing
     * or empty path becomes a download-failed note instead of an attachment. The content always
     * starts with an empty left-text paragraph. When messageList is not empty, it ends with a line
     * naming the source.
     */
    fun buildQuoteDraftTopic(
        conversation: ViewConversation?,
        coterie: Coterie,
        messageList: List<BaseViewMessage>,
        transferFilePath: Map<String, String>
    ): DraftTopic {

        // 按消息类型把连续的消息分组
        val qqGroup: SparseArray<MutableList<BaseViewMessage>> = SparseArray()

        // Consecutive messages with equal message?.msgType share a group, and keys run 0, 1, 2… so
        // keyAt and valueAt follow message order. For example, text, text, image, text gives
        // 0:[text, text], 1:[image], 2:[text].
        messageList.forEach {
            if (qqGroup.size() == 0) {
                qqGroup.put(0, mutableListOf())
            }
            val temp = qqGroup[qqGroup.size() - 1]
            // temp is empty only for the first message, which is then added to the empty group 0.
            if (temp.isNotEmpty() && temp[0].message?.msgType != it.message?.msgType) {
                qqGroup.put(qqGroup.size(), mutableListOf(it))
                return@forEach
            }
            temp.add(it)
        }

        val stringBuilder = StringBuilder()
        val att = Att()

        // Holds the accountId of the last speaker header written, with "-1" meaning none. It
        // carries across groups, so text after images from the same speaker gets no new header.
        var current = "-1"
        // Counts stored images across all groups.
        var imgIndex = 0
        att.images = LinkedHashMap()
        stringBuilder.append("<p class=\"left-text\">")
        stringBuilder.append("</p>")
        for (index in 0 until qqGroup.size()) {
            qqGroup.keyAt(index)
            val list = qqGroup.valueAt(index)

            // The branch is chosen by the group's first message. A group starting with any other
            // type writes nothing.
            when (list[0]) {
                is ViewTextMessage -> {
                    list.forEachIndexed { itemIndex, baseViewMessage ->
                        val textMessage = baseViewMessage as ViewTextMessage
                        val user = baseViewMessage.user
                        val content = textMessage.content
                        val time = formatTime(baseViewMessage.timestamp)

                        // A new speaker opens a paragraph with the escaped name, a space, the
                        // formatted time and a <br>, and the message text follows in that same
                        // paragraph.
                        if (current != user?.accountId) {
                            stringBuilder.append("<p class=\"left-text\">")
                            stringBuilder.append(TextUtils.htmlEncode(user?.name ?: ""))
                            stringBuilder.append(" ")
                            stringBuilder.append(time)
                            stringBuilder.append("<br>")
                            // A null or empty accountId maps to "-1". That value never equals a
                            // null or empty accountId, so each such message gets its own header.
                            current = user?.accountId.let {
                                if (it.isNullOrEmpty()) {
                                    "-1"
                                } else {
                                    it
                                }
                            }
                        } else if (itemIndex == 0) {
                            // Same speaker as the last header, but at the start of a new text
                            // group: this reopens a paragraph without a header.
                            stringBuilder.append("<p class=\"left-text\">")
                        } else {
                            // Same speaker later in the group: the text continues in the open
                            // paragraph after a line break.
                            stringBuilder.append("<br>")
                        }

                        // The text is escaped before newlines become <br>, so the inserted tags
                        // themselves are not escaped.
                        val blockQuote = TextUtils.htmlEncode(content).replace("\n", "<br>")

                        stringBuilder.append("<b>")
                        stringBuilder.append(blockQuote)
                        stringBuilder.append("</b>")

                        // The paragraph is also closed when the next message's speaker differs, so
                        // a message with a null or empty accountId closes its own paragraph.
                        if (itemIndex == list.size - 1) {
                            stringBuilder.append("</p>")
                        } else if (current != list[itemIndex + 1].user?.accountId) {
                            stringBuilder.append("</p>")
                        }
                    }
                }
                is ViewImageMessage -> {

                    list.forEachIndexed { imageIndex, baseViewMessage ->
                        val imageMessage = baseViewMessage as ViewImageMessage
                        val user = baseViewMessage.user

                        // An image whose url has no entry in the map gets a null path and takes
                        // the download-failed branch.
                        val filePath = transferFilePath[imageMessage.url]
                        val time = formatTime(baseViewMessage.timestamp)
                        // Unlike the text branch, the image header is a closed paragraph of its
                        // own.
                        if (current != user?.accountId) {
                            stringBuilder.append("<p class=\"left-text\">")
                            stringBuilder.append(TextUtils.htmlEncode(user?.name ?: ""))
                            stringBuilder.append(" ")
                            stringBuilder.append(time)
                            stringBuilder.append("</p>")
                            current = user?.accountId.let {
                                if (it.isNullOrEmpty()) {
                                    "-1"
                                } else {
                                    it
                                }
                            }
                        }
                        if (filePath.isNullOrEmpty()) {
                            stringBuilder.append("<p class=\"left-text\">")
                            stringBuilder.append("<b>")
                            stringBuilder.append("（图片下载失败）")
                            stringBuilder.append("</b>")
                            stringBuilder.append("</p>")
                        } else {
                            // images was set to a LinkedHashMap above, so this block always runs.
                            // Keys keep insertion order.
                            att.images?.let {
                                // When toFileData returns null, the image leaves neither a tag nor
                                // a failure note.
                                val fileData = EditorFileUtils.toFileData(filePath, "1")
                                if (fileData != null) {
                                    stringBuilder.append("<attachment ")
                                    // imgIndex advances only when an image is stored, so ids run
                                    // 0, 1, 2… across all image groups and double as att.images keys.
                                    stringBuilder.append("type=\"image\" id=\"$imgIndex\"")
                                    stringBuilder.append("/>")

                                    // it.size is read before the insert, so it equals imgIndex.
                                    // For example, the third stored image gets key "2" and
                                    // position 2.
                                    it[imgIndex.toString()] =
                                        AttachmentImage(
                                            it.size,
                                            fileData
                                        )

                                    imgIndex++
                                }
                            }
                        }

                        // The last image of a group is followed by a <br>.
                        if (imageIndex == list.size - 1) {
                            stringBuilder.append("<br>")
                        }
                    }
                }
            }
        }

        if (messageList.isNotEmpty()) {
            stringBuilder.append("<p class=\"left-text\">")
            // A C2C conversation is labelled as a chat. Otherwise the escaped conversation name is
            // used, or the coterie name when the conversation or its cName is null.
            if (conversation?.type == NimTeamExt.TeamType.C2C.get()) {
                stringBuilder.append("/ 引用自「聊天」")
            } else {
                stringBuilder.append("/ 引用自「${TextUtils.htmlEncode("${conversation?.cName ?: coterie.name}")}」")
            }
            stringBuilder.append("</p>")
        }

        val draftTopic = DraftTopic()
        draftTopic.content = stringBuilder.toString()
        draftTopic.groupId = coterie.identifier
        // Serializes att with its images map. That map is empty when no image was stored.
        draftTopic.attachments = Config.GSON.toJson(att)
        draftTopic.type = "1"

        return draftTopic
    }
}
