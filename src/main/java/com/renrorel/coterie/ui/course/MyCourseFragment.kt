/*
 * Lists one space's own courses. On view creation it reads the space identifier from the arguments
 * and gives the adapter the course row type with a click listener, plus the empty row type. It
 * then loads page 1. Each result from the view model is handed to the adapter, and the
 * loadFinished signal stops the pull-to-refresh spinner.
 */
package com.renrorel.coterie.ui.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.viewModel.MyCourseViewModel
import com.renrorel.coterie.widget.card.EmptyViewHolder
import kotlinx.android.synthetic.main.fragment_home_course.*

/** The user's own courses of a space (the side page's "my courses", nav_my_course_graph); a row opens its course. */
class MyCourseFragment : AppBaseFragment() {

    // Lazy, so the view model is only fetched on first use in onViewCreated.
    private val viewModel by lazy { ViewModelProvider(this).get(MyCourseViewModel::class.java) }
    private val adapter = com.werb.library.MoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home_course, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val identifier = CourseFragmentArgs.fromBundle(requireArguments()).identifier
        adapter.a(CourseViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // The course comes from the row's tag, set when the row was bound; a row without a
                // tag is ignored.
                val course = view.tag as CourseDetailResponse? ?: return
                CourseNavigator.openCourseDetail(requireActivity() as AppBaseActivity, identifier, course.id)
            }
        })
        adapter.a(EmptyViewHolder::class.java)
        adapter.a(recyclerView)
        // Pull-to-refresh always reloads page 1.
        refresh.setOnRefreshListener { viewModel.loadCourses(identifier, 1) }
        viewModel.courses.observe(viewLifecycleOwner, Observer {
            adapter.c()
            // An empty result becomes a single Empty item with the empty-course icon and text.
            adapter.b(if (it.data.isEmpty()) listOf(Empty(R.drawable.icon_empty_course, stringOf(R.string.empty_course))) else it.data)
        })
        viewModel.loadFinished.observe(viewLifecycleOwner, Observer { refresh.isRefreshing = false })
        viewModel.loadCourses(identifier, 1)
    }
}
