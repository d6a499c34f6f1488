/*
 * Bans a user from a coterie for 1, 3 or 7 days or forever. start packs the user and coterie
 * identifier into the intent, and onCreate reads them back. Assigning identifier looks up the
 * coterie into space, which onPageStarted needs before it can wire the day picker and the confirm
 * button. Confirming through a dialog calls ban, which sends the request with the picked days and
 * closes the screen on success.
 */
package com.renrorel.coterie.ui.common

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_ban_user.*
import org.greenrobot.eventbus.EventBus
import java.io.Serializable
import kotlin.properties.Delegates

class BanUserActivity : AppBaseActivity() {

    companion object {
        /**
         * The user travels as a Serializable extra under the "user" key, which onCreate reads
         * back; the override of finish plays the reverse slide.
         */
        fun start(activity: Activity, info: UserInfo?, identifier: String) {
            val intent = Intent(activity, BanUserActivity::class.java)
            intent.putExtra("user", info as Serializable?)
            intent.putExtra(Param.IDENTIFIER, identifier)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    private var user: UserInfo? = null

    private var space: Coterie? = null
    /**
     * Each assignment looks the new identifier up in CoterieStore and replaces space, so space
     * becomes null when the store has no entry for it.
     */
    private var identifier: String by Delegates.observable("") { _, _, n ->
            val response = CoterieStore.getCoterie(n)
            space = response?.space
        }

    // ban length in days; 0 bans forever
    private var selectedDays = 1

    /**
     * Kept as a separate Lazy so the view model is created only on first use, which here is inside
     * ban.
     */
    private val userViewModelLazy = lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }

    private val userViewModel: UserViewModel by userViewModelLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ban_user)
        user = intent.getSerializableExtra("user") as UserInfo?
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        // Must run after identifier is assigned, since it reads the space that assignment fills
        // in.
        onPageStarted()
    }

    private fun onPageStarted() {
        val selectIcon = drawableOf(R.drawable.svg_check)
        toolbar.navigationIcon = drawableOf(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        // When no coterie was found, none of the picker or confirm setup below runs, and only the
        // back button works.
        space?.let {
            // All four check views share one drawable instance, so a single color filter tints
            // them all; without a theme color they are not given this drawable.
            it.theme_color?.let {
                selectIcon.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
                oneSelect.setBackgroundDrawable(selectIcon)
                threeSelect.setBackgroundDrawable(selectIcon)
                sevenSelect.setBackgroundDrawable(selectIcon)
                foreverSelect.setBackgroundDrawable(selectIcon)
            }
            user?.let {
                val currentUser = it
                midTitle.text = String.format(stringOf(R.string.ban_user_who), it.nickname)
                midDesc.text = stringOf(R.string.sure)
                midDesc.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val supportFragmentManager =
                            supportFragmentManager
                        AskDialog.newInstance().apply {
                            content(String.format(stringOf(R.string.ban_user_info), currentUser.nickname))
                            // ban runs only from the dialog's positive action, never directly from
                            // tapping the confirm text.
                            positive {
                                ban()
                            }
                        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
                    }
                })
                // Starts with one day preselected, matching the initial selectedDays.
                updateSelection(1)
                one.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        updateSelection(1)
                    }
                })
                three.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        updateSelection(3)
                    }
                })
                seven.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        updateSelection(7)
                    }
                })
                forever.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        updateSelection(0)
                    }
                })
            }
        }
    }

    /**
     * Stores the choice and shows only its check mark, e.g. updateSelection(3) makes threeSelect
     * visible and hides the other three; a value outside 0, 1, 3 and 7 still changes selectedDays
     * but leaves the marks as they were.
     */
    private fun updateSelection(int : Int) {
        selectedDays = int
        when(int) {
            0 -> {
                foreverSelect.visibility = View.VISIBLE
                oneSelect.visibility = View.INVISIBLE
                threeSelect.visibility = View.INVISIBLE
                sevenSelect.visibility = View.INVISIBLE
            }
            1 -> {
                oneSelect.visibility = View.VISIBLE
                threeSelect.visibility = View.INVISIBLE
                sevenSelect.visibility = View.INVISIBLE
                foreverSelect.visibility = View.INVISIBLE
            }
            3 -> {
                oneSelect.visibility = View.INVISIBLE
                threeSelect.visibility = View.VISIBLE
                sevenSelect.visibility = View.INVISIBLE
                foreverSelect.visibility = View.INVISIBLE
            }
            7 -> {
                oneSelect.visibility = View.INVISIBLE
                threeSelect.visibility = View.INVISIBLE
                sevenSelect.visibility = View.VISIBLE
                foreverSelect.visibility = View.INVISIBLE

            }
        }
    }

    /**
     * Does nothing unless both the user id and the coterie identifier are present. The day count
     * is sent as text, e.g. 7 becomes "7" and forever becomes "0".
     */
    private fun ban() {
        user?.id?.let { id ->
            space?.identifier?.let { coterieId ->
                userViewModel.banUser(coterieId, id, user?.nickname ?: "", selectedDays.toString()) {
                    EventBus.getDefault().post(CommonHelper())
                    ToastUtils.show(this@BanUserActivity, stringOf(R.string.ban_succeed))
                    finish()
                }
            }
        }
    }

    /**
     * The toolbar back button and a successful ban both close through here, so both slide out to
     * the right.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
