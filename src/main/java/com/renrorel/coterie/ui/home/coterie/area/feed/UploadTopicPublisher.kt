/*
 * Turns a stored UploadTopic back into a DraftTopic. The JSON file list is parsed into FileData,
 * and each entry is filed into an Att map by its type. Tags are parsed and re-serialized, and
 * saveDraftTopic is called before deleteUploadTopic. The work runs on the io scheduler chosen in
 * UploadMenuItemClickListener, so these repository calls are issued from an io thread.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.ui.home.coterie.feed.DraftIdCopier as UploadTopicSaveSubscriber
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

class UploadTopicPublisher(val menu: UploadMenuItemClickListener) : Consumer<UploadTopic> {
    override fun accept(uploadTopic: UploadTopic) {
        menu.activity.run {
            // Logs the current thread name, which shows the io hop made upstream.
            LogUtils.log("queryUploadTopic", "onSuccess ${Thread.currentThread().name}")
            val draft = DraftTopic()
            // TypeToken keeps the generic element type, so Gson builds FileData objects rather
            // than maps.
            val fileDataList = Gson().fromJson<MutableList<FileData>>(
                uploadTopic.fileList,
                object : TypeToken<MutableList<FileData>>() {}.type
            )
            val tagListType = object : TypeToken<MutableList<String>>() {}.type
            val tag = Gson().fromJson<MutableList<String>>(uploadTopic.tags, tagListType)
            val attachment = Att().apply {
                // Map keys are the entry's position in the whole file list, not its position
                // within its type, so one map's keys can have gaps. For example, types 0, 3, 0
                // give images the keys "0" and "2" and audios the key "1".
                fileDataList.forEachIndexed { index, fileData ->

                    // 0: image, 2: video, 3: audio, anything else: file
                    when (fileData.type) {
                        // While the map is still null, the elvis branch creates it and then stores
                        // the same entry, so the first item of each type is kept. The unqualified
                        // apply runs on the Att receiver.
                        0 -> this.images?. apply {
                            this[index.toString()] = AttachmentImage(index, fileData)
                        }?: apply {
                            this.images = mutableMapOf()
                            this.images?.apply {
                                this[index.toString()] = AttachmentImage(index, fileData)
                            }
                        }
                        2 -> this.videos?.apply {
                            this[index.toString()] = AttachmentVideo(index, fileData)
                        }?: apply {
                            this.videos = mutableMapOf()
                            this.videos?.apply {
                                this[index.toString()] = AttachmentVideo(index, fileData)
                            }
                        }
                        3 -> this.audios?.apply {
                            this[index.toString()] = AttachmentAudio(index, fileData)
                        } ?: apply {
                            this.audios = mutableMapOf()
                            this.audios?.apply {
                                this[index.toString()] = AttachmentAudio(index, fileData)
                            }
                        }
                        else -> this.files?.apply {
                            this[index.toString()] = AttachmentFile(index, fileData)
                        }?: apply {
                            this.files = mutableMapOf()
                            this.files?.apply {
                                this[index.toString()] = AttachmentFile(index, fileData)
                            }
                        }
                    }
                }
            }
            draft.groupId = coterieId
            draft.content = uploadTopic.content
            draft.vote = uploadTopic.vote
            // Tags are parsed and then re-serialized with Config.GSON, so the draft stores the
            // same list in that serializer's format.
            draft.tags = Config.GSON.toJson(tag)
            draft.attachments = Config.GSON.toJson(attachment)
            // The result of findDraftTopic goes to UploadTopicSaveSubscriber with the new draft,
            // and its errors are ignored. This chain sets no scheduler of its own.
            mTopicEditorRepository.findDraftTopic(coterieId).subscribe(
                UploadTopicSaveSubscriber(draft), ErrorIgnoringConsumer
            ).bind(this)
            mTopicEditorRepository.saveDraftTopic(draft)
            mTopicEditorRepository.deleteUploadTopic(uploadTopic)
        }
    }
}
