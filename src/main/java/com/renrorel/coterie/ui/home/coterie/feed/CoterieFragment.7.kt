package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.extension.screenWidth
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.MessageQueue
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.navigation.NavArgsLazy
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.backgroundDrawable
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dimenOf as dimensionPixelSize
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.tintColor
import com.renrorel.coterie.extension.dpToPx as toPx
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.ListGuideItem
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.ui.home.OpenSelectState
import com.renrorel.coterie.ui.home.ToggleState
import com.renrorel.coterie.ui.home.coterie.setting.UpdateTabColorEvent
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.DESView
import com.renrorel.coterie.widget.FloatDESView
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.dialog.signin.SignInViewModel
import com.werb.library.a_2
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import org.greenrobot.eventbus.EventBus

class CoterieFragment : AppBaseFragment(),
    DESView.SortChangeListener,
    FloatDESView.PosListener,
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener,
    CoroutineScope by MainScope() {

    companion object Factory {
        fun create() = CoterieFragment()

        /**
         * Holds the fragment weakly so a queued idle callback does not keep a destroyed fragment
         * alive; if it has been collected, nothing is refreshed.
         */
        class FragmentIdleHandler(private val weakReference: WeakReference<CoterieFragment>) : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")
                weakReference.get()?.refreshCoterieDetail()
                // Returning false removes this handler from the queue, so the refresh runs once
                // per registration.
                return false
            }
        }
    }


    private lateinit var coterie: Coterie
    private lateinit var identifier: String
    private val labels = mutableListOf<Label>()
    private var coterieId: Long = 0
    private var idleHandler: Factory.FragmentIdleHandler? = null
    private lateinit var newHomeViewModel: CoterieViewModel
    private lateinit var mPermissionViewModel: PermissionViewModel
    private var signInModel: SignInViewModel? = null
    private var imageBytes: ByteArray? = null
    private var payDialog: PayDialog? = null
    private lateinit var navArgs: NavArgsLazy<*>
    private val adapter = a_2()
    private lateinit var feedListener: FeedListener

    private fun initPostBg(response: CoterieDetailResponse?) {
        // Nothing is changed when the response or its me field is null.
        response?.me?.let {
            val drawable = requireActivity().drawable(R.drawable.svg_sign_in)
            var iconColor: Int
            // Signed in today shows the day count in grey, with no background and no horizontal
            // padding. Otherwise it shows a theme-coloured outlined button.
            if (it.today_sign_in) {
                requireView().findViewById<AppCompatImageView>(
                        ViewIds.post_arrow_icon
                ).visibility = View.VISIBLE
                iconColor = color(R.color.color_9B9A9A)
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish)
                        .text = String.format(string(R.string.sign_in_days), it.serial_sign_in_days)
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout).background = null
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout).run {
                    setPadding(
                            0,
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6),
                            0,
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6)
                    )
                }
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish).setTextColor(color(R.color.color_9B9A9A))
            } else {
                requireView().findViewById<AppCompatImageView>(ViewIds.post_arrow_icon).visibility = View.GONE
                // Falls back to the same grey when the space has no theme colour.
                iconColor = response.space?.theme_color?.color() ?: color(R.color.color_9B9A9A)
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish)
                        .text = string(R.string.sign_in)
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout)
                        .background = (MyApp.instance.backgroundDrawable(R.drawable.widget_space_post_bg) as? GradientDrawable)?.apply {
                    setStroke(1.5F.toPx(), iconColor)
                }
                requireView().findViewById<RelativeLayout>(ViewIds.postLayout).run {
                    setPadding(
                            requireActivity().dimensionPixelSize(R.dimen.dimen_14),
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6),
                            requireActivity().dimensionPixelSize(R.dimen.dimen_14),
                            requireActivity().dimensionPixelSize(R.dimen.dimen_6)
                    )
                }
                requireView().findViewById<EmojiAppCompatTextView>(ViewIds.publish).setTextColor(iconColor)
            }
            // The same iconColor tints the icon and is passed to the click listener, so both match
            // the current sign-in state.
            drawable.tintColor(iconColor) { currentDrawable ->
                requireView().findViewById<AppCompatImageView>(ViewIds.post_icon).background = currentDrawable
            }
            requireView().findViewById<RelativeLayout>(ViewIds.postLayout).setOnClickListener(
                    SignInClickListener(it, this, iconColor, response)
            )
        }
    }

    private fun getTopicCreatePermission(response: CoterieDetailResponse) {
        // Open areas go straight to the editor. Other spaces open it only from the create_topic
        // authorization callback.
        if (response.isOpenArea) {
            val types = labels
            // all() is true on an empty list, so with no labels, or only invalid ones, the editor
            // opens with no label. Otherwise it takes the first clicked label, which may still be
            // null.
            val label =
                if (types.all { it.type_name == LabelType.invalid.name }) null
                else types.firstOrNull { it.isClicked }
            NewEditorActivity.launchEditor(requireActivity(), "TOPIC_EDITOR", coterie, label)
        } else {
            mPermissionViewModel.requestAuthorization(identifier, null, Permissions.create_topic.name) {
                val types = labels
                val label =
                    if (types.all { it.type_name == LabelType.invalid.name }) null
                    else types.firstOrNull { it.isClicked }
                NewEditorActivity.launchEditor(requireActivity(), "TOPIC_EDITOR", coterie, label)
            }
        }
    }

    private fun buildShareThumb() {
        activity?.run {
            val view = window.decorView
            val offset = MyApp.instance.dp2px(24f)
            // The thumbnail is screen width by four fifths of it, e.g. 1080 x 864 px. ARGB_4444
            // uses 2 bytes per pixel, about 1.9 MB here.
            val bitmap = Bitmap.createBitmap(
                    screenWidth(this),
                    screenWidth(this) * 4 / 5,
                    Bitmap.Config.ARGB_4444
            )
            val canvas = Canvas(bitmap)
            // Shifting up by 24dp leaves the top 24dp of the decor view out of the thumbnail.
            canvas.translate(0f, offset.toFloat() * -1)
            view?.draw(canvas)
            // Undoes the shift so the canvas is back at its original origin.
            canvas.translate(0f, offset.toFloat())
            imageBytes = LogUtils.compressBitmap(bitmap, 125, true)
            Log.d(this@CoterieFragment.tag, "buildSpaceShareThumb")
            // postValue delivers on the main thread, so observers may see the bytes later than
            // this call.
            newHomeViewModel.avatarLiveData.postValue(imageBytes)
        }
    }

    private fun spaceEnterSet(response: CoterieDetailResponse, isForceShow: Boolean) {
        applyThemeColor()
        initPostBg(response)
        bindHeader()
        bindUserInfo(response)
        updateChildSpace(response)
        updateNoticeTopics(response)
        bindMembers(response)

        // The guide card, feed pager and pinned labels are set up only when applyBlockedState does
        // not return 2.
        val blockedState = applyBlockedState()
        if (blockedState != 2) {
            addGuideCard()
            setupFeedPager(response, isForceShow)
            updatePinnedLabels(response)
        }

        // The pay notice is updated only when no ListGuideItem is in the adapter list. Otherwise
        // the first SpannableString entry, if any, goes to adapter.c.
        if (!adapter.a().any { it is ListGuideItem }) updatePayNotice(response)
        else {
            adapter.a()
                    .asSequence()
                    .filterIsInstance<SpannableString>()
                    .firstOrNull()
                    ?.let {
                        adapter.c(it)
                    }
        }

        // The tab colour event is posted only when the space has a theme colour.
        response.space?.theme_color?.let { color ->
            EventBus.getDefault().post(UpdateTabColorEvent(color.color()))
        }

        response.apply {
            EventBus.getDefault().post(ToggleState(open_good_things))
            EventBus.getDefault().post(OpenSelectState(course_enabled, false))
        }
    }

}
