/*
 * Hosts the nav_me_graph navigation graph in a single activity. start forwards the caller's bundle
 * as extras. onCreate sets the graph once, passing a "count" argument, and a back callback pops
 * NotifyFragment or otherwise closes the activity.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseActivity

class MeActivity : AppBaseActivity() {

    companion object {
        fun start(ctx: Context, args: Bundle) {
            val intent = Intent(ctx, MeActivity::class.java)
            intent.putExtras(args)
            if (ctx !is Activity) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            ctx.startActivity(intent)
        }
    }

    /**
     * The lookup is lazy so it runs after setContentView has created nav_host_fragment; the !!
     * throws if the layout lacks it.
     */
    private val navController by lazy {
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.findNavController()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me)

        // A non-null destination means the graph is already set, for example after state restore,
        // so it is not reset.
        if (navController.currentDestination == null) {
            val bundle = Bundle().apply {
                // A missing or non-Int value becomes 0; a Long extra, for instance, yields 0.
                putInt("count", intent?.extras?.get("count") as? Int ?: 0)
            }
            navController.setGraph(R.navigation.nav_me_graph, MeFragmentArgs.fromBundle(bundle).toBundle())
        }

        onBackPressedDispatcher.addCallback(this) {
            // Only NotifyFragment pops back; from any other destination, back finishes the whole
            // activity.
            if (navController.currentDestination?.id == R.id.NotifyFragment) {
                navController.popBackStack()
            } else {
                finish()
            }
        }
    }

}
