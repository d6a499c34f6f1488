/*
 * Lets the user switch one coterie's goods feature on or off. onCreate copies open_good_things
 * from CoterieStore into goodsOpen, styles the button with the theme color and sets its label. A
 * click opens an AskDialog, and on confirm GoodsViewModel.switchMall runs with a callback that
 * flips goodsOpen, shows a toast, relabels the button and posts a ToggleState event. The flag is
 * written back to the store and FeedCache only in finish.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.dpToPx as dip
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.ToggleState
import com.renrorel.coterie.ui.mall.viewModel.GoodsViewModel
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_open_goods.*
import org.greenrobot.eventbus.EventBus

/**
 * 开启商城页
 */
class OpenGoodsActivity : AppBaseActivity() {

    private val identifier by lazy { intent.getStringExtra(IntentKeys.identifierKey) }
    private val goodsViewModel: GoodsViewModel by lazy { ViewModelProvider(this).get(GoodsViewModel::class.java) }
    private val themeColor by lazy { CoterieStore.getCoterie(identifier)?.space?.theme_color }

    /**
     * Local copy of the coterie's open_good_things. The label and the ToggleState event follow it,
     * and it reaches the store only in finish.
     */
    private var goodsOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_goods)

        goodsOpen = CoterieStore.getCoterie(identifier)!!.open_good_things

        clearFloatAudio()

        openGoods.setOnClickListener(GoodsToggleListener())
    }

    private fun clearFloatAudio() {
        // 返回键
        toolbar.setNavigationIcon(drawableOf(R.drawable.svg_back_dark))
        toolbar.setNavigationOnClickListener { finish() }

        // 标题
        midTitle.text = stringOf(R.string.goods_setting)

        // Null when the coterie or its space is missing. In that case the button keeps its layout
        // styling.
        themeColor?.let { themeColor ->
            openGoods.setTextColor(themeColor.color())
            openGoods.background = roundRectDrawable(dip(24f), dpToPx(1.5f), themeColor.color())
        }

        refreshToggleText()
    }

    private fun refreshToggleText() {
        // The label names the action a click will take: when closed it shows the open text, and
        // when open it shows the close text.
        openGoods.text = stringOf(if (!goodsOpen) R.string.open_goods_item else R.string.close_goods_item)
    }

    private fun toggleOpenGoods() {
        goodsOpen = !goodsOpen
        ToastUtils.show(stringOf(if (goodsOpen) R.string.open_goods_item_success else R.string.close_goods_item_success))
        refreshToggleText()

        // Other subscribers learn the new state here, before it is stored in finish.
        EventBus.getDefault().post(ToggleState(goodsOpen, true))
    }

    inner class GoodsToggleListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The branch picks the request value from the current state: closed sends "1" and open
            // sends "0". Nothing changes until the user confirms and switchMall calls back.
            if (!goodsOpen) {
                AskDialog.newInstance().let {
                    it.content(stringOf(R.string.sure_open_goods))
                    it.positive(action = { goodsViewModel.switchMall(identifier, "1") { toggleOpenGoods() } })
                    it.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            } else {
                AskDialog.newInstance().let {
                    it.content(stringOf(R.string.sure_close_goods))
                    it.positive(action = { goodsViewModel.switchMall(identifier, "0") { toggleOpenGoods() } })
                    it.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
    }

    override fun finish() {
        super.finish()

        // Writes the local flag into the cached coterie and saves it, so the choice persists even
        // though toggling only changed goodsOpen.
        CoterieStore.getCoterie(identifier)?.let {
            it.open_good_things = goodsOpen
            FeedCache.saveCoterieCache(identifier, it)
        }

        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    // region Navigator

    companion object Navigator {
        fun start(activity: Activity, identifier: String) {
            val intent = Intent(activity, OpenGoodsActivity::class.java)
            intent.putExtra(IntentKeys.identifierKey, identifier)

            // An empty identifier opens nothing, and the caller gets no transition either.
            if (identifier.isEmpty()) return
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    // endregion
}
