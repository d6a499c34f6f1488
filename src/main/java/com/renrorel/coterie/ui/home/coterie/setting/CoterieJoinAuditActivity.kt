/*
 * Shows a screen for choosing how people may join a coterie: free, permission, question or nobody.
 * The activity runs in one of two flows, set by the "isJoinWay" extra. When started for a result,
 * a choice is only written back onto the activity's own intent and returned with setResult. When
 * started normally, a choice is sent to the server through CoterieOperationViewModel, and on
 * success the cached coterie is updated and an IdentifierLabel event is posted. Every choice is
 * also saved in the auditCache preference. onPageFinished uses that preference, or the server's
 * mode held in CoterieStore, to tint the checkmarks and show the current selection.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import org.greenrobot.eventbus.EventBus

/**
 * Four checkmark views (nocheckSelect, checkSelect, checkWithQuestionSelect, cantInSelect) mark
 * the selected mode, and each handler makes exactly one of them visible.
 */
class CoterieJoinAuditActivity : AppBaseActivity() {

    private val coterieOperationViewModel by lazy {
        ViewModelProvider(this)[CoterieOperationViewModel::class.java]
    }
    /**
     * Falls back to an empty string when the extra is missing, and every store lookup, cache write
     * and request below uses this value.
     */
    private val identifier by lazy {
        intent?.getStringExtra(IntentKeys.getIdentifierKey) ?: ""
    }

    /**
     * Starts as free, is replaced by the server's mode in onPageFinished when the coterie is
     * cached, and is then set by each click; check() reads it.
     */
    private var joinMode: String? = JoinMode.free.name

    companion object {
        /**
         * With isJoinWay true, the activity is started for a result under JoinWayActivity's
         * request code and told to use the join-way flow. Otherwise it is started normally. The
         * slide-in transition is applied in both cases.
         */
        fun start(activity: Activity, identifier: String, isJoinWay: Boolean = false) {
            val intent = Intent(activity, CoterieJoinAuditActivity::class.java)
            intent.putExtra(IntentKeys.getIdentifierKey, identifier)
            if (isJoinWay) {
                intent.putExtra("isJoinWay", isJoinWay)
                activity.startActivityForResult(intent, JoinWayActivity.getJoinRequestCode())
            } else {
                activity.startActivity(intent)
            }
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_join_audit)
        val titleView = findViewById<EmojiAppCompatTextView>(ViewIds.midTitle)
        titleView.text = getStringRes(this, R.string.setting_join_way)

        // This must be set before onPageFinished runs, because it decides whether the stored
        // preference or the server's mode is displayed.
        isFromJoinWay = intent.getBooleanExtra("isJoinWay", false)
        LogUtils.log("CoterieJoinAuditActivity isFromJoinWay = $isFromJoinWay")

        onPageFinished()

        // Question mode only records the choice and opens the description screen for the question
        // text; it does not call check(). Its checkmark changes only when a result arrives in
        // onActivityResult.
        findViewById<LinearLayout>(ViewIds.checkWithQuestion).setOnClickListener {
            joinMode = JoinMode.question.name
            LogUtils.putPreference(this,AppConfig.auditCache, joinMode)
            if (isFromJoinWay) {
                CoterieDescActivity.start(
                    this,
                    identifier,
                    AppConfig.textSpaceQuestion,
                    true
                )
            } else {
                CoterieDescActivity.start(
                    this,
                    identifier,
                    AppConfig.textSpaceQuestion
                )
            }
        }

        // Checkmarks are updated before check(), so they change even when check() returns early.
        // The preference is saved after check(), whether or not a request was sent.
        findViewById<LinearLayout>(ViewIds.check).setOnClickListener {
            joinMode = JoinMode.permission.name
            findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
            check()
            LogUtils.putPreference(this,AppConfig.auditCache, joinMode)
        }

        // Same pattern as the permission row, with free as the mode.
        findViewById<LinearLayout>(ViewIds.nocheck).setOnClickListener {
            joinMode = JoinMode.free.name
            findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
            check()

            LogUtils.putPreference(this,AppConfig.auditCache, joinMode)
        }

        // Same pattern, with nobody as the mode and cantInSelect as the visible mark.
        findViewById<LinearLayout>(ViewIds.cantIn).setOnClickListener {
            joinMode = JoinMode.nobody.name
            findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
            findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.VISIBLE
            check()
            LogUtils.putPreference(this,AppConfig.auditCache, joinMode)
        }
    }

