package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.AreaLabelSet
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.LabelItem
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.disposeOnDestroy
import com.renrorel.coterie.network.req.LabelRequests
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.network.service.json2RequestBody
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.card.LabelSettingHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_label_set.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The labels of a space (or of one of its areas): whether a post must carry a label, whether
 * members may set labels, and the list of labels, each opening its owner setting.
 */
class LabelSetActivity : AppBaseActivity() {

    private val identifier by lazy { intent?.getStringExtra(IntentKeys.Keys.identifierKey) ?: "" }

    private val partitionId by lazy { intent?.getStringExtra(partitionKey) }

    private val adapter = MoreAdapter()

    private val coterieApi by lazy {
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl()).create(CoterieApi::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_set)
        midTitle.setText(R.string.label_setting_desc)
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_setting_switch, SettingSwitchHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(LabelSettingHolder::class.java, null, mapOf("identifier" to identifier))
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.a(recyclerView)
        val space = CoterieStore.getCoterie(identifier)?.space
        adapter.loadData(SettingItemSwitch(stringOf(R.string.label_set_must_choice), mustChoose))
        adapter.loadData(SettingItemSwitch(stringOf(R.string.label_set_allow), space?.allow_custom_label == true))
        LabelRequests.getLabelList(identifier, partitionId)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleErrors<LabelResponse>(identifier))
            .subscribe({ response ->
                val color = space?.theme_color?.color()
                adapter.loadData(response.labels.map { LabelItem(it, themeColor = color) })
            }, {})
            .disposeOnDestroy(this)
    }

    /** Saves one switch of the space: on the area when one is set, else on the space. */
    private fun saveSwitch(key: String, check: Boolean) {
        val area = partitionId
        if (area != null && key == allowKey) {
            LabelRequests.setLabels(AreaLabelSet(identifier, area, check))
                .compose(RequestHelper.applySchedulers())
                .subscribe({}, {})
                .disposeOnDestroy(this)
            return
        }
        coterieApi.updateSpace(identifier, JsonObject().json2RequestBody { addProperty(key, check) })
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleErrors<Coterie>(identifier))
            .subscribe({ CoterieStore.getCoterie(identifier)?.space?.allow_custom_label = it.allow_custom_label }, {})
            .disposeOnDestroy(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun postAllowCostom(event: AllowSettingEvent) = saveSwitch(allowKey, event.check)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun postMustSelete(event: PostMustSeleteEvent) {
        mustChoose = event.check
        saveSwitch("label_required", event.check)
    }

    /** A label's owner changed (LabelRoleActivity): its row is redrawn. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyLabelOwenr(event: IdentifierLabel) {
        val label = event.label ?: return
        if (event.identifier != identifier) return
        val index = adapter.a().indexOfFirst { it is LabelItem && it.label.id == label.id }
        if (index >= 0) adapter.replaceData(index, LabelItem(label, themeColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()))
    }

    /** A label was renamed: the row at position shows the new name. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(event: UpdateLabelEvent) {
        val item = adapter.a().getOrNull(event.position) as? LabelItem ?: return
        item.label.name = event.name
        adapter.notifyItemChanged(event.position)
    }

    companion object {
        private const val partitionKey = "partitionId"
        private const val allowKey = "allow_custom_label"
        /** Whether a post must carry a label, as last set here. */
        private var mustChoose = false

        fun start(activity: Activity, identifier: String, partitionId: String? = null) {
            val intent = Intent(activity, LabelSetActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            partitionId?.let { intent.putExtra(partitionKey, it) }
            activity.startActivity(intent)
        }
    }
}
