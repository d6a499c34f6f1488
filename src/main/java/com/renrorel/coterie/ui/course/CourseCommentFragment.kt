/*
 * Lets the user rate a course with a star mark and a text comment, then submit it. When the view
 * is created, it loads any existing rating from CourseDetailViewModel, turns the score into the
 * rating bar's mark (score times 20) and fills the text field. The rating bar listener keeps the
 * score label and the complete button's enabled state in step with the mark. Complete sends the
 * whole-star score and the text, then sets RESULT_OK and finishes the activity. Each subscription
 * is tied to this fragment through bindTo.
 */
package com.renrorel.coterie.ui.course

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.moveCursorToEnd as selectEnd
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.course.model.RatingInfo
import com.renrorel.coterie.ui.course.viewModel.CourseDetailViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.punch.RatingBar
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.layout_course_comment.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CourseCommentFragment : AppBaseFragment() {
    
    private val args: CourseCommentFragmentArgs by navArgs()
    private val identifier: String by lazy { args.identifier }
    private val courseId: String by lazy { args.courseId }

    private val viewModel: CourseDetailViewModel by lazy {
        ViewModelProvider(this).get(CourseDetailViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_course_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.courseRatingInfo(identifier, courseId)
            .subscribe(Consumer<RatingInfo> {
                // Nothing is filled in when the loaded score is null. A score of 3, for example,
                // becomes a mark of 60.
                it.score?.let { starNum ->
                    ratingBar.setStarMark(starNum * 20.0)
                    content.setText(it.comment)
                    if (content.requestFocus()) {
                        // Waits 200 ms before moving the cursor to the end and asking for the
                        // keyboard. The coroutine runs in the fragment's lifecycleScope.
                        lifecycleScope.launch {
                            delay(200)
                            content.selectEnd()
                            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(
                                content,
                                2
                            )
                        }
                    }
                }
            }, Consumer {})
            .bindTo(this)

        // Clear sets the mark back to 100, not 0, so the complete button stays enabled.
        clear.setOnClickListener {
            ratingBar.setStarMark(100.0)
        }
        cancel.setOnClickListener {
            requireActivity().finish()
        }
        complete.setOnClickListener {
            // The star mark runs from 0 to 100, each star being worth 20
            LogUtils.log("complete ${(ratingBar.starMark / 20).toInt()} ${content.text}")
            // Integer conversion truncates partial stars, so a mark of 70 is sent as 3.
            viewModel.courseRating(
                identifier,
                courseId,
                (ratingBar.starMark / 20).toInt(),
                content.text.toString()
            ).subscribe(Consumer {}, Consumer<Throwable> { ToastUtils.show(it.message ?: it.toString()) }, Action {
                ToastUtils.show(getStringRes(R.string.publish_success))
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            })
                .bindTo(this)
        }
        ratingBar.setOnStarChangeListener(object : RatingBar.OnStarChangeListener {
            override fun onStarChanged(rating: Double) {
                // The label shows whole stars, so a mark of 59 reads as 2. The complete button is
                // enabled only at a mark of 20 or more and is dimmed to 0.4 alpha otherwise.
                score.text = String.format(getStringRes(R.string.course_score_point), rating.toInt() / 20)
                if (rating.toInt() / 20 > 0) {
                    complete.isEnabled = true
                    complete.alpha = 1f
                } else {
                    complete.isEnabled = false
                    complete.alpha = 0.4f
                }
            }
        })
        // The starting mark is 100, and it is set after the listener has been attached.
        ratingBar.setStarMark(100.0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
