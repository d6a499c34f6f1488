/*
 * Lets the user name a new pinned label for a space and send it to the server. Callers open it
 * through start with the space's identifier and a request code. The confirm button trims the typed
 * name and refuses an empty one with a toast; otherwise it posts the name through
 * LabelRequests.addPinnedLabel. On success the returned Label goes into the result Intent under
 * "label" with RESULT_OK and the screen closes. The error lambda does nothing, so on failure the
 * screen stays open, and the back arrow finishes without setting a result.
 */
package com.renrorel.coterie.ui.editor.label

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.AreaAddPinnedLabel
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.disposeOnDestroy
import com.renrorel.coterie.network.req.LabelRequests
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils

/** Adds a top (pinned) label to a space; the new label comes back as the "label" result. */
class AddTopLabelActivity : AppBaseActivity() {

    companion object {
        fun start(activity: Activity, identifier: String, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, AddTopLabelActivity::class.java).putExtra(IntentKeys.identifier, identifier),
                requestCode
            )
        }
    }

    /**
     * A missing extra gives an empty identifier rather than null, and the value is read on first
     * use.
     */
    private val identifier by lazy { intent.getStringExtra(IntentKeys.identifier).orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_top_label)
        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = drawableOf(R.drawable.svg_back)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.midTitle).setText(R.string.add_top_label)
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            val name = findViewById<EditText>(R.id.labelName).text.toString().trim()
            // A name of only spaces is empty after trim, so it gets the toast and no request is
            // sent.
            if (name.isEmpty()) return@setOnClickListener ToastUtils.show(getString(R.string.add_label_empty))
            LabelRequests.addPinnedLabel(identifier, AreaAddPinnedLabel(name, null))
                .compose(RequestHelper.applySchedulers())
                .compose(RequestHelper.handleErrors<Label>(identifier))
                .subscribe({ label ->
                    setResult(Activity.RESULT_OK, Intent().putExtra("label", label))
                    finish()
                }, {})
                .disposeOnDestroy(this)
        }
    }
}
