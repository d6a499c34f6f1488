/*
 * Binds one Coterie into a list row by loading its icon, showing its name with a trailing marker
 * when its kind is pay, showing or hiding its description, and filling in the admin nickname and
 * member count. A click on the row asks for the coterie's detail through one of two view models,
 * chosen by is_recommend. The callback then decides where to go: openHome when the returned detail
 * has a non-null me, otherwise openPreview with the detail response. Both view models are fetched
 * lazily from the hosting activity, so the row's context must be an AppCompatActivity.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.network.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieFeedViewModel
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class CoterieCardHolder(containerView: View) : c_2<Coterie>(containerView) {

    /**
     * The provider is keyed on the activity, so this instance is shared with anything else in that
     * activity asking for the same class. The `as` cast throws ClassCastException if the context
     * is not an AppCompatActivity. Being lazy, it is first created on a click, not at bind.
     */
    private val coterieOperationViewModel: CoterieViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    /**
     * Used only for coteries whose is_recommend is false.
     */
    private val coterieViewModel: CoterieFeedViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(CoterieFeedViewModel::class.java)
    }

    private var coterie: Coterie? = null

    override fun a(data: Coterie, payloads: List<Any>) {
        this.coterie = data
        val icon = data.icon?.url

        // Glide is given the icon url with a suffix built from the target icon view appended. The
        // placeholder drawable shows until the load completes.
        GlideLoader.with(a().context)
            .load(icon + CoterieTextUtils.buildOssSizeSuffix(a().findViewById<AppCompatImageView>(ViewIds.icon)))
            .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(6f))
            .placeholder(com.renrorel.coterie.R.drawable.quanzi_placeholder)
                .into(a().findViewById<AppCompatImageView>(ViewIds.icon))

        // Everything in this block, including setting or clearing the pay marker, is skipped when
        // name is null.
        data.name?.let {

            a().findViewById<EmojiAppCompatTextView>(ViewIds.name).text = CoterieTextUtils.buildSpannedText(
                it,
                getColorRes(MyApp.instance, com.renrorel.coterie.R.color.colorAccent)
            )

            // 添加标签标识
            val drawableRight =
                a().context.resources.getDrawable(com.renrorel.coterie.R.drawable.bill_feed)
            // Each side is the drawable's minimum size less 5dp. For example, with a 60 px
            // drawable and 5dp = 15 px, the bounds become 0,0,45,45.
            val i = drawableRight.minimumWidth - dpToPx(a().context, 5f)//从左边到右边偏移的位置
            val j = drawableRight.minimumHeight - dpToPx(a().context, 5f)//从上到下偏移的位置

            // setCompoundDrawables draws with the bounds already set on the drawable, so setBounds
            // has to run before it.
            drawableRight.setBounds(0, 0, i, j)

            // kind is compared as a string with KindMode.pay.name.
            if (data.kind == KindMode.pay.name) {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.name).setCompoundDrawables(
                    null,
                    null,
                    drawableRight,
                    null
                )
            } else {
                // The marker is cleared explicitly so that a recycled row that last showed a pay
                // coterie does not keep it.
                a().findViewById<EmojiAppCompatTextView>(ViewIds.name).setCompoundDrawables(
                    null,
                    null,
                    null,
                    null
                )
            }

        }

        // TextUtils.isEmpty is true for both null and "", so either one hides the view. The !!
        // below is therefore only reached with a non-empty description.
        if (TextUtils.isEmpty(data.description)) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.descText).visibility = View.GONE
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.descText).visibility = View.VISIBLE
            a().findViewById<EmojiAppCompatTextView>(ViewIds.descText).text = CoterieTextUtils.buildSpannedText(
                data.description!!,
                getColorRes(MyApp.instance, com.renrorel.coterie.R.color.colorAccent)
            )
        }

        a().findViewById<EmojiAppCompatTextView>(ViewIds.admin).text = data.admin?.nickname

        a().findViewById<EmojiAppCompatTextView>(ViewIds.user).text = String.format(
            getStringRes(
                a().context,
                R.string.search_user
            ), data.users_count
        )

      // The listener is replaced at each bind and captures this bind's data, so a click acts on
      // the coterie currently shown.
      itemView.setOnClickListener {
        fetchDetail(data)
      }
    }

  /**
   * Both branches pass the identifier and handle the callback the same way; only the view model
   * differs.
   */
  private fun fetchDetail(coterie: Coterie) {

    //是否需要按预览进去
    //1.通过返回的coterie.is_recommend判断
    if (coterie.is_recommend) {
      //2.请求detail接口，返回的me为null则按预览进去
      coterieOperationViewModel.enterRoom(coterie.identifier) {
        if (it.me != null) {
          openHome(coterie)
        } else {
          // Here is_recommend is always true, so the preview receives true; in the branch below it
          // receives false.
          val is_recommend = coterie.is_recommend
          openPreview(it, is_recommend)
        }
      }
    } else {
      coterieViewModel.enterCoterie(coterie.identifier){
        if (it.me != null) {
          openHome(coterie)
        } else {
          val is_recommend = coterie.is_recommend
          openPreview(it, is_recommend)
        }
      }
    }
  }

  private fun openHome(coterie: Coterie) {
    NewHomeActivity.start(itemView.context as Activity, coterie, isNewFeed = true)
  }

  private fun openPreview(response: CoterieDetailResponse, isRecommend: Boolean) {
    // The preview is started with RequestCodes.code38 as its request code and passes the
    // is_recommend flag on.
    NewCoteriePreviewActivity.start(
      itemView.context as Activity, response, RequestCodes.code38, isRecommend = isRecommend
    )
  }
}
