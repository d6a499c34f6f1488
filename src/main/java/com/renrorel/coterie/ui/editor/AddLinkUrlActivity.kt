/*
 * Shows the shared add-url layout, filled from the extras that start() writes. On confirm it
 * returns the trimmed address and text to the caller through setResult. Cancel finishes without
 * setting a result, so the caller receives RESULT_CANCELED.
 */
package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_add_url.*

/** Asks for a link's address and text; the editor gets them back as "link_url" and "link_desc". */
class AddLinkUrlActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_url)
        urlTitle.text = intent.getStringExtra(titleKey)
        urlText.setText(intent.getStringExtra(textKey))
        urlInput.setText(intent.getStringExtra(urlKey))
        urlCancel.setOnClickListener { finish() }
        urlConfirm.setOnClickListener {
            // This is trimmed and never null: an empty field comes back as an empty string.
            val url = urlInput.text?.toString()?.trim().orEmpty()
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("link_url", url)
                .putExtra("link_desc", urlText.text?.toString()?.trim().orEmpty()))
            finish()
        }
    }

    companion object {
        /**
         * These are the extra keys that start() writes and onCreate reads. urlKey has the same
         * value as the result key "link_url".
         */
        private const val titleKey = "title"
        private const val textKey = "link_text"
        private const val urlKey = "link_url"

        fun start(
            activity: Activity, identifier: String, title: String, linkText: String?, linkUrl: String?,
            tooManyLinks: Boolean = false, partitionId: String? = null,
            requestCode: Int = RequestCodes.linkRequestCode
        ) {
            val intent = Intent(activity, AddLinkUrlActivity::class.java)
                .putExtra("identifier", identifier)
                .putExtra(titleKey, title)
                .putExtra(textKey, linkText)
                .putExtra(urlKey, linkUrl)
            // The result reaches the caller's onActivityResult under requestCode, which defaults
            // to the link request code.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
