/*
 * Bottom-anchored, screen-wide sheet that lists the scoring rules of one RuleDetail: its name goes
 * into the myGradesType text view, and a MoreAdapter bound to the MaxHeightRecyclerViewInDialog
 * gets a SettingItemTitle followed by each rule single, with alternating background flags.
 * ruleDetail, identifier and visible are read only inside createContentView, so callers must set
 * them before the dialog's view is created. When adapter.a() is empty after that, the list is
 * resized and a Division plus an Empty model are passed instead.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.RuleDetail
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.SettingItemTitle
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.MaxHeightRecyclerViewInDialog
import com.renrorel.coterie.widget.card.RuleSingleViewHolder
import com.renrorel.coterie.widget.card.SettingItemTitleViewHolder
import com.werb.library.MoreAdapter

class PunchScoreDescDialog : BaseFragmentDialog() {

    init {
        setDialogGravity(Gravity.BOTTOM)
        setDialogWidth(screenWidth(MyApp.instance))
        setAnimationStyle(R.style.DialogAnimation)
    }

    private val adapter = MoreAdapter()
    private lateinit var recyclerView: MaxHeightRecyclerViewInDialog
    private lateinit var gradesTypeView: AppCompatTextView
    private val screenWidth = screenWidth(MyApp.instance)

    /**
     * Changing these after the view is built has no effect on the shown list, because nothing
     * reads them again.
     */
    var ruleDetail: RuleDetail? = null
    var identifier: String = ""
    var visible: Boolean = true


    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_score_rule, container, false)
        recyclerView = root.findViewById(ViewIds.id.recyclerView)
        gradesTypeView = root.findViewById(R.id.myGradesType)
        adapter.e()
        // The map captures identifier's value at this moment, so a later assignment does not reach
        // RuleSingleViewHolder.
        adapter.a(RuleSingleViewHolder::class.java, null,
            mapOf(
                "identifier" to identifier
            )
        )
        adapter.a(SettingItemTitleViewHolder::class.java)
        adapter.a(recyclerView)
        adapter.c()

        ruleDetail?.let {

            val gradesTypeTv: AppCompatTextView = root.findViewById(ViewIds.id.myGradesType)
            gradesTypeTv.text = it.name


            adapter.b(
                SettingItemTitle(
                    it.name
                )
            )
            // Each rule single gets the opposite flag of the previous one: first true, second
            // false, third true, which gives striped rows.
            var bg = true
            it.ruleSingles().forEach { rs ->
                rs.bgWhite = bg
                // The dialog-wide visible flag is copied onto every rule single alike.
                rs.visible = visible
                bg = !bg
                adapter.b(rs)
            }
        }

        // The empty state depends only on what adapter.a() returns after the calls above, whether
        // or not ruleDetail was set.
        if (adapter.a().isEmpty()) {
            //显示无数据
            val layoutParams = recyclerView.layoutParams
            // Integer halves are added, e.g. a 1920px screen at 3x density gives 1920/2 + 126/2 =
            // 960 + 63 = 1023px.
            layoutParams.height =
                (screenHeight(MyApp.instance) / 2 + MyApp.instance.dp(42f) / 2)
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            recyclerView.layoutParams = layoutParams
            adapter.b(
                Division(
                    0,
                    MyApp.instance.dp(77f)
                )
            )
            adapter.b(
                Empty(
                    R.drawable.icon_empty_right,
                    MyApp.instance.resString(R.string.activity_not_set_score),
                    MyApp.instance.dp(180f)
                )
            )
        }
        return root
    }
}
