package com.renrorel.coterie.db.cache.im

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * Cached IM users and messages (Gson JSON by id); AccountStore empties both at logout.
 */
@Entity
class ImUserCache {
    @PrimaryKey
    var accountId: String = ""
    var data: String = ""
}

@Entity
class ImMsgCache {
    @PrimaryKey
    var msgId: String = ""
    var data: String = ""
}

@Dao
interface ImUserDao {

    @Query("DELETE FROM ImUserCache")
    fun deleteAll()
}

@Dao
interface ImMsgDao {

    @Query("DELETE FROM ImMsgCache")
    fun deleteAll()
}
