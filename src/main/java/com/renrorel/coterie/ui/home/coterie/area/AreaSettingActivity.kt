/*
 * Shows the settings screen for one area of a coterie: a collapsing header with the area's avatar,
 * and a list of setting rows. start2 passes the partition and identifier as extras, and onCreate
 * reads them, builds the header, registers the row holders and calls loadAreaItems. loadAreaItems
 * adds the static rows from AreaCache right away. When the manager request returns, it gives the
 * returned admins the partition_admin role, saves them to AreaCache and passes a filled manager
 * row along with the index found by that row's title. While the app bar scrolls, appBarListener
 * resizes the avatar icon and moves it from the left edge toward the centre.
 */
package com.renrorel.coterie.ui.home.coterie.area

import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.AreaManagersResponse
import com.renrorel.coterie.extension.replaceIdentifier as concatWith
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.setVisible as setVisibleIf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Menu
import com.renrorel.coterie.model.SettingItemNormal
import com.renrorel.coterie.model.SettingItemUser
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.bindTo
import com.renrorel.coterie.network.getCoterieDetail
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.req.UserReq
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppBarStateChangeListener
import com.renrorel.coterie.utils.BlurTransformation
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.Param
import com.renrorel.coterie.widget.card.CoterieSettingViewHolder
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.card.SettingTitleData
import com.renrorel.coterie.widget.card.SettingTitleHolder
import com.renrorel.coterie.widget.card.SpaceUserViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.ReportDialogHelper
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_part_area.*
import kotlin.math.abs

// "板块设置" 页面
class AreaSettingActivity : AppBaseActivity() {
  private val adapter = com.werb.library.MoreAdapter()
  /**
   * partition and identifier are set in onCreate before any lazy value or request reads them.
   * areaDetail depends on that order.
   */
  private lateinit var partition: String
  private lateinit var identifier: String

  /**
   * The lookup runs once, on first access, and its result is reused afterwards. It can be null,
   * and then the header setup and the static rows are skipped.
   */
  private val areaDetail by lazy { AreaCache.getArea(partition) }

  /**
   * Pixel bounds for the header icon animation. They are lazy so that dpToPx runs only after the
   * activity has a context. The min values apply when collapsed and the max values when expanded.
   */
  private val minWidth by lazy { dpToPx(this, 41f) }
  private val minHeight by lazy { dpToPx(this, 28f) }
  private val maxWidth by lazy { dpToPx(this, 94f) }
  private val maxHeight by lazy { dpToPx(this, 64f) }
  private val minTop by lazy { dpToPx(this, 32f) }
  private val maxTop by lazy { dpToPx(this, 78f) }
  private val minLeft by lazy { dpToPx(this, 27f) }
  private val halfScreen by lazy { screenWidth(this) / 2 }

