/*
 * Shows the past day themes of one punch activity by adding a PunchHistoryThemeFragment into the
 * container. launch puts the space identifier and the SpaceActivity in the intent, and start only
 * forwards to it. onCreate closes the screen when the SpaceActivity is missing. Otherwise it
 * builds the fragment's arguments from those two extras and from the signed-in member's role in
 * the space.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.activity_punch_history_theme.*

/**
 * The past day themes of a punch activity: hosts PunchHistoryThemeFragment. Admins and co-admins
 * may edit and delete the themes; other members may report them.
 */
class PunchHistoryThemeActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_history_theme)
        val identifier = intent?.getStringExtra(IntentKeys.Keys.IDENTIFIER) ?: ""
        // Without a SpaceActivity there is nothing to show, so the screen closes before any
        // fragment is added.
        val space = intent?.getSerializableExtra(IntentKeys.Keys.SPACE_ACTIVITY) as? SpaceActivity ?: return finish()
        midTitle.setText(R.string.history_subject)
        // After a recreation the fragment manager restores the fragment it already holds, so
        // adding another here would stack two.
        if (savedInstanceState != null) return
        // role is null when the space or its me is not in CoterieStore, and createDaKa is then
        // false.
        val role = CoterieStore.getCoterie(identifier)?.me?.role
        val fragment = PunchHistoryThemeFragment().apply {
            arguments = Bundle().apply {
                putString(IntentKeys.Keys.IDENTIFIER, identifier)
                putString("activityId", space.id)
                putString("subjectStatus", "1")
                // Only admin and co_admin give true here.
                putBoolean("createDaKa", role == UserRole.admin || role == UserRole.co_admin)
                putSerializable(IntentKeys.Keys.SPACE_ACTIVITY, space)
            }
        }
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }

    companion object {
        fun launch(activity: Activity, identifier: String, spaceActivity: SpaceActivity) {
            val intent = Intent(activity, PunchHistoryThemeActivity::class.java)
            intent.putExtra(IntentKeys.Keys.IDENTIFIER, identifier)
            intent.putExtra(IntentKeys.Keys.SPACE_ACTIVITY, spaceActivity)
            activity.startActivity(intent)
        }

        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity) =
            launch(activity, identifier, spaceActivity)
    }
}
