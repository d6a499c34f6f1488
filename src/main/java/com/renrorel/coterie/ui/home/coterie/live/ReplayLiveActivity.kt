/*
 * Plays back a recorded live session in a GSY video player and lets the user change its playback
 * speed. onCreate posts a LiveEvent, stops AudioController2, hides the floating window, then
 * configPlayer asks LiveListViewModel for the replay. The replay callback loads the URL, may
 * switch to landscape fullscreen, starts playback and wires the speed button. Speed is chosen
 * through one of two paths that depend on the shared fullscreen flag: an in-player horizontal
 * list, or a bottom ListDialog. The lifecycle overrides pause on onPause, save the position in
 * onStop, restore it in onRestart and resume in onResume.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat as pixel
import com.renrorel.coterie.extension.replaceStatusBarMarginTop
import com.renrorel.coterie.extension.roundedDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.ui.browser.WebviewDialog
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.action.MoreClickListener
import com.werb.library.link.LayoutID
import com.werb.library.link.RegisterItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class ReplayLiveActivity : LiveShareActivity() {

    private val viewModel: LiveListViewModel by lazy { ViewModelProvider(this).get(LiveListViewModel::class.java) }

    /**
     * Uses the coterie's theme colour when CoterieStore has one for identifier, otherwise
     * colorAccent; it tints the dialog's cancel row.
     */
    private val themeColor: Int by lazy {
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: colorRes(
            R.color.colorAccent
        )
    }

    companion object {
        /**
         * Puts both ids as extras and plays a right-to-left slide, which finish reverses.
         */
        fun start4(activity: AppCompatActivity, identifier: String, liveID: String) {
            val t = Intent(activity, ReplayLiveActivity::class.java)
            t.putExtra("identifier", identifier)
            t.putExtra("liveId", liveID)
            activity.startActivity(t)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /**
         * Row model for the fullscreen speed list: s is the label shown and choice marks the
         * selected row.
         */
        data class Item(val s: String, var choice: Boolean) : Serializable

        @LayoutID(R.layout.replay_vibrating_item_layout)
        class VibratingItemViewHolder(override val containerView: View) :
            MoreViewHolder<Item>(containerView) {

            /**
             * A chosen row shows its choice indicator and accent text; any other row hides the
             * indicator and uses white text. The whole row is registered as the click target so
             * the adapter's MoreClickListener receives taps.
             */
            override fun bindData(data: Item, payloads: List<Any>) {
                with(containerView) {
                    background = roundedDrawable(
                        context,
                        dpToPx(6f),
                        colorOf(R.color.color_FFFFFF_05)
                    )

                    findViewById<View>(ViewIds.choice).background =
                        roundedDrawable(
                            context,
                            dpToPx(6f),
                            colorOf(R.color.colorAccent)
                        )


                    with(findViewById<View>(ViewIds.choice)) {
                        setVisible(data.choice)
                    }

                    findViewById<AppCompatTextView>(ViewIds.text).text = data.s
                    if (data.choice) {
                        findViewById<AppCompatTextView>(ViewIds.text).setTextColor(
                            colorOf(R.color.colorAccent)
                        )
                    } else {
                        findViewById<AppCompatTextView>(ViewIds.text).setTextColor(
                            colorOf(R.color.color_FFFFFF)
                        )
                    }

                    this@VibratingItemViewHolder.addOnClickListener(containerView)
                }
            }
        }
    }

    /**
     * Index order matters: both speed menus load their rows in this order, so a tapped position i
     * maps straight to speedOptions[i].
     */
    private val speedOptions = mutableListOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

    /**
     * An ArrayList copy of speedOptions, indexed by the fullscreen list's click position.
     */
    private val speedOptionsList = speedOptions.map { it }.toCollection(arrayListOf())

    private var speedText = ""
    /**
     * Starts at 1f, which is in speedOptions, and is only ever assigned list elements, so the
     * exact == in the dialog builder can match. Only the dialog path sets it.
     */
    private var currentSpeed = 1f

    /**
     * Playback position saved in onStop; 0 means there is nothing to restore, so a position of
     * exactly 0 is never sought back to.
     */
    private var recordProgress = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replay_live)

        // Announces this activity to EventBus subscribers, with its toString as the payload.
        EventBus.getDefault().post(LiveEvent(this.toString()))

        AudioController2.release()

        FloatWindowManager.getInstance().hide()

        setupToolbar()
        configPlayer()


        findViewById<AppCompatTextView>(ViewIds.smallToast).background =
            roundedDrawable(this, pixel(8f), colorRes(R.color.color_0E0F0F))

        findViewById<AppCompatTextView>(ViewIds.fullToast).background =
            roundedDrawable(this, pixel(8f), colorRes(R.color.color_0E0F0F))
    }

    /**
     * Both toast views get the same text so either one is correct. Only the one matching the
     * current fullscreen mode fades in, stays for 1500 ms, then fades out, all inside
     * lifecycleScope so the delay ends with the activity.
     */
    private fun showToast(s: String) = lifecycleScope.launch {
        findViewById<AppCompatTextView>(ViewIds.fullToast).text =
            String.format(stringOf(R.string.vibrating_change_to), s)

        findViewById<AppCompatTextView>(ViewIds.smallToast).text =
            String.format(stringOf(R.string.vibrating_change_to), s)

        if (fullscreen) {
            findViewById<AppCompatTextView>(ViewIds.fullToast).animate().alpha(1f).start()
            delay(1500)
            findViewById<AppCompatTextView>(ViewIds.fullToast).animate().alpha(0f).start()
        } else {
            findViewById<AppCompatTextView>(ViewIds.smallToast).animate().alpha(1f).start()
            delay(1500)
            findViewById<AppCompatTextView>(ViewIds.smallToast).animate().alpha(0f).start()
        }
    }

    /**
     * Hides the player's built-in title, back and fullscreen controls. The start button is made
     * INVISIBLE, not GONE, and is still clicked by code to begin playback.
     */
    private fun configPlayer() {
        findViewById<StandardGSYVideoPlayer>(ViewIds.player)
            .titleTextView.visibility = View.GONE
        findViewById<StandardGSYVideoPlayer>(ViewIds.player)
            .backButton.visibility = View.GONE
        findViewById<StandardGSYVideoPlayer>(ViewIds.player)
            .fullscreenButton.visibility = View.GONE
        findViewById<StandardGSYVideoPlayer>(ViewIds.player)
            .startButton.visibility = View.INVISIBLE

        // Everything below runs only once the replay has been fetched, so the speed button gets no
        // listener until a URL is loaded.
        viewModel.fetchLiveReplay(identifier, liveId) {
            // The player gets an empty title because the activity shows the replay title in
            // titleTxt instead.
            findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                .setUp(it.url, true, "")

            speedText = it.url
            // For any orientation other than 1, the screen switches to landscape fullscreen and
            // the in-player speed list is built. Fullscreen is only ever entered here, so whenever
            // fullscreen is true that list exists.
            if (it.orientation != 1) {
                toggleFullscreen()
                setupSpeedList()
            }
            findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                .startButton.performClick()

            findViewById<AppCompatTextView>(ViewIds.titleTxt).text =
                it.title

            clearFloatAudio()
        }
    }

    private fun clearFloatAudio() {
        findViewById<AppCompatImageView>(ViewIds.vibrating)
            .setOnClickListener(SpeedButtonClickListener(this))
    }

    /**
     * Keeps a reference to the activity so SpeedOptionClickListener can reach it through this
     * listener.
     */
    private class SpeedButtonClickListener(val activity: ReplayLiveActivity) :
        View.OnClickListener {

        override fun onClick(v: View) {

            // In fullscreen the speed list is an overlay inside the player, so it is simply shown;
            // its own click handler hides it again.
            if (activity.fullscreen) {
                activity.findViewById<FrameLayout>(ViewIds.fullVibrate)
                    .setVisible(true)
            } else {
                val sheet = activity.supportFragmentManager
                val dialog = ListDialog.newInstance()
                // Dialog rows are loaded below in speedOptions order, followed by one cancel row
                // at index speedOptions.size.
                val listener = SpeedOptionClickListener(dialog, this)
                dialog.adapter.register(
                    RegisterItem(
                        R.layout.layout_menu_feed,
                        MenuViewHolder::class.java, listener
                    )
                )

                val adapter = dialog.adapter

                val va = activity.speedOptions
                va.forEach { v ->
                    if (activity.currentSpeed == v) {
                        val text =
                            String.format(
                                activity.stringOf(R.string.audio_speed_suffix),
                                v.toString()
                            )
                        val lightColor =
                            activity.colorRes(R.color.colorAccent)
                        adapter.loadData(MenuItem2(text, lightColor))
                    } else {
                        val text =
                            String.format(
                                activity.stringOf(R.string.audio_speed_suffix),
                                v.toString()
                            )
                        adapter.loadData(MenuItem2(text))
                    }
                }

                dialog.adapter = adapter

                // Appended last, after all the speed rows. With six speeds it sits at index 6,
                // which the option listener ignores.
                adapter.loadData(
                    MenuItem2(
                        activity.stringOf(R.string.cancel),
                        activity.themeColor
                    )
                )

                dialog.show(sheet, ListDialog::class.java.simpleName)
            }
        }
    }

    private class SpeedOptionClickListener(
        private val dialog: ListDialog,
        private val button: SpeedButtonClickListener
    ) : MoreClickListener() {
        /**
         * Every row, cancel included, closes the dialog first.
         */
        override fun onItemClick(view: View, i: Int) {
            dialog.dismiss()

            val activity = button.activity

            // Positions past the speed rows, i.e. the cancel row, change nothing. A tap on row 3
            // sets currentSpeed to 1.25f, applies it and shows a toast with "1.25".
            if (i < activity.speedOptions.size) {
                activity.currentSpeed = activity.speedOptions[i]
                try {
                    activity.findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                        .setSpeedPlaying(activity.currentSpeed, true)
                } catch (e: Exception) {
                }

                activity.showToast(activity.currentSpeed.toString())
            }


        }
    }

    /**
     * Builds the fullscreen speed list: a horizontal RecyclerView (orientation 0) with one Item
     * per speed, none chosen at first.
     */
    private fun setupSpeedList() {
        val adapter = MoreAdapter()
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ReplayLiveActivity, 0, false)
        }

        adapter.register(
            VibratingItemViewHolder::class.java,
            object : MoreClickListener() {
                override fun onItemClick(view: View, i: Int) {

                    // Only the tapped row gets choice = true and every other row is cleared. The
                    // full refresh redraws the indicators, then the overlay closes and the speed
                    // at the same index is applied and announced.
                    adapter.list.filterIsInstance<Item>()
                        .forEachIndexed { index, item -> item.choice = (i == index) }
                    adapter.notifyDataSetChanged()

                    findViewById<FrameLayout>(ViewIds.fullVibrate)
                        .setVisible(false)

                    findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                        .setSpeedPlaying(speedOptionsList[i], true)

                    showToast(speedOptionsList[i].toString())

                }
            }
        )

        findViewById<RecyclerView>(ViewIds.recyclerView)
            .also { adapter.attachTo(it) }

        adapter.loadData(speedOptions.map { items -> Item(items.toString(), false) })
    }

    /**
     * Shared mode flag: showToast picks a toast view by it, and the speed button picks a list or a
     * dialog by it. toggleFullscreen flips it.
     */
    private var fullscreen: Boolean = false

    /**
     * Fills the replay's liveId into the help URL template from AppEnvironment and opens it in a
     * WebviewDialog that also gets the coterie identifier. It is attached to the title pill in
     * setupToolbar.
     */
    private val helpClickListener = View.OnClickListener {
        val url = String.format(AppEnvironment.liveHelpUrl(), liveId)
        val dialog = WebviewDialog.newInstance()
        dialog.url = url
        dialog.identifier = identifier
        dialog.show(supportFragmentManager, "dialog")
    }

    /**
     * Entering sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS and leaving clears them; they also
     * differ in the requested orientation and, when leaving, in hiding the title bar.
     */
    private fun toggleFullscreen() {
        // Stays true when leaving fullscreen, so the result is portrait; the entering branch sets
        // it false, giving landscape.
        var reversedScreen = true

        if (fullscreen) {
            fullscreen = false
            findViewById<LinearLayout>(ViewIds.titleLL)
                .setVisible(false)
            // The attributes are copied out, changed and assigned back, because changing the flags
            // field alone does not update the window.
            val attrs = window.attributes
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            window.attributes = attrs
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {

            fullscreen = true
            val attrs = window.attributes
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            window.attributes = attrs
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            reversedScreen = false
        }

        val reversed = if (reversedScreen) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        requestedOrientation = reversed
    }

    override fun usesColoredStatusBar() = false

    override fun onPause() {
        super.onPause()
        findViewById<StandardGSYVideoPlayer>(ViewIds.player).onVideoPause()
    }

    override fun onStop() {
        super.onStop()
        // Saves the position while the activity is hidden, for onRestart to restore.
        recordProgress = findViewById<StandardGSYVideoPlayer>(ViewIds.player)
            .gsyVideoManager.currentPosition
    }

    override fun onResume() {
        super.onResume()
        LogUtils.log("onResume recordProgress = $recordProgress")
        lifecycleScope.launch {
            // Waits 1200 ms before checking the player state.
            delay(1200)
            // resume unless the player is already playing (state 2)
            if (findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                    .currentState != 2
            ) {
                findViewById<StandardGSYVideoPlayer>(ViewIds.player).onVideoResume()
            }
        }
    }

    /**
     * onRestart runs before onResume, so this coroutine and the one in onResume both start after a
     * return from the background.
     */
    override fun onRestart() {
        super.onRestart()
        LogUtils.log("onRestart recordProgress = $recordProgress")
        // restart playback and seek back to the position saved in onStop
        if (recordProgress != 0L) {
            // Starts playback after 800 ms, waits another 800 ms so the start can take effect,
            // then seeks back and clears the saved position so it is used only once.
            lifecycleScope.launch {
                delay(800)
                findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                    .startButton.performClick()
                delay(800)
                findViewById<StandardGSYVideoPlayer>(ViewIds.player)
                    .seekTo(recordProgress)

                recordProgress = 0L
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases every GSY player through the shared manager, not just this activity's player.
        GSYVideoManager.releaseAllVideos()
    }

    /**
     * Every close, including the toolbar back button, plays the exit animation that mirrors
     * start4's entry.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    private fun setupToolbar() {
        // Moves the toolbar below the status bar.
        replaceStatusBarMarginTop(findViewById<Toolbar>(ViewIds.toolbar))

        findViewById<Toolbar>(ViewIds.toolbar)
            .setNavigationIcon(R.drawable.svg_back_light)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            this.finish()
        }

        findViewById<LinearLayout>(ViewIds.titleLL).setOnClickListener(helpClickListener)

        // Share taps go to clickListener, which this class inherits from LiveShareActivity.
        findViewById<AppCompatImageView>(ViewIds.share)
            .setOnClickListener(clickListener)

        // Gives the title bar a pill background with a 22.5 dp corner radius on translucent black.
        findViewById<LinearLayout>(ViewIds.titleLL).background =
            roundedDrawable(this, pixel(22.5f), colorRes(R.color.color_000000_60))
    }

}
