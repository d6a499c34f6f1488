package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareImage
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import java.io.File
import java.lang.ref.WeakReference

/** Once the picture of the answered topic is written to [path], it goes out as an image share. */
class ShareImageCallback(private val topic: Topic, private val path: String, private val fragment: CoterieFragment) : FileCallback {
    override fun onSaved(file: File) {
        val activity = fragment.activity ?: return
        activity.runOnUiThread {
            ShareManager(WeakReference(activity)).share(ShareData(ShareTo.WECHAT.name, ShareType.IMAGE.name,
                longImagePath = ShareImage(path, topic)))
        }
    }
}
