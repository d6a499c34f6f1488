/*
 * Shows a purchase screen for one course and pays for it through Alipay. Navigation args supply
 * the course and coterie id. onViewCreated fills the toolbar, cover, title, intro and price, and
 * wires the pay button. When CoterieStore has the coterie's theme color, it also tints the Alipay
 * check mark, the pay button and the price. Tapping pay asks JoinCourseViewModel for pay info, and
 * its aliOrder goes to startAliPay. startAliPay wraps the order in an AliPayWarpper with a
 * callback, then hands it to PaymentDispatcher. On success or failure the callback shows a toast
 * and closes the activity; on cancel it only shows a toast.
 */
package com.renrorel.coterie.ui.course

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgsLazy
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.AliPayWarpper
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.roundedDrawable as roundRect
import com.renrorel.coterie.pay.PayCallback
import com.renrorel.coterie.proxy.payment.PaymentDispatcher
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.course.viewModel.JoinCourseViewModel
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.RMBView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.h
import java.lang.ref.WeakReference

class BuyCourseFragment : AppBaseFragment() {

    /**
     * Reads the args from the fragment arguments on first access; if the arguments are null, it
     * throws IllegalStateException naming this fragment.
     */
    private val argsLazy = NavArgsLazy(BuyCourseFragmentArgs::class) {
        arguments ?: throw IllegalStateException("Fragment $this has null arguments")
    }
    private val args: BuyCourseFragmentArgs by argsLazy

    /**
     * ViewModelProvider(this) scopes the ViewModel to this fragment, and the lazy wrapper delays
     * the lookup until the pay button first uses it.
     */
    private val joinCourseViewModelLazy = lazy {
        ViewModelProvider(this).get(JoinCourseViewModel::class.java)
    }
    private val joinCourseViewModel: JoinCourseViewModel by joinCourseViewModelLazy

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_buy_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.svg_back)
        // Back navigation finishes the whole hosting activity rather than popping a fragment.
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            requireActivity().finish()
        }
        requireView().findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).text = resString(R.string.buy_course)

        val course = args.course
        // The OSS size suffix is built from the courseImage view and appended directly to
        // courseCoverUrl.
        GlideLoader.with(this).load(
            course.courseCoverUrl + CoterieTextUtils
            .buildOssSizeSuffix(requireView().findViewById<AppCompatImageView>(ViewIds.courseImage))
        )
            .placeholder(R.drawable.feed_image_placeholder)
            .transform(
                g(),
                h(dp(2F).toFloat())
            )
            .into(requireView().findViewById<AppCompatImageView>(ViewIds.courseImage))
        requireView().findViewById<AppCompatTextView>(ViewIds.courseTitle).text = course.courseTitle
        requireView().findViewById<AppCompatTextView>(ViewIds.courseDesc).text = course.intro
        // A null priceRmb is shown as an empty string rather than failing.
        requireView().findViewById<RMBView>(ViewIds.price).setPrice(course.priceRmb.orEmpty())

        requireView().findViewById<AppCompatTextView>(ViewIds.confirmPay).setOnClickListener {
            joinCourseViewModel.fetchPayInfo(args.coterieId, args.course.id) {
                // The host activity must be an AppCompatActivity, or this cast throws; only the
                // aliOrder string of the fetched info is used.
                startAliPay(requireActivity() as AppCompatActivity, it.aliOrder)
            }
        }

        // Styling applies only if the coterie is in CoterieStore and its space has a theme_color;
        // otherwise the layout's default look stays.
        CoterieStore.getCoterie(args.coterieId)?.let {
            it.space?.theme_color?.let { theme ->
                val selectedDrawable =
                    resDrawable(requireActivity(), R.drawable.svg_goods_select)
                // SRC_IN keeps the drawable's shape and paints it entirely in the theme color.
                selectedDrawable.setColorFilter(
                    theme.color(),
                    PorterDuff.Mode.SRC_IN
                )
                requireView().findViewById<AppCompatImageView>(ViewIds.aliCheck).setImageDrawable(selectedDrawable)

                // The pay button background becomes a shape with a 24dp corner radius in the theme
                // color.
                requireView().findViewById<AppCompatTextView>(ViewIds.confirmPay).background = roundRect(context!!, dp(24F), theme.color())
                requireView().findViewById<RMBView>(ViewIds.price).setThemeColor(theme.color())
            }
        }

    }

    private fun startAliPay(
        activity: AppCompatActivity,
        s: String
    ) {
        // The activity is passed inside a WeakReference, so the wrapper does not hold it strongly.
        AliPayWarpper(WeakReference(activity), s, object : PayCallback {
            override fun onSuccess() {
                ToastUtils.show(resString(R.string.course_pay_success))
                // RESULT_OK is set before finish so the caller receives it with the activity
                // result.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }

            override fun onFailure(errorCode: Int) {
                ToastUtils.show(resString(R.string.course_pay_failed))
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }

            override fun onCancel() {
                // Cancelling leaves the screen open, so the pay button can be tapped again.
                ToastUtils.show(resString(R.string.pay_cancel))
            }

            override fun onDismiss() {
            }

        }).let {
            // The wrapper built above is handed straight to PaymentDispatcher, so the fragment
            // keeps no reference to it.
            PaymentDispatcher.dispatch(it)
        }
    }
}
