/*
 * A navigation host whose back press is first offered to the current destination fragment, with
 * the default behaviour used when nothing consumes it. start sends the same extras as the parent
 * but always uses the right-to-left animation pair.
 */
package com.renrorel.coterie

import android.content.Intent
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.coterie.common.ActivityUtils
import kotlin.collections.singleOrNull as oneOrNull
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.widget.navigation.NavGraph

class NavigationHostWithSpinActivity: NavigationHostActivity() {

    companion object {

        fun start(
            activity: AppBaseActivity,
            navGraph: NavGraph,
            requestCode: Int? = null,
            statusBarDefault: Boolean? = true
        ) {
            val intent = Intent(activity, NavigationHostWithSpinActivity::class.java)
            intent.putExtra("nav_graph", navGraph.navGraphId)
            intent.putExtra("bundle", navGraph.startArgs)
            intent.putExtra("statusBarDefault", statusBarDefault)
            if (requestCode != null) {
                activity.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivity(intent)
            }
            activity.run {
                overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    /**
     * The press is consumed only when there is exactly one NavHostFragment and it holds exactly
     * one child of type ActivityUtils. With zero or two of either, singleOrNull gives null,
     * isConsume stays false, and the activity handles back normally.
     */
    override fun onBackPressed() {
        var isConsume = false
        //只需要拿到其中一个即可不需要遍历每个fragment的chindFragmentManager
        supportFragmentManager.fragments.filterIsInstance<NavHostFragment>()
            .oneOrNull()?.run {
                //当前fragment 如果不想实现返回问题请覆写该方法
                isConsume = childFragmentManager.fragments.filterIsInstance<ActivityUtils>()
                    .oneOrNull()?.handlesBackPress() ?: false
            }

        if (!isConsume) {
            super.onBackPressed()
        }
    }

}
