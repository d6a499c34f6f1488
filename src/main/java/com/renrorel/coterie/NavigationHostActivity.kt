/*
 * Hosts a navigation graph in one activity. start packs the graph id, start arguments and a
 * status-bar flag into an Intent, and onCreate reads them back to place a NavHostFragment into
 * flFragment. The status-bar flag is read again by usesColoredStatusBar. Activity results are
 * passed down past the NavHostFragment to its destination fragments.
 */
package com.renrorel.coterie

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.navigation.NavGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class NavigationHostActivity : AppBaseActivity() {

    companion object {

        /**
         * A non-null requestCode launches through startActivityForResult, so the caller later gets
         * a result. bottomToTop only chooses which enter/exit animation pair is applied right
         * after the launch.
         */
        fun start(
            activity: AppBaseActivity,
            navGraph: NavGraph,
            requestCode: Int? = null,
            statusBarDefault: Boolean? = true,
            bottomToTop: Boolean = false
        ) {
            val intent = Intent(activity, NavigationHostActivity::class.java)
            intent.putExtra("nav_graph", navGraph.navGraphId)
            intent.putExtra("bundle", navGraph.startArgs)
            intent.putExtra("statusBarDefault", statusBarDefault)
            if (requestCode != null) {
                activity.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivity(intent)
            }
            if (bottomToTop){
                activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
            }else{
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_empty_with_fragment)
        LogUtils.log("onCreate $savedInstanceState")

        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the existing NavHostFragment and adding it again would stack a second one.
        if (savedInstanceState == null) {
            val navGraph = intent.getIntExtra("nav_graph", 0)
            val receiverNavHostFragment = NavHostFragment.create(
                navGraph,
                intent.getBundleExtra("bundle")
            )
            LogUtils.log("NavigationHostActivity fragment${receiverNavHostFragment.hashCode()}")
            // A missing nav_graph extra reads as 0. In that case the created fragment is never
            // added and the activity closes at once.
            if (navGraph != 0) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.flFragment, receiverNavHostFragment).commit()
            } else {
                finish()
            }
        }

        // Logs the hosted fragments after one second for debugging; lifecycleScope cancels this if
        // the activity is destroyed first.
        lifecycleScope.launch {
            delay(1000)
            getSupportFragmentManager().fragments.forEach { fragment ->
                LogUtils.log("NavigationHostActivity ${fragment.javaClass.simpleName} | ${fragment.hashCode()}")
            }
        }
    }

    override fun usesColoredStatusBar(): Boolean {
        // Bundle.getBoolean returns false when the key is absent, so the true fallback applies
        // only when the intent has no extras at all.
        return intent?.extras?.getBoolean("statusBarDefault") ?: true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //将结果分发给各个 fragment，NavHostFragment 则分发给它的子 fragment
        supportFragmentManager?.run {
            fragments?.forEach { f ->
                when(f){
                    is NavHostFragment ->{
                        f.childFragmentManager?.fragments?.forEach { it.onActivityResult(requestCode, resultCode, data) }
                    }
                    else ->{
                        f.onActivityResult(requestCode, resultCode, data)
                    }
                }

            }
        }
    }
}
