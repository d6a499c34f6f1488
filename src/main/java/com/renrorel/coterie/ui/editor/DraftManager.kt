package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentBase
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.ListType
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.TopicDetail
import com.renrorel.coterie.model.TopicItems
import com.renrorel.coterie.model.TopicList
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.widget.card.TopicVote
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import android.app.Activity
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView

/** The tags of the editor's html beyond plain paragraphs. */
object DraftManager {
    /** A mention of a member: <mention id="userId">@name</mention>. */
    fun mentionTag(): String = "mention"

    /** A link: <a href="url">text</a>. */
    fun linkTag(): String = "a"

    /**
     * What [parse] reads: the editor's html [body], the attachments it names by key ("0", "1", ...)
     * and the image urls in key order, which every image gets for paging its preview.
     */
    class Params(val body: String?, val attachments: Map<String, Any>, val imageKeys: List<String>) {

        /** Attachments given as a list are keyed by their position. */
        constructor(body: String?, attachments: List<Any>, imageKeys: List<String>) :
            this(body, attachments.associateBy { ((it as? AttachmentBase)?.position ?: 0).toString() }, imageKeys)

        /** Shown where the body has its <vote>, or at the end when the topic has a vote the body doesn't place. */
        var vote: TopicVote? = null

        internal var ofSubject: Subject? = null
            private set

        /** The body is a subject's: its files open as the subject's. */
        fun setSubject(subject: Subject) {
            ofSubject = subject
        }
    }

    /**
     * The blocks of the body in order: paragraphs and headings as TopicText, lists as TopicList,
     * <attachment type id> as the attachment under that key, <linkcard> as a ParsedLink and <vote>
     * as the vote. Attachments the body doesn't place follow at the end, in key order.
     */
    fun parse(params: Params): TopicDetail {
        val items = ArrayList<Any?>()
        val placed = HashSet<String>()
        var votePlaced = false
        params.attachments.values.forEach { att ->
            if (att is AttachmentImage && att.imageKeys == null) att.imageKeys = params.imageKeys
            if (att is AttachmentFile) params.ofSubject?.let { att.subject = it }
        }
        val body = Jsoup.parseBodyFragment(params.body.orEmpty()).body()
        for (node in body.childNodes()) {
            if (node is TextNode) {
                node.wholeText.split('\n').filter { it.isNotBlank() }.forEach { items.add(TopicText(it.trim(), TextType.P)) }
                continue
            }
            val element = node as? Element ?: continue
            val center = element.hasClass("center-text")
            when (element.tagName()) {
                "p", "div" -> items.add(TopicText(element.html(), TextType.P, center))
                "h1" -> items.add(TopicText(element.html(), TextType.H1, center))
                "h2" -> items.add(TopicText(element.html(), TextType.H2, center))
                "blockquote" -> items.add(TopicText(element.html(), TextType.QUOTE, center))
                "ol", "ul" -> items.add(TopicList(element.children().filter { it.tagName() == "li" }.map { it.html() },
                    if (element.tagName() == "ol") ListType.OL else ListType.UL))
                "attachment" -> {
                    val key = element.attr("id")
                    params.attachments[key]?.let {
                        placed.add(key)
                        items.add(it)
                    }
                }
                "linkcard" -> items.add(ParsedLink(element.attr("href")).apply {
                    title = element.text()
                    desc = element.attr("data-desc").ifEmpty { null }
                    image_url = element.attr("data-image").ifEmpty { null }
                    dataType = element.attr("data-type").ifEmpty { null }
                })
                "vote" -> params.vote?.let {
                    votePlaced = true
                    items.add(it)
                }
                else -> if (element.hasText()) items.add(TopicText(element.outerHtml(), TextType.P, center))
            }
        }
        params.attachments.entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }
            .filter { it.key !in placed }.forEach { items.add(it.value) }
        params.vote?.takeIf { !votePlaced && it.topic.vote != null }?.let { items.add(it) }
        return TopicDetail(TopicItems(items))
    }

    /** A saved draft back in the editor (see RichTextParser) with its votes after it; then [done] runs. */
    fun restoreDraft(
        activity: Activity, editor: KoalaRichEditorView, content: String?, attachments: Att?, tags: List<Label>?,
        label: Label?, restored: Boolean, votes: List<Vote>?, done: () -> Unit
    ) {
        RichTextParser.setupContents(activity, editor, content, attachments, tags, label, restored)
        if (!restored) votes?.forEach { editor.insertVote(it) }
        done()
    }


    /**
     * A day theme's body as its row shows it: the text of its paragraphs (line by line) first, then
     * the link card when the body has one.
     */
    fun parse(body: String): List<Any> {
        val items = parse(Params(body, emptyMap<String, Any>(), emptyList())).items
        val blocks = items.indices.mapNotNull { items[it] }
        val text = blocks.filterIsInstance<TopicText>().joinToString("\n") { it.text }
        return listOf<Any>(text) + blocks.filterIsInstance<ParsedLink>().take(1)
    }

    /** The attachments of a new body, keyed by their place in it as a saved body keeps them. */
    fun toAttachments(att: UploadAttachmentObject.Companion.Att?): Att? = att?.toMap()

    /** Called as an editor closes; drafts live in the database, so nothing is held here to drop. */
    fun clear() {}
}
