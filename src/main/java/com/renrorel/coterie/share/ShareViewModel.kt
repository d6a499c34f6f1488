package com.renrorel.coterie.share

import androidx.lifecycle.ViewModel
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.utils.AppEnvironment

/**
 * What a share of a topic, a daily subject, a course or a lesson sends out, made from the cached
 * space: its name as the title, its description as the text, and the link (the topic's page for a
 * topic, the app's page otherwise). [ids] is the space identifier, then the item's id.
 */
class ShareViewModel : ViewModel() {

    fun loadShareInfo(ids: Array<String>, type: SHARETYPE, result: (ShareInfo) -> Unit) {
        val identifier = ids.getOrNull(0).orEmpty()
        val space = CoterieStore.getCoterie(identifier)?.space
        val url = when (type) {
            SHARETYPE.SHARE_TOPIC -> AppEnvironment.AgreementUrls.topicText().format(identifier, ids.getOrNull(1).orEmpty())
            else -> AppEnvironment.AgreementUrls.appShareUrl()
        }
        result(ShareInfo(space?.name, space?.formatDescription(), url, space?.icon?.url))
    }

    companion object {
        enum class SHARETYPE { SHARE_TOPIC, SUBJECT, SHARE_COURSE, SHARE_COURSE_LESSON }
    }
}
