package com.renrorel.coterie.ui.editor

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.formatBanEnd
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.drawableOf as resSvgDrawable
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.info.EditorFactory
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.JsonUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_new_editor.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

class NewEditorActivity : AbsKeyBoardActivity(), KodeinAware {
    override val kodein: Kodein by kodein()

    private lateinit var mEditorOptionImpl: EditorOptions

    private fun dealRelativeOptionWithImpl(savedInstanceState: Bundle?){
        var isCreatedFromSavedInstanceState = false
        val editorType = savedInstanceState?.run {
            // A bundle without an editor type falls back to the topic editor.
            mEditorOptionImpl = EditorFactory.create(this@NewEditorActivity, getString(IntentKeys.editorType) ?: "TOPIC_EDITOR")
            mEditorOptionImpl.restoreSaveInstanceState(this)
            isCreatedFromSavedInstanceState = true
        }
        // When a bundle exists, the run block ends in an assignment, so editorType is Unit rather
        // than null. The flag is what actually stops the intent-based creation from replacing the
        // restored implementation.
        if (editorType == null && !isCreatedFromSavedInstanceState) {
            // If there is no intent data or no editorType query parameter, the topic editor is
            // used.
            mEditorOptionImpl = EditorFactory.create(this@NewEditorActivity, intent?.data?.getQueryParameter(IntentKeys.editorType) ?: "TOPIC_EDITOR")
        }
        // This runs on restore too, so the intent is applied over the restored state.
        mEditorOptionImpl.handleFromIntent(intent)

        mEditorOptionImpl.coterie()?.observe(this, Observer { coterie ->
            coterie?.identifier?.let { identifier ->
                CoterieStore.getCoterie(identifier)?.me?.let { me ->
                    me.ban_end_ts?.let { banEndTs ->
                        val dateStr = banEndTs.formatBanEnd()
                        // formatBanEnd reports a permanent ban as the literal "forever". Any other
                        // value is a date placed in the timed message.
                        if (dateStr == "forever") {
                            tips.text = this.resString(R.string.ban_user_forever)
                        } else {
                            tips.text = this.resources.getString(R.string.ban_user_time, dateStr)
                        }
                        banned = true
                    }
                    // The tip shows only while banned, with the warning tint. If the coterie
                    // identifier is null, the tip is not touched at all.
                    tips.visibility = if (banned) {
                        ViewCompat.setBackgroundTintList(tips, ColorStateList.valueOf(this.resColor(R.color.colorWarn)))
                        View.VISIBLE
                    } else View.GONE
                } ?: run {
                    // If the coterie detail or its member entry is missing, the tip is hidden.
                    tips.visibility = View.GONE
                }
            }
        })

        mEditorOptionImpl.isTopicEditor()?.observe(this, Observer { isTopicEditor ->
            if (isTopicEditor) {
                setupTopicEditor()
                this.initLabelList()
                setupCoterieFields()
                setupDraftFields()
                setupPartitionFields()
            }
            updateCounter()
        })

        mEditorOptionImpl.isNoteEditor()?.observe(this, Observer {
            if (it) {
                setupNoteMode()
                setupNoteFields()
                setupMoreFields()
            }
            updateCounter()
        })

        // Unlike the other modes, this one does not refresh the counter here; the spaceActivity
        // observer does it for punch editors.
        mEditorOptionImpl.isPunchEditor()?.observe(this, Observer { isPunchEditor ->
            if (isPunchEditor) {
                setupPunchMode()
                initLabelList()
                setupPunchFields()
                setupMoreFields()
            }
        })

        mEditorOptionImpl.isSubjectEditor()?.observe(this, Observer { isSubjectEditor ->
            if (isSubjectEditor) {
                setupSubjectMode()
                // This reads whatever ext model is held at this moment, which may be null.
                applyEditorModel(mEditorOptionImpl.typeEditorExtModel()?.value)
                setupTitleFields()
                setupMoreFields()
            }
            updateCounter()
        })

        mEditorOptionImpl.isIm2TopicEditor()?.observe(this, Observer { isIm2TopicEditor ->
            if (isIm2TopicEditor) {
                setupIm2Fields()
                this.initLabelList()
                setupCoterieFields()
                setupDraftFields()
                setupMoreFields()
            }
            updateCounter()
        })

        mEditorOptionImpl.sharedText()?.observe(this, Observer { text ->
            text?.apply {
                // Each line goes to setContent separately, so "a\nb" makes two calls.
                val texts = split("\n")
                texts.forEach {
                    editor.setContent(it)
                }
            }
        })

        mEditorOptionImpl.images()?.observe(this, Observer { imgs ->
            imgs?.apply {
                for (i in imgs) {
                    // Blank paths are skipped rather than added as images.
                    if (i.isEmpty()) continue
                    addImage(i)
                }
            }
        })

        mEditorOptionImpl.files()?.observe(this, Observer { fs ->
            fs?.apply {
                for (f in fs) {
                    if (f.isEmpty()) continue
                    addFile(f)
                }
            }
        })

        // An empty observer keeps this LiveData active; its value is read elsewhere through value.
        mEditorOptionImpl.label()?.observe(this, Observer { })

        mEditorOptionImpl.partition()?.observe(this, Observer { partition ->
            if (partition != null) {
                // The partition row exists only for topic and IM-to-topic editors.
                if (mEditorOptionImpl.isTopicEditor()?.value == true || mEditorOptionImpl.isIm2TopicEditor()?.value == true) {
                    editorTitlePartition.visibility = View.VISIBLE
                    // A name equal to the choice_area string means no area is chosen yet, so the
                    // unselected styling is used.
                    if (partition.name == this.resString(R.string.choice_area)) {
                        tvPlateText.setTextColor(this.resColor(R.color.colorContentText))
                        ivPlateIcon.background = this.resDrawable(R.drawable.ic_area_no_selected)
                    } else {
                        tvPlateText.setTextColor(this.resColor(R.color.color_87A0A9))
                        ivPlateIcon.background = this.resSvgDrawable(R.drawable.svg_area_has_selected)
                    }
                    tvPlateText.text = partition.name

                    // With a fixed partitionId the row shows no arrow and no click listener is set
                    // here.
                    if (mEditorOptionImpl.partitionId()?.value == null) {
                        ivAreaRightArrow.visibility = View.VISIBLE
                        editorTitlePartition.setOnClickListener {
                            // onFooterClick runs before the area list opens. A missing identifier
                            // is sent as "".
                            onFooterClick()
                            AreaListActivity.start(this, mEditorOptionImpl.coterie()?.value?.identifier
                                    ?: "", Permissions.create_topic.name)
                        }
                    } else {
                        ivAreaRightArrow.visibility = View.GONE
                    }
                } else {
                    editorTitlePartition.visibility = View.GONE
                }

                // The style resets to 0 when the partition has a real id, and also when there is
                // no partition at all.
                if (partition.id.isNotEmpty()) {
                    mEditorOptionImpl.selectStyle(0)
                }
            } else {
                editorTitlePartition.visibility = View.GONE
                mEditorOptionImpl.selectStyle(0)
            }
            updateCounter()

        })

        //标签列表
        mEditorOptionImpl.labels()?.observe(this, Observer {
            labelAdapter.c()
            val newlyLabel = CoterieStore.getCoterie(mEditorOptionImpl.coterie()?.value?.identifier
                    ?: "")
            // newlyLabel holds the coterie detail, not a label. The add entry appears when the
            // coterie is known, is not an open area and allows custom labels. It also appears when
            // the coterie is an open area and the selected partition's label allows custom labels.
            if (newlyLabel == null || newlyLabel.isOpenArea != false || mEditorOptionImpl.coterie()?.value?.allow_custom_label != true) {
                if (CoterieStore.getCoterie(mEditorOptionImpl.coterie()?.value?.identifier
                                ?: "")?.isOpenArea == true
                        && mEditorOptionImpl.partition()?.value?.label?.allow_custom_label == true) {
                    // The add entry is given the current item count as its position.
                    labelAdapter.b(AddLabelModel(labelAdapter.itemCount))
                }
            } else {
                labelAdapter.b(AddLabelModel(labelAdapter.itemCount))
            }
            // Incoming labels are inserted at index 0, ahead of any add entry appended above.
            if (it != null) labelAdapter.a(0, it)
            // The topic's own labels list is modified in place before being shown as the
            // selection.
            mEditorOptionImpl.topic()?.value?.labels?.apply {
                mEditorOptionImpl.label()?.value?.let { label ->
                    if (label.partition?.id == mEditorOptionImpl.partition()?.value?.id) {
                        val sameLabel = this.find {
                            // A duplicate must match on both id and name; the same id with another
                            // name counts as new.
                            it.id == label.id && it.name == label.name
                        }
                        // 标签最多五个，满了则移除最早的
                        if (sameLabel == null && this.size < 5) {
                            this.add(label)
                        } else if (sameLabel == null && this.size == 5) {
                            // For example, [A,B,C,D,E] plus F becomes [B,C,D,E,F]. A list already
                            // above five is left unchanged.
                            this.removeAt(0)
                            this.add(label)
                        }
                    }
                }
                this@NewEditorActivity.setSelectedLabels(this)
            } ?: run {
                mEditorOptionImpl.label()?.value?.let { label ->
                    if (label.partition?.id == mEditorOptionImpl.partition()?.value?.id) {
                        this@NewEditorActivity.setSelectedLabels(mutableListOf(label))
                    }
                }
            }

            mEditorOptionImpl.draftTopic()?.value?.apply {
                if (CoterieStore.getCoterie(mEditorOptionImpl.coterie()?.value?.identifier
                                ?: "")?.isOpenArea == true) return@Observer
                // Gson returns null for null tags, which sends the flow to the single-label
                // branch.
                val selectedLabel: MutableList<Label>? = JsonUtils.gson.fromJson(this.tags, object : TypeToken<MutableList<Label>>() {}.type)
                if (selectedLabel != null) {
                    mEditorOptionImpl.label()?.value?.let { label ->
                        var tem: Label? = null
                        selectedLabel.forEach {
                            if (it.id == label.id && it.name == label.name) {
                                tem = it
                                // return@forEach only moves on to the next element and does not
                                // stop the loop. That is enough, because tem only has to end up
                                // non-null.
                                return@forEach
                            }
                        }
                        if (tem == null) {
                            if (selectedLabel.size < 5) {
                                selectedLabel.add(label)
                            } else if (selectedLabel.size == 5) {
                                selectedLabel.removeAt(0)
                                selectedLabel.add(label)
                            }
                        }
                    }
                    this@NewEditorActivity.setSelectedLabels(selectedLabel)
                } else {
                    mEditorOptionImpl.label()?.value?.let { label ->
                        this@NewEditorActivity.setSelectedLabels(mutableListOf(label))
                    }
                }
            }


            mEditorOptionImpl.draftNote()?.value?.apply {
                // Draft labels apply only when the draft's partitionId equals the space
                // activity's. If both are null they count as equal and handling continues.
                if (this.partitionId != mEditorOptionImpl.spaceActivity()?.value?.partitionId) return@Observer
                val selectedLabel: MutableList<Label>? = JsonUtils.gson.fromJson(this.tags, object : TypeToken<MutableList<Label>>() {}.type)
                if (selectedLabel != null) {
                    mEditorOptionImpl.label()?.value?.let { label ->
                        var tem: Label? = null
                        selectedLabel.forEach {
                            if (it.id == label.id && it.name == label.name) {
                                tem = it
                                return@forEach
                            }
                        }
                        if (tem == null) {
                            if (selectedLabel.size < 5) {
                                selectedLabel.add(label)
                            } else if (selectedLabel.size == 5) {
                                selectedLabel.removeAt(0)
                                selectedLabel.add(label)
                            }
                        }
                    }
                    this@NewEditorActivity.setSelectedLabels(selectedLabel)
                } else {
                    mEditorOptionImpl.label()?.value?.let { label ->
                        this@NewEditorActivity.setSelectedLabels(mutableListOf(label))
                    }
                }
            }
        })

        //草稿数据
        mEditorOptionImpl.draftTopic()?.observe(this, Observer { data ->
            data ?: return@Observer
            // Passing the restore flag lets RichTextParser handle a rebuild after recreation
            // differently from a first load.
            val attachments: Att? = JsonUtils.gson.fromJson(data.attachments, object : TypeToken<Att>() {}.type)
            val label: MutableList<Label>? = JsonUtils.gson.fromJson(data.tags, object : TypeToken<MutableList<Label>>() {}.type)
            RichTextParser.setupContents(this@NewEditorActivity, editor, data.content, attachments, label,
                    mEditorOptionImpl.label()?.value, isCreatedFromSavedInstanceState)
        })

        mEditorOptionImpl.draftNote()?.observe(this, Observer { note ->
            note?.apply {
                val label: MutableList<Label>? = JsonUtils.gson.fromJson(this.tags, object : TypeToken<MutableList<Label>>() {}.type)
                val attachments: Att? = JsonUtils.gson.fromJson(this.attachments, object : TypeToken<Att>() {}.type)
                RichTextParser.setupContents(this@NewEditorActivity, editor, this.content, attachments, label,
                        mEditorOptionImpl.label()?.value, isCreatedFromSavedInstanceState)
            }
        })

        //圈子话题数据
        mEditorOptionImpl.topic()?.observe(this, Observer { coterieTopic ->
            coterieTopic?.apply {
                RichTextParser.setupCoterieTopic(this@NewEditorActivity, editor, this, null, isCreatedFromSavedInstanceState)
            }
            // The title is set, and the view scrolled to the top, only when the title is
            // non-empty.
            if (!coterieTopic?.title.isNullOrEmpty()) {
                editor.setEditorTitle(coterieTopic?.title ?: "")
                editor.scrollView.scrollToTop()
            }
        })

        //more
        mEditorOptionImpl.spaceActivity()?.observe(this, Observer { space ->

            val recycleView = this.recycleMore

            val adapter = recycleView.adapter
            // If the menu adapter is of another type, the menu is left untouched.
            val moreAdapter = if (adapter is com.werb.library.a) {
                adapter
            } else null
            moreAdapter?.let { multiAdapter ->

                val spaceIndex = multiAdapter.a().indexOfFirst {
                    it is RecycleGridItem && it.layoutParams.titleRes == R.string.editor_font_menu_more_5
                }

                if (spaceIndex > -1) {
                    val t = multiAdapter.a(spaceIndex)
                    if (t is RecycleGridItem) {
                        // The "more 5" icon turns to its disabled variant whenever a space
                        // activity is present.
                        t.layoutParams.drawableRes = if (space != null) R.drawable.svg_font_menu_more_5_disable else R.drawable.svg_font_menu_more_5
                        multiAdapter.b(spaceIndex, t)
                    }
                }
            }
            // The punch theme row is only ever shown here, never hidden.
            if (mEditorOptionImpl.isPunchEditor()?.value == true) {
                space?.apply {
                    if (this.punchTheme != null) {
                        editorTitlePunch.visibility = View.VISIBLE
                    }
                }
                updateCounter()
            }
        })

        // Returns -1 when the adapter is of another type or no item has the given title.
        val roleIndex: (id: Int) -> Int = { id ->
            val recycleView = this.recycleMore

            val adapter = recycleView.adapter

            val moreAdapter = if (adapter is com.werb.library.a) {
                adapter
            } else null

            moreAdapter?.let {
                it.a()?.indexOfFirst { item ->
                    item is RecycleGridItem && item.layoutParams.titleRes == id
                } ?: -1
            } ?: -1
        }

        mEditorOptionImpl.permissions()?.observe(this, Observer {
            val adapter = recycleMore.adapter as? com.werb.library.a

            adapter?.let { mh ->
                val spaceIndex = roleIndex.invoke(R.string.editor_font_menu_more_5)
                val vqIndex = roleIndex.invoke(R.string.editor_font_menu_more_8)

                if (it.permissions.contains(Permissions.create_daka.name)) {
                    if (spaceIndex < 0) {
                        // punchItem is inserted at position 1 when it is missing.
                        mh.a(1, punchItem)
                    }
                } else if (spaceIndex > 0) {
                    mh.b(spaceIndex)
                }

                if (it.permissions.contains(Permissions.mall_topic_create.name)) {
                    if (vqIndex < 0) {
                        mh.b(mallItem)
                    }
                } else {
                    if (vqIndex > 0) {
                        mh.b(vqIndex)
                    }
                }
            }
        })

        mEditorOptionImpl.typeEditorExtModel()?.observe(this, Observer { })

        mEditorOptionImpl.hint()?.observe(this, Observer {
            it?.let { hint -> editor.setHint(hint) }
        })

        mEditorOptionImpl.punchThemeEvent()?.observe(this, Observer { obj ->
            obj?.apply {
                RichTextParser.setupContents(this@NewEditorActivity, editor, this.content,
                        RichTextParser.parseAttachments(this.attachments), null, null, isCreatedFromSavedInstanceState)
            }
        })

        mEditorOptionImpl.subject()?.observe(this, Observer {
            if (it == null) return@Observer
            RichTextParser.setupContents(this@NewEditorActivity, editor, it.subjectText, it.subjectAttachments,
                    null, null, isCreatedFromSavedInstanceState)
        })

        mEditorOptionImpl.moreMenuVisible()?.observe(this, Observer { })

        mEditorOptionImpl.coterieMode()?.observe(this, Observer { })

        mEditorOptionImpl.toastMessage()?.observe(this, Observer {
            // Null messages are ignored.
            ToastUtils.show(this, it ?: return@Observer)
        })

        mEditorOptionImpl.tipMessage()?.observe(this, Observer {
            ToastUtils.show(this, it ?: return@Observer)

        })

        // The whole array is mapped before clearContent runs, so JSON that fails to parse leaves
        // the current editor content in place. The exception is caught here and never reaches the
        // caller.
        mEditorOptionImpl.contentJson()?.observe(this, Observer {
            LogUtils.log("收到的JSON = $it")
            try {
                val elements: JsonArray = JsonParser().parse(it).asJsonArray

                val coterieColleae: List<Companion.JsonItem> = elements.map {
                    Gson().fromJson(it, Companion.JsonItem::class.java)
                }

                // An empty array keeps the existing content.
                if (coterieColleae.isEmpty()) return@Observer
                editor.clearContent()
                coterieColleae.forEach {
                    when (it.type) {
                        "img" -> {
                            // An image lacking width or height is skipped; only that item is
                            // affected.
                            if (it.data.width == null || it.data.height == null) return@forEach
                            editor.appendImage(FileData().apply {
                                this.width = it.data.width
                                this.height = it.data.height
                                this.fileUrl = it.data.url
                            }, false, true, false)
                        }
                        "text" -> {
                            // The text is trimmed, then added line by line, so " a\nb \n" gives
                            // "a" and "b".
                            it.data.text?.trim()?.split("\n")?.forEach {
                                editor.setContent(it, replaceTag = true)
                            }
                        }
                    }
                }
                // The character count is refreshed after the rebuild.
                textCount.text = editor.getCharactersCount().toString()

            } catch (e: Exception) {
            }
        })
        // start runs last, after every observer is attached.
        mEditorOptionImpl.start()
    }

}
