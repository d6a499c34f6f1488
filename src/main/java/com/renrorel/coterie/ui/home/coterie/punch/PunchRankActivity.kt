/*
 * Shows weekly, monthly and total check-in rankings for one activity as three tabs, each a
 * PunchRankFragment. launch puts the coterie identifier and the SpaceActivity into the intent, and
 * lazy properties read them back, falling back to empty strings. Each fragment gets both values
 * plus its tab position as a string in its arguments. onCreate sets up the toolbar through
 * clearFloatAudio before onPageFinished builds the pager and tabs.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getDrawable
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.setVisible as setVisibility
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import kotlinx.android.synthetic.main.activity_punch_rank.*

class PunchRankActivity : AppBaseActivity() {

    // Read lazily from the intent on first use in onPageFinished; "" when the extra is missing.
    private val identifier by lazy {
        intent?.getStringExtra(IntentKeys.identifierKey) ?: ""
    }

    // Only the id is kept from the SpaceActivity. The literal key must match the one used in
    // launch.
    private val activityId by lazy {
        (intent?.getSerializableExtra("spaceActivity") as? SpaceActivity)?.id ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_rank)
        clearFloatAudio()
        onPageFinished()
    }

    private fun onPageFinished() {

        // With a limit of 2, all three pages stay alive once created, so switching tabs does not
        // rebuild them.
        viewPager.offscreenPageLimit = 2

        val titleList = listOf<String>(
            getString(this, R.string.punch_week_rank),
            getString(this, R.string.punch_month_rank),
            getString(this, R.string.punch_total_rank)
        )
        val coterie = CoterieStore.getCoterie(identifier)
        // Tabs keep their layout colours when the coterie is not cached or has no theme colour.
        coterie?.space?.theme_color?.let {
            tabLayout.textSelectColor = it.color()
            tabLayout.setIndicatorColor(it.color())
            tabLayout.textUnselectColor = it.color("99")
        }


        viewPager.adapter =
            object : FragmentPagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    val bundle = Bundle()
                    bundle.putString(IntentKeys.identifierKey, identifier)
                    bundle.putString(IntentKeys.activityIdKey, activityId)
                    // Positions "0", "1" and "2" line up with the week, month and total titles in
                    // titleList.
                    bundle.putString("position", "$position")
                    return PunchRankFragment().also {
                        it.arguments = bundle
                    }
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    return titleList[position]
                }

                override fun getCount(): Int {
                    // Must stay equal to titleList's size, because getPageTitle indexes the list
                    // directly and would throw for a missing title.
                    return 3
                }
            }

        tabLayout.setViewPager(viewPager)

        slide.setVisibility(false)
    }

    override fun finish() {
        super.finish()
        // Reverses the slide animation used in launch.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        fun launch(
            activity: Activity,
            identifier: String,
            spaceActivity: SpaceActivity
        ) {
            val intent = Intent(activity, PunchRankActivity::class.java)
            intent.putExtra(
                IntentKeys.identifierKey,
                identifier
            )
            intent.putExtra(
                "spaceActivity",
                spaceActivity
            )
            activity.startActivity(intent)

            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    // Sets the page title and the dark back icon; the back arrow closes the page through finish,
    // so its exit animation also runs.
    private fun clearFloatAudio() {
        midTitle.text = getString(this, R.string.punch_rank)

        toolbar.navigationIcon = getDrawable(this, R.drawable.svg_back_dark)

        toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}
