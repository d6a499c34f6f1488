/*
 * Captures this RecyclerView's whole content, including rows scrolled out of view, as one Bitmap.
 * captureScreenShot measures a freshly created holder for every position to sum the content
 * height. It then either draws once, or scrolls to the top and, from a Runnable posted each
 * second, draws one screen per tick into a shared summary canvas. scrollOffset, kept by
 * onScrolled, lets the last tick restore the position, and results go out through
 * ScreenShotCallback.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.werb.library.MoreAdapter
import com.werb.library.c_2

class ScreenShotRecycleView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

  private var scrollChangeListener: ScrollChangeListener? = null

  init {
    setWillNotDraw(false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      elevation = 2.0f
    }
  }

  /**
   * Running sum of every dy from onScrolled; captureScreenShot copies it before scrolling so the
   * last tick can return there.
   */
  private var scrollOffset: Int = 0

  fun setScrollChangeListener(scrollChangeListener: ScrollChangeListener) {
    this.scrollChangeListener = scrollChangeListener
  }

  override fun onScrolled(dx: Int, dy: Int) {
    super.onScrolled(dx, dy)
    scrollOffset += dy
  }

  /**
   * onCaptured runs synchronously when the content fits one screen and from the last posted tick
   * otherwise; onTooLong replaces capture entirely.
   */
  interface ScreenShotCallback {
    fun onTooLong()

    fun onCaptured(bitmap: Bitmap)
  }

  interface ScrollChangeListener {

    fun onScrolled(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
  }

  override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
    super.onScrollChanged(l, t, oldl, oldt)
    scrollChangeListener?.onScrolled(l, t, oldl, oldt)
  }

  /**
   * The adapter must be a MoreAdapter and its holders c_2, or the casts throw. top and bottom are
   * pixels trimmed off the content's two ends; with no items no callback runs.
   */
  open fun captureScreenShot(screenShotCallback: ScreenShotCallback?,imageView: ImageView?, top: Int, bottom: Int) {
    val moreAdapter = adapter as MoreAdapter

    val mPaint = Paint()

    val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    val cacheSize = maxMemory / 8
    val cache = LruCache<String, Bitmap>(cacheSize)

    val screenHeight = measuredHeight
    var totalHeight = 0
    val offSE = scrollOffset
    if (moreAdapter.itemCount > 0) {

      for (i in 0..(moreAdapter.itemCount - 1)) {
        val holder = moreAdapter.createViewHolder(this, moreAdapter.getItemViewType(i)) as c_2

        moreAdapter.a(holder, i)

        // UNSPECIFIED height lets each item report its natural height at the list's exact width.
        holder.itemView.measure(
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        holder.itemView.layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)
        holder.itemView.isDrawingCacheEnabled = true
        holder.itemView.buildDrawingCache()
        val drawingCache = holder.itemView.drawingCache
        holder.itemView.destroyDrawingCache()

        if (drawingCache != null) {
          cache.put(i.toString(), drawingCache)
        }

        totalHeight += holder.itemView.height
      }

      // Checked before any bitmap, scroll or snapshot, so an over-limit list is left as it was.
      if (totalHeight > 17000) {
        screenShotCallback?.onTooLong()
        return
      }


      // For multi-screen captures, imageView shows a still copy of its parent while the list
      // scrolls, cut to the parent's width and on-screen height; the last tick hides and recycles
      // it.
      var imageViewBitmap: Bitmap? = null
      //imageView
      if (totalHeight > screenHeight && imageView != null) {
        (imageView.parent as? View)?.let {
          it.isDrawingCacheEnabled = true
          it.buildDrawingCache()
          val globalRect = Rect()
          it.getGlobalVisibleRect(globalRect)
          imageViewBitmap = Bitmap.createBitmap(
            it.drawingCache,
            0,
            0,
            it.measuredWidth,
            globalRect.bottom - globalRect.top
          )
          it.destroyDrawingCache()
        }
        imageView.visibility = View.VISIBLE
        imageView.setImageBitmap(imageViewBitmap)
      }

      // 滚动到顶部
      while (canScrollVertically(-1)) {
        scrollBy(0, -screenHeight)
      }

      // With totalHeight 2500, top 100 and bottom 50 this is 2350 rows; the translate below shifts
      // drawing up by top so content row 100 lands on bitmap row 0.
      val  summaryBitmap =
        Bitmap.createBitmap(measuredWidth, totalHeight - top - bottom, Bitmap.Config.ARGB_8888)
      val canvas1 = Canvas()
      canvas1.setBitmap(summaryBitmap)
      canvas1.save()

      canvas1.translate(0.0f, -top.toFloat())
      background.let {
        if (it is ColorDrawable) {
          var color = (it).color
          canvas1.drawColor(color)
        }
      }

      if (totalHeight <= screenHeight) {
        val bitmap =
          Bitmap.createBitmap(width, totalHeight - top - bottom, Bitmap.Config.ARGB_8888)
        val loadBitmap = Canvas()
        loadBitmap.setBitmap(bitmap)
        loadBitmap.save()

        loadBitmap.translate(0.0f, -top.toFloat())
        draw(loadBitmap)
        screenShotCallback?.onCaptured(bitmap)
      } else {
        val c = intArrayOf(0)

        val loadBitmap = Canvas()
        val offSE1 = offSE
        postDelayed(object : Runnable {
          override fun run() {

            // With screenHeight 1000 and totalHeight 2500, ticks at c 0 and 1000 draw full pages
            // at y 0 and 1000 and scroll down; the tick at c 2000 takes the last-page branch.
            if (c[0] + screenHeight < totalHeight) {

              val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
              loadBitmap.setBitmap(bitmap)
              this@ScreenShotRecycleView.draw(loadBitmap)
              canvas1.drawBitmap(bitmap, 0.0f, c[0].toFloat(), mPaint)
              c[0] = c[0] + screenHeight

              this@ScreenShotRecycleView.scrollBy(0, screenHeight)

              try {
                bitmap.recycle()
              } catch (e1: Exception) {
                e1.printStackTrace()
              }

              this@ScreenShotRecycleView.postDelayed(this, 1000)
            } else {
              val bottomHeight = totalHeight - c[0]
              this@ScreenShotRecycleView.scrollBy(0, bottomHeight)

              // The list stops at its end, so the final 500 rows fill the bottom of the view from
              // offset 1000 - 500 = 500; only they are cut out and drawn at y 2000.
              val offset = screenHeight - (totalHeight - c[0])
              if (offset >= 0 && bottomHeight > 0) {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

                loadBitmap.setBitmap(bitmap)
                this@ScreenShotRecycleView.draw(loadBitmap)
                val b = Bitmap.createBitmap(
                  bitmap,
                  0,
                  offset,
                  bitmap.width,
                  bottomHeight,
                  null,
                  false
                )
                canvas1.drawBitmap(b, 0.0f, c[0].toFloat(), mPaint)
                canvas1.restore()

                try {
                  b.recycle()
                } catch (e1: Exception) {
                  e1.printStackTrace()
                }

              }

              screenShotCallback?.onCaptured(summaryBitmap)

              // The list sits at totalHeight - screenHeight (1500 above), so adding screenHeight -
              // totalHeight reaches the top and offSE1 adds back the saved offset.
              this@ScreenShotRecycleView.scrollBy(0, -totalHeight + offSE1 + screenHeight)

              imageView?.visibility = View.GONE
              imageView?.setImageBitmap(null)

              imageViewBitmap?.let {
                if (!it.isRecycled) {
                  it.recycle()
                }
              }
            }
          }
        }, 1000)// 延时1秒执行
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
  }
}
