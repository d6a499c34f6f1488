package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.text.Html
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView

/**
 * Puts a saved body back into the rich editor, the way the editors write it: text tags (p, h1, h2,
 * blockquote, li) and text outside tags (a body kept as plain text) as paragraphs,
 * `<attachment type="image" id="N"/>` as the attachment kept under key N,
 * `<linkcard href=…>title</linkcard>` as a link (a video link with data-type="video").
 * The body's labels are then selected in the editor's label bar.
 */
object RichTextParser {

    private val blocks = Regex(
        "<attachment[^>]*/>|<linkcard[^>]*>.*?</linkcard>|<(p|h1|h2|blockquote|li)\\b[^>]*>(.*?)</\\1>|<[^>]*>|[^<]*[^<\\s][^<]*",
        RegexOption.DOT_MATCHES_ALL
    )

    private fun attr(tag: String, name: String): String? =
        Regex("$name=\"([^\"]*)\"").find(tag)?.groupValues?.get(1)?.let { Html.fromHtml(it).toString() }

    /**
     * Fills [editor] with [html] and its [attachments]; [labels] (or else [label]) are selected.
     * A screen re-created from saved state has its blocks back already, so it is left as it is.
     */
    fun setupContents(
        activity: Activity, editor: KoalaRichEditorView, html: String?, attachments: Att?,
        labels: List<Label>?, label: Label?, restored: Boolean = false
    ) {
        if (restored) return
        editor.clearContent()
        blocks.findAll(html.orEmpty()).forEach { m ->
            val tag = m.value
            when {
                tag.startsWith("<attachment") -> {
                    val id = attr(tag, "id") ?: return@forEach
                    when (attr(tag, "type")) {
                        "image" -> attachments?.images?.get(id)?.let {
                            editor.insertImage(fileData(0, it.url, it.title).apply {
                                width = it.width
                                height = it.height
                                original_pic = it.original_pic
                            })
                        }
                        "video" -> attachments?.videos?.get(id)?.let {
                            editor.insertVideo(fileData(2, it.url, it.title).apply {
                                videoId = it.id
                                cover_url = it.cover
                                width = it.width
                                height = it.height
                                duration = it.duration
                            })
                        }
                        "audio" -> attachments?.audios?.get(id)?.let { editor.insertAudio(audioFileData(it)) }
                        "file" -> attachments?.files?.get(id)?.let {
                            editor.insertFile(fileData(1, it.url, it.filename).apply { fileSize = it.size })
                        }
                    }
                }
                tag.startsWith("<linkcard") -> {
                    val link = LinkData(
                        url = attr(tag, "href"),
                        title = Html.fromHtml(tag.substringAfter('>').substringBeforeLast("</linkcard>")).toString(),
                        cover = attr(tag, "data-image"),
                        descri = attr(tag, "data-desc")
                    )
                    if (attr(tag, "data-type") == "video") editor.insertVideoLink(link) else editor.insertLink(link)
                }
                tag.startsWith("<") && m.groupValues[1].isEmpty() -> Unit
                else -> appendText(editor, Html.fromHtml(m.groupValues[2].ifEmpty { m.value }).toString())
            }
        }
        (activity as? AbsEditorActivity)?.setSelectedLabels(labels ?: listOfNotNull(label))
    }

    /** The text goes on a line of its own at the end of the last paragraph. */
    private fun appendText(editor: KoalaRichEditorView, text: String) {
        val edit = editor.allViews.lastOrNull() as? KoalaEditTextView ?: return
        if (edit.text.isNullOrEmpty()) edit.setText(text) else edit.append("\n" + text)
    }

    fun audioFileData(audio: AttachmentAudio) = fileData(3, audio.url ?: audio.path, audio.fileName ?: audio.title).apply {
        duration = audio.duration
        fileSize = audio.size
    }

    private fun fileData(type: Int, url: String?, name: String?) = FileData().also {
        it.type = type
        it.fileUrl = url
        it.fileName = name.orEmpty()
        it.title = name.orEmpty()
    }

    fun setContent(activity: Activity, editor: KoalaRichEditorView, html: String?, attachments: Att?, labels: List<Label>?, label: Label?) =
        setupContents(activity, editor, html, attachments, labels, label)

    fun parse(activity: Activity, editor: KoalaRichEditorView, html: String?, attachments: Att?, labels: List<Label>?, label: Label?) =
        setupContents(activity, editor, html, attachments, labels, label)

    fun insert(activity: Activity, editor: KoalaRichEditorView, html: String?, attachments: Att?, labels: List<Label>?, label: Label?) =
        setupContents(activity, editor, html, attachments, labels, label)

    fun showDraft(activity: Activity, editor: KoalaRichEditorView, html: String?, attachments: Att?, labels: List<Label>?, label: Label?) =
        setupContents(activity, editor, html, attachments, labels, label)

    /** A published topic back in the editor, with its labels selected. */
    fun setupCoterieTopic(activity: Activity, editor: KoalaRichEditorView, topic: Topic, label: Label?, restored: Boolean = false) =
        setupContents(activity, editor, topic.body, topic.attachments, topic.labels, label, restored)

    fun showTopic(activity: Activity, editor: KoalaRichEditorView, topic: Topic) = setupCoterieTopic(activity, editor, topic, null)

    /** The attachments of an event or subject, keyed by their place in the body. */
    fun parseAttachments(attachments: UploadAttachmentObject.Companion.Att?): Att? = attachments?.toMap()

    fun parseAttachments(attachments: Att?): Att? = attachments
}
