package com.renrorel.coterie.ui.editor

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.OffsetImageSpan
import com.renrorel.coterie.widget.pickerview.builder.TimePickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener
import com.renrorel.coterie.widget.pickerview.view.TimePickerView
import java.util.Calendar
import java.util.Date
import org.kodein.di.KodeinAware

open class NewEditorActivity : AbsKeyBoardActivity(),
        KoalaRichEditorView.EditorCallbacks.TextChangeListener,
        KoalaRichEditorView.EditorCallbacks.DecorationStateListener,
        KoalaRichEditorView.EditorCallbacks.InitialLoadListener,
        KoalaRichEditorView.EditorCallbacks.FocusListener,
        KoalaRichEditorView.EditorCallbacks.ImageClickListener,
        KoalaRichEditorView.EditorCallbacks.LinkClickListener,
        KoalaRichEditorView.EditorCallbacks.HeightChangeListener,
        KoalaRichEditorView.EditorCallbacks.WordCountListener,
        KodeinAware {

    private lateinit var mEditorOptionImpl: EditorOptions

    private var draftDate: Date? = null

    // 选择时间框
    private var timePicker: TimePickerView? = null

    private var isDraftLoaded = false

    private fun bindPunchTheme(typeEditorExtModel: TypeEditorExtModel?) {
        // 初始化根据日期判断
        typeEditorExtModel?.run {

            val date = punchDate
            val title = findViewById<AppCompatTextView>(R.id.tvPunchThemeDate)
            title.text = punchDate

            // Today's date is formatted the same way as punchDate, so the button reads "publish"
            // only when the punch date is exactly today and "save" for any other day.
            if (punchDate == DateUtils.formatDate(System.currentTimeMillis())) {
                findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.publish)
            } else {
                findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.photo_save)
            }

            // A null punchDate throws here, before any tip or request below runs.
            draftDate = DateUtils.parseDate(date ?: throw NullPointerException())

            // With a subject but an existing postId, no request is made and the tip line is left
            // as it was.
            if (subjectId.isNotEmpty()) {
                if (postId.isEmpty()) {
                    val subscription =
                            PunchReq
                                    .getSubjectFlag(mEditorOptionImpl.coterie()?.value?.identifier
                                            ?: throw NullPointerException(), subjectId, date)
                                    .a(RequestHelper.applySchedulers())
                                    .a(RequestHelper.handleError(mEditorOptionImpl.coterie()?.value?.identifier
                                            ?: throw NullPointerException()))
                                    .subscribe({ json ->
                                        applySaveFlag(json, DateUtils.parseDate(punchDate!!), this)
                                    }, {
                                        // If the save-flag request fails, the tip falls back to
                                        // the date-only check.
                                        refreshExtTips(DateUtils.parseDate(punchDate!!), this)
                                    })
                    RequestHelper.bindLifecycle(subscription, this@NewEditorActivity)
                }
            } else {
                // Local copy so the nullable field is checked once; this branch uses only the date
                // check.
                val draftDate = draftDate ?: throw NullPointerException()
                refreshExtTips(draftDate, this)
            }
        }

        // 绑定Punch主题点击事件
        findViewById<RelativeLayout>(R.id.editorTitlePunch).setOnClickListener {
            // The listener reads timePicker when clicked, so building it further down is fine; a
            // click before it is built does nothing.
            timePicker?.let {
                hideKeyboard()
                it.show()
            }
        }

        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        // Calendar months are zero-based, so this is 1 January 2018, the earliest selectable day.
        startDate.set(2018, 0, 1)
        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)

        timePicker = TimePickerBuilder(this, DatePickListener { date, _ ->
            draftDate = date
            typeEditorExtModel?.let { refreshExtTips(date, it) }
        })
                .setLayoutRes(R.layout.pickerview_custom_time, CustomLayoutListener { customeView ->
                    val finshTime = customeView.findViewById<View>(R.id.tv_finish) as TextView
                    val cancelTime = customeView.findViewById<View>(R.id.tv_cancel) as TextView

                    finshTime.setOnClickListener {
                        timePicker?.run {
                            // returnData() fires the DatePickListener above, which stores
                            // draftDate and refreshes the tips before the picker closes.
                            returnData()
                            dismiss()
                        }
                    }
                    // Cancel only closes the picker; draftDate and the tips stay unchanged.
                    cancelTime.setOnClickListener {
                        timePicker?.run {
                            dismiss()
                        }
                    }
                })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setLabel("", "", "", "", "", "")
                .setDividerColor(resColor(R.color.colorLineBg))
                .setTextColorCenter(resColor(R.color.colorTitleTextLevel2))
                .setTextColorOut(resColor(R.color.colorTitleTextLevel2))
                .setBgColor(resColor(R.color.colorCardBgLevel1))
                .setTitleColor(resColor(R.color.colorTitleTextLevel2))
                .setContentTextSize(20)
                .setLineSpacingMultiplier(1.6f)
                .setDate(selectedDate)
                .setRangeDate(startDate, endDate)
                .isCenterLabel(false)
                .build()

        // The back key does not close the picker; only the finish and cancel buttons do.
        timePicker?.setKeyBackCancelable(false)
    }

    /**
     * 保存标识比较当前时间
     */
    private fun applySaveFlag(json: JsonObject, draftDate: Date, extModel: TypeEditorExtModel) {
        // A missing "saveflag" key is treated the same as a flag that passes f(): only the date
        // check decides.
        if (json.has("saveflag")) {
            val saveFlag = json.get("saveflag")
            if(saveFlag.f()) {
                refreshExtTips(draftDate, extModel)
            } else {
                isDraftLoaded = false
                // The image span replaces the first character of this string with the icon, so the
                // string must not be empty.
                val lowestImageTips: SpannableString = SpannableString(resString(R.string.editor_punch_theme_tips_02))
                val draw = resDrawable(R.drawable.svg_punch_theme_tips_02)
                draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                val imageSpan = OffsetImageSpan(draw, 17)
                lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.color_FFC105))
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).text = lowestImageTips
            }
        } else {
            refreshExtTips(draftDate, extModel)
        }
    }

    /**
     * 比较当前时间
     */
    private fun refreshExtTips(draftDate: Date, extModel: TypeEditorExtModel) {
        // Dates are compared as formatted strings, so the order follows the text produced by
        // DateUtils, not the Date values.
        when {
            DateUtils.formatDate(System.currentTimeMillis())
                    .compareTo(DateUtils.formatDate(draftDate)) > 0 -> {
                // 草稿日期小于
                isDraftLoaded = false
                val lowestImageTips: SpannableString = SpannableString(resString(R.string.editor_punch_theme_tips_01))
                val draw = resDrawable(R.drawable.svg_punch_theme_tips_02)
                draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                val imageSpan = OffsetImageSpan(draw, 17)
                lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.color_FFC105))
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).text = lowestImageTips
            }
            DateUtils.formatDate(draftDate)
                    .compareTo(DateUtils.formatDate(System.currentTimeMillis())) > 0 -> {

                // 草稿日期大于
                var lowestImageTips: SpannableString

                // Future day after a non-empty endDate: the warning tip is shown; an empty endDate
                // counts as no limit.
                if (extModel.endDate.isNotEmpty()
                        && extModel.endDate.compareTo(DateUtils.formatDate(draftDate)) < 0
                ) {
                    isDraftLoaded = false
                    lowestImageTips = SpannableString(resString(R.string.editor_punch_theme_tips_04))
                    val draw = resDrawable(R.drawable.svg_punch_theme_tips_02)
                    draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                    val imageSpan = OffsetImageSpan(draw, 17)
                    lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.color_FFC105))
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                } else {
                    // Future day within the range: the draft may load and a neutral-colored tip is
                    // shown.
                    isDraftLoaded = true
                    lowestImageTips = SpannableString(resString(R.string.editor_punch_theme_tips_03))
                    val draw = resDrawable(R.drawable.svg_punch_theme_tips_01)
                    draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                    val imageSpan = OffsetImageSpan(draw, 17)
                    lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.colorAssistText))
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                }

                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).text = lowestImageTips
            }
            else -> {
                // Same day as today: the draft loads and no tip is shown.
                isDraftLoaded = true
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.GONE
            }
        }
        onReceivedError()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the exit uses the top-to-bottom animation instead of the
        // default.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.log("NewEditorActivity", "save topic to editor")
        val topicId = mEditorOptionImpl.topicId()?.value

        // Editor state is written to the bundle only when there is no topicId.
        if (null == topicId) {
            mEditorOptionImpl.apply {
                saveState(getSaveTripleObservable(), outState)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        LogUtils.log("NewEditorActivity", "restore topic to editor")
    }

    /**
     * Back closes the topmost open panel first, in this order: label, attachment, more, option;
     * only with no panel open does it confirm or leave.
     */
    override fun onBackPressed() {
        if (mEditorOptionImpl.labelPanelVisible()?.value == true) {
            closeLabelPanel()
        } else if (mEditorOptionImpl.attachmentPanelVisible()?.value == true) {
            closeAttachmentPanel()
        } else if (mEditorOptionImpl.morePanelVisible()?.value == true) {
            handleBackPress()
        } else if (mEditorOptionImpl.optionPanelVisible()?.value == true) {
            notifyEditorOption()
        } else {
            // Unsaved changes ask for confirmation instead of closing directly.
            if (mEditorOptionImpl.contentChanged()?.value == true) {
                showExitConfirmDialog()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // 在onDestroy中关闭Loading
        showLoadingDefault(false)
        deleteTempCapture()
        DraftManager.clear()
        dismissAllDialogs()
        // The editor must be released before the content view is replaced, since after that
        // findViewById no longer finds it.
        findViewById<KoalaRichEditorView>(R.id.editor)?.release()
        // 清空View hierarchy
        setContentView(R.layout.layout_null)
        super.onDestroy()
    }
}
