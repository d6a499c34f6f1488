package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.model.VoteOption
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_add_vote.*

/**
 * Writes a vote for a post (a title and its options), or edits the one given; the editor gets it
 * back as "vote". Options left empty are dropped; a vote needs a title and two options.
 */
class AddVoteActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vote)
        val vote = intent.getSerializableExtra(voteKey) as? Vote
        voteTitle.setText(vote?.title)
        val names = vote?.options?.map { it.name.orEmpty() }.orEmpty()
        (if (names.size >= 2) names else listOf("", "")).forEach { addOption(it) }
        voteAddOption.setOnClickListener { addOption("") }
        voteCancel.setOnClickListener { finish() }
        voteConfirm.setOnClickListener {
            val options = (0 until voteOptions.childCount)
                .map { (voteOptions.getChildAt(it) as EditText).text.toString().trim() }
                .filter { it.isNotEmpty() }
            val title = voteTitle.text.toString().trim()
            if (title.isEmpty() || options.size < 2) return@setOnClickListener
            val result = (vote ?: Vote()).apply {
                this.title = title
                this.options = options.map { name -> VoteOption().also { it.name = name } }.toMutableList()
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("vote", result))
            finish()
        }
    }

    private fun addOption(text: String) {
        voteOptions.addView(EditText(this).apply {
            setText(text)
            setHint(R.string.vote_option_hint)
        })
    }

    companion object {
        private const val voteKey = "vote"

        fun start(activity: Activity, identifier: String, vote: Vote? = null) {
            val intent = Intent(activity, AddVoteActivity::class.java)
                .putExtra("identifier", identifier)
                .putExtra(voteKey, vote)
            activity.startActivityForResult(intent, RequestCodes.voteRequestCode)
        }
    }
}
