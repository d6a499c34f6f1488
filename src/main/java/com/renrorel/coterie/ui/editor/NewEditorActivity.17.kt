package com.renrorel.coterie.ui.editor

import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.titleFromUrl
import com.renrorel.coterie.extension.toLinkTitle
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.CardUtils
import com.renrorel.coterie.ui.editor.main.EditorView
import com.renrorel.coterie.ui.editor.main.KoalaAudioView
import com.renrorel.coterie.ui.editor.main.KoalaCardView
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaFileView
import com.renrorel.coterie.ui.editor.main.KoalaGoodsView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaSliderView
import com.renrorel.coterie.ui.editor.main.KoalaVideoView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.ui.home.coterie.area.PartitionEvent
import com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Serializer
import kotlinx.android.synthetic.main.activity_new_editor.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.kodein.di.KodeinAware

class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.Callback1,
    KoalaRichEditorView.EditorCallbacks.Callback2,
    KoalaRichEditorView.EditorCallbacks.Callback3,
    KoalaRichEditorView.EditorCallbacks.Callback4,
    KoalaRichEditorView.EditorCallbacks.Callback5,
    KoalaRichEditorView.EditorCallbacks.Callback6,
    KoalaRichEditorView.EditorCallbacks.Callback7,
    KoalaRichEditorView.EditorCallbacks.Callback8, KodeinAware {
    private lateinit var mEditorOptionImpl: EditorOptions
    private var hasPendingChanges: Boolean = false
    private var startPosition = -1
    private var endPosition = -1
    private val linkDialog by lazy { LinkDialog() }

    /**
     * Builds the post body from the editor's views in order. tempListType tracks the open list (0
     * none, 1 ol, 2 ul), so consecutive list paragraphs share one list. For example, ordered "a",
     * ordered "b", then plain "c" gives <ol><li>a</li><li>b</li></ol><p class="left-text">c</p>.
     */
    private fun buildContentHtml(): String {
        val views = editor.allViews
        val html = StringBuilder()
        // list标识 1为有序列表，2为无序列表
        var tempListType = 0
        // Every block that isn't a list item closes the open list before writing itself. A view
        // that writes nothing leaves the list open.
        views.forEachIndexed { index, view ->
            if (view is KoalaCardView) {
                // 结束列表
                if (tempListType == 1) {
                    html.append("</ol>")
                } else if (tempListType == 2) {
                    html.append("</ul>")
                }
                tempListType = 0
                appendCardHtml(view, html)

            } else if (view is KoalaEditTextView) {
                // One view can hold several paragraphs. The view's own quote, heading and list
                // settings apply to each of them, checked in that order.
                view.paragraphs().forEachIndexed { _, it ->
                    when {
                        view.isQuote() -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            html.append("<blockquote>")
                            // Newlines are dropped so the quoted paragraph stays on one line
                            // inside its blockquote.
                            html.append(it.replace("\n", ""))
                            html.append("</blockquote>")
                        }
                        view.headingType() == 1 -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            if (view.gravity == Gravity.CENTER) {
                                html.append("<h1 class=\"center-text\">")
                            } else html.append("<h1 class=\"left-text\">")
                            html.append(it)
                            html.append("</h1>")
                        }
                        view.headingType() == 2 -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            if (view.gravity == Gravity.CENTER) {
                                html.append("<h2 class=\"center-text\">")
                            } else html.append("<h2 class=\"left-text\">")
                            html.append(it)
                            html.append("</h2>")
                        }
                        // Switching straight from one list kind to the other closes the old list
                        // before opening the new one.
                        view.listType() == 1 -> {
                            if (tempListType == 0) {
                                // 开始列表
                                html.append("<ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                                // 开始列表
                                html.append("<ol>")
                            }
                            tempListType = 1
                            html.append("<li>")
                            html.append(it)
                            html.append("</li>")
                        }
                        view.listType() == 2 -> {
                            if (tempListType == 0) {
                                // 开始列表
                                html.append("<ul>")
                            } else if (tempListType == 1) {
                                html.append("</ol>")
                                // 开始列表
                                html.append("<ul>")
                            }
                            tempListType = 2
                            html.append("<li>")
                            html.append(it)
                            html.append("</li>")
                        }
                        else -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            if (view.gravity == Gravity.CENTER) {
                                html.append("<p class=\"center-text\">")
                            } else html.append("<p class=\"left-text\">")
                            html.append(it)
                            html.append("</p>")
                        }
                    }
                    // This only applies to the last view. It runs after each of its paragraphs, so
                    // the body ends with no list open.
                    if (index == views.size - 1) {
                        // 结束列表
                        if (tempListType == 1) {
                            html.append("</ol>")
                        } else if (tempListType == 2) {
                            html.append("</ul>")
                        }
                        tempListType = 0
                    }
                }


            } else if (view is KoalaImageView) {
                // Without fileData nothing is written, so any open list stays open across this
                // view.
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    // The id is this file's position in getFileItems(), so attachments are matched
                    // by index. The order of that list has to stay in step with the ids written
                    // here.
                    val id = "id=\"${getFileItems().indexOf(it)}\""
                    html.append("type=\"image\" $id")
                    html.append("/>")
                }
            } else if (view is KoalaVideoView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    val id = "id=\"${getFileItems().indexOf(it)}\""
                    html.append("type=\"video\" $id")
                    html.append("/>")
                }

            } else if (view is KoalaAudioView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    val id = "id=\"${getFileItems().indexOf(it)}\""
                    html.append("type=\"audio\" $id")
                    html.append("/>")
                }

            } else if (view is KoalaSliderView) {
                // sliders are not written into the content
            } else if (view is KoalaFileView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    val id = "id=\"${getFileItems().indexOf(it)}\""
                    html.append("type=\"file\" $id")
                    html.append("/>")
                }
            } else if (view is KoalaLinkView) {
                if (view.hasLinkData()) {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<linkcard ")
                    // data-index is the view's position in the editor, not a file index. Every
                    // text value is HTML-encoded before it goes into an attribute.
                    html.append("href=\"${htmlText(view.linkData.url)}\" data-index=\"$index\" data-image=\"${htmlText(view.linkData.image
                        ?: "")}\" data-desc=\"${htmlText(view.linkData.desc
                        ?: "")}\" ")
                    html.append(">")
                    // An empty title falls back to a title made from the url, and so does a null
                    // result from toLinkTitle.
                    val title = if (view.linkData.title.isNullOrEmpty()) {
                        titleFromUrl(view.linkData.url)
                    } else {
                        toLinkTitle(view.linkData.title ?: "") ?: titleFromUrl(view.linkData.url)
                    }
                    html.append(htmlText(title))
                    html.append("</linkcard>")
                }
            } else if (view is KoalaHtmlVideoView) {
                // Same markup as the link card, with data-type="video" added.
                if (view.hasLinkData()) {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<linkcard ")
                    html.append("href=\"${htmlText(view.linkData.url)}\" data-index=\"$index\" data-image=\"${htmlText(view.linkData.image
                        ?: "")}\" data-desc=\"${htmlText(view.linkData.desc
                        ?: "")}\" data-type=\"video\"")
                    html.append(">")
                    val title = if (view.linkData.title.isNullOrEmpty()) {
                        titleFromUrl(view.linkData.url)
                    } else {
                        toLinkTitle(view.linkData.title ?: "") ?: titleFromUrl(view.linkData.url)
                    }
                    html.append(htmlText(title))
                    html.append("</linkcard>")
                }
            } else if (view is KoalaVoteView) {
                // 结束列表
                if (tempListType == 1) {
                    html.append("</ol>")
                } else if (tempListType == 2) {
                    html.append("</ul>")
                }
                tempListType = 0
                // Only the vote's id is written; the vote content itself is not included.
                html.append("<vote>${view.mData.id}</vote>")
            } else if (view is KoalaGoodsView) {
                // 结束列表
                if (tempListType == 1) {
                    html.append("</ol>")
                } else if (tempListType == 2) {
                    html.append("</ul>")
                }
                tempListType = 0
                // The serialized data goes into an unquoted attribute. Spaces become &nbsp; so the
                // value is not cut off at the first space.
                html.append("<goods data=${Serializer.Default.serialize(view.mData).replace(" ","&nbsp;")}></goods>")
            }

        }
        // The finished body is logged in full.
        LogUtils.log(html.toString())
        return html.toString()
    }

    /**
     * Returns null for null input. StringBuilder.append writes a null String as the text "null",
     * so a null card field shows up that way in the output.
     */
    private fun htmlText(value: String?): String? = value?.let { TextUtils.htmlEncode(it) }

    private fun appendCardHtml(view: KoalaCardView, html: StringBuilder): StringBuilder {
        // A card with no data adds nothing and hands back the builder unchanged.
        val data = view.getData() ?: return html
        html.append(" <a href=\"")
        html.append(htmlText(data.url))
        html.append("\"")
        html.append(">")
        val type = CardUtils.fromCardType(data.type)
        // Article, link, page and any unknown type all use the link-card style. Only music and
        // video get their own class.
        when {
            type == EditorView.CardType.typeArticle() ||
                type == EditorView.CardType.typeLink() ||
                type == EditorView.CardType.typePage() -> html.append(" <div  class=\"msp-card link-card\" ")
            type == EditorView.CardType.typeMusic() -> html.append(" <div  class=\"msp-card music-card\" ")
            type == EditorView.CardType.typeVideo() -> html.append(" <div  class=\"msp-card video-card\" ")
            else -> html.append(" <div  class=\"msp-card link-card\" ")
        }

        html.append("src=\" ")
        html.append(htmlText(data.url))
        html.append("\"")
        html.append(">")
        html.append("<div class=\"card-main\"><div class=\"card-title\">")
        html.append(htmlText(data.title))
        html.append("</div>")
        html.append("<div class=\"card-intro\">")
        html.append(htmlText(data.intro))
        html.append("</div>")
        html.append("<div class=\"card-extra-info\">")
        // The icon img is written only when imageUrl gives a non-empty url for iconKey.
        if (!TextUtils.isEmpty(CardUtils.imageUrl(data.iconKey))) {
            html.append("<img src=\"")
            html.append(htmlText(CardUtils.imageUrl(data.iconKey)))
            html.append("\"/>")
        }
        html.append("<span >")
        html.append(htmlText(data.sourceName))
        html.append("</span>")
        html.append("</div></div>")
        html.append("<div class=\"card-thumbnail\"><img src=\"")
        // An empty thumbnail falls back to the image url for "default", so the thumbnail img
        // always has a src.
        if (!TextUtils.isEmpty(data.thumbnail)) {
            html.append(htmlText(data.thumbnail))
        } else {
            html.append(htmlText(CardUtils.imageUrl("default")))
        }
        html.append("\"></div>")
        html.append("</div>")
        html.append("</a>")
        return html
    }

    /**
     * Runs on the main thread because this code sets LiveData values directly, and LiveData's
     * value setter must be called on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun partitionEvent(event: PartitionEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} PartitionEvent $event")
        // This writes the partition whether or not the coterie below is found in CoterieStore.
        mEditorOptionImpl.partitionLiveData()?.value = event.partition

        //更新UserInfo中当前角色
        mEditorOptionImpl.coterieLiveData()?.value?.let { coterie ->
            coterie.identifier?.let { CoterieStore.getCoterie(it) }?.me?.let { me ->
                coterie.me = me
                // The role goes onto the `me` that was just copied from CoterieStore. If this ran
                // before the copy, the role would land on the old `me` and then be replaced.
                event.role?.let {
                    mEditorOptionImpl.coterieLiveData()?.value?.me?.role = it
                }
                // The same coterie object was changed in place above. Assigning it again makes
                // observers see the new `me` and role.
                mEditorOptionImpl.coterieLiveData()?.value = coterie
            }
        }
    }

    /**
     * Delivered on the main thread, since addAudio adds a view to the editor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioRecordFinishEvent(event: AudioRecordFinishEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioRecordFinishEvent $event")
        addAudio(event.audio)
    }

}
