package com.renrorel.coterie.ui.editor

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.bindGrid
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.setVisible as setShown
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.extension.screenWidth as screenWidth
import org.kodein.di.KodeinAware

open class NewEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.Listeners.OnAudioClickListener,
    KoalaRichEditorView.Listeners.OnFileClickListener, KoalaRichEditorView.Listeners.OnEditorEventListener,
    KoalaRichEditorView.Listeners.OnHtmlVideoClickListener, KoalaRichEditorView.Listeners.OnImageClickListener,
    KoalaRichEditorView.Listeners.OnLinkClickListener, KoalaRichEditorView.Listeners.OnVideoClickListener,
    KoalaRichEditorView.Listeners.OnEditorStateListener, KodeinAware {

    /**
     * Must be assigned before any setup method runs; each one reads it, and reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mEditorOptionImpl: EditorOptions

    private fun setupFontMenu() {
        val editor = findViewById<KoalaRichEditorView>(ViewIds.editor)
        findViewById<AppCompatTextView>(ViewIds.tips).setVisible(false)
        findViewById<LinearLayout>(ViewIds.font_menu).setVisible(false)
        findViewById<LinearLayout>(ViewIds.font_icon_container).setVisible(false)
        findViewById<FrameLayout>(ViewIds.textCountLayout).setVisible(true)
        findViewById<LinearLayout>(ViewIds.video_contain).setShown(false)
        findViewById<LinearLayout>(ViewIds.file_container).setShown(false)
        findViewById<LinearLayout>(ViewIds.link_container).setShown(false)
        findViewById<LinearLayout>(ViewIds.more_container).setShown(false)
        findViewById<LinearLayout>(ViewIds.audio_contain).setShown(false)
        // The image entry is shown only when imageEnabled() is present and true. A missing option
        // hides it, just like an explicit false.
        findViewById<LinearLayout>(ViewIds.image_container).setShown(mEditorOptionImpl.imageEnabled()?.value ?: false)

        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.score_audio).background = drawableOf(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(this, R.drawable.svg_editor_link)

        // GONE frees the slot's layout space here. The choice variant uses INVISIBLE, which keeps
        // the space.
        findViewById<LinearLayout>(ViewIds.more_container).visibility = View.GONE

        findViewById<View>(ViewIds.menu_cover).setOnClickListener(menuCoverClickListener)

        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontIconClickListener)

        // Moves the font menu one full screen width to the right, so it starts outside the visible
        // area. This is repeated in every setup variant.
        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this)

        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageClickListener)

        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoClickListener)

        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClickListener)

        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(moreClickListener)

        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(h1ClickListener)

        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(h2ClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(gravityClickListener)

        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(blockQuoteClickListener)

        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        // Watchers are attached before setContent, so any change callbacks raised while loading
        // content reach them.
        editor.setOnEditTextChangedListener(textWatcher)
        editor.setOnNewContentListener(keyboardListener)

        // This variant opens the editor as not editable; the other setups leave editability
        // unchanged here.
        editor.setEditable(false)
        editor.setOnImageClickListener(this@NewEditorActivity)
        editor.setOnVideoClickListener(this@NewEditorActivity)
        editor.setOnAudioClickListener(this@NewEditorActivity)
        editor.setOnFileClickListener(this@NewEditorActivity)
        editor.setOnLinkClickListener(this@NewEditorActivity)

        // No content option loads an empty document rather than failing.
        editor.setContent(mEditorOptionImpl.content()?.value ?: "")

        // Skipped silently when the editor has no recently focused field.
        editor.recentFocusEdit?.setActive(true)

        // Without a maxTextCount option the shown limit is 8000, formatted into the max_x string.
        findViewById<AppCompatTextView>(ViewIds.editorMaxTextCount).text = String.format(stringOf(this@NewEditorActivity, R.string.max_x), mEditorOptionImpl.maxTextCount()?.value ?: 8000)
    }

    private fun setupMoreMenu() {
        // Four-column grid whose item count depends on the coterie rules below.
        findViewById<RecyclerView>(ViewIds.recycleMore).bindGrid(4, arrayListOf<RecycleGridItem>().apply {
            add(imageGrid)
            add(attachmentGrid.apply {
                // Attachments can be picked only when none is attached yet and no vote exists. For
                // example, one attachment already present, or a vote added, leaves the grid item
                // disabled.
                layoutParams.enabled = mEditorOptionImpl.attachment()?.value.isNullOrEmpty() && !hasVote()
            })
            // A missing coterie identifier looks up with "" instead. If the lookup yields null,
            // both checks fail and no vote item is added.
            CoterieStore.getCoterie(mEditorOptionImpl.coterie()?.value?.identifier ?: "").let {
                // The vote item is offered only to the coterie's lord or when the coterie has an
                // open mall; otherwise the grid holds two items.
                if (it?.me?.isLord == true || it?.isOpenMall == true) {
                    add(voteGrid)
                }
            }
        }, moreGridDecoration, moreGridClickListener)

        // The grid starts hidden whatever items it holds.
        findViewById<RecyclerView>(ViewIds.recycleMore).visibility = View.GONE

        findViewById<AppCompatImageView>(ViewIds.h1).setColorFilter(maxCount)
        findViewById<AppCompatImageView>(ViewIds.h2).setColorFilter(maxCount)
        findViewById<AppCompatImageView>(ViewIds.gravity).setColorFilter(maxCount)
        findViewById<AppCompatImageView>(ViewIds.bold).setColorFilter(maxCount)
        findViewById<AppCompatImageView>(ViewIds.block_quote).setColorFilter(maxCount)
        findViewById<AppCompatImageView>(ViewIds.paragraph).setColorFilter(maxCount)
        findViewById<AppCompatImageView>(ViewIds.font_menu_more_icon).setColorFilter(maxCount)
    }


    // 选择性内容编辑
    private fun setupSelectChoiceMenu() {
        val editor = findViewById<KoalaRichEditorView>(ViewIds.editor)
        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.audio).background = drawableOf(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(this, R.drawable.svg_editor_link)

        // INVISIBLE keeps the slot's width so the remaining icons do not shift.
        findViewById<LinearLayout>(ViewIds.more_container).visibility = View.INVISIBLE

        findViewById<View>(ViewIds.menu_cover).setOnClickListener(menuCoverClickListener)

        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontIconClickListener)

        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this)

        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageClickListener)

        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoClickListener)

        findViewById<LinearLayout>(ViewIds.audio_contain).setOnClickListener(audioClickListener)

        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClickListener)

        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(moreClickListener)

        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(h1ClickListener)

        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(h2ClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(gravityClickListener)

        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(blockQuoteClickListener)

        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        editor.setOnEditTextChangedListener(textWatcher)
        editor.setOnNewContentListener(keyboardListener)

        editor.setOnImageClickListener(this@NewEditorActivity)
        editor.setOnVideoClickListener(this@NewEditorActivity)
        editor.setOnAudioClickListener(this@NewEditorActivity)
        editor.setOnFileClickListener(this@NewEditorActivity)
        editor.setOnLinkClickListener(this@NewEditorActivity)
        // Only this variant routes HTML video clicks to the activity.
        editor.setOnHtmlVideoClickListener(this@NewEditorActivity)

        // The editor opens with a fixed string resource, not with the content from the options.
        editor.setContent(stringOf(this, R.string.select_choice))
    }

    // @人选择
    private fun setupAtMenu() {
        val editor = findViewById<KoalaRichEditorView>(ViewIds.editor)
        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.audio).background = drawableOf(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(this, R.drawable.svg_editor_link)

        // The "more" slot is reused as a mention button: its icon and label are replaced, and it
        // gets the mention listener.
        findViewById<AppCompatImageView>(ViewIds.font_menu_more_icon).setImageDrawable(drawableOf(this, R.drawable.svg_font_at))
        findViewById<AppCompatTextView>(ViewIds.font_menu_more_text).text = stringOf(this, R.string.mentioned)

        findViewById<View>(ViewIds.menu_cover).setOnClickListener(menuCoverClickListener)

        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontIconClickListener)

        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this)

        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageClickListener)

        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoClickListener)

        findViewById<LinearLayout>(ViewIds.audio_contain).setOnClickListener(audioClickListener)

        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClickListener)

        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        // Mention handling replaces the more-menu listener on this container.
        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(mentionClickListener)

        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(h1ClickListener)

        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(h2ClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(gravityClickListener)

        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(blockQuoteClickListener)

        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        editor.setOnEditTextChangedListener(textWatcher)
        editor.setOnNewContentListener(keyboardListener)

        editor.setOnImageClickListener(this@NewEditorActivity)
        editor.setOnVideoClickListener(this@NewEditorActivity)
        editor.setOnAudioClickListener(this@NewEditorActivity)
        editor.setOnFileClickListener(this@NewEditorActivity)
        editor.setOnLinkClickListener(this@NewEditorActivity)
        // Extension content may be null. Selection and focus callbacks are handed to the editor
        // along with it.
        editor.setExtContent(mEditorOptionImpl.extModel()?.value?.content, selectionListener, focusChangeListener)

        // Content is set after the extension content and comes from a fixed string resource.
        editor.setContent(stringOf(this, R.string.editor_punch_theme_hint))
    }
}