    /**
     * Declared after onCreate but initialised when the object is built, so it reads false until
     * onCreate assigns it from the extra.
     */
    private var isFromJoinWay = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A REFRESH_FEED result redraws the tint and the selection from the store.
        if (resultCode == RESULT_OK && requestCode == RequestCodes.Codes.REFRESH_FEED) {
            onPageFinished()
        }
        // A result under the join-way code that carries data is treated as question mode in both
        // flows: the mode and the question text are copied onto this activity's intent and
        // returned to its caller. A null data intent is ignored.
        if (resultCode == RESULT_OK && requestCode == JoinWayActivity.getJoinRequestCode()) {
            if (data != null) {
                intent.putExtra("mode", JoinMode.question.name)
                intent.putExtra("question", data.getStringExtra("question"))
                LogUtils.log("question = " +  data.getStringExtra("question"))
                findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.VISIBLE
                setResult(RESULT_OK, intent)
            }
        }
    }

    /**
     * Does nothing beyond the toolbar setup when the coterie or its space is not in CoterieStore.
     * One drawable instance, tinted with SRC_IN, is shared as the background of all four
     * checkmarks. If theme_color is null, the backgrounds are left unchanged.
     */
    private fun onPageFinished() {
        val cb = getDrawableRes(this, R.drawable.svg_check)
        findViewById<Toolbar>(ViewIds.toolbar).navigationIcon =
            getDrawableRes(this, R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }
        val detail = CoterieStore.getCoterie(identifier)
        detail?.space?.let {
            it.theme_color?.let {
                    color -> cb.setColorFilter(color.color(), PorterDuff.Mode.SRC_IN)
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).background = cb
                findViewById<AppCompatImageView>(ViewIds.checkSelect).background = cb
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).background = cb
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).background = cb
            }

            // Overwrites joinMode with the server's mode in both flows, so a later check()
            // compares against this value.
            joinMode = it.new_join_mode
            // In the join-way flow the locally stored choice is shown instead of the server's mode
            var tempMode: String? = LogUtils.getPreference(this,AppConfig.auditCache, JoinMode.free.name)
            if (!isFromJoinWay) {
                tempMode = joinMode
            }
            // Any unrecognised or null mode falls to the last branch and is shown as free.
            if (tempMode == JoinMode.free.name) {
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
            } else if (tempMode == JoinMode.permission.name) {
                findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
            } else if (tempMode == JoinMode.question.name) {
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
            } else if (tempMode == JoinMode.nobody.name) {
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageView>(ViewIds.nocheckSelect).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.checkWithQuestionSelect).visibility = View.INVISIBLE
                findViewById<AppCompatImageView>(ViewIds.cantInSelect).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Either returns the choice to the caller or sends it to the server. For example, if the
     * server already holds free and the user taps free, no request is made. If the user taps
     * permission instead, setSpaceStatus is called with permission.
     */
    private fun check() {
        val detail = CoterieStore.getCoterie(identifier)
        val space = detail?.space

        // Outside the join-way flow, choosing the mode the server already has does nothing: no
        // request, no result.
        if (!isFromJoinWay && space != null && joinMode == space.new_join_mode) {
            return
        }

        // In the join-way flow nothing is sent to the server; the mode is only returned through
        // the result intent.
        if (isFromJoinWay) {
            intent.putExtra("mode", joinMode)
            setResult(RESULT_OK, intent)
            LogUtils.log("mode = " + joinMode)
            return
        }

        // A null joinMode returns without a request. On success, the space object taken from the
        // store is changed in place: its mode is set and its question is cleared.
        coterieOperationViewModel.setSpaceStatus(identifier, joinMode ?: return, null, {
            space?.new_join_mode = joinMode
            space?.question = null

            // The coterie is read from the store again when the callback runs, and that object is
            // the one written back and saved to FeedCache. If the coterie is no longer cached, no
            // save happens, but the event is still posted.
            val detail = CoterieStore.getCoterie(identifier)
            detail?.let {
                it.space = space
                FeedCache.saveCoterieCache(identifier, it)
            }
            EventBus.getDefault().post(IdentifierLabel(identifier))
        }, null)
    }

    /**
     * Every call to finish, including the one from the toolbar's back button, plays the reverse
     * slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
