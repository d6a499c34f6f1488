/*
 * Shows an existing account, read from the navigation argument existAccountInfo, and lets the user
 * rebind to it. onViewCreated styles the toolbar, confirm button and info card, then calls
 * bindUserInfo to fill the views from the argument's user. Tapping confirm opens an AskDialog. Its
 * positive action calls changeBind on the fragment-scoped LoginViewModel with the argument's
 * changeBindMethod. The callback passed to changeBind sets RESULT_OK on the host activity and
 * finishes it. Every view lookup goes through requireView, so this code must only run while the
 * fragment's view exists.
 */
package com.renrorel.coterie.ui.me

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPx as dpToPxInt
import com.renrorel.coterie.extension.roundedDrawable as gradientBackground
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.extension.setVisible as setVisibleIf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.ui.login.LoginAccountFormatter
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.transform.ImageTransform

class ExistAccountInfoFragment : Fragment() {
    /**
     * ViewModelProvider(this) scopes the model to this fragment, not the activity; lazy defers
     * creation until first use, which happens only inside the dialog's positive action.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    private val args: ExistAccountInfoFragmentArgs by navArgs()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exist_account_info, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both the close icon and the goBack button delegate to the activity's back handling
        // rather than popping the fragment themselves.
        requireView().findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationIcon(R.drawable.svg_browser_close)
        requireView().findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<EmojiAppCompatTextView>(ViewIds.id.midTitle).text = stringOf(R.string.account_msg)

        // Both gradient colors are the same accent color, so the result is a solid accent fill
        // with 10dp rounded corners.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.confirmReBind).apply {
            background = requireActivity().gradientBackground(
                    radius = dpToPx(10f),
                    colors = intArrayOf(
                            colorOf(requireActivity(), R.color.colorAccent),
                            colorOf(requireActivity(), R.color.colorAccent)
                    ),
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT
            )
        }
        requireView().findViewById<LinearLayout>(ViewIds.id.llInfo).apply {
            // The info card gets 8dp corners, a 1dp line-colored stroke and the window background
            // as fill.
            background = requireActivity().roundedBackground(
                    radius = dpToPx(8f),
                    strokeWidth = dpToPxInt(1f),
                    strokeColor = colorOf(requireActivity(), R.color.colorLineBg),
                    color = colorOf(requireActivity(),  R.color.colorWindowBg)
            )
        }

        // The nested listener reads the navigation arguments at click time, not when it is
        // attached.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.confirmReBind).setOnClickListener(
                ConfirmClickListener(this)
        )

        requireView().findViewById<AppCompatTextView>(ViewIds.id.goBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        bindUserInfo()
    }

    private fun bindUserInfo() {
        // With no user, binding stops here, leaving every field and the confirm button's text at
        // their layout defaults.
        val userInfo = args.existAccountInfo.user ?: return
        val avatarView: AppCompatImageView = requireView().findViewById(ViewIds.id.avatar)
        // The size suffix is built from the avatar view and appended to the URL; the same default
        // head image serves as both placeholder and error image.
        GlideLoader.with(requireActivity())
            .load(userInfo.avatar().url + CoterieTextUtils.buildOssSizeSuffix(avatarView))
            .transform(ImageTransform())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .error(R.drawable.svg_select_user_head_img_default_img)
            .into(avatarView)

        // The string resource's format placeholder is filled with the whole account info as
        // rendered by LoginAccountFormatter.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.tvAlreadyBind).text = String.format(
            stringOf(R.string.exist_account_alreadyBind),
            LoginAccountFormatter.format(args.existAccountInfo)
        )

        requireView().findViewById<AppCompatTextView>(ViewIds.id.nickname).text = userInfo.nickname()
        // The raw creation time is parsed and then re-formatted before being substituted into the
        // createTime string resource.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.createTime).text = String.format(
                stringOf(R.string.exist_account_createTime), DateUtils.formatDate(DateUtils.parseDate(userInfo.createTime())))

        // The view is hidden when the name is null or empty, but its text is still assigned on the
        // next line.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.wxAccountName).setVisibleIf(!userInfo.wxAccountName().isNullOrEmpty())
        requireView().findViewById<AppCompatTextView>(ViewIds.id.wxAccountName).text = userInfo.wxAccountName()

        requireView().findViewById<AppCompatTextView>(ViewIds.id.mobile).setVisibleIf(!userInfo.mobile().isNullOrEmpty())
        // The code joins country code and number with one space, so a code "1" and a number
        // "5550100" show as "1 5550100".
        requireView().findViewById<AppCompatTextView>(ViewIds.id.mobile).text = "${userInfo.countryCode()} ${userInfo.mobile()}"


        requireView().findViewById<TextView>(ViewIds.id.createUvwCount).text = userInfo.createUvwCount().toString()
        requireView().findViewById<TextView>(ViewIds.id.joinUvwCount).text = userInfo.joinUvwCount().toString()
        requireView().findViewById<TextView>(ViewIds.id.publishContentCount).text = userInfo.publishContentCount().toString()
        requireView().findViewById<TextView>(ViewIds.id.uvwBiCount).text = userInfo.uvwBi()

        // The confirm button's label comes from the argument, so the caller decides its wording.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.confirmReBind).text = this.args.existAccountInfo.buttonText
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class ConfirmClickListener(private val fragment: ExistAccountInfoFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Without a user or a changeBindMethod, the click does nothing and no dialog appears.
            val userInfo = fragment.args.existAccountInfo.user ?: return
            val account = fragment.args.existAccountInfo.changeBindMethod ?: return
            // The child fragment manager ties the dialog to this fragment rather than to the
            // activity.
            val fragmentManager = fragment.childFragmentManager
            val dialog = AskDialog.newInstance().apply {
                title(fragment.args.existAccountInfo.alertTitle)
                content(fragment.args.existAccountInfo.alertContent)
                positive(stringOf(R.string.confirm)) {
                    fragment.loginViewModel.changeBind(account) {
                        // The result is set before finish so that whoever started the activity
                        // receives RESULT_OK.
                        fragment.requireActivity().setResult(Activity.RESULT_OK)
                        fragment.requireActivity().finish()
                    }
                }
            }
            dialog.show(fragmentManager, AskDialog::class.java.simpleName)
        }
    }
}
