/*
 * Builds a sign-in dialog with two lists and a styled tips line, all filled from a SignInModel set
 * on the instance before its view is created. createContentView inflates the layout and pairs each
 * RecyclerView with its own MoreAdapter, a holder class and a string map whose keys match the
 * holders' Inject keys. It then feeds the model's serials to the icon grid, the additions'
 * descriptions to the rules list, and remind_serial to the tips text. The identifier picks the
 * coterie in CoterieStore whose theme colors tint the highlighted day and the tips.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.extension.screenWidth
import android.graphics.Rect
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as asColor
import com.renrorel.coterie.extension.dimenOf as dimenPx
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.replaceIdentifier as formatForSpace
import com.renrorel.coterie.extension.colorOf as getCompatColor
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.truncate as limitLength
import com.renrorel.coterie.extension.setRoundedBackground as setCornerBackground
import com.renrorel.coterie.model.SignInBean
import com.renrorel.coterie.model.SignInModel
import com.renrorel.coterie.utils.FakeStyleSpan
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.GridCenterManager
import com.renrorel.coterie.widget.SignInIcon
import com.werb.library.c_2

class SignInDialog : BaseFragmentDialog() {

    /**
     * Backs the four-column reward grid, whose items are the model's serials, bound by
     * SignInIconHolder.
     */
    private val iconAdapter = com.werb.library.MoreAdapter()
    /**
     * Backs the vertical rules list, whose items are plain strings taken from the model's
     * additions.
     */
    private val tipsAdapter = com.werb.library.MoreAdapter()

    /**
     * Read only in createContentView, both for the holders' "identifier" map entry and for the
     * CoterieStore lookup, with null turned into an empty string there. It must be assigned before
     * the view is created to have any effect.
     */
    var identifier: String? = null

    /**
     * Source of all dialog content; null leaves both lists without items and the tips text as
     * inflated. Its remind day and data are read when the view is built, so assigning it later
     * does not change an already built view.
     */
    var signInModel: SignInModel? = null

    var label: String? = null

    init {
        // Width is the screen width less 16dp; e.g. a 1080px screen at density 3 gives 1080 - 48 =
        // 1032px. Touching outside the dialog cancels it.
        setDialogWidth(screenWidth(MyApp.instance) - MyApp.instance.dpToPx(16f))
        setCancelOnTouchOutside(true)
    }

    companion object {
        /**
         * Takes no arguments, so identifier and signInModel have to be assigned on the returned
         * instance before the dialog's view is created.
         */
        fun newInstance(): SignInDialog {
            return SignInDialog()
        }

        /**
         * 连续签到天数
         */
        class SignInIconHolder(itemView: View) :
                c_2<SignInBean>(itemView) {
            private val context = itemView.context

            /**
             * The Inject key "identifier" matches the map entry given with
             * R.layout.view_sign_in_icon in createContentView; the field starts as an empty
             * string.
             */
            @com.werb.library.inject.Inject("identifier")
            private var identifier: String = ""

            /**
             * The key "remind_day" matches the map entry built from
             * signInModel.remind_serial.remind_day. It is compared with each item's rule_code to
             * pick the highlighted day.
             */
            @com.werb.library.inject.Inject("remind_day")
            private var remindDay: String = ""

            /**
             * Binds one streak day. Reward views are shown or hidden by amount, texts are filled,
             * colors depend on whether this is the highlighted day, and the icon's image, opacity
             * and height follow the rewards.
             */
            override fun a(
                    data: SignInBean, payloads: List<Any>
            ) {
                // A non-empty payload list returns at once, so a partial rebind leaves the view
                // exactly as it was last fully bound.
                if (!payloads.isEmpty()) return
                //部分图标 经验值为0 隐藏经验相关View
                if (data.suffer_num > 0) {
                    // The experience value and its label appear only for a positive suffer_num;
                    // zero or a negative value hides both with GONE, so they take no space.
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInExp
                    ).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInExpTips
                    ).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInExp
                    ).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInExpTips
                    ).visibility = View.GONE
                }
                //icon 钱
                if (data.uvw_conch_num > 0) {
                    // The same rule applies to the conch amount: both money views appear only when
                    // uvw_conch_num is above zero.
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInMoney
                    ).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInMoneyTips
                    ).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInMoney
                    ).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInMoneyTips
                    ).visibility = View.GONE
                }

                // The day label is rule_code with the day string appended.
                itemView.findViewById<AppCompatTextView>(
                        ViewIds.tvSignInDays
                ).text = (data.rule_code + context.getStringRes(R.string.day))
                // Amounts get a plus sign, so suffer_num 10 shows as "+10", and the text is set
                // even when the view is hidden.
                itemView.findViewById<AppCompatTextView>(
                        ViewIds.tvSignInExp
                ).text = "+${data.suffer_num}"
                itemView.findViewById<AppCompatTextView>(
                        ViewIds.tvSignInMoney
                ).text = "+${data.uvw_conch_num}"
                // Takes the label's current text, passes it through formatForSpace with the
                // injected identifier, then through limitLength(3). The input is whatever the view
                // holds at this moment.
                itemView.findViewById<AppCompatTextView>(
                        ViewIds.tvSignInExpTips
                ).text = itemView.findViewById<AppCompatTextView>(
                        ViewIds.tvSignInExpTips
                ).text.toString().formatForSpace(identifier).limitLength(3)

                // The highlight applies only when the day is signed and its rule_code equals the
                // injected remind day; e.g. remindDay "7" matches rule_code "7" only if is_sign is
                // true.
                if (data.is_sign && data.rule_code == remindDay) {
                    //相应天数 文字与背景染色
                    CoterieStore.getCoterie(identifier)?.let {
                        // All five texts take the theme's base color, and the SignInIcon gets
                        // three variants of it. When the store has no coterie for the identifier,
                        // or that coterie has no theme color, this branch sets no colors.
                        it.space?.theme_color?.let { themeColors ->
                            itemView.findViewById<AppCompatTextView>(
                                    ViewIds.tvSignInDays
                            ).setTextColor(themeColors.color())
                            itemView.findViewById<AppCompatTextView>(
                                    ViewIds.tvSignInExp
                            ).setTextColor(themeColors.color())
                            itemView.findViewById<AppCompatTextView>(
                                    ViewIds.tvSignInExpTips
                            ).setTextColor(themeColors.color())
                            itemView.findViewById<AppCompatTextView>(
                                    ViewIds.tvSignInMoney
                            ).setTextColor(themeColors.color())
                            itemView.findViewById<AppCompatTextView>(
                                    ViewIds.tvSignInMoneyTips
                            ).setTextColor(themeColors.color())
                            itemView.findViewById<SignInIcon>(
                                    ViewIds.ivSignBg
                            ).setColors(
                                    themeColors.color("00"),
                                    themeColors.color("12"),
                                    themeColors.color("40")
                            )
                        }
                    }

                } else {
                    // Days that are not highlighted use the assist text color for every text and
                    // fixed color resources for the icon background.
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInDays
                    ).setTextColor(context.getCompatColor(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInExp
                    ).setTextColor(context.getCompatColor(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInExpTips
                    ).setTextColor(context.getCompatColor(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInMoney
                    ).setTextColor(context.getCompatColor(R.color.colorAssistText))
                    itemView.findViewById<AppCompatTextView>(
                            ViewIds.tvSignInMoneyTips
                    ).setTextColor(context.getCompatColor(R.color.colorAssistText))
                    itemView.findViewById<SignInIcon>(
                            ViewIds.ivSignBg
                    ).setColors(
                            R.color.black_text_0.asColor(),
                            R.color.color_01000000.asColor(),
                            R.color.colorLineBg.asColor()
                    )

                }

                // Signed days show the icon fully opaque, unsigned days at 40 percent opacity.
                itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivSignExpIcon).alpha = if (data.is_sign) 1f else 0.4f
                // Days with conch get the combined money-and-experience image; all others get the
                // experience-only image.
                itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivSignExpIcon
                ).setBackgroundResource(
                        if (data.uvw_conch_num > 0) R.drawable.ic_sign_in_money_and_exp else R.drawable.ic_sign_in_exp
                )
                // Height follows the same choice: dimen_30 when conch is positive, dimen_36
                // otherwise. It is applied only if the view already has layout params.
                itemView.findViewById<AppCompatImageView>(ViewIds.ivSignExpIcon).layoutParams?.apply {
                    height = if (data.uvw_conch_num > 0) {
                        context.dimenPx(R.dimen.dimen_30)
                    } else context.dimenPx(R.dimen.dimen_36)
                }


            }
        }

        /**
         * 规则
         */
        class RegularTipsHolder(itemView: View) :
                c_2<String>(itemView) {
            private val context = itemView.context

            @com.werb.library.inject.Inject("identifier")
            private var identifier: String = ""

            /**
             * Shows one rule string unchanged; a non-empty payload list returns without touching
             * the view.
             */
            override fun a(
                    data: String, payloads: List<Any>) {
                if (!payloads.isEmpty()) return
                itemView.findViewById<AppCompatTextView>(
                        ViewIds.tvRegularTipsText
                ).text = data
            }
        }
    }


    /**
     * Builds the whole content view. The adapters' map values and the model data are read here, so
     * identifier and signInModel must already be set when the fragment creates its view.
     */
    override fun createContentView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_sign_in, container, false)
        val dialogSignInRoot = view.findViewById<View>(R.id.dialogSignInRoot)
        val rvSignInIcon = view.findViewById<RecyclerView>(R.id.rvSignInIcon)
        val tvSignInTips = view.findViewById<AppCompatTextView>(R.id.tvSignInTips)
        val rvSignInRegularTips = view.findViewById<RecyclerView>(R.id.rvSignInRegularTips)
        val ivCloseSignIn = view.findViewById<View>(R.id.ivCloseSignIn)

        // The root and the rules list get 8dp rounded backgrounds, in the window color and the
        // grey window color respectively.
        dialogSignInRoot.setCornerBackground(dialogContext.dpToPx(8f), dialogContext.getCompatColor(R.color.colorWindowBg))
        rvSignInRegularTips.setCornerBackground(
            dialogContext.dpToPx(8f),
            dialogContext.getCompatColor(R.color.colorWindowGreyBg)
        )
        // Four columns; the spacing decoration below reads the same count back as columnCount.
        rvSignInIcon.layoutManager = GridCenterManager(dialogContext, 4)
        // The map values are evaluated right now, with a null identifier or a missing remind day
        // replaced by empty strings.
        iconAdapter.a(
                com.werb.library.link.RegisterItem(R.layout.view_sign_in_icon,
                        SignInIconHolder::class.java, null,
                        mapOf("identifier" to (identifier ?: ""),
                                "remind_day" to (signInModel?.remind_serial?.remind_day
                                        ?: ""))))
        iconAdapter.a(rvSignInIcon)

        rvSignInRegularTips.layoutManager = LinearLayoutManager(dialogContext)
        // The dimen_21 vertical spacing is split between neighbouring rows, so the outer edges of
        // the grid get none.
        rvSignInIcon.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val spacing: Int = dialogContext.dimenPx(R.dimen.dimen_21)

            override fun getItemOffsets(outRect: Rect,
                                        view: View,
                                        parent: RecyclerView,
                                        state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Offsets are adjusted only when the layout manager is a GridCenterManager; any
                // other manager keeps what super produced.
                val position = parent.getChildAdapterPosition(view)
                val layoutManager = parent.layoutManager
                (layoutManager as? GridCenterManager)?.apply {
                    val spanCount = columnCount
                    // Example with 4 columns and 10 items: positions 0-3 are the top row (top 0,
                    // bottom half spacing). Positions 8 and 9 give 8/4 == 9/4 == 2 and form the
                    // bottom row. Positions 4-7 get half spacing above and below. With 4 or fewer
                    // items this first branch wins, so the single row gets top 0 and bottom half
                    // spacing.
                    if (position < spanCount) {
                        // top edge
                        outRect.top = 0
                        outRect.bottom = spacing / 2
                    } else if (position / spanCount ==
                            (itemCount - 1) / spanCount) {            // bottom edge
                        outRect.top = spacing / 2
                        outRect.bottom = 0
                    } else {
                        outRect.top = spacing / 2
                        outRect.bottom = spacing / 2
                    }
                }
            }

        })
        // The rules list follows the same pattern, with only the identifier entry in its map.
        tipsAdapter.a(com.werb.library.link.RegisterItem(R.layout.view_sign_in_regular_tips,
                RegularTipsHolder::class.java, null,
                mapOf("identifier" to (identifier ?: ""))))
        tipsAdapter.a(rvSignInRegularTips)
        // Every row gets 10dp left and right and 6dp on top; only the last row also gets 6dp at
        // the bottom. That gives 6dp gaps between rows and at both ends of the list.
        rvSignInRegularTips.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect,
                                        view: View,
                                        parent: RecyclerView,
                                        state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                parent.adapter?.apply {
                    val position = parent.getChildAdapterPosition(view)
                    if (position == itemCount - 1) {
                        outRect.set(dialogContext.dpToPx(10f),
                                dialogContext.dpToPx(6f), dialogContext.dpToPx(10f), dialogContext.dpToPx(6f))
                    } else
                        outRect.set(dialogContext.dpToPx(10f),
                                dialogContext.dpToPx(6f), dialogContext.dpToPx(10f), dialogContext.dpToPx(0f))
                }

            }
        })

        // dismissAllowingStateLoss closes the dialog without throwing if it runs after the state
        // has been saved.
        ivCloseSignIn.setOnClickListener {
            dismissAllowingStateLoss()
        }

        // Without a model nothing below runs: neither adapter is given items, and tvSignInTips
        // keeps its layout text.
        signInModel?.let { model ->
            model.serials?.let { iconAdapter.b(it) }
            model.remind_serial?.let { remind ->
                val tips = (dialogContext.getStringRes(R.string.sign_in_tips_exp).formatForSpace(identifier))

                // The text is the exp template filled with remind_day and "+suffer". The money
                // sentence is appended only when remind_uvw is positive. Example: day "7", suffer
                // 10 and uvw 5 give the template with "7" and "+10", followed by the money
                // template with "+5".
                val signTips = String.format(tips,
                        remind.remind_day,
                        "+${remind.remind_suffer}") + (if (remind.remind_uvw <= 0) ""
                else String.format(dialogContext.getStringRes(R.string.sign_in_tips_money), "+${remind.remind_uvw}"))
                val spannable = SpannableString(signTips)
                // The font lookup may return null; each range then gets color and size but no
                // FakeStyleSpan.
                val funFont = ResourcesCompat.getFont(MyApp.instance, R.font.gotham_medium)
                // All spans depend on the coterie theme; without it the plain, unstyled text is
                // still set at the end.
                CoterieStore.getCoterie(identifier ?: "")?.let {
                    it.space?.theme_color?.let { themeColors ->
                        val fromIndexDay = signTips.indexOf(remind.remind_day)
                        // Each highlighted range is found by searching the final string. It is
                        // then colored with the theme, sized to dimen_18 and, when the font
                        // loaded, given the medium font.
                        val endIndexDay = fromIndexDay + remind.remind_day.length
                        if (fromIndexDay > 0 && endIndexDay > 0) {
                            spannable.setSpan(
                                    ForegroundColorSpan(themeColors.color()),
                                    fromIndexDay, endIndexDay, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            spannable.setSpan(
                                    AbsoluteSizeSpan(dialogContext.dimenPx(R.dimen.dimen_18)),
                                    fromIndexDay, endIndexDay,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            funFont?.let {
                                spannable.setSpan(
                                        FakeStyleSpan(funFont),
                                        fromIndexDay, endIndexDay, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }

                        // The search includes the plus sign, so "+10" is looked up rather than
                        // bare digits that could also appear in the day number.
                        val fromIndexSuffer = signTips.indexOf("+${remind.remind_suffer}")
                        val endIndexSuffer = fromIndexSuffer + "+${remind.remind_suffer}".length
                        if (fromIndexSuffer > 0 && endIndexSuffer > 0) {
                            spannable.setSpan(
                                    ForegroundColorSpan(themeColors.color()),
                                    fromIndexSuffer,
                                    endIndexSuffer,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            spannable.setSpan(
                                    AbsoluteSizeSpan(dialogContext.dimenPx(R.dimen.dimen_18)),
                                    fromIndexSuffer,
                                    endIndexSuffer,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            funFont?.let {
                                spannable.setSpan(
                                        FakeStyleSpan(funFont),
                                        fromIndexSuffer,
                                        endIndexSuffer,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        if (remind.remind_uvw > 0) {
                            // lastIndexOf finds the amount in the appended money sentence. If
                            // suffer and uvw are both 5, both read "+5": indexOf would return the
                            // experience one, while lastIndexOf returns the money one.
                            val fromIndexMoney = signTips.lastIndexOf(
                                    "+${remind.remind_uvw}"
                            )
                            val endIndexMoney =
                                    fromIndexMoney + "+${remind.remind_uvw}".length

                            if (fromIndexMoney > 0 && endIndexMoney > 0) {
                                spannable.setSpan(
                                        ForegroundColorSpan(themeColors.color()),
                                        fromIndexMoney,
                                        endIndexMoney,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )

                                spannable.setSpan(
                                        AbsoluteSizeSpan(dialogContext.dimenPx(R.dimen.dimen_18)),
                                        fromIndexMoney,
                                        endIndexMoney,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                funFont?.let {
                                    spannable.setSpan(
                                            FakeStyleSpan(funFont),
                                            fromIndexMoney,
                                            endIndexMoney,
                                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                                    )
                                }
                            }

                        }
                    }
                }
                // Set inside the remind_serial block whether or not any spans were added.
                tvSignInTips.text = spannable
            }

            // Only non-null descriptions are kept, in model order; a null additions list yields an
            // empty list.
            val additions = arrayListOf<String>()
            model.additions?.forEach {
                it.description?.let { it1 -> additions.add(it1) }
            }
            // Passed to tipsAdapter.b even when empty.
            tipsAdapter.b(additions)
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
