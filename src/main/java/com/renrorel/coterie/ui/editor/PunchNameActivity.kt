/*
 * Shows a one-line editor, prefilled with the passed title and capped in length, and its finish
 * button hands the trimmed text to save. A saved activity id stored in preferences decides whether
 * the title is first sent to the server through PunchViewModel or goes out at once. finish is
 * overridden so the closing slide mirrors the opening one set in start.
 */
package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.TitleTextEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import org.greenrobot.eventbus.EventBus

/**
 * Edits the title of a punch activity. A title of a saved activity (its id stored by the settings
 * screen) is saved first; the new title then goes out as a TitleTextEvent.
 */
class PunchNameActivity : AppBaseActivity() {

    companion object {
        /**
         * The LengthFilter stops typing or pasting past 30 characters, so a longer passed title is
         * never entered past that cap.
         */
        private const val maxLength = 30

        fun start(activity: Activity, identifier: String, title: String?) {
            activity.startActivity(
                Intent(activity, PunchNameActivity::class.java)
                    .putExtra(IntentKeys.identifierKey, identifier)
                    .putExtra("title", title)
            )
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }

        /**
         * Forwards to start with the same arguments.
         */
        fun startActivity(activity: Activity, identifier: String, title: String?) = start(activity, identifier, title)
    }

    /**
     * This is blank when the extra is missing, and it is passed unchanged as the first argument of
     * setPunchGroup.
     */
    private val identifier by lazy { intent.getStringExtra(IntentKeys.identifierKey).orEmpty() }

    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_desc)
        findViewById<TextView>(R.id.midTitle).text = stringOf(R.string.active_title)
        val edit = findViewById<EditText>(R.id.nameEdit)
        edit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        // The caret goes to the end of the prefilled title. With no title extra, the field starts
        // empty.
        intent.getStringExtra("title")?.let {
            edit.setText(it)
            edit.setSelection(edit.text.length)
        }
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = drawableOf(R.drawable.svg_back_dark)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.midDesc).apply {
            text = stringOf(R.string.finish)
            setOnClickListener { save(edit.text.toString().trim()) }
        }
    }

    private fun save(title: String) {
        // A title of only spaces trims to empty, so the tap does nothing and the screen stays
        // open.
        if (title.isEmpty()) return
        // The "" default means no stored id, which leads to the branch below.
        val id = LogUtils.getPreference(this, PunchSettingActivity.getActivityIdKey(), "")
        if (id.isEmpty()) {
            EventBus.getDefault().post(TitleTextEvent(title))
            finish()
            return
        }
        // The event and finish wait for this callback, so the screen stays open until
        // setPunchGroup calls it.
        punchViewModel.setPunchGroup(identifier, id, detail1 = title) {
            EventBus.getDefault().post(TitleTextEvent(title))
            finish()
        }
    }

    /**
     * The toolbar's back arrow and both branches of save close through here, so each plays the
     * slide-back animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
