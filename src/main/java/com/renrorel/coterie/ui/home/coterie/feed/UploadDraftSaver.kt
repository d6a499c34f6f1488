/*
 * Turns a pending upload topic into a saved draft. It parses the upload's JSON file list and tags,
 * then sorts each file by type into an attachment object keyed by its list position. It copies the
 * text fields and the fragment's coterie id onto a new DraftTopic. Finally it saves the draft and
 * deletes the upload through the fragment's topic editor repository. It runs as the success
 * consumer of the upload-topic Single in UploadMenuItemListener.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.google.gson.Gson
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.Config
import io.reactivex.functions.Consumer

class UploadDraftSaver(private val menu: UploadMenuItemListener) : Consumer<UploadTopic> {
  override fun accept(topic: UploadTopic) {
    saveUploadAsDraft(topic)
  }

  fun saveUploadAsDraft(topic: UploadTopic) {
    val fragment = menu.itemClick.fragment
    val draft = DraftTopic()
    // Gson needs the token's Type because List<FileData> loses its element type at runtime.
    val fileList = Gson().fromJson<List<FileData>>(topic.fileList, FileDataListToken().type)
    val tag = Gson().fromJson<List<Label>>(topic.tags, LabelListToken().type)
    val attachment = Att()
    // Keys are the file's index in the whole list, so all kinds share one numbering; for example,
    // [image, video, image] gives images {"0","2"} and videos {"1"}.
    for (index in 0 until fileList.size) {
      val fileData = fileList[index]
      // Type 0 goes to images, 2 to videos, 3 to audios, and every other value, such as 1, goes to
      // files.
      if (fileData.type == 0) {
        // Maps are created only on first use, so a kind with no files stays null in the serialized
        // attachment.
        if (attachment.images == null) {
          attachment.images = mutableMapOf()
        }
        attachment.images?.put(index.toString(), AttachmentImage(index, fileData))
      } else if (fileData.type == 2) {
        if (attachment.videos == null) {
          attachment.videos = mutableMapOf()
        }
        attachment.videos?.put(index.toString(), AttachmentVideo(index, fileData))
      } else if (fileData.type == 3) {
        if (attachment.audios == null) {
          attachment.audios = mutableMapOf()
        }
        attachment.audios?.put(index.toString(), AttachmentAudio(index, fileData))
      } else {
        if (attachment.files == null) {
          attachment.files = mutableMapOf()
        }
        attachment.files?.put(index.toString(), AttachmentFile(index, fileData))
      }
    }
    draft.content = topic.content
    draft.groupId = fragment.coterieId()
    draft.topicId = topic.topicId
    // Tags are parsed and then re-serialized with the shared Config.GSON instance rather than
    // copied as a raw string.
    draft.tags = Config.GSON.toJson(tag)
    draft.attachments = Config.GSON.toJson(attachment)
    draft.vote = topic.vote
    draft.title = topic.title
    // If the lookup emits a draft for this coterie, its id is copied onto the new draft, and
    // lookup errors are swallowed.
    val disposable = fragment.mTopicEditorRepository
        .findDraftTopic(fragment.coterieId())
        .subscribe(DraftIdCopier(draft), NoOpErrorHandler)
    RequestHelper.bindLifecycle(disposable, fragment)
    fragment.mTopicEditorRepository.saveDraftTopic(draft)
    // The upload is deleted only after saveDraftTopic returns, so a save that throws leaves the
    // upload in place.
    fragment.mTopicEditorRepository.deleteUploadTopic(topic)
  }
}
