/*
 * A bottom dialog where the user picks a tip amount from a three-column grid, can attach a message
 * and an image, and pays the tip on a topic or a comment reply. Tip options arrive from
 * TipConfigLiveData: the first option is preselected, and the last becomes a custom slot whose
 * amount stays "0" until TipViewModel.tipAmount supplies a value. The message text and picked
 * image are read from the activity-scoped CommentViewModel. The message field opens a
 * QuickCommentDialog only when PermissionViewModel reports the user as authorized. Tapping go
 * opens a PayDialog whose pay callback submits a reply tip or a topic tip; when submitting becomes
 * true, a toast is shown and the dialog closes. onDestroy resets the shared view model state so
 * the next instance starts clean.
 */
package com.renrorel.coterie.widget.dialog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorFromRes
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.extension.dpToPx as dpToPxInt
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.extension.getVisibleRect
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.ui.home.config.TipConfigLiveData
import com.renrorel.coterie.ui.home.config.vo.TipAmount
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CommentViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.TipViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.hideKeyboard
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.c_2
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.dialog_tota_item.*

class ToTaDialog : BaseFragmentDialog() {

    // Tip target when commentReply is null; also supplies the dialog title and the partition_id
    // for the permission check.
    var topic: Topic? = null
    // When non-null, the tip is sent as a reply tip and topic is only used for the title and
    // permission check.
    var commentReply: CommentReply? = null
    private lateinit var permissionsViewModel: PermissionViewModel
    private lateinit var quickComViewModel: CommentViewModel
    // The three view models are lateinit and are assigned in onActivityCreated only when an
    // activity is present.
    private lateinit var toTaViewModel: TipViewModel
    // Kept so showPayDialog can tell whether a pay dialog is already showing and skip opening
    // another.
    private var payDialog: PayDialog? = null

    // These three views are assigned in createContentView, which runs before the observers set up
    // in onActivityCreated touch them.
    private lateinit var tvToTaLeaveMsg: TextView
    private lateinit var ivComLocalPic: ImageView
    private lateinit var ivDeleteComPic: View

    // Read by createContentView for the view holder injection map and by the permission, comment
    // and tip calls, so callers set it before the dialog is shown.
    var targetId: String = ""
    // When true, onDestroy leaves the shared comment text and image in place for later use.
    var keepComment = false

