package com.renrorel.coterie.model.vo

import com.renrorel.coterie.R

/** A feed tab: its title, the "view" it asks the server for (null: all topics), its place. */
class Tab(val name: Int, val param: String?, val pos: Int) {
    companion object {
        fun defaultTabs(): List<Tab> = listOf(Tab(R.string.all, null, 0), Tab(R.string.digest, "digest", 1))
    }
}