  companion object {
    /**
     * The caller's exit animation is replaced right after startActivity so that the new screen
     * slides in from the right.
     */
    fun start2(activity: Activity, partition: String, identifier: String) {
      val intent = Intent(activity, AreaSettingActivity::class.java).apply {
        putExtra(Param.PARTITION, partition)
        putExtra(Param.IDENTIFIER, identifier)
      }
      activity.startActivity(intent)
      activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)

    }
  }

  override fun usesColoredStatusBar(): Boolean {
    return false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_part_area)
    // start2 supplies both extras. If either is missing, the assignment to these non-null fields
    // fails.
    partition = intent.getStringExtra(Param.PARTITION)
    identifier = intent.getStringExtra(Param.IDENTIFIER)
    // The header is built before the list, and it reads areaDetail, which needs partition to be
    // set already.
    setupHeader()

    adapter.e()
    adapter.a(RegisterItem(R.layout.layout_coterie_setting_normal, CoterieSettingViewHolder::class.java,
        injectValueMap = mapOf("identifier" to identifier, "partition_id" to partition)))
    adapter.a(RegisterItem(R.layout.layout_coterie_setting_user, SpaceUserViewHolder::class.java,
        injectValueMap = mapOf("identifier" to identifier, "partition_id" to partition)))
    adapter.a(SettingTitleHolder::class.java)
    adapter.a(recyclerView)
    loadAreaItems()
  }

  /**
   * The request is asynchronous, so the static rows below are added first. The response is handled
   * later on the subscribe callback.
   */
  fun loadAreaItems() {
    UserReq.partManagers(identifier, partition).request()
        .compose(getCoterieDetail(identifier))
        .subscribe({
          val areaManagersResponse = it as AreaManagersResponse

          // The cache is updated only if the area is already cached. Each returned admin is marked
          // partition_admin before being stored as this area's admins.
          AreaCache.getArea(partition)?.apply {
            areaManagersResponse.admins.forEach {
              it.role = UserRole.partition_admin
            }
            admins = areaManagersResponse.admins
          }?.let {
            AreaCache.save(identifier, it)
          }

          // The index is looked up by the same title string that the placeholder manager row is
          // built with. If either title expression changes, the two no longer match.
          val adminIndex = adapter.findIndexWithTitle(this.stringOf(R.string.area_manager).concatWith(identifier))

          // For example, with 3 admins returned, the content text is the area_manager_count string
          // formatted with 3. The users list and showUsers are filled only here.
          adapter.b(adminIndex, SettingItemUser(areaDetail?.partition_admin_ids?.size?.toString()
              ?: "0", title = this.stringOf(R.string.area_manager).concatWith(identifier), content = this.stringOf(R.string.area_manager_count).concatWith(identifier).format(areaManagersResponse.admins.size), showMore = true, users = areaManagersResponse.admins, showUsers = true))
        }, {}).bindTo(this)


    // No static rows are added when the area or its partition is not cached.
    areaDetail?.partition?.let {
        // title
        adapter.b(Division(0, dpToPx(this, 61f)))
        adapter.b(SettingTitleData(it.name ?: "", this.colorOf(R.color.colorTitleTextLevel2), 22f,
            dpToPx(this, 27f), Typeface.DEFAULT_BOLD))
        adapter.b(Division(0, dpToPx(this, 12f)))
        adapter.b(SettingTitleData(it.desc ?: "", this.colorOf(R.color.colorAssistText), 14f,
            dpToPx(this, 27f)))
        adapter.b(Division(0, dpToPx(this, 23f)))

        // line
        adapter.b(Line(dpToPx(this, 1f), 0, color = this.colorOf(R.color.colorLineBg)))
        adapter.b(Division(0, dpToPx(this, 10f)))

        // area manager
        adapter.b(SettingItemUser("12", title = this.stringOf(R.string.area_manager).concatWith(identifier),
            content = this.stringOf(R.string.area_manager_count).concatWith(identifier), showMore = true, showUsers = false))
        adapter.b(Division(0, dpToPx(this, 10f)))

        // line
        adapter.b(Line(dpToPx(this, 1f), 0, color = this.colorOf(R.color.colorLineBg)))
        adapter.b(Division(0, dpToPx(this, 10f)))

        // The member-permission row appears only for users whose role in the coterie is admin, as
        // read from CoterieStore.
        adapter.b(SettingItemNormal(getString(R.string.top_label)))
        val coterieRole = CoterieStore.getCoterie(identifier)?.me?.role
        if (coterieRole == UserRole.admin) {
          adapter.b(SettingItemNormal(getString(R.string.setting_member_permission)))
        }

        adapter.b(Division(0, dpToPx(this, 10f)))
        // line
        adapter.b(Line(dpToPx(this, 1f), 0, color = this.colorOf(R.color.colorLineBg)))
      }
  }

  private val appBarListener = object : AppBarStateChangeListener() {
    override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {}
    // percent is 0 when the app bar is fully expanded and 1 when fully collapsed. The drop shadow
    // shows only at exactly 0.
    override fun onOffsetChanged(offset: Int) {
      val distance = abs(offset).toFloat()
      val percent = distance / appbar.totalScrollRange
      icon_shadow.setVisibleIf(percent == 0f)

      // Width and height run linearly from the max values at percent 0 to the min values at
      // percent 1. For example, at 0.5 the width is 41 + 53 × 0.5 = 67.5 dp, in pixels.
      val w = minWidth + (maxWidth - minWidth).toFloat() * (1 - percent)
      val h = minHeight + (maxHeight - minHeight).toFloat() * (1 - percent)

      val top = minTop + (maxTop - minTop) * (1 - percent)
      // Left margin is minLeft at percent 0. At percent 1 it is halfScreen − w/2, which centres
      // the icon horizontally.
      val right = minLeft + (halfScreen - minLeft - (w / 2).toInt()) * percent

      icon.apply {
        (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
          width = w.toInt()
          height = h.toInt()
          topMargin = top.toInt()
          leftMargin = right.toInt()
        }

        // Setting layoutParams again requests a new layout, so the mutated margins and size take
        // effect.
        this.layoutParams = this.layoutParams
      }
    }
  }

  fun setupHeader() {
    // The header images, toolbar menu and scroll listener are set up only when the area is cached.
    areaDetail?.apply {
      GlideLoader.with(this@AreaSettingActivity)
          .load(partition?.avatar?.url)
          .placeholder(R.drawable.quanzi_placeholder)
          .transform(com.werb.a.f(4f, 2f, this@AreaSettingActivity.colorOf(R.color.white_card_bg)))
          .into(icon)

      // The same avatar is loaded twice: once framed into the icon, and once cropped and blurred
      // with BlurTransformation(80) as the background.
      GlideLoader.with(this@AreaSettingActivity)
          .load(partition?.avatar?.url)
          .transform(g(), BlurTransformation(80))
          .into(background)

      // The shadow bitmap is built on a worker thread. It is then posted to the main looper
      // because views may only be changed on the main thread.
      Thread(Runnable {
        val blurBitmap = LogUtils.createShadowBitmap(this@AreaSettingActivity)
        Handler(Looper.getMainLooper()).post {
          icon_shadow.setImageBitmap(blurBitmap)
        }
      }).start()

      toolbar.navigationIcon = this@AreaSettingActivity.drawableOf(R.drawable.svg_back_light)
      toolbar.setNavigationOnClickListener { finish() }
      // Clearing first keeps the menu from gaining duplicate items if this runs again.
      toolbar.menu.clear()
      toolbar.inflateMenu(R.menu.toolbar_more)

      // Any toolbar item opens a list dialog with Report and Cancel entries.
      toolbar.setOnMenuItemClickListener {
        val fragmentManager = supportFragmentManager
        val dialog = ListDialog.newInstance()

        dialog.adapter.a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, clickListener = object : com.werb.library.action.MoreClickListener() {
          override fun onItemClick(view: View, position: Int) {
            dialog.dismiss()

            // Only position 0, the Report entry, has a branch. Cancel just dismisses the dialog.
            when (position) {
              0 -> {
                val reportFragmentManager = supportFragmentManager
                val reportDialog = ListDialog.newInstance()
                val reportAdapter = reportDialog.adapter

                reportAdapter.a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, clickListener = object : com.werb.library.action.MoreClickListener() {
                  override fun onItemClick(view: View, position: Int) {
                    // The tapped item is matched by its title text against the same string
                    // resources used to build the entries below. Each report entry passes its own
                    // fixed code and the coterie identifier to ReportDialogHelper.
                    val item = reportAdapter.a(position) as Menu
                    reportDialog.dismiss()
                    when (item.title) {
                      MyApp.instance.stringOf(R.string.report_1) -> ReportDialogHelper.showReport(this@AreaSettingActivity, 10, null, this@AreaSettingActivity.identifier)
                      MyApp.instance.stringOf(R.string.report_2) -> ReportDialogHelper.showReport(this@AreaSettingActivity, 20, null, this@AreaSettingActivity.identifier)
                      MyApp.instance.stringOf(R.string.report_3) -> ReportDialogHelper.showReport(this@AreaSettingActivity, 30, null, this@AreaSettingActivity.identifier)
                      MyApp.instance.stringOf(R.string.report_4) -> ReportDialogHelper.showReport(this@AreaSettingActivity, 40, null, this@AreaSettingActivity.identifier)
                      MyApp.instance.stringOf(R.string.report_5) -> ReportDialogHelper.showReport(this@AreaSettingActivity, 50, null, this@AreaSettingActivity.identifier)
                      MyApp.instance.stringOf(R.string.report_6) -> ReportDialogHelper.showReport(this@AreaSettingActivity, 60, null, this@AreaSettingActivity.identifier)
                      // Cancel needs no action because the dialog is already dismissed above.
                      MyApp.instance.stringOf(R.string.cancel) -> {
                      }
                    }
                  }
                }))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.report_1)))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.report_2)))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.report_3)))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.report_4)))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.report_5)))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.report_6)))
                reportAdapter.b(Division(resColor(R.color.colorWindowBg), dpToPx(MyApp.instance, 10f), false))
                reportAdapter.b(Line(1, dpToPx(MyApp.instance, 3f)))
                reportAdapter.b(Menu(MyApp.instance.stringOf(R.string.cancel), MyApp.instance.colorOf(R.color.color_758C94)))
                reportDialog.show(reportFragmentManager, ListDialog::class.java.simpleName)
              }
            }
          }
        }))
        val menuAdapter = dialog.adapter
        menuAdapter.b(Menu(this@AreaSettingActivity.stringOf(R.string.report)))
        dialog.adapter = menuAdapter
        menuAdapter.b(Menu(this@AreaSettingActivity.stringOf(R.string.cancel)))
        dialog.show(fragmentManager, ListDialog::class.java.simpleName)
        // Returning true tells the toolbar that the click was handled.
        true
      }
      // The listener is added only on this cached-area path, so without an area the icon does not
      // animate.
      appbar.addOnOffsetChangedListener(appBarListener)
    }
  }
}
