/*
 * Settings screen that lists three theme choices, checks the current one, and saves a new choice
 * when one is tapped. onCreate sets up the toolbar, gives the adapter the row holder, the click
 * listener and recyclerView, then reads the mode from ThemeManager and builds the rows. A tap
 * checks the tapped row and maps its title to a ThemeMode. applyTheme then saves that mode and
 * recreates the activity, and the listener unchecks every row with a different title.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ThemeManager
import com.renrorel.coterie.utils.ThemeMode
import com.renrorel.coterie.widget.card.CheckWitSubTitle
import com.renrorel.coterie.widget.card.CheckWithSubTitleHolder
import kotlinx.android.synthetic.main.activity_setting_dark_mode.*

class SettingDarkModeActivity : AppBaseActivity() {

    // Starts the screen with the identifier extra and plays a slide-in-from-right transition; the
    // overridden finish() plays the reverse.
    companion object {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, SettingDarkModeActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }

    // Read once, on first use; it falls back to an empty string when the extra is missing, and is
    // only passed on in the holder map.
    private val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.identifier) ?: ""
    }

    private val adapter = com.werb.library.MoreAdapter()
    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    // Rows are told apart only by their shown title, so each branch compares it with the localized
    // string of one ThemeMode; a title that matches none is still checked but applies no theme.
    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The clicked view's tag must be the row's CheckWitSubTitle; any other tag type throws
            // ClassCastException here.
            val checkTitle = view.tag as CheckWitSubTitle
            checkTitle.check = true
            val title = checkTitle.title
            if (title == getStringRes(this@SettingDarkModeActivity, ThemeMode.MODE_FOLLOW_SYSTEM.stringValueId)) {
                applyTheme(ThemeMode.MODE_FOLLOW_SYSTEM)
            } else if (title == getStringRes(this@SettingDarkModeActivity, ThemeMode.MODE_ALWAYS_ON.stringValueId)) {
                applyTheme(ThemeMode.MODE_ALWAYS_ON)
            } else if (title == getStringRes(this@SettingDarkModeActivity, ThemeMode.MODE_ALWAYS_OFF.stringValueId)) {
                applyTheme(ThemeMode.MODE_ALWAYS_OFF)
            }
            // uncheck every other option
            adapter.a().filterIsInstance<CheckWitSubTitle>().filter { it.title != title }
                .forEach { it.check = false }
            // Redraws all rows so the new check and the cleared ones both show.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_dark_mode)
        onPageStarted()

        // The holder class, the click listener and a map carrying the identifier and canEdit =
        // true go to the adapter before recyclerView is handed over.
        adapter.apply {
            e()
            a(
                CheckWithSubTitleHolder::class.java,
                itemClickListener,
                mapOf("identifier" to identifier, "canEdit" to true)
            )
            a(recyclerView)
        }
        // The saved mode decides which option row starts checked.
        val mode = ThemeManager.of(this).mode
        buildItems(mode)
    }

    // Rows run: line, 10dp divider, follow-system, always-off, always-on, divider, line.
    private fun buildItems(mode: ThemeMode) {
        adapter.b(Line(dpToPx(this, 1f), 0, getColorRes(this, R.color.colorLineBg)))
        adapter.b(Division(getColorRes(this, R.color.colorWindowBg), dpToPx(this, 10f)))
        // Each option is checked only when its intValue equals the current mode's; for example, a
        // current MODE_ALWAYS_OFF checks only the always-off row.
        val mode1 = CheckWitSubTitle(getStringRes(this, ThemeMode.MODE_FOLLOW_SYSTEM.stringValueId), null, mode.intValue == ThemeMode.MODE_FOLLOW_SYSTEM.intValue)
        adapter.b(
            mode1
        )
        val mode2 = CheckWitSubTitle(getStringRes(this, ThemeMode.MODE_ALWAYS_OFF.stringValueId), null, mode.intValue == ThemeMode.MODE_ALWAYS_OFF.intValue)
        adapter.b(
            mode2
        )
        val mode3 = CheckWitSubTitle(getStringRes(this, ThemeMode.MODE_ALWAYS_ON.stringValueId), null, mode.intValue == ThemeMode.MODE_ALWAYS_ON.intValue)
        adapter.b(
            mode3
        )
        adapter.b(Division(getColorRes(this, R.color.colorWindowBg), dpToPx(this, 10f)))
        adapter.b(Line(dpToPx(this, 1f), 0, getColorRes(this, R.color.colorLineBg)))
    }

    // Sets the title and a back arrow whose click goes through the overridden finish(), so the
    // exit animation plays.
    private fun onPageStarted() {
        midTitle.text = getStringRes(this, R.string.dark_mode_settings_title)
        toolbar.apply {
            navigationIcon = getDrawableRes(this@SettingDarkModeActivity, R.drawable.svg_back_dark)
        }.setNavigationOnClickListener {
            finish()
        }

    }

    // The mode is stored and saved before recreate(), because the new onCreate reads it back from
    // ThemeManager to choose the checked row.
    private fun applyTheme(mode: ThemeMode) {
        ThemeManager.of(this).mode = mode
        ThemeManager.of(this).save()
        this.recreate()
    }

    // Plays the reverse of the transition used in start().
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
