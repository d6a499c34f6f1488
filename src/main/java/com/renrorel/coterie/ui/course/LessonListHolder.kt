/*
 * Binds a LessonList into a horizontal RecyclerView of LessonItemHolder rows, flags the lesson
 * whose lessonId equals selectId, and scrolls to it. Clicking a row posts a SelectLessonEvent with
 * that lesson on the default EventBus. The injected identifier is handed over under the same key
 * that the row holders inject.
 */
package com.renrorel.coterie.ui.course

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.renrorel.coterie.R
import com.renrorel.coterie.ui.course.model.Lesson
import com.renrorel.coterie.ui.course.model.SelectLessonEvent
import com.renrorel.coterie.ui.home.coterie.feed.LinearLayoutManagerAccurateOffset
import com.werb.library.c_2

import kotlinx.android.synthetic.main.layout_lesson_list.*

@com.werb.library.link.LayoutID(R.layout.layout_lesson_list)
class LessonListHolder(override val containerView: View) : c_2<LessonList>(containerView) {
    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    private val adapter = com.werb.library.MoreAdapter()

    override fun a(data: LessonList, payloads: List<Any>) {
        adapter.a(LessonItemHolder::class.java, LessonClickListener(data), mapOf("identifier" to identifier))

        // Every lesson is rewritten, so only lessons with the selected id stay flagged. The cast
        // fails unless every entry is a Lesson.
        for(item in data.lessons){
            (item as Lesson).isSelected = (item.lessonId == data.selectId)
        }

        adapter.a().clear()
        adapter.a().addAll(data.lessons)

        // The layout manager is set only on the first bind, while the RecyclerView still has no
        // adapter.
        if (lessonRecyclerView.adapter == null) {
            lessonRecyclerView.layoutManager = LinearLayoutManagerAccurateOffset(
                containerView.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            adapter.a(lessonRecyclerView)
        }

        // Refreshes the rows before the scroll below. That scroll targets the first selected
        // lesson, or position 0 when indexOfFirst returns -1 because no lesson is selected.
        adapter.notifyDataSetChanged()

        // 滑动到选中位置
        lessonRecyclerView.smoothScrollToPosition(adapter.a().filterIsInstance<Lesson>().indexOfFirst { it.isSelected }.let { if(it < 0) 0 else it })
    }

    class LessonClickListener(private val list: LessonList) : com.werb.library.action.MoreClickListener() {
        /**
         * The position indexes list.lessons from the LessonList given to this listener.
         */
        override fun onItemClick(view: View, position: Int) {
            org.greenrobot.eventbus.EventBus.getDefault().post(SelectLessonEvent(list.lessons[position] as Lesson))
        }
    }
}
