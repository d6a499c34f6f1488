package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.coterie.utils.IntentKeys
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Picks one of a space's goods for a post: the space's goods (HotGoodsFragment) and, on a tap,
 * the goods returned under "goods_info", as the editor reads it.
 */
class AddGoodsActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val identifier = intent.getStringExtra(IntentKeys.identifier) ?: ""
        val disposable = GoodsRepository().goodsList(identifier)
            .compose(RequestHelper.applySchedulers())
            .subscribe({ response ->
                supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, HotGoodsFragment.newInstance(response.items))
                    .commitAllowingStateLoss()
            }, { finish() })
        RequestHelper.bindLifecycle(disposable, this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addGoods(event: HotGoodsFragment.Companion.GoodsClickEvent) {
        setResult(Activity.RESULT_OK, Intent().putExtra("goods_info", event.goodsInfo))
        finish()
    }
}
