/*
 * Shows a paged, pull-to-refresh list of courses for the coterie held in the activity-scoped view
 * model. The coterie observer stores the first coterie and passes its stored course_enabled flag
 * to addBottomTab. That method also receives EventBus events on the main thread: it writes the
 * flag back into CoterieStore, then either calls fetchCourses or posts an empty ListResponse.
 * fetchCourses resets page to 1 and asks CourseListViewModel for that page. Each courseList
 * emission then advances page and sets loadMoreEnabled from meta.more.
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
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.CoterieViewModel as NewHomeViewModel
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.removeDatas
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.base.ListResponse
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.viewModel.CourseListViewModel
import com.renrorel.coterie.ui.home.OpenSelectState
import com.renrorel.coterie.widget.DrawableItemDecoration as SplitLineDecoration
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.diff.CourseDetailDiffCallback
import kotlinx.android.synthetic.main.fragment_home_course.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseFragment : AppBaseFragment() {

    private var coterie: Coterie? = null
    private val newHomeViewModel: NewHomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(NewHomeViewModel::class.java)
    }

    private val courseListViewModel: CourseListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CourseListViewModel::class.java)
    }

    private val adapter = com.werb.library.MoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home_course, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.addItemDecoration(
            SplitLineDecoration(
                requireActivity(),
                R.drawable.line_home_goods_split
            )
        )
        recyclerView.addOnScrollListener(loadMoreListener)

        adapter.e()
        adapter.a(CourseViewHolder::class.java, itemClickListener)
        adapter.a(EmptyViewHolder::class.java)

        adapter.a(recyclerView)

        refresh.apply {
            setOnRefreshListener {
                fetchCourses()
            }
        }

        observeViewModels()
    }

    private fun observeViewModels() {
        // The stored coterie changes only when the identifier differs; a re-emission of the same
        // coterie keeps the first instance. The first one loads the courses.
        newHomeViewModel.coterieLiveData.observe(viewLifecycleOwner, Observer {
            // Null emissions are ignored.
            it?.let { coterie ->
                if (this.coterie != null) {
                    // Another coterie was selected: drop the old list
                    if (this.coterie!!.identifier != coterie.identifier) {
                        // A different coterie replaces the stored one, but no fetch is started
                        // here; only the first coterie triggers a load.
                        this.coterie = coterie
                        adapter.c()
                    }
                } else {
                    this.coterie = coterie
                    // the page is made when its tab is first tapped, after the space's state was posted
                    addBottomTab(OpenSelectState(CoterieStore.getCoterie(coterie.identifier)?.course_enabled == true, false))
                }
            }
        })

        courseListViewModel.courseList.observe(viewLifecycleOwner, Observer {
            refresh.apply {
                isRefreshing = false
            }

            // Remove the empty placeholder before adding the new data
            val oldData: MutableList<Any> = mutableListOf<Any>().apply {
                adapter.a().forEach { o ->
                    if (o is Empty)
                        add(o)
                }
            }
            adapter.removeDatas(oldData)
            adapter.a(0, it.data, CourseDetailDiffCallback::class.java)
            // This runs for any empty page, so an empty page 2 also adds a placeholder below the
            // earlier courses.
            if (it.data.isEmpty()) {
                val empty = Empty(R.drawable.icon_empty_course, context?.getStringRes(R.string.empty_course))
                adapter.b(empty)
            }

            // Every emission advances page, including the empty ListResponse posted when courses
            // are switched off. For example, after page 1 arrives, page is 2, so the next load or
            // retry asks for page 2.
            this.page += 1
            this.loadMoreEnabled = it.meta.more
        })

        courseListViewModel.loadError.observe(viewLifecycleOwner, Observer {
            it?.let {
                refresh.apply {
                    isRefreshing = false
                }

                // Stays false after an error until fetchCourses or onLoadMoreRetry sets it back to
                // true.
                this.refreshEnabled = false

                // LiveData redelivers its last value to a new observer, so clearing it stops a
                // recreated view from handling the same error again. The null that this posts is
                // skipped by the let above.
                courseListViewModel.loadError.value = null
            }
        })
    }

    private fun fetchCourses() {
        this.coterie?.let {

            // Nothing loads if the store has no entry for this coterie or its course_enabled flag
            // is not true.
            if (CoterieStore.getCoterie(it.identifier)?.course_enabled != true) return

            refresh.apply {
                isRefreshing = true
            }
            this.refreshEnabled = true

            this.page = 1

            courseListViewModel.loadCourses(it.identifier, page)
        }
    }

    /**
     * Page is not reset here, so the retry asks for the page after the last one that arrived.
     */
    override fun onLoadMoreRetry() {
        this.coterie?.let {
            this.refreshEnabled = true

            courseListViewModel.loadCourses(it.identifier, page)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTab(event: OpenSelectState) {
        // Events that arrive before any coterie is stored are dropped.
        coterie?.let {
            // Writes the flag into the store before fetchCourses runs, because fetchCourses reads
            // it back from the store and returns early when it is not true.
            CoterieStore.getCoterie(it.identifier)?.course_enabled = event.isOpen()
            if (event.isOpen()) {
                fetchCourses()
            } else {
                courseListViewModel.courseList.postValue(ListResponse())
            }
        }

    }

    private val itemClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // A null tag or a missing coterie identifier leads to no navigation.
            val item = view.tag as CourseDetailResponse?
            coterie?.identifier?.let {
                item?.let { course ->
                    CourseNavigator.openCourseDetail(
                        requireActivity() as AppBaseActivity,
                        it,
                        course.id
                    )
                }
            }
        }
    }

    override fun getRegister(): Register = Register.CD

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
