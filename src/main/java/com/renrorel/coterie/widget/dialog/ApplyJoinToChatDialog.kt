/*
 * Bottom sheet that shows a chat's avatar, name, member count, intro and up to three groups of
 * join conditions from mData, then lets the user join or apply. Joining goes through the
 * activity-scoped chat settings view model, and the dialog closes itself once that model's
 * join-result LiveData turns true. mData must be assigned before the dialog is shown, because
 * onViewCreated reads it directly.
 */
package com.renrorel.coterie.widget.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.roundedDrawable as roundBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.dialog_apply_join_to_chat.*

class ApplyJoinToChatDialog : BaseFragmentDialog() {
    // Must be set before the view is created; onViewCreated reads it unconditionally, so an unset
    // value throws when the dialog opens.
    lateinit var mData: ChatInfo
    // Scoped to the hosting activity, so the join result it exposes is shared with other fragments
    // of that activity rather than owned by this dialog.
    private val viewModel: IMSettingViewModel by lazy {
        ViewModelProviders.of(requireActivity(), IMSettingViewModel.Factory())
            .get(IMSettingViewModel::class.java)
    }

    init {
        setDialogWidth(-1)
        setDialogGravity(Gravity.BOTTOM)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_apply_join_to_chat, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets the shared result first; otherwise a true left over from an earlier join in the
        // same activity would reach the observer below and close this dialog at once.
        viewModel.getJoinResultLiveData().value = false
        close.setOnClickListener {
            dismissAllowingStateLoss()
        }
        GlideLoader.with(requireActivity()).load(mData.avatar).placeholder(R.drawable.svg_select_user_head_img_default_img).transform(
            com.werb.a.e()
        ).into(
            avatar
        )
        name.text = mData.chatName

        val countAndCount = stringOf(R.string.count_and_count)
        // The format string takes the current member count followed by the member limit.
        count.text = String.format(countAndCount, mData.chatMemberNumber, mData.limitNum)
        desc.text = mData.intro
        desc.run { setVisible(mData.intro.isNotEmpty()) }
        ruleTitle.run { setVisible(mData.conditions.isNotEmpty()) }
        line.run { setVisible(mData.conditions.isNotEmpty()) }
        // Conditions are split by groupNum; only groups 1 to 3 are displayed, and any other
        // groupNum is ignored.
        val rule1Conditions = mData.conditions.filter { it.groupNum == 1 }
        val rule2Conditions = mData.conditions.filter { it.groupNum == 2 }
        val rule3Conditions = mData.conditions.filter { it.groupNum == 3 }
        // A group is rendered only with exactly one or two conditions, using the one-name or
        // two-name string; with zero, or three or more, the rule view keeps its layout visibility.
        // For example, groupNums [1, 1, 3] give rule1 both names and rule3 one name, and leave
        // rule2 untouched.
        when (rule1Conditions.size) {
            1 -> {
                rule1Conditions.run {
                    rule1.visibility = View.VISIBLE
                    rule1.text =
                        String.format(stringOf(R.string.apply_join_rule1), this[0].conditName)
                }
            }
            2 -> {
                rule1Conditions.run {
                    rule1.visibility = View.VISIBLE
                    rule1.text = String.format(
                        stringOf(R.string.apply_join_rule11),
                        this[0].conditName,
                        this[1].conditName
                    )
                }
            }
        }
        when (rule2Conditions.size) {
            1 -> {
                rule2Conditions.run {
                    rule2.visibility = View.VISIBLE
                    rule2.text =
                        String.format(stringOf(R.string.apply_join_rule2), this[0].conditName)
                }
            }
            2 -> {
                rule2Conditions.run {
                    rule2.visibility = View.VISIBLE
                    rule2.text = String.format(
                        stringOf(R.string.apply_join_rule22),
                        this[0].conditName,
                        this[1].conditName
                    )
                }
            }
        }
        when (rule3Conditions.size) {
            1 -> {
                rule3Conditions.run {
                    rule3.visibility = View.VISIBLE
                    rule3.text =
                        String.format(stringOf(R.string.apply_join_rule3), this[0].conditName)
                }
            }
            2 -> {
                rule3Conditions.run {
                    rule3.visibility = View.VISIBLE
                    rule3.text = String.format(
                        stringOf(R.string.apply_join_rule33),
                        this[0].conditName,
                        this[1].conditName
                    )
                }
            }
        }
        apply.run {
            // isCondition == 1 gives a red, enabled button labelled join when audit is 0 and apply
            // for any other audit value; anything else gives a grey, disabled not-fit button.
            if (mData.isCondition == 1) {
                setBackgroundResource(R.drawable.default_round_corner_bg_red)
                text = if (mData.audit == 0) {
                    stringOf(R.string.join)
                } else {
                    stringOf(R.string.apply)
                }
                isEnabled = true
            } else {
                background = roundBackground(
                    requireContext(), dp(124f), colorOf(R.color.color_F5F5F5)
                )
                text = stringOf(R.string.not_fit_condition)
                isEnabled = false
            }
        }
        // Observed with the dialog as lifecycle owner, so updates stop when it is destroyed.
        viewModel.getJoinResultLiveData().observe(this) {
            if (it == true) {
                dismissAllowingStateLoss()
            }
        }
        apply.setOnClickListener {
            // Only audit == 1 asks for a reason first, and the typed text becomes the first
            // JoinChat argument; any other audit value joins directly with null.
            if (mData.audit == 1) {
                Question.newInstance().apply {
                    title = stringOf(R.string.join_question)
                    hint = stringOf(R.string.write_apply_info)
                    setConfirm(stringOf(R.string.submit)) {
                        viewModel.joinChat(
                            JoinChat(
                                it, mData.id, mData.identifier, mData.tid
                            )
                        )
                    }
                    // Shown through the child fragment manager so the question dialog belongs to
                    // this dialog.
                    show(
                        this@ApplyJoinToChatDialog.childFragmentManager,
                        Question::class.java.simpleName
                    )
                }
            } else {
                viewModel.joinChat(
                    JoinChat(
                        null, mData.id, mData.identifier, mData.tid
                    )
                )
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Drops the call when LogUtils.isFastClick() reports a rapid repeat, so quick double taps
        // do not stack two copies.
        if (!LogUtils.isFastClick()) {
            super.show(manager, tag)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
