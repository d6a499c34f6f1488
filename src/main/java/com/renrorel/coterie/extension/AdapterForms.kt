package com.renrorel.coterie.extension

import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.werb.library.MoreAdapter

/*
 * List changes the feeds call by these names; the header cards (notices, space, punch activity)
 * go through addFirstItem, one of each kind.
 */

/** The punch activity card shows [activity]; without one the card goes. */
fun MoreAdapter.addPunchActivity(activity: SpaceActivity? = null) {
    if (activity != null) addFirstItem(activity) else a().filterIsInstance<SpaceActivity>().forEach { c(it) }
}

fun MoreAdapter.refreshAdapter() = notifyDataSetChanged()

/** A punch topic restarted: its row shows it anew. */
fun restartPunch(adapter: MoreAdapter, topic: Topic) = adapter.updateTopic(topic)

/** The list becomes [items]. */
fun MoreAdapter.bindItems(items: List<Any>) {
    c()
    b(items)
}

/** Page 1 replaces the topics of the earlier pages and their [header] (when given, above its items);
 * what stands above them (a subject and its text) stays. Later pages are appended. */
fun MoreAdapter.loadPage(page: Int, items: List<Any>, header: Any?) {
    if (page == 1) {
        a().filter { it is Topic || (header != null && it.javaClass == header.javaClass) }.forEach { c(it) }
        header?.let { b(it) }
    }
    b(items)
}
