/*
 * Shows the rules in a RecyclerView built in code, with no layout file. The rules come from
 * PunchViewModel.fetchRuleDetail, started once the view exists. The space identifier travels in
 * the arguments that newInstance writes, and the list is set up before the fetch starts.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.widget.card.MyGradesItemHolder

/** The tab of a space's experience rules: how its members earn experience, one rule a row. */
class AwardRuleFragment : AppBaseFragment() {

    companion object {
        /**
         * Arguments survive the fragment being recreated, so the identifier is kept there and not
         * in a field.
         */
        fun newInstance(identifier: String) = AwardRuleFragment().apply {
            arguments = Bundle().apply { putString("identifier", identifier) }
        }
    }

    /**
     * A missing argument gives an empty identifier, not a crash.
     */
    private val identifier by lazy { arguments?.getString("identifier") ?: "" }
    private val adapter = com.werb.library.MoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.e()
        adapter.a(MyGradesItemHolder::class.java, null, mapOf("identifier" to identifier))
        adapter.a(view as RecyclerView)
        // The space's own rules: no activity is named.
        ViewModelProvider(this).get(PunchViewModel::class.java).fetchRuleDetail(identifier, "") { detail ->
            adapter.c()
            adapter.b(detail.rules)
        }
    }
}
