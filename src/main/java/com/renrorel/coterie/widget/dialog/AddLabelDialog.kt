/*
 * A dialog fragment that collects a label name and posts it as an AddLabelEvent on the default
 * EventBus. The argument label is read in onCreate and serves only to look up a coterie, whose
 * space theme colour tints the cancel button and, once text is present, the confirm button.
 * onCreateView builds the view, sizes the window and attaches a text watcher that disables confirm
 * on blank input and trims input past 16 characters. show and dismiss call the LogUtils keyboard
 * helpers around the dialog's life.
 */
package com.renrorel.coterie.widget.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.moveCursorToEnd
import com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * 新增标签Dialog
 */
@Deprecated("v1.8 替换了新的标签")
class AddLabelDialog : DialogFragment() {

    init {
        setStyle(R.style.DialogFullScreen, 0)
    }

    /**
     * Filled from the arguments, or empty when absent, and then used as the CoterieStore lookup
     * key.
     */
    private var label: String = ""

    /**
     * Kept so show, dismiss and submitLabel can reach the input after onCreateView; while it is
     * null those paths skip their work.
     */
    private var labelEditText: AppCompatEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = arguments?.getString(IntentKeys.labelKey) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A window feature must be requested before content is set, which is why this comes first
        // in onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // The content frame is passed as parent only so layout params resolve; attach is false
        // because DialogFragment adds the returned view itself.
        val view =
            inflater.inflate(
                R.layout.widget_view_label_dialog,
                dialog?.window?.findViewById(Window.ID_ANDROID_CONTENT),
                false
            )
        labelEditText = view?.findViewById(R.id.labelEdit)
        val cancelView = view?.findViewById<AppCompatTextView>(R.id.cancel)
        val enterView = view?.findViewById<AppCompatTextView>(R.id.sure)

        // When no coterie matches, themeColor is null and both buttons keep their layout or assist
        // colours.
        val group = CoterieStore.getCoterie(label)
        val themeColor = group?.space?.theme_color?.color()

        themeColor?.let { cancelView?.setTextColor(it) }
        enterView?.setTextColor(getColorRes(MyApp.instance, R.color.colorAssistText))

        dialog?.let {
            // A colour of 0 is fully transparent, so only the inflated layout's own background
            // shows.
            it.window?.setBackgroundDrawable(ColorDrawable(0))
        }
        dialog?.window?.let {
            // A fixed 320 by 200 dp window, converted to pixels with the context's density.
            context?.let { ctx ->
                it.setLayout(ctx.dpToPx(320f), ctx.dpToPx(200f))
            }
        }

        // 取消
        cancelView?.setOnClickListener {
            this.dismiss()
        }
        // 确定
        enterView?.setOnClickListener {
            submitLabel()
        }

        labelEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.also {
                    // isBlank also catches whitespace-only text, so spaces alone keep confirm
                    // disabled.
                    if (s.isBlank()) {
                        enterView?.isEnabled = false
                        enterView?.setTextColor(
                            getColorRes(
                                MyApp.instance,
                                R.color.colorAssistText
                            )
                        )
                    } else {
                        enterView?.isEnabled = true
                        themeColor?.let { enterView?.setTextColor(it) }

                        // Example: with 17 characters and the cursor at 17, delete(16, 17) drops
                        // the last typed character, leaving 16.
                        if (s.length > 16){
                            context?.let { ctx ->
                                ToastUtils.show(ctx, getStringRes(ctx, R.string.max_label_length))
                            }

                            labelEditText?.let { editText ->
                                s.delete(
                                    editText.selectionStart - 1,
                                    editText.selectionEnd
                                )
                                // setText runs the watcher again, but at 16 characters it skips
                                // this branch; it also resets the cursor, hence moving it to the
                                // end.
                                editText.setText(s)
                                moveCursorToEnd(editText)
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // 延迟200ms后弹出键盘
        GlobalScope.launch(Dispatchers.Main) {
            // A view that was never created leaves labelEditText null, and the keyboard call is
            // skipped.
            delay(200)
            labelEditText?.let { LogUtils.showKeyboard(it) }
        }
    }

    override fun dismiss() {
        // The keyboard is hidden before super.dismiss, while the edit text is still attached.
        labelEditText?.let {
            LogUtils.hideKeyboard(it)
        }
        super.dismiss()
    }

    private fun submitLabel() {
        labelEditText?.let {
            // Only an empty field is caught here, because blank text already leaves confirm
            // disabled through the watcher.
            if (it.text?.length == 0) {
                context?.let { ctx ->
                    ToastUtils.show(ctx, context?.let { c -> getStringRes(c, R.string.add_label_empty) })
                }
                return
            }
        }
        EventBus.getDefault()
            .post(AddLabelEvent(labelEditText?.text.toString()))
        this.dismiss()
        labelEditText?.setText("")
    }
}
