/*
 * Records which live IDs the current user has minimized, in a per-user SharedPreferences file, as
 * one comma-joined string under "minimized_live". Every public call first reopens that file if the
 * signed-in user changed since the last call.
 */
package com.renrorel.coterie.store

import android.content.Context
import com.renrorel.coterie.BaseApp
import com.renrorel.coterie.MyApp
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

object LiveMinimizeStore : KodeinAware{

    override val kodein by closestKodein(MyApp.instance)

    private var currentUserId = AccountStore.user?.id ?: ""

    /**
     * The file name embeds the user id, and with no user it ends in "null".
     */
    private var userPrefs = BaseApp.instance.getSharedPreferences("store_by_user${AccountStore.user?.id}", Context.MODE_PRIVATE)

    /**
     * The id is compared before each read or write so that a switch of account stops using the
     * previous account's file.
     */
    private fun refreshUserPrefs() {
        if (currentUserId != AccountStore.user?.id) {
            userPrefs = BaseApp.instance.getSharedPreferences("store_by_user${AccountStore.user?.id}", Context.MODE_PRIVATE)
            currentUserId = AccountStore.user?.id ?: ""
        }
    }

    fun isMinimized(liveId: String) : Boolean {
        refreshUserPrefs()
        val saved = userPrefs.getString("minimized_live", "")
        // For "12,34", "34" matches but "3" does not, because whole items are compared.
        return saved?.split(",")?.contains(liveId) ?: false
    }

    fun minimize(liveId: String) {
        refreshUserPrefs()
        val saved = userPrefs.getString("minimized_live", "")
        val build = StringBuilder(saved ?: "")
        // A comma is added only after existing text, so the first ID is stored bare. IDs are not
        // checked for duplicates.
        if (build.isNotEmpty()) {
            build.append(",")
        }
        build.append(liveId)
        putString("minimized_live", build.toString())
    }

    /**
     * 保存数据
     */
    private fun putString(key: String, value: String): Boolean {
        refreshUserPrefs()
        val editor =  userPrefs.edit()
        editor.putString(key, value)
        return editor.commit()
    }

}
