/*
 * Emoji panel that fills a ViewPager with pages of a fixed emoji list once bindEditText supplies
 * the target EditText and a FragmentManager. Each page is a DefaultEmojiFragment whose clicks
 * insert the emoji at the EditText's selection. Each page also gets a dot button that jumps the
 * pager to it, and a darker indicator dot slides along the dots as the pager scrolls. showEmoji
 * and hideEmoji do nothing but toast before binding, then toggle the view found by the emoji id;
 * setVisibility also keeps the emojiShown flag in step.
 */
package com.renrorel.coterie.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.refresh
import com.renrorel.coterie.ui.im.emoji.DefaultEmojiFragment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Emoji panel that types into a bound EditText. Its coroutines run on the main thread and are
 * cancelled when the view is detached.
 */
class WidgetEmoji @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), CoroutineScope {

    /**
     * Parent of every coroutine launched from this view, so onDetachedFromWindow can cancel them
     * all together.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.plus(job)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Running coroutines are cancelled but the job stays active, so launches after a
        // reattach still run.
        job.cancelChildren()
    }

    private val emojiListener = object : DefaultEmojiFragment.Callbacks.OnEmojiClickListener {
        override fun onEmojiClick(position: Int, value: String) {
            insertText(value)
        }
    }

    /**
     * Scrolls the pager smoothly to this dot's page, looking the pager up again on each click.
     */
    private class PageClickListener(private val position: Int, private val emoji: WidgetEmoji,
                            private val list: List<String>, private val pageSize: Int) : View.OnClickListener {

        override fun onClick(v: View?) {
            emoji.findViewById<ViewPager>(ViewIds.view_pager).setCurrentItem(position, true)
        }
    }

    /**
     * Set by bindEditText; show and hide check it because editText is lateinit and reading it
     * before binding would throw.
     */
    private var bound = false
    private var emojiShown = false
    private lateinit var editText: EditText

    private lateinit var indicator: AppCompatImageView

    private var fragments: MutableList<Fragment> = mutableListOf()

    private val padding: Int = context.dp(3f)
    private val smallSize: Int = context.dp(6f)
    private val indicatorSize: Int = context.dp(8f)
    /**
     * Width of one dot button including padding on both sides, which is also how far the indicator
     * moves per page.
     */
    private val itemWidth: Int = smallSize + 2 * padding

    /**
     * Each call appends another set of fragments and dot buttons to those already added.
     */
    fun bindEditText(editText: EditText, fragmentManger: FragmentManager) {
        bound = true
        this.editText = editText

        val emojis = mutableListOf("😂", "😃", "😘", "🤣", "😊", "😌", "😍", "😎",
            "😁", "😝", "😏", "😱", "😭", "😳", "😔", "😒", "😡", "😓", "😖", "😰", "😬", "😩", "🙄",
            "👿", "🌚", "🌝", "💩", "🙈", "🐷", "🎉", "👻", "❤", "💔", "💕", "💋", "👄", "💅",
            "👏", "👍", "👌", "✌", "🤘", "🤷‍♀", "🤷‍♂", "🤦‍♀", "🤦‍♂", "🙋‍♀", "🙋‍♂", "💢", "⭕",
            "❌", "🔞", "💊", "💥", "🌹", "💎")

        val pageSize = DefaultEmojiFragment.PAGE_SIZE
        val pageCount = emojis.size / pageSize

        // The range is inclusive so a trailing partial page gets its own fragment. For example, 56
        // emojis with a page size of 20 give pageCount 2 and pages 0-20, 20-40 and 40-56. When the
        // size divides evenly, the last page gets an empty sublist.
        for (page in 0..pageCount) {
            // Clamps the page end to the list size so subList never runs past the end.
            val to = if ((page + 1) * pageSize >= emojis.size) emojis.size else (page + 1) * pageSize
            val subList = emojis.subList(page * pageSize, to)
            val emojiFragment = DefaultEmojiFragment()
            emojiFragment.setOnEmojiClickListener(emojiListener)
            emojiFragment.setEmojis(subList)
            fragments.add(emojiFragment)

            val pageButton = AppCompatImageView(context).apply {
                setOnClickListener(PageClickListener(page, this@WidgetEmoji, emojis, pageSize))
                layoutParams = LinearLayout.LayoutParams(smallSize + padding * 2, smallSize + padding * 2)
                setPadding(padding, padding, padding, padding)
                setImageDrawable(context.drawable(R.drawable.svg_point))
            }

            findViewById<LinearLayout>(ViewIds.indicators).addView(pageButton)
        }

        indicator = AppCompatImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(indicatorSize, indicatorSize).also {
                // Shifts the larger indicator left by half the size difference so it sits centred
                // over the first dot; with 3, 6 and 8 dp that is 3 - 1 = 2 dp.
                it.leftMargin = padding - (indicatorSize - smallSize)/2
                it.addRule(RelativeLayout.CENTER_VERTICAL)
            }
            setImageDrawable(context.drawable(R.drawable.svg_point_dark))
        }

