/*
 * Builds a coterie's settings page inside a nested RecyclerView from a CoterieInfo. The adapter is
 * created lazily on the first bind with the injected identifier and is attached to the list only
 * once. A full bind adds the name rows, an optional theme color block and the description rows. A
 * bind with payloads only forwards the latest AudioStateEvent. Tapping a SpaceDescViewHolder item
 * opens CoterieNameActivity unless the member has expired.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dimenOf as dimen
import com.renrorel.coterie.extension.registerDetail
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.SettingItemRight
import com.renrorel.coterie.model.SettingItemText
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.show as toast
import com.werb.library.MoreAdapter
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_space_desc_recyclerview.*

@com.werb.library.link.LayoutID(R.layout.layout_space_desc_recyclerview)
class SpaceSettingsHolder(containerView: View) : c_2<CoterieInfo>(containerView) {

    // Injected under the key "identifier". It must hold its value before the first bind, because
    // both lazy values below capture it when first read.
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""

    private val context = containerView.context

    // Read from CoterieStore once and cached, null included, so later store changes are not seen
    // by the click check.
    private val coterieDetailResponse by lazy {
        CoterieStore.getCoterie(identifier)
    }

    private val adapter by lazy {
        MoreAdapter().also { adapter ->
            with(adapter) {
                e()
                registerDetail(mapOf(Pair("identifier", identifier)))
                a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_setting_desc_right_title, SettingItemHolder::class.java, null, mapOf(Pair("identifier", identifier))))

                a(SpaceDescViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
                    // The view's context must be an Activity, since it is cast before
                    // CoterieNameActivity is started.
                    override fun a(view: View, position: Int) {

                        coterieDetailResponse?.let {
                            if (it.me?.expired == true) {
                                MyApp.instance.toast(string(MyApp.instance, R.string.not_pay_watch_limit))
                                // Leaves the whole click handler, so an expired member only sees
                                // the toast.
                                return@a
                            }
                        }

                        CoterieNameActivity.start(context as Activity, identifier)
                    }

                }, mapOf(Pair("identifier", identifier)))

                adapter.a(SpaceColorDescHolder::class.java)
            }

            adapter.a(recyclerView)
        }
    }

    override fun a(data: CoterieInfo, payloads: List<Any>) {

        if (recyclerView.adapter == null) {
            recyclerView.bindAdapter(adapter)
        }

        // 局部刷新时只更新音频状态
        if (payloads.isNotEmpty()) {
            // Only the last AudioStateEvent among the payloads is applied, and the rows are not
            // rebuilt.
            payloads.lastOrNull { it is AudioStateEvent }?.let {
                adapter.detailAudio(it as AudioStateEvent)
            }
            return
        }

        adapter.c()

        adapter.b(SettingItemRight(string(context, R.string.space_name), "", false))
        // The final flag is true for any role but member, and also when me is null.
        adapter.b(SettingItemText(data.coterieDetailResponse.space?.name
                ?: "", color(context, R.color.colorContentText), 16f, data.coterieDetailResponse.me?.role != UserRole.member))

        adapter.b(Division(color(context, R.color.colorWindowBg), dimen(context, R.dimen.dimen_10), false))

        // With me null both checks pass, so the theme block is shown. A member, or anyone whose
        // expired is true, gets no theme title, colors or divider.
        if (data.coterieDetailResponse.me?.role != UserRole.member && data.coterieDetailResponse.me?.expired != true) {
            adapter.b(SettingItemRight(string(context, R.string.space_theme), "", false))
            adapter.b(data.colorResponse)
            adapter.b(Division(color(context, R.color.colorWindowBg), dimen(context, R.dimen.dimen_10), false))
        }


        adapter.b(SettingItemRight(string(context, R.string.space_desc), "", data.coterieDetailResponse.me?.role != UserRole.member))

        val topic = Topic().apply {
            body = data.coterieDetailResponse.space?.description
                    ?: string(MyApp.instance, R.string.space_setting_desc_null)
            attachments = data.coterieDetailResponse.space?.attachments

            excerpt = data.coterieDetailResponse.space?.formatDescription() ?: ""
        }
        // Without a space the topic is built but never shown.
        data.coterieDetailResponse.space?.let {
            recyclerView.showTopic(topic, it, false, false)
        }
    }

}