    // Runs at construction, so the window is full width, anchored at the bottom and uses
    // DialogAnimation before any view exists.
    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
        setAnimationStyle(R.style.DialogAnimation)
    }

    companion object {

        /**
         * Takes no arguments; callers assign topic, commentReply, targetId and keepComment on the
         * returned instance.
         */
        fun newInstance(): ToTaDialog {
            return ToTaDialog()
        }

        /**
         * Adds equal outer margins and split inner gaps around every grid cell, and paints those
         * gaps with spaceColor.
         */
        class GridSpacingDecoration(private val context: Context, private val spaceHorizontal: Int, private val spaceVertical: Int, spaceColor: Int = 0) : RecyclerView.ItemDecoration() {

            /**
             * The default spaceColor of 0 is a fully transparent ARGB value, so with that default
             * the gap strips draw nothing visible.
             */
            private val paint = Paint().apply {
                style = Paint.Style.FILL
                isAntiAlias = true
                color = spaceColor
            }

            override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDrawOver(canvas, parent, state)
                val layoutManager = parent.layoutManager as? GridLayoutManager
                layoutManager?.let {

                    // Walks child indices up to the adapter's item count; getChildAt returns null
                    // past the attached children, and those indices are skipped.
                    val itemCount = it.itemCount
                    for (i in 0 until itemCount) {
                        val child = parent.getChildAt(i)

                        child?.let {
                            val lp = it.layoutParams as RecyclerView.LayoutParams
                            val spanCount = layoutManager.spanCount
                            // The cell's column comes from its child index, e.g. index 4 with 3
                            // spans gives column 1.
                            val column = i % spanCount
                            val rowStart = child.left - lp.leftMargin
                            // The horizontal strip extends by one spaceHorizontal past the child's
                            // right edge so it also covers the gap to the next column.
                            val rowEnd = child.right + lp.rightMargin + spaceHorizontal

                            // First-row cells paint the gap both above and below; cells in later
                            // rows paint only below, because the row above already painted the
                            // strip between them.
                            if (i < spanCount) {
                                //top edge
                                val top = child.top - lp.topMargin - spaceVertical
                                canvas.drawRect(rowStart.toFloat(), top.toFloat(), rowEnd.toFloat(), (top + spaceVertical).toFloat(), paint)
                                val bottom = child.bottom + lp.bottomMargin
                                canvas.drawRect(rowStart.toFloat(), bottom.toFloat(), rowEnd.toFloat(), (bottom + spaceVertical).toFloat(), paint)
                            } else {
                                val bottom = child.bottom + lp.bottomMargin
                                canvas.drawRect(rowStart.toFloat(), bottom.toFloat(), rowEnd.toFloat(), (bottom + spaceVertical).toFloat(), paint)
                            }

                            // The first column paints its left outer gap and its right inner gap;
                            // other columns paint only their right gap, so each vertical gap is
                            // drawn once.
                            if (column == 0) {
                                val top = child.top - lp.topMargin
                                val bottom = child.bottom + lp.bottomMargin + spaceVertical
                                val left = child.left - lp.leftMargin - spaceHorizontal
                                canvas.drawRect(left.toFloat(), top.toFloat(), (left + spaceHorizontal).toFloat(), bottom.toFloat(), paint)

                                val rightTop = child.top - lp.topMargin
                                val rightBottom = child.bottom + lp.bottomMargin
                                val rightStart = child.right + lp.rightMargin
                                canvas.drawRect(rightStart.toFloat(), rightTop.toFloat(), (rightStart + spaceHorizontal).toFloat(), rightBottom.toFloat(), paint)

                                // Only the very first cell fills the top-left corner square that
                                // the left and top strips leave uncovered.
                                if (i == 0) {
                                    val fillTop = child.top - lp.topMargin - spaceVertical
                                    val fillLeft = child.left - lp.leftMargin - spaceHorizontal
                                    canvas.drawRect(fillLeft.toFloat(), fillTop.toFloat(), (fillLeft + spaceHorizontal).toFloat(), (fillTop + spaceVertical).toFloat(), paint)
                                }
                            } else {
                                // In this branch rightStart and rightEnd hold vertical bounds and
                                // rightBottom holds the child's right edge x, so the rectangle is
                                // the gap to the right of the cell.
                                val rightStart = child.top - lp.topMargin
                                val rightEnd = child.bottom + lp.bottomMargin
                                val rightBottom = child.right + lp.rightMargin
                                canvas.drawRect(rightBottom.toFloat(), rightStart.toFloat(), (rightBottom + spaceHorizontal).toFloat(), rightEnd.toFloat(), paint)
                            }
                        }
                    }
                }
            }

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(canvas, parent, state)
            }

            /**
             * Outer edges get the full spacing and inner edges get half, so two neighbours
             * together leave one full gap. With 3 spans and 16px: column 0 gets left 16 and right
             * 8, column 1 gets 8 and 8, and column 2 gets 8 and 16.
             */
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val layoutManager = parent.layoutManager as? GridLayoutManager
                layoutManager?.let {

                    // Unlike onDrawOver, offsets use the adapter position, so spacing follows the
                    // data order.
                    val childPosition = parent.getChildAdapterPosition(view)
                    val spanCount = it.spanCount
                    val column = childPosition % spanCount

                    when {
                        // The first-row check comes first, so when all items fit in one row they
                        // get a full top and a half bottom rather than the last-row values.
                        childPosition < spanCount -> {
                            outRect.top = spaceVertical
                            outRect.bottom = spaceVertical / 2
                        }
                        // Compares row numbers: with 7 items and 3 spans the last row is (7-1)/3 =
                        // 2, so positions 6 through 8 take the full bottom gap.
                        childPosition / spanCount == (it.itemCount - 1) / spanCount -> {
                            outRect.top = spaceVertical / 2
                            outRect.bottom = spaceVertical
                        }
                        else -> {
                            // Integer division drops a remainder, e.g. an odd spacing of 15 leaves
                            // 7 on each side of an inner gap.
                            outRect.top = spaceVertical / 2
                            outRect.bottom = spaceVertical / 2
                        }
                    }

                    when {
                        column == 0 -> {
                            outRect.left = spaceHorizontal
                            outRect.right = spaceHorizontal / 2
                        }
                        column == spanCount - 1 -> {
                            outRect.left = spaceHorizontal / 2
                            outRect.right = spaceHorizontal
                        }
                        else -> {
                            outRect.left = spaceHorizontal / 2
                            outRect.right = spaceHorizontal / 2
                        }
                    }
                }
            }

        }

        /**
         * Binds one tip option cell: its background, amount text, multiplier icon and avatar.
         */
        class TipAmountViewHolder(convertView: View) : c_2<TipAmount>(convertView) {

            private val context: Context = itemView.context

            /**
             * The key string matches the one in the map passed to RegisterItem(...) in createContentView.
             */
            @field:com.werb.library.inject.Inject("identifier")
            private var identifier: String = ""

            /**
             * Sets the background first, then the text color, because the custom-slot branch below
             * overrides that color.
             */
            override fun a(data: TipAmount, payloads: List<Any>) {
                // A selected cell gets a left-to-right gradient with 6dp corners; an unselected
                // cell gets a flat grey rounded rectangle.
                itemView.background = if (data.selected) {
                    itemView.context.gradientDrawable(context.dpToPxFloat(6f),
                        intArrayOf(colorFromRes(R.color.color_DA5E37), Color.parseColor("#F58836")), GradientDrawable.Orientation.LEFT_RIGHT)
                } else {
                    itemView.context.roundRectDrawable(context.dpToPxFloat(6f), context.getColorRes(R.color.colorWindowGreyBg))
                }
                tvToTaAmount.setTextColor(if (data.selected) context.getColorRes(R.color.white_card_bg) else context.getColorRes(R.color.color_666666))

                // An amount of "0" marks the custom slot: it shows the "other amount" label at
                // 13dp in the accent color whether or not it is selected, and hides the multiplier
                // icon.
                if (data.amount == "0") {
                    tvToTaAmount.text = context.getStr(R.string.other_tip_amount)
                    // The size is converted from dp to pixels here and applied with
                    // COMPLEX_UNIT_PX, so it is not scaled a second time.
                    tvToTaAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.context.dpToPxFloat(13f))
                    ivToTaBeiIcon.visibility = View.GONE
                    tvToTaAmount.setTextColor(context.getColorRes(R.color.colorAccent))
                } else {
                    tvToTaAmount.text = data.amount
                    tvToTaAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.context.dpToPxFloat(15f))
                    ivToTaBeiIcon.visibility = View.VISIBLE
                }

                // The option image is circle-cropped by Glide into ivToTaIcon.
                Glide.with(context).load(data.image).apply(RequestOptions().circleCrop()).into(ivToTaIcon)

                b(itemView)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With ADJUST_NOTHING the keyboard neither resizes nor pans this bottom dialog; the mode
        // is set on the window before the base view is created.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_tota, container, false)

        val dialogToTaRoot = view.findViewById<View>(R.id.dialogToTaRoot)
        val viewDismiss = view.findViewById<View>(R.id.viewDismisss)
        val toTaClose = view.findViewById<View>(R.id.toTaClose)
        val tvToTaTitle = view.findViewById<TextView>(R.id.tvToTaTitle)
        val recycleToTa = view.findViewById<RecyclerView>(R.id.recycleToTa)
        val viewInputBg = view.findViewById<View>(R.id.viewInputBg)
        tvToTaLeaveMsg = view.findViewById(R.id.tvToTaLeaveMsg)
        ivComLocalPic = view.findViewById(R.id.ivComLocalPic)
        ivDeleteComPic = view.findViewById(R.id.ivDeleteComPic)
        val btnGo = view.findViewById<View>(R.id.btnToTaGo)

        // If the fragment has no activity at this point, the grid gets no layout manager,
        // decoration or adapter.
        this.activity?.let { activity ->
            dialogToTaRoot.background = activity.roundRectDrawable(
                floatArrayOf(
                    activity.dpToPxFloat(10f),
                    activity.dpToPxFloat(10f),
                    activity.dpToPxFloat(10f),
                    activity.dpToPxFloat(10f),
                    0f,
                    0f,
                    0f,
                    0f
                ), activity.getColorRes(R.color.colorWindowBg)
            )
            viewInputBg.background = activity.roundRectDrawable(activity.dpToPxFloat(8f), activity.getColorRes(R.color.colorInputBg))
            recycleToTa.layoutManager = GridLayoutManager(activity, 3)
            // Uses 16dp spacing on both axes with no spaceColor, so the strips from onDrawOver use
            // the transparent default.
            recycleToTa.addItemDecoration(GridSpacingDecoration(activity, activity.dpToPxInt(16f), activity.dpToPxInt(16f)))
            // The map key "identifier" matches the @Inject field in TipAmountViewHolder; targetId
            // is read here, so it must already be set when the view is created.
            adapter.a(RegisterItem(
                R.layout.dialog_tota_item, TipAmountViewHolder::class.java, itemClickListener, mapOf("identifier" to targetId)
            ))
            adapter.a(recycleToTa)
        }

        // With no topic, the title keeps the layout's own text.
        topic?.let {
            tvToTaTitle.text = it.author?.nickname
        }

        // Lets a long message scroll inside the fixed-height text view instead of growing it.
        tvToTaLeaveMsg.movementMethod = ScrollingMovementMethod.getInstance()

        ivDeleteComPic.setOnClickListener {
            // Clearing the file in the shared view model triggers the selectedFile observer, which
            // hides both the preview and this delete button.
            quickComViewModel.setSelectedFile(null)
        }

        viewDismiss.setOnClickListener {
            dismissAllowingStateLoss()
        }

        toTaClose.setOnClickListener {
            dismissAllowingStateLoss()
        }

        tvToTaLeaveMsg.setOnClickListener {
            // Three cases: unauthorized shows the no-permission hint; authorized opens a quick
            // comment dialog for the same target; no permission value yet starts a check, and the
            // user must tap again once it arrives.
            permissionsViewModel.permission.value?.let {
                if (!it.is_authorized) {
                    tvToTaLeaveMsg.hint = getStr(R.string.no_comment_permission)
                } else {
                    // The quick comment dialog gets this dialog's target, topic and reply and is
                    // shown through childFragmentManager, so it belongs to this dialog.
                    QuickCommentDialog.newInstance().apply {
                        coterieId = targetId
                        finishMode = true
                        topic = this@ToTaDialog.topic
                        commentReply = this@ToTaDialog.commentReply
                    }.show(childFragmentManager, "dialog")
                }
            } ?: run {
                permissionsViewModel.checkPermissionOnce(targetId, topic?.partition_id)
            }
        }

        btnGo.setOnClickListener {
            showPayDialog()
        }

        return view
    }

    // Builds and shows the pay dialog for the currently selected option. A custom slot still at
    // "0" gives a multiplier of 0, which fails the positive check, so nothing opens.
    private fun showPayDialog() {
        val selectedAmount = adapter.a().firstOrNull {
            if (it is TipAmount) {
                it.selected
            } else {
                false
            }
        } as? TipAmount
        selectedAmount?.amount?.toInt()?.let { beiShu ->
            if (beiShu > 0) {
                // A second tap while a pay dialog is visible is ignored instead of stacking a new
                // one.
                if (payDialog?.dialog?.isShowing == true) {
                    return
                }

                payDialog = PayDialog.newInstance().apply {
                    setTitle(getStr(R.string.pay_dialog_tuo_ta_title))
                    // The price is fixed when the dialog opens, from the selection at that moment.
                    payInfo.price = beiShu
                    // The selection is read again at pay time, but it only decides whether
                    // anything is sent; the values sent come from the listener's amount and fee.
                    setOnPayListener { amount, fee ->
                        val currentSelectedAmount = adapter.a().firstOrNull {
                            if (it is TipAmount) {
                                it.selected
                            } else {
                                false
                            }
                        }
                        if (currentSelectedAmount is TipAmount) {
                            val mentionHtml = quickComViewModel.toMentionHtml()
                            val selectedFile = quickComViewModel.selectedFile.value
                            // A reply tip takes precedence over a topic tip. If both commentReply
                            // and topic are null, payment completes without a submission. The
                            // total is sent as amount plus fee, with the fee also sent separately.
                            commentReply?.let {
                                toTaViewModel.submitReplyTip(
                                    targetId, it, (amount + fee).toString(), fee.toString(), mentionHtml, selectedFile
                                ).bindLifecycle(this@ToTaDialog)
                            } ?: run {
                                topic?.let {
                                    toTaViewModel.submitTopicTip(
                                        targetId, it, (amount + fee).toString(), fee.toString(), mentionHtml, selectedFile
                                    ).bindLifecycle(this@ToTaDialog)
                                }
                            }
                        }

                    }
                }

                payDialog?.show(childFragmentManager, "ToTa_Pay")
            }
        }
    }

    // Keeps at most one option selected. Tapping any option other than the last moves the
    // selection; tapping the last opens a numeric input for a custom multiplier.
    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(itemView: View, position: Int) {
            super.onItemClick(itemView, position)
            if (position != adapter.a().size - 1) {
                val tipAmount = adapter.a()[position] as? TipAmount
                val seletedTip = adapter.a().firstOrNull {
                    if (it is TipAmount) {
                        it.selected
                    } else {
                        false
                    }
                } as? TipAmount

                // Nothing changes if no option is currently selected. Tapping the option that is
                // already selected returns without a redraw.
                seletedTip?.let { selected ->
                    val oldPosition = adapter.a().indexOf(selected)
                    if (oldPosition == position) {
                        return
                    }

                    selected.selected = false
                    // When the selection leaves the custom slot, its amount goes back to "0" so
                    // the cell shows the "other amount" label again.
                    if (oldPosition == adapter.a().size - 1) {
                        selected.apply {
                            amount = "0"
                        }
                    }

                    tipAmount?.selected = true
                    // Refreshes the whole list, because both the old and the new cell change
                    // appearance.
                    adapter.notifyDataSetChanged()
                }
            } else {
                // Only the input dialog is opened here; the custom value reaches the grid later
                // through the tipAmount observer.
                InputDialog.newInstance().apply {
                    setInputTitle(getStr(R.string.other_bei_amout_title))
                    setInputMessage(getStr(R.string.other_bei_amout_msg))
                    setInputType(InputType.TYPE_CLASS_NUMBER)
                    setAutoFocus(true)
                }.show(childFragmentManager, InputDialog::class.java.simpleName)
            }
        }
    }

    // Declared after itemClickListener, but the listener only touches it inside onItemClick, which
    // runs after construction.
    private val adapter = com.werb.library.MoreAdapter()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission resets the selection so that only the first option is selected, and forces
        // the last option's amount to "0". With a one-element list, that single option is both
        // selected and the custom slot.
        TipConfigLiveData.getTipAmounts().observe(this, Observer {
            it?.let {
                for (tip in it) {
                    tip.selected = false
                }

                val first = it[0]
                first.selected = true

                val end = it[it.size - 1]
                end.apply {
                    amount = "0"
                }

                adapter.b(it)
            }
        })

        activity?.let {

            // The permission model is scoped to this dialog. The comment and tip models are scoped
            // to the activity, so their values are shared with other fragments there and outlive
            // this dialog, which is why onDestroy resets them.
            permissionsViewModel = ViewModelProviders.of(this).get(PermissionViewModel::class.java)
            quickComViewModel = ViewModelProviders.of(it).get(CommentViewModel::class.java)
            toTaViewModel = ViewModelProviders.of(it).get(TipViewModel::class.java)

            quickComViewModel.commentText.observe(this, Observer {
                LogUtils.log(this::class.java.simpleName, "quickComViewModel observe mComInputText")

                it?.let {
                    // A null text is ignored, so the previous message stays visible.
                    tvToTaLeaveMsg.text = it
                }
            })

            quickComViewModel.selectedFile.observe(this, Observer {
                LogUtils.log(this::class.java.simpleName, "quickComViewModel observe mComPicPath")

                if (it != null && !it.filePath.isNullOrEmpty()) {
                    ivDeleteComPic.visibility = View.VISIBLE
                    ivComLocalPic.visibility = View.VISIBLE

                    Glide
                        .with(this)
                        .load(Uri.parse("file://${it.filePath}"))
                        .apply(GlideTransforms.defaultOption())
                        .into(ivComLocalPic)
                } else {
                    ivDeleteComPic.visibility = View.GONE
                    ivComLocalPic.visibility = View.GONE
                }
            })

            permissionsViewModel.permission.observe(this, Observer {
                it?.let {
                    // An unauthorized user gets the hint and a disabled field; the field is
                    // re-enabled if a later value authorizes.
                    if (!it.is_authorized) {
                        tvToTaLeaveMsg.hint = getStr(R.string.no_comment_permission)
                        tvToTaLeaveMsg.isEnabled = false
                    } else {
                        tvToTaLeaveMsg.isEnabled = true
                    }
                }
            })

            toTaViewModel.tipAmount.observe(this, Observer {
                // "0" is the reset value written in onDestroy and is ignored. Any other value, for
                // example "50", deselects the current option and becomes the selected amount of
                // the last slot, so showPayDialog then uses 50.
                it?.takeIf { it != "0" }?.let {
                    val seletedTip = adapter.a().firstOrNull {
                        if (it is TipAmount) {
                            it.selected
                        } else {
                            false
                        }
                    } as? TipAmount

                    seletedTip?.let { selected ->
                        selected.selected = false
                    }

                    val end = adapter.a()[adapter.a().size - 1]
                    (end as? TipAmount)?.let { customTip ->
                        customTip.apply {
                            selected = true
                            amount = it
                        }
                    }

                    adapter.notifyDataSetChanged()
                }
            })

            // Because LiveData delivers its latest value to new observers, onDestroy sets
            // submitting back to false; otherwise the next dialog would show the toast and close
            // at once.
            toTaViewModel.submitting.observe(this, Observer { succeed ->
                if (succeed == true) {
                    ToastUtils.show(it, it.getStr(R.string.tota_succeed))
                    dismissAllowingStateLoss()
                }
            })
            // Starts the permission check right away so the message field state is known before
            // the user taps it.
            permissionsViewModel.checkPermissionOnce(targetId, topic?.partition_id)
        }

        // On ACTION_DOWN, a touch whose raw screen point falls outside the rect from
        // getVisibleRect hides the keyboard. Returning false leaves the event for normal handling.
        dialog?.window?.decorView?.setOnTouchListener(View.OnTouchListener { v, event ->
            LogUtils.log(QuickCommentDialog::class.java.simpleName, "setOnTouchListener")
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    val viewVisibleRect = v.getVisibleRect()

                    LogUtils.log(QuickCommentDialog::class.java.simpleName,
                        "viewVisibleRect=$viewVisibleRect+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}")
                    if (!viewVisibleRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        hideKeyboard()
                    }
                    false
                }
                else -> false
            }
        })
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        hideKeyboard()
    }

    // The parent fragment gets its onPause when this dialog attaches and its onResume when the
    // dialog detaches.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragment?.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        parentFragment?.onResume()
    }

    // Both dismiss paths hide the keyboard first, then dismiss and log.
    override fun dismiss() {
        hideKeyboard()
        super.dismiss()
        LogUtils.log(this::class.java.simpleName, "onDismiss")
    }

    override fun dismissAllowingStateLoss() {
        hideKeyboard()
        super.dismissAllowingStateLoss()
        LogUtils.log(this::class.java.simpleName, "dismissAllowingStateLoss")
    }

    // Resets the shared values before super: comment text and image unless keepComment is set, and
    // in every case the custom amount back to "0" and submitting back to false.
    override fun onDestroy() {
        if (!keepComment) {
            quickComViewModel.setSelectedFile(null)
            quickComViewModel.setCommentText(SpannableString(""))
        }

        toTaViewModel.setTipAmount("0")
        toTaViewModel.setSubmitting(false)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
