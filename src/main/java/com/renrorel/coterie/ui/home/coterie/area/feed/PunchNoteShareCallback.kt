/*
 * Once the share file is saved, opens PunchNoteShareActivity with the first SpaceActivity among
 * the adapter.a() entries, or does nothing if there is none. The saved File itself is not passed
 * on.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.punch.PunchNoteShareActivity
import java.io.File

class PunchNoteShareCallback(
    val item: Topic,
    val content: String,
    val activity: AreaFeedActivity
): FileCallback {
    override fun onSaved(file: File) {
       activity.run {
           adapter.a().filterIsInstance<SpaceActivity>().run {
               if (this.isNotEmpty()) {
                   // Mutates the shared topic so the share screen gets the current space, which
                   // may be null.
                   item.space = detail?.space
                   PunchNoteShareActivity.start(activity, item, this[0], content)
               }
           }
       }
    }
}
