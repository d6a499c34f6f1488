/*
 * Binds one child-space cell to a fixed-size tile inside the horizontal child-space grid. Each
 * cell shows one of three things: a blank filler, a partition tile with its image and name, or a
 * see-all tile. The init block sizes the cell first, and the bound image URL depends on that
 * width. Clicks on a see-all tile open AreaListActivity. Clicks on a partition tile go through
 * checkViewPermission, which asks the activity-scoped PermissionViewModel for view permission
 * before AreaFeedActivity is started.
 */
package com.renrorel.coterie.widget.childspace

import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.R
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.common.ext.getActivity
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.dpToPxFloat as dp2pxFloat
import com.renrorel.coterie.extension.setGone as gone
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.extension.roundedDrawable as setCornerAndColorBg
import com.renrorel.coterie.extension.hidePartitionDialog as unMuteCotSpaceDialog
import com.renrorel.coterie.extension.setVisible as visibility
import com.renrorel.coterie.model.Partition
import com.werb.a.f as ColorBorderTransform
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.vo.ChildSpaceItem
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.utils.CoterieTextUtils as COTEUtils
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_view_child_space_item.view.*

@com.werb.library.link.LayoutID(R.layout.layout_view_child_space_item)
class ChildSpaceItemHolder(containerView: View) : c_2<ChildSpaceItem>(containerView) {
    private val context = containerView.context

    // Injected by key; ChildSpaceViewHolder passes its own identifier under "identifier", and
    // every navigation and permission request here uses it.
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""

    private val availableWidth = context.screenWidth() - context.dp2px(32f)
    // The screen width minus 32dp, less three 8dp gaps, is split into three. At 3 px per dp on a
    // 1080 px screen: 1080 - 96 = 984, then (984 - 72) / 3 = 304 px.
    private var itemWidth = (availableWidth - context.dp2px(8f) * 3) / 3

    // Runs once per holder. The width is fixed before any bind, so the image suffix computed at
    // bind time matches it.
    init {
        val itemParams = containerView.layoutParams
        itemParams.width = itemWidth
        // Keeps a 106:72 tile shape, so 304 px wide gives 304 * 72 / 106 = 206 px tall.
        itemParams.height = (itemParams.width * 72f / 106f).toInt()
        Log.d("childspace", "itemParams.width ${itemParams.width} ${itemParams.height}")
    }

    override fun a(item: ChildSpaceItem, payloads: List<Any>) {

        // A view that showed a partition earlier can be bound to a filler. Text, image,
        // background, click handler and visibility are all cleared, so nothing stale remains.
        if(item.isEmpty){
            containerView.childSpaceTitleTV.text = ""
            containerView.childSpaceIconIv.setImageResource(0)
            containerView.childSpaceBG.background = null
            containerView.setOnClickListener(null)
            containerView.childSpaceTitleTV.visibility(false)
            containerView.seeAllGroup.visibility(false)
            containerView.mute.gone(false)
            return
        }
        // A non-filler item with no partition leaves the view as it was.
        val partition = item.partition ?: return

        // The width-based suffix requests an image sized to the tile width set in init.
        val imageUrl = partition.avatar.url + COTEUtils.buildOssWidthSuffix(containerView.layoutParams.width)

        containerView.childSpaceTitleTV.text = partition.name
        // The 5dp corners match the radius of the gradient overlay below.
        containerView.muteCover.background = context.setCornerAndColorBg(5f.dp, R.color.color_000000_30.color())
        // The mute overlay appears only when hide equals 1.
        containerView.mute.visibility(partition.hide == 1)
        // The context must be an AppCompatActivity, or this cast throws on click.
        containerView.muteIcon.setOnClickListener {
            (context as AppCompatActivity).unMuteCotSpaceDialog()
        }
        GlideApp.with(context).load(imageUrl)
            .placeholder(R.drawable.child_space_item_default_bg)
            .let {
                // The see-all tile loads its image at 10x10 and applies an extra transform on top.
                // Partition tiles use only the border transform.
                if (item.seeAll) {
                    it.override(10, 10).transform(com.werb.a.a_2(context, 8f))
                } else {
                    it
                }
            }
            .transform(ColorBorderTransform(5f, 1f, R.color.color_000000_0a.color()))
            .into(containerView.childSpaceIconIv)

        val drawable = GradientDrawable()
        val radius = context.dp2pxFloat(5f)

        // Only the bottom corners are rounded, so the dark gradient fits the bottom of the tile.
        drawable.cornerRadii = floatArrayOf(
            0F, 0F, // Top left radius in px
            0F, 0F, // Top right radius in px
            radius, radius, // Bottom right radius in px
            radius, radius          // Bottom left radius in px
        )
        drawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        drawable.colors = intArrayOf(
            R.color.black_text_0.color(),
            R.color.black_text_40.color()
        )
        containerView.childSpaceBG.background = drawable
        // The listener is replaced on every bind, so the captured item is always the current one.
        containerView.setOnClickListener {
            // Does nothing if the view is not attached to an activity.
            val activity = containerView.getActivity() ?: return@setOnClickListener
            if (item.seeAll) {
                AreaListActivity.start(activity as BaseActivity, identifier)
            } else {
                checkViewPermission(activity as AppCompatActivity, item.partition!!)
            }
        }

        containerView.childSpaceTitleTV.visibility(!item.seeAll)
        containerView.seeAllGroup.visibility(item.seeAll)
    }

    // ViewModelProviders.of(activity) scopes the view model to the activity, so all tiles in that
    // activity share one instance.
    private fun checkViewPermission(activity: AppCompatActivity, partition: Partition) {
        val viewModel = ViewModelProviders.of(activity, PermissionViewModel.PermissionViewModelFactory())
            .get(PermissionViewModel::class.java)

        // The lambda that opens the partition feed is handed to requestAuthorization with the
        // view_partition permission name. Whether it runs is up to that call.
        viewModel.requestAuthorization(identifier, partition.id, Permissions.view_partition.name) {
            AreaFeedActivity.start(activity, identifier, partition)
        }
    }
}
