/*
 * Builds a goods form in code: a vertical LinearLayout of EditTexts made by the local field()
 * helper, plus a confirm button. Launcher.start packs its arguments into a GoodsInfo sent as
 * "goods_info". onCreate reads that object back, fills the fields from it, and on confirm writes
 * the edits into the same object and returns it.
 */
package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.mall.model.GoodsInfo

/**
 * The goods form of a post: title, price, original price, unit and link, filled from the goods
 * it opens with; confirming returns the goods under "goods_info", as the editor reads it
 * (request code 73, the editor's "add goods").
 */
class CreateGoodsActivity : AppBaseActivity() {

    /**
     * Every argument, null included, goes into a fresh GoodsInfo, so the form opens with only
     * these values. originalPrice is stored in reservePrice.
     */
    object Launcher {
        fun start(
            activity: Activity, id: String? = null, title: String? = null, image: String? = null, price: String? = null,
            originalPrice: String? = null, unit: String? = null, url: String? = null
        ) {
            val goods = GoodsInfo().apply {
                goodsInfoId = id; this.title = title; imageUrl = image; this.price = price
                reservePrice = originalPrice; this.unit = unit; this.url = url
            }
            activity.startActivityForResult(Intent(activity, CreateGoodsActivity::class.java).putExtra("goods_info", goods), 73)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrong-typed extra gives an empty GoodsInfo, so the form also opens without
        // Launcher.
        val goods = intent.getSerializableExtra("goods_info") as? GoodsInfo ?: GoodsInfo()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each field is added to layout as it is made, so the order of the calls below is the
        // order on screen.
        fun field(hint: String, value: String?, number: Boolean = false) = EditText(this).apply {
            this.hint = hint
            setText(value)
            // Number fields accept digits and a decimal point, for example 19.90, but the value is
            // still read back as text.
            if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            layout.addView(this)
        }
        val title = field("Title", goods.title)
        val price = field("Price", goods.price, true)
        val originalPrice = field("Original price", goods.originalPrice, true)
        val unit = field("Unit", goods.unit)
        val url = field("Link", goods.url)
        layout.addView(Button(this).apply {
            setText(R.string.confirm)
            setOnClickListener {
                goods.title = title.text.toString()
                goods.price = price.text.toString()
                // An emptied original price becomes null, and hasReservePrice follows it: "" gives
                // null and false, while "29" gives "29" and true.
                goods.reservePrice = originalPrice.text.toString().ifEmpty { null }
                goods.hasReservePrice = goods.reservePrice != null
                // Unit and link also turn empty into null, while title and price are kept as
                // typed, even when empty.
                goods.unit = unit.text.toString().ifEmpty { null }
                goods.url = url.text.toString().ifEmpty { null }
                setResult(Activity.RESULT_OK, Intent().putExtra("goods_info", goods))
                finish()
            }
        })
        // The whole view tree is set once, after every field and the button have been added.
        setContentView(layout)
    }
}
