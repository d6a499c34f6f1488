/*
 * Reuses the add-url layout to take a video page's address and fetches that page's html through
 * LogUtils.fetchHtml. It sends the html and both addresses to ParseVideoViewModel. When
 * parseResult emits, the second element of the pair is returned as "parseHtml" and the screen
 * closes. Confirming an empty address does nothing, and cancel closes the screen with no result
 * set.
 */
package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.model.ParseHtmlVideo
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_add_url.*

/** Asks for a video page's address, loads the page, has the server find its video and hands it back as "parseHtml". */
class AddVideoUrlActivity : AppBaseActivity() {

    // Scoped to this activity through ViewModelProvider and created on first access, which happens
    // in onCreate.
    private val parseViewModel by lazy { ViewModelProvider(this).get(ParseVideoViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_url)
        val identifier = intent.getStringExtra(identifierKey).orEmpty()
        urlTitle.text = getString(R.string.add_video_url)
        urlText.setText(intent.getStringExtra(textKey))
        urlInput.setText(intent.getStringExtra(urlKey))
        urlCancel.setOnClickListener { finish() }
        // This is observed before any parse can start, so the first result already reaches it.
        // Only the pair's second element goes back to the caller.
        parseViewModel.parseResult.observe(this, Observer { result ->
            setResult(Activity.RESULT_OK, Intent().putExtra("parseHtml", result.second))
            finish()
        })
        urlConfirm.setOnClickListener {
            // The fetch callback gives the page's html and the address it reports (reUrl). Both
            // are passed on, with the typed address, from inside runOnUiThread because the view
            // model is called on the main thread.
            val url = urlInput.text?.toString()?.trim().orEmpty()
            // the server finds the video in the page the app has loaded, as a topic's video card has it
            if (url.isNotEmpty()) LogUtils.fetchHtml(this, url) { html, reUrl ->
                runOnUiThread { parseViewModel.parseHtmlVideo(identifier, ParseHtmlVideo(0, url, reUrl, html)) }
            }
        }
    }

    companion object {
        /**
         * These are the extra keys that start() writes and onCreate reads.
         */
        private const val identifierKey = "identifier"
        private const val textKey = "video_text"
        private const val urlKey = "video_url"

        /**
         * text and url default to empty, so the fields open blank. The result comes back under the
         * parse-html request code.
         */
        fun start(activity: Activity, identifier: String, text: String = "", url: String = "") {
            val intent = Intent(activity, AddVideoUrlActivity::class.java)
                .putExtra(identifierKey, identifier)
                .putExtra(textKey, text)
                .putExtra(urlKey, url)
            activity.startActivityForResult(intent, RequestCodes.parseHtmlRequestCode)
        }
    }
}
