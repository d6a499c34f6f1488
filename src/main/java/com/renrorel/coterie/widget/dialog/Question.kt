/*
 * Text-input dialog: createContentView fills the title, question, hint, confirm text and pay
 * prompt from fields set beforehand, and the sure button passes the trimmed input to callback,
 * then dismisses. Unless sureEnabled is true, the button starts dimmed, lights up only for
 * non-blank input, and a click on blank input shows a toast instead of calling back. show
 * schedules the keyboard to open 100 ms later on the main thread, while dismiss posts a keyboard
 * hide against the stored root view. The fields are read once, during view creation, so they must
 * be set before showing; sureText can only be set through setConfirm.
 */
package com.renrorel.coterie.widget.dialog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

class Question : BaseFragmentDialog() {

    var title: String? = null
    var question: String? = null
    var hint: String? = null
    private var sureText: String? = null
    private var payPrompt: String? = null
    var payPromptVisible: Boolean = false
    /**
     * False makes input mandatory: the button starts at 0.4 alpha and blank text is rejected on
     * click; true skips both checks.
     */
    var sureEnabled: Boolean = false
    var sureColor: Int = MyApp.instance.color(R.color.colorAccent)
    var callback: ((String) -> Unit)? = null

    private var labelEdit: EmojiAppCompatEditText? = null
    private lateinit var root: View

    /**
     * Besides hiding the keyboard for the view's window, this sets the activity's soft input mode
     * to always hidden, so the keyboard stays down when that window regains focus.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = safeContext().getSystemService(
            Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * A null sureText keeps whatever text was there before (or the layout's default), while the
     * callback is always replaced.
     */
    fun setConfirm(sureText: String?, sureCallback: (String) -> Unit) {
        sureText?.let {
            this.sureText = it
        }
        this.callback = sureCallback
    }


    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.widget_view_question_dialog, null)
        // dismiss reads this field to hide the keyboard, so it relies on the view having been
        // created first.
        this.root = root

        title?.let {
            val titleView: AppCompatTextView = root.findViewById(ViewIds.id.title)
            titleView.text = it
        }

        val questionView: EmojiAppCompatTextView = root.findViewById(ViewIds.id.question)
        // This runs even when question is null, which clears the text; the view is only made
        // visible in the block below.
        questionView.text = question

        question?.let {
            val questionTextView: EmojiAppCompatTextView = root.findViewById(ViewIds.id.question)
            questionTextView.setVisible(true)
            questionTextView.text = it
        }

        labelEdit = root.findViewById(ViewIds.id.labelEdit)
        root.findViewById<EmojiAppCompatEditText>(ViewIds.id.labelEdit).hint = hint


        sureText?.let {
            val sureView: AppCompatTextView = root.findViewById(ViewIds.id.sure)
            sureView.text = it
        }

        payPrompt?.let {
            val payPromptView: EmojiAppCompatTextView = root.findViewById(ViewIds.id.payPrompt)
            payPromptView.text = it
        }

        val payPromptView: EmojiAppCompatTextView = root.findViewById(ViewIds.id.payPrompt)
        payPromptView.setVisible(payPromptVisible)

        val sureView: AppCompatTextView = root.findViewById(ViewIds.id.sure)
        sureView.setTextColor(sureColor)

        // The text watcher is attached only in this branch, so with sureEnabled true the button
        // keeps full alpha whatever is typed.
        if (!sureEnabled) {
            val sureView2: AppCompatTextView = root.findViewById(ViewIds.id.sure)
            sureView2.alpha = 0.4f



            root.findViewById<EmojiAppCompatEditText>(ViewIds.id.labelEdit).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        // Text such as "   " trims to blank and keeps 0.4 alpha, while any visible
                        // character restores 1f; sureEnabled is re-read on every edit, so setting
                        // it true later also restores full alpha.
                        if (it.toString().trim().isBlank() && !sureEnabled) {
                            val sureView: AppCompatTextView = root.findViewById(ViewIds.id.sure)
                            sureView.alpha = 0.4f
                        } else {
                            val sureView: AppCompatTextView = root.findViewById(ViewIds.id.sure)
                            sureView.alpha = 1f
                        }
                    }
                }

            })
        }


        root.findViewById<AppCompatTextView>(ViewIds.id.sure).setOnClickListener {
            // With sureEnabled false, whitespace-only input shows the input_empty toast and
            // returns, leaving the dialog open.
            if (!sureEnabled) {
                val labelEdit: EmojiAppCompatEditText = root.findViewById(ViewIds.id.labelEdit)
                val text = labelEdit.text.toString()
                if (text.trim().isEmpty()) {
                    ToastUtils.show(safeContext().resString(R.string.input_empty))
                    return@setOnClickListener
                }
            }
            // The callback gets the trimmed text, which can be empty when sureEnabled is true, and
            // dismiss runs whether or not a callback was set.
            callback?.invoke(root.findViewById<EmojiAppCompatEditText>(ViewIds.id.labelEdit).text.toString().trim())
            dismiss()
        }

        return root
    }


    override fun show(manager: FragmentManager, tag: String?) {

        // labelEdit is assigned only in createContentView, which runs after show, so it is read
        // when the delayed block runs; if it is still null then, the keyboard is not opened.
        Handler(Looper.getMainLooper()).postDelayed({
            labelEdit?.let {
                LogUtils.showKeyboard(it)
            }
        }, 100)


        super.show(manager, tag)
    }

    override fun dismiss() {


        // The hide runs on a later main-thread pass, after super.dismiss has started, using the
        // root view's window token.
        Handler(Looper.getMainLooper()).post { hideKeyboard(root) }

        super.dismiss()
    }

    companion object {
        /**
         * Returns a dialog with default fields, so the caller sets text, flags and setConfirm on
         * it before showing.
         */
        fun newInstance() = Question()

    }
}