        findViewById<RelativeLayout>(ViewIds.indicator_container).addView(indicator)

        findViewById<ViewPager>(ViewIds.view_pager).adapter = object : FragmentPagerAdapter(fragmentManger) {

            // Pages come straight from fragments, in the order they were built.
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int = fragments.size
        }

        findViewById<AppCompatImageView>(ViewIds.im_delete_emoji).setOnClickListener {
            sendBackspace()
        }

        findViewById<ViewPager>(ViewIds.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Tracks the drag continuously. For example, halfway from page 1 to page 2 with a
                // 12 dp itemWidth, the indicator sits at 1.5 * 12 = 18 dp.
                val xx = (position + positionOffset) * itemWidth
                if (indicator.translationX != xx) {
                    // A zero-duration animator applies the new translationX at once.
                    val anim = ObjectAnimator.ofFloat(indicator, "translationX", indicator.translationX, xx).setDuration(0)
                    anim.start()
                }
            }

            override fun onPageSelected(position: Int) {}

        })
    }

    val isEmojiShown: Boolean
        get() = emojiShown

    // looked up by id; findViewById also matches this view itself
    private val emoji: WidgetEmoji
        get() = findViewById(ViewIds.emoji)

    fun showEmoji() {
        if (!bound) {
            ToastUtils.show(context, "pls bind edittext to emoji component")
            return
        }

        if (emojiShown) {
            return
        }
        emojiShown = true

        LogUtils.log(this)

        // Collapses any selection to its end before focus is cleared.
        editText.setSelection(editText.selectionEnd)
        editText.clearFocus()

        // The 100 ms delay runs before the panel is shown, then the panel slides up from its own
        // height to 0; detaching during the delay cancels this.
        this@WidgetEmoji.launch(Dispatchers.Main) {
            delay(100)
            if (emoji.visibility != View.VISIBLE) {
                emoji.visibility = View.VISIBLE
            }
            ObjectAnimator.ofFloat(emoji, "translationY", emoji.height.toFloat(), 0.0f)
                .setDuration(100).start()
        }
    }

    fun hideEmoji() {
        if (!bound) {
            ToastUtils.show(context, "pls bind edittext to emoji component")
            return
        }
        // Hides the panel at once, with no animation.
        emojiShown = false

        if (emoji.visibility != View.GONE) {
            emoji.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE leaves emojiShown unchanged; only GONE and VISIBLE update it.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            View.GONE -> {
                emojiShown = false
            }
            View.VISIBLE -> {
                emojiShown = true
            }
        }
    }

    /**
     * Replaces the selected range with s and puts the caret after it. For example, "abcd" with
     * 1..3 selected and "😂" (two UTF-16 units) becomes "a😂d" with the caret at 3.
     */
    private fun insertText(s: String) {
        // insert emoji @ start position
        val start = editText.selectionStart
        val end = editText.selectionEnd

        val builder = editText.text
        val s1 = if (start != end) {
            builder.delete(start, end)
        } else builder

        // Editable.delete and insert change the text in place and return the same Editable.
        val s2 = s1.insert(start, s)
        editText.text = s2
        editText.refresh()
        editText.setSelection(start + s.length)
    }

    /**
     * Sends a full down and up DEL key pair, so the EditText handles it like a press of its delete
     * key.
     */
    private fun sendBackspace () {
        var event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        editText.onKeyDown(KeyEvent.KEYCODE_DEL, event)
        event = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
        editText.onKeyUp(KeyEvent.KEYCODE_DEL, event)
    }
}
