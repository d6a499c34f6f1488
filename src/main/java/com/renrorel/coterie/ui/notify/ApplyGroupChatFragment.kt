/*
 * Shows one join request for a group chat and lets the user agree to it or ignore it.
 * onViewCreated fills the header, applicant text, avatar and description from the navigation
 * argument, then hands the buttons to updateApplyStatus. Button clicks send the new status through
 * the shared CoterieViewModel. The view model's verify LiveData then reports back, and the screen
 * redraws when the reply matches this request's id.
 */
package com.renrorel.coterie.ui.notify

import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.roundedDrawable as createGradientDrawable
import com.renrorel.coterie.extension.roundedDrawable as createStrokeGradientDrawable
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPx as dpToPxInt
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantItem
import com.renrorel.coterie.ui.im.event.ApplyGroupChatVerifyRequest
import com.renrorel.coterie.widget.glide.GlideLoader

class ApplyGroupChatFragment : AppBaseFragment() {

    /**
     * Scoped to the activity, so this screen shares the same view model instance, and its coterie
     * LiveData, with other fragments of that activity.
     */
    private val newHomeViewModel: CoterieViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(CoterieViewModel::class.java)
    }
    /**
     * The navArgs delegate builds this from the fragment's arguments through
     * ApplyGroupChatFragmentArgs.fromBundle. It throws if the item is missing.
     */
    private val args: ApplyGroupChatFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_apply_group_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appbar = requireView().findViewById<FrameLayout>(ViewIds.appbar)
        replaceStatusBarPaddingHeight(requireActivity(), appbar)

        requireView().findViewById<Toolbar>(ViewIds.toolbar).apply {
            navigationIcon = requireContext().getDrawableRes(R.drawable.svg_back_dark)
            setNavigationOnClickListener {
                findNavController().navigateUp()
            }
        }

        requireView().findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).apply {
            text = getStringRes(R.string.apply_detail)
        }

        val item = args.chatAssistantItem

        requireView().findViewById<AppCompatTextView>(ViewIds.tvApplyInfo).apply {
            text = String.format(getStringRes(R.string.join_apply_detail_info), item.nickname, item.chat_name)
        }

        requireView().findViewById<AppCompatTextView>(ViewIds.tvApplyTime).apply {
            text = DateUtils.formatDate(item.create_time.toDouble())
        }

        requireView().findViewById<AppCompatImageView>(ViewIds.applyUserAvatar).apply {
            GlideLoader.with(this)
                .applyDefaultRequestOptions(
                    RequestOptions()
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .error(R.drawable.svg_select_user_head_img_default_img)
                        .transform(com.werb.a.e())
                )
                .load(item.avatar_url)
                .into(this)
        }

        // 处理申请说明
        if (item.info.isNullOrEmpty()) {
            requireView().findViewById<AppCompatTextView>(ViewIds.tvApplyDesc).apply {
                setVisible(false)
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).apply {
                val lp = layoutParams as? ViewGroup.MarginLayoutParams
                lp?.topMargin = dpToPxInt(88f)
            }
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.tvApplyDesc).apply {
                setVisible(true)
                // The movement method lets long descriptions scroll inside the text view.
                movementMethod = ScrollingMovementMethod.getInstance()
                text = item.info
                background = requireContext().createGradientDrawable(dpToPx(6f), getColorRes(R.color.colorWindowGreyBg))
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).apply {
                val lp = layoutParams as? ViewGroup.MarginLayoutParams
                lp?.topMargin = dpToPxInt(137f)
            }
        }

        // 按钮背景
        val btnBgDrawable02 = requireContext().createGradientDrawable(dpToPx(10f), getColorRes(R.color.color_00C48E))
        val btnBgDrawable = requireContext().createStrokeGradientDrawable(dpToPx(10f), dpToPxInt(1f), getColorRes(R.color.black_alpha_7), 0)
        val btnBgDrawableMerged = LayerDrawable(arrayOf(btnBgDrawable02, btnBgDrawable))

        // The default text and background must be set before updateApplyStatus runs. Status 1 then
        // replaces them, and the reverse order would undo the approved styling.
        requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).apply {
            background = btnBgDrawableMerged
            text = getStringRes(R.string.join_space_apply)
        }

        updateApplyStatus(item)

        requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).setOnClickListener {
            // Clicking does nothing if the request already has the target status. It also does
            // nothing if the coterie LiveData or its identifier is null.
            if (item.apply_status != 1) {
                newHomeViewModel.coterieLiveData.value?.identifier?.let { it1 ->
                    newHomeViewModel.applyGroupChat(it1, item.id, 1)
                }
            }
        }

        requireView().findViewById<AppCompatTextView>(ViewIds.tvIgnoreApply).setOnClickListener {
            if (item.apply_status != 2) {
                newHomeViewModel.coterieLiveData.value?.identifier?.let { it1 ->
                    newHomeViewModel.applyGroupChat(it1, item.id, 2)
                }
            }
        }

        // Only replies whose chat_assistant_id equals this item's id are applied. The new status
        // is written into item, so later clicks compare against it.
        newHomeViewModel.applyGroupChatVerifyLiveData.observe(viewLifecycleOwner, Observer<ApplyGroupChatVerifyRequest> {
            if (item.id == it.chat_assistant_id) {
                item.apply_status = it.apply_status
                updateApplyStatus(item)
            }
        })
    }

    /**
     * Restyles the buttons for the given status. Status 0 and 2 change only the ignore button's
     * label. Status 1 hides the ignore button, keeping its space because INVISIBLE is used, and
     * gives the agree button new text, colour and a 6dp grey background. Any other value leaves
     * the views unchanged.
     */
    private fun updateApplyStatus(item: ChatAssistantItem) {
        when (item.apply_status) {
            0 -> {
                requireView().findViewById<AppCompatTextView>(ViewIds.tvIgnoreApply).apply {
                    text = getStringRes(R.string.ingore_this_apply)
                }
            }
            1 -> {
                requireView().findViewById<AppCompatTextView>(ViewIds.tvIgnoreApply).apply {
                    visibility = View.INVISIBLE
                }
                requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).apply {
                    text = getStringRes(R.string.join_space_approved)
                }
                requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).apply {
                    setTextColor(getColorRes(R.color.colorAssistText))
                }
                requireView().findViewById<AppCompatTextView>(ViewIds.tvAgreeApply).apply {
                    background = requireContext().createGradientDrawable(
                            dpToPx(6f), getColorRes(R.color.color_F5F5F5))
                }
            }
            // In this branch the agree button keeps its default look, and a click still sends
            // status 1.
            2 -> {
                requireView().findViewById<AppCompatTextView>(ViewIds.tvIgnoreApply).apply {
                    text = getStringRes(R.string.join_space_ignored)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
