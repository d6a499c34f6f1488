/*
 * Draws the sort bar above a subject list: a text, a tinted rank icon and a label naming the
 * current sort. The SubjectRank's mode picks which parts show and how the icon is tinted, and
 * setRankLabel turns the sort into a string resource. The layout carries the item as its tag
 * before it is passed to b.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.SubjectMode
import com.renrorel.coterie.model.SubjectSort
import com.werb.library.c_2

/**
 * 顶部排列方式
 */
class SubjectRankHolder(containerView: View) : c_2<SubjectRank>(containerView) {

    override fun a(data: SubjectRank, payloads: List<Any>) {

        // A fresh drawable is fetched on each bind; if it is null, the icon is left untouched.
        val drawable = ContextCompat.getDrawable(MyApp.instance, R.drawable.default_rank)

        a().findViewById<AppCompatTextView>(ViewIds.Id.userCount).text = data.text

        drawable?.let {
            // calendarlist tints the icon gray with color_858585, and every other mode uses
            // data.color, so showpop with red gives a red icon.
            it.setColorFilter(if (data.subjectMode == SubjectMode.calendarlist) a().context.colorOf(R.color.color_858585) else data.color, PorterDuff.Mode.SRC_IN)
            a().findViewById<AppCompatImageView>(ViewIds.Id.defaultRank).background = it
        }

        // The item is set as the layout's tag before b gets the layout, so it stays reachable from
        // the view.
        a().findViewById<LinearLayout>(ViewIds.Id.comment_rank_layout).tag = data
        b(a().findViewById<LinearLayout>(ViewIds.Id.comment_rank_layout))

        // Modes not listed below change no visibility.
        when (data.subjectMode) {
            // unvisiable hides the whole layout with GONE and sets no label text.
            SubjectMode.unvisiable -> {
                a().findViewById<LinearLayout>(ViewIds.Id.comment_rank_layout).visibility =
                        if (data.subjectMode == SubjectMode.unvisiable) View.GONE else View.VISIBLE
            }
            // onlytext shows the label but hides the icon; the label's text color is not set here.
            SubjectMode.onlytext -> {
                a().findViewById<LinearLayout>(ViewIds.Id.comment_rank_layout).visibility = View.VISIBLE
                a().findViewById<AppCompatImageView>(ViewIds.Id.defaultRank).visibility = View.GONE
                setRankLabel(data.sort)
            }
            // showpop shows both and also colors the label with data.color.
            SubjectMode.showpop -> {
                a().findViewById<LinearLayout>(ViewIds.Id.comment_rank_layout).visibility = View.VISIBLE
                a().findViewById<AppCompatImageView>(ViewIds.Id.defaultRank).visibility = View.VISIBLE
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).setTextColor(data.color)
                setRankLabel(data.sort)
            }
            // calendarlist shows both but keeps the label's previous text color.
            SubjectMode.calendarlist -> {
                a().findViewById<LinearLayout>(ViewIds.Id.comment_rank_layout).visibility = View.VISIBLE
                a().findViewById<AppCompatImageView>(ViewIds.Id.defaultRank).visibility = View.VISIBLE
                setRankLabel(data.sort)
            }
            else -> {
            }
        }
    }

    /**
     * Maps each known SubjectSort to its string resource, so like gives R.string.like_rank; any
     * other sort leaves the label text unchanged.
     */
    private fun setRankLabel(sort: SubjectSort) {
        when (sort) {
            SubjectSort.normal -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.default_rank)
            }
            SubjectSort.like -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.like_rank)
            }
            SubjectSort.created_at -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.time_rank)
            }
            SubjectSort.join_time -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.join_time_rank)
            }
            SubjectSort.score -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.score_rank)
            }
            SubjectSort.punch_day -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.punch_day_rank)
            }
            SubjectSort.get_all -> {
                a().findViewById<AppCompatTextView>(ViewIds.Id.rankSoft).text = MyApp.instance.stringOf(R.string.punch_calendar_get_all)
            }
            else -> {
            }
        }
    }
}
