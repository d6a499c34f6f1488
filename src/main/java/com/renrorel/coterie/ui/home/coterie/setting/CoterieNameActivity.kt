/*
 * Edits a name in one of two modes chosen by the "value" extra. A group chat name is handed back
 * over EventBus as a CoterieNameEvent. A coterie's space name is sent through
 * CoterieOperationViewModel, then written into the CoterieStore entry and FeedCache. onCreate
 * fills the field from the "name" extra or the stored coterie, and setupToolbar wires the finish
 * menu to saveName and the back icon to confirmExit. A TextWatcher cuts input to the mode's limit,
 * and the overridden finish adds the closing animation on each exit path shown.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.moveCursorToEnd
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class CoterieNameActivity : AppBaseActivity() {

    private val coterieOperationViewModel by lazy {
        ViewModelProvider(this)
            .get(CoterieOperationViewModel::class.java)
    }

    /**
     * Falls back to an empty string when the extra is missing.
     */
    private val identifier by lazy {
        intent?.getStringExtra(IntentKeys.identifier) ?: ""
    }

    /**
     * Set by beforeTextChanged to the field's text as it was before the latest edit.
     */
    private var currentName = ""

    /**
     * Null when no extra is given; only "group_chat" selects group chat mode, so null or any other
     * value runs the coterie branches.
     */
    private val type by lazy {
        intent?.getStringExtra("value")
    }

    /**
     * Read only in group chat mode, both to prefill the field and as the original name in
     * confirmExit.
     */
    private val default by lazy {
        intent?.getStringExtra("name") ?: ""
    }

    companion object {
        /**
         * The name argument matters only when type is "group_chat"; coterie mode reads the current
         * name from CoterieStore instead.
         */
        fun start(activity: Activity, identifier: String, type: String = "coterie_name", name: String = "") {
            val intent = Intent(activity, CoterieNameActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            intent.putExtra("value", type)
            intent.putExtra("name", name)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_name)

        if (type == "group_chat") {
            findViewById<EmojiAppCompatTextView>(ViewIds.midTitle)
                .text = stringOf(R.string.group_chat_name_edit)
            findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).setText(default)
            findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).setSelection(default.length)
        } else {
            // If the coterie is not in the store or has no space name, the field stays empty.
            val name = CoterieStore.getCoterie(identifier)?.space?.name
            name?.let {
                findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).setText(it)
                findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).setSelection(it.length)
            }
            findViewById<EmojiAppCompatTextView>(ViewIds.midTitle)
                .text = stringOf(R.string.space_name)
        }

        setupToolbar()

        findViewById<AppCompatImageView>(ViewIds.clear).setOnClickListener {
            if (findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).textOf().isNotEmpty())
                findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit)
                    .setText("")
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar)
            .navigationIcon = drawableOf(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            confirmExit()
        }

        findViewById<Toolbar>(ViewIds.toolbar).inflateMenu(R.menu.toolbar_finish)
        findViewById<Toolbar>(ViewIds.toolbar).setOnMenuItemClickListener {
            // Trimming means a field holding only spaces shows the empty-input toast instead of
            // saving.
            if (findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).textOf().trim().isNotEmpty()) {
                saveName()
            } else {
                ToastUtils.show(this, stringOf(R.string.input_empty))
            }
            // Returning true marks the menu click as handled.
            true
        }

        // The watcher is attached after onCreate has prefilled the field, so a prefilled name over
        // the limit is not cut until the next edit.
        findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).addTextChangedListener(nameWatcher)
    }

    private val nameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null) {
                // Group chat names are capped at 12 characters, coterie names at 16
                val max = if (type == "group_chat") 12 else 16

                // Pasting 20 characters in coterie mode keeps the first 16. The setText call fires
                // afterTextChanged again with length 16, which passes this check, so the loop
                // stops.
                if (s.length > max) {
                    findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit)
                        .setText(s.subSequence(0, max))
                    findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).moveCursorToEnd()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            currentName = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    private fun saveName() {
        // The trimmed text is what gets saved, so leading and trailing spaces never reach the
        // event or the update call.
        val name = findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).textOf().trim().toString()

        if (type == "group_chat") {
            EventBus.getDefault().post(CoterieNameEvent(name))
            finish()

        } else {
            // An unchanged name closes the screen without a network call; the comparison uses the
            // trimmed text, so "Club " against a stored "Club" counts as unchanged.
            if (name != CoterieStore.getCoterie(identifier)?.space?.name) {
                coterieOperationViewModel
                    .updateCoterieName(identifier, name) { coterie ->
                        showLoading(false)

                        ToastUtils.show(this, stringOf(R.string.space_info_succeed))
                        // The in-memory entry is updated and then persisted. If the identifier is
                        // no longer in the store, nothing is cached, but the event below is still
                        // posted and the screen closes.
                        CoterieStore.getCoterie(identifier)?.let {
                            it.space = coterie
                            FeedCache.saveCoterieCache(identifier, it)
                        }
                        EventBus.getDefault().post(IdentifierLabel(identifier))
                        finish()
                    }
            } else {
                finish()
            }
        }
    }

    private fun confirmExit() {
        // An empty field exits at once, with no dialog, even though the original name was not
        // empty.
        if (findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).textOf().isNotEmpty()) {
            // Compares the untrimmed text with the original name (the group chat name passed in,
            // or the stored coterie name). Only non-empty text that differs asks before leaving.
            if (findViewById<EmojiAppCompatEditText>(ViewIds.nameEdit).textOf().toString() != (if (type == "group_chat") default else CoterieStore.getCoterie(identifier)?.space?.name)) {
                AskDialog.newInstance()
                    .apply { content(stringOf(R.string.exit_edit)) }
                    .apply {
                        // Only the positive button closes the screen; the negative button is given
                        // no action here.
                        positive(stringOf(R.string.exit)) {
                            finish()
                        }
                    }
                    .apply { negative(stringOf(R.string.re_edit)) }
                    .show(supportFragmentManager, AskDialog::class.java.simpleName)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Overridden so that every call to finish, including from the dialog and saveName, plays the
     * reverse of the opening transition set in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * Routes the system back button through the same unsaved-change check as the toolbar icon.
     */
    override fun onBackPressed() {
        confirmExit()
    }
}
