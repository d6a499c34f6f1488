/*
 * Edits the introduction text of a coterie punch activity, showing how many characters remain
 * under a fixed cap. start() opens the screen with the coterie identifier and the current text,
 * and onCreate stores that text before onPageFinished sets up the page. Setup only completes when
 * CoterieStore returns a coterie with a non-null space. The finish label either saves through
 * PunchViewModel or just hands the text back as a PunchDescEvent on EventBus. Back and navigation
 * presses go through confirmExit, which asks before dropping changed text.
 */
package com.renrorel.coterie.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher

import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.textOf as inputText
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDescEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils.getPreference as getPrefString
import com.renrorel.coterie.utils.show as toastLong
import com.renrorel.coterie.widget.ActivityStyle
import com.renrorel.coterie.widget.dialog.AskDialog

import kotlinx.android.synthetic.main.activity_punch_desc.*

import org.greenrobot.eventbus.EventBus

/**
 * 签到活动介绍编辑页
 */
class PunchDescriptionActivity : AppBaseActivity() {

    /**
     * Read lazily because the intent is not available at construction; an empty string is used
     * when the intent or extra is absent.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.identifierKey) ?: ""
    }

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    /**
     * Text received at launch, or null without the extra; confirmExit compares the current input
     * against it.
     */
    private var desc: String? = null
    //最大发表字数
    private var maxLength = 2000

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null) {
                // Shows the remaining count, e.g. 1995 characters against 2000 shows 5.
                textNum.text = (maxLength - s.length).toString()
                // The accent colour marks text longer than the cap, which would give a negative
                // count.
                if (s.length > maxLength)
                    textNum.setTextColor(this@PunchDescriptionActivity.resColor(R.color.colorAccent))
                else
                    textNum.setTextColor(this@PunchDescriptionActivity.resColor(R.color.colorAssistText))
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_desc)
        ActivityStyle.attach(this)

        // desc is only assigned when the extra exists, so it otherwise stays null.
        intent?.getStringExtra("desc")?.apply { desc = this }

        onPageFinished()
    }

    private fun onPageFinished() {
        midTitle.text = resString(R.string.active_introduce)
        midDesc.typeface = Typeface.DEFAULT_BOLD
        val coterie = CoterieStore.getCoterie(identifier)
        // Returning here leaves no click handlers, text watcher or length filter. Back presses
        // still reach confirmExit through onBackPressed.
        if (coterie?.space == null) {
            return
        }

        toolbar.navigationIcon = resDrawable(R.drawable.svg_back_dark)
        midDesc.text = resString(R.string.finish)
        midDesc.setOnClickListener {
            clearFloatAudio()
        }
        toolbar.setNavigationOnClickListener {
            confirmExit()
        }
        // Prefills the text and puts the cursor at its end, e.g. 120 characters shows 1880
        // remaining.
        desc?.apply {
            nameEdit.setText(this)
            nameEdit.setSelection(this.length)
            textNum.text = (maxLength - this.length).toString()
        } ?: kotlin.run {
            textNum.text = maxLength.toString()
        }

        // Watcher and filter are attached after the prefill, so the prefilled text is neither
        // counted by the watcher nor cut by the filter. Only later edits are.
        nameEdit.addTextChangedListener(textWatcher)
        nameEdit.filters = arrayOf(InputFilter.LengthFilter(maxLength))

        textNum.setTextColor(resources.getColor(R.color.colorAssistText))
    }

    private fun clearFloatAudio() {

        // Text over the cap only shows a toast and keeps the page open.
        if (nameEdit.inputText().length > maxLength) {
            toastLong(MyApp.instance.resString(R.string.text_count_limit))
        } else {
            // A non-empty stored punch type means the group is saved first with the text as
            // detail3. The event is posted and the page closed only in the success callback.
            var type = getPrefString(this, PunchSettingActivity.punchTypeKey(), "")
            if (type.isNotEmpty()) {
                val saved = nameEdit.text.toString()
                punchViewModel.setPunchGroup(identifier, type, detail3 = saved) {
                    // Reuses the text that was sent rather than reading the field again at
                    // callback time.
                    val value = saved
                    EventBus.getDefault().post(PunchDescEvent(value))
                    finish()
                }
            } else {
                // With no stored type, the text is handed straight back without a network call.
                val value = nameEdit.text.toString()
                EventBus.getDefault().post(PunchDescEvent(value))
                finish()
            }
        }
    }

    private fun confirmExit() {
        // The dialog appears only for non-empty text that differs from desc, so clearing the field
        // exits without asking.
        if (nameEdit.inputText().isNotEmpty() && nameEdit.inputText().toString() != desc) {
            val fm = supportFragmentManager
            AskDialog.newInstance().also {
                it.title(resString(R.string.exit_edit))
                it.positive(action = { finish() })
                it.negative(resString(R.string.re_edit))
                it.show(fm, AskDialog::class.java.simpleName)
            }
        } else {
            finish()
        }
    }

    /**
     * Every close path, including the dialog's positive action, gets the matching slide-out
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onBackPressed() {
        confirmExit()
    }

    companion object Launcher {
        /**
         * Pairs the launch with the slide-in animation that mirrors finish().
         */
        fun start(activity: Activity, identifier: String, desc: String) {
            val intent = Intent(activity, PunchDescriptionActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)
            intent.putExtra("desc", desc)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
