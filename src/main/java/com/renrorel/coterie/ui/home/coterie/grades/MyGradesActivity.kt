/*
 * Hosts MyGradesFragment for the coterie whose identifier comes in the intent extra. start
 * launches the activity, for a result under PUNCH_MY_RESULT when asked, and plays a slide-in
 * animation. finish plays the matching slide-out. The result is set to OK at creation, so a caller
 * waiting for a result gets OK whenever the activity closes.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.RxActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes

class MyGradesActivity : RxActivity() {

    companion object {
        /**
         * With forResult true, the caller gets the result in onActivityResult under
         * PUNCH_MY_RESULT. Otherwise no result comes back.
         */
        fun start(activity: Activity, identifier: String, forResult: Boolean = false) {
            val intent = Intent(activity, MyGradesActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            if (forResult) {
                activity.startActivityForResult(intent, RequestCodes.PUNCH_MY_RESULT)
            } else {
                activity.startActivity(intent)
            }
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }

    /**
     * Read lazily from the intent on first use, which is when onCreate builds the fragment.
     */
    private val identifier: String by lazy { intent.getStringExtra(IntentKeys.identifier) }


    override fun usesColoredStatusBar(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before any other step, so the result is OK for every later finish.
        setResult(Activity.RESULT_OK)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_grades)
        // After re-creation the fragment manager restores the fragment it already has, so adding
        // it again would put two on screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.nav_host_fragment, MyGradesFragment.newInstance(identifier)).commit()
        }
    }


    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }
}
