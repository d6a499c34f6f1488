/*
 * Asks for an invitation code before a space can be created. Once CoterieViewModel's check calls
 * back, it hands the code to CreateSpaceInfoActivity. The screen keeps no state of its own beyond
 * the view model.
 */
package com.renrorel.coterie.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.base.AppBaseActivity

/**
 * Creating a space needs an invitation code while the server's settings ask for one: the code is
 * checked, then CreateSpaceInfoActivity goes on with it.
 */
class CreateInviteActivity : AppBaseActivity() {

    private val coterieViewModel by lazy { ViewModelProvider(this).get(CoterieViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_invite)
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.next_button).setOnClickListener {
            val code = findViewById<EditText>(R.id.inviteCode).text.toString().trim()
            // The code is trimmed first, so a blank entry sends nothing.
            if (code.isEmpty()) return@setOnClickListener
            coterieViewModel.checkInviteCode(code) {
                CreateSpaceInfoActivity.start(this, inviteCode = code)
                // Finishing here takes this screen off the back stack, so backing out of the next
                // step does not return to it.
                finish()
            }
        }
    }

    companion object {
        fun start(activity: Activity?) {
            // A null activity is ignored.
            activity ?: return
            activity.startActivity(Intent(activity, CreateInviteActivity::class.java))
        }
    }
}
